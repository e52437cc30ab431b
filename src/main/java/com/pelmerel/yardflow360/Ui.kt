/*
 * Builds the app's Android views in code from one shared palette and sizing scheme, so screens
 * assemble layouts by calling these factories instead of inflating XML. Every color getter rereads
 * the session's sunlight flag on each access, so a widget takes the theme in force when it is
 * created and keeps it if the flag changes later. Sizes pass through dp, and most factories attach
 * LinearLayout parameters, so their results are meant to be added to a LinearLayout parent. The
 * status helpers turn a dock and its active movement JSON into a status code, which then maps to a
 * display label and a color.
 */
package com.pelmerel.yardflow360

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.button.MaterialButton
import org.json.JSONObject

/** Shared visual tokens (light/dark aware). */
@Suppress("MagicNumber")
class Ui(val context: android.content.Context) {

  /**
   * Read through a getter on every access with no caching, so each palette lookup follows the
   * current session value.
   */
  val light get() = App.instance.session.sunlight

  // ---- Theme palette: neutral surfaces, one accent ----
  val bg get() = if (light) 0xFFF1F5F9.toInt() else 0xFF060A12.toInt()
  val panel get() = if (light) 0xFFFFFFFF.toInt() else 0xFF111827.toInt()
  val panel2 get() = if (light) 0xFFE9EEF5.toInt() else 0xFF0D1726.toInt()
  val line get() = if (light) 0xFFD3DCE8.toInt() else 0xFF1E293B.toInt()
  val text get() = if (light) 0xFF0B1220.toInt() else 0xFFF8FAFC.toInt()
  val muted get() = if (light) 0xFF52657A.toInt() else 0xFF94A3B8.toInt()
  val accent get() = if (light) 0xFF0369A1.toInt() else 0xFF38BDF8.toInt()
  val onAccent get() = if (light) 0xFFFFFFFF.toInt() else 0xFF06121C.toInt()

  /**
   * Multiplies by the display density and truncates toward zero, e.g. 14 at density 2.75 gives
   * 38.5, which becomes 38; taking Number lets callers pass Int or Float sizes alike.
   */
  fun dp(value: Number) = (value.toFloat() * context.resources.displayMetrics.density).toInt()

  /**
   * Radius and stroke width are in dp; the stroke is drawn only when strokeWidth is above zero, so
   * a call with defaults gives a fill-only shape and ignores the stroke color.
   */
  fun rounded(fill: Int, stroke: Int = 0, strokeWidth: Int = 0, radius: Float = 14f): GradientDrawable {
    return GradientDrawable().apply {
      shape = GradientDrawable.RECTANGLE
      cornerRadius = dp(radius).toFloat()
      setColor(fill)
      if (strokeWidth > 0) setStroke(dp(strokeWidth), stroke)
    }
  }

  /**
   * Full-width bordered panel with equal padding on all four sides and a 10dp gap below, so
   * stacked cards stay spaced.
   */
  fun card(padding: Number = 14, orientation: Int = LinearLayout.VERTICAL): LinearLayout =
    LinearLayout(context).apply {
      this.orientation = orientation
      background = rounded(panel, line, 1, 14f)
      setPadding(dp(padding), dp(padding), dp(padding), dp(padding))
      layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(10) }
      elevation = dp(1).toFloat()
    }

  /**
   * The typeface choice is ordered, so mono takes precedence over bold when both are set;
   * includeFontPadding is off to trim the extra space above and below the glyphs.
   */
  fun label(
    value: String,
    size: Float = 12f,
    color: Int = muted,
    bold: Boolean = false,
    mono: Boolean = false
  ) = TextView(context).apply {
    text = value
    textSize = size
    setTextColor(color)
    typeface = when {
      mono -> Typeface.MONOSPACE
      bold -> Typeface.create("sans-serif-medium", Typeface.BOLD)
      else -> Typeface.create("sans-serif", Typeface.NORMAL)
    }
    includeFontPadding = false
  }

  /**
   * Uses the primary text color rather than muted, with the bold medium face.
   */
  fun title(value: String, size: Float = 20f) = label(value, size, text, bold = true)

  fun mono(value: String, size: Float = 16f, color: Int = text) =
    label(value, size, color, bold = true, mono = true)

  /**
   * The subtitle view is added only when it is neither null nor blank, so a title-only section has
   * a single child.
   */
  fun section(value: String, subtitle: String? = null): LinearLayout =
    LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8); bottomMargin = dp(8) }
      addView(title(value, 16f))
      if (!subtitle.isNullOrBlank()) addView(label(subtitle, 12f, muted))
    }

  fun button(
    labelValue: String,
    primary: Boolean = true,
    danger: Boolean = false,
    height: Int = 52,
    compact: Boolean = false
  ): MaterialButton =
    MaterialButton(context).apply {
      text = labelValue
      textSize = if (compact) 12.5f else 14.5f
      isAllCaps = false
      typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
      cornerRadius = dp(12)
      // Zero insets remove MaterialButton's default vertical inset, so the visible height matches
      // the minimum height set below.
      insetTop = 0
      insetBottom = 0
      minHeight = dp(height)
      minimumHeight = dp(height)
      setPadding(dp(if (compact) 10 else 16), 0, dp(if (compact) 10 else 16), 0)
      // Fill precedence is danger, then primary, then a neutral secondary; danger is the same red
      // in both themes and always gets white text.
      backgroundTintList = ColorStateList.valueOf(
        when {
          danger -> 0xFFDC2626.toInt()
          primary -> accent
          else -> if (light) 0xFFE2E8F0.toInt() else 0xFF1E293B.toInt()
        })
      setTextColor(if (danger) 0xFFFFFFFF.toInt() else if (primary) onAccent else this@Ui.text)
      layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(8) }
    }

  fun wideButton(
    labelValue: String,
    primary: Boolean = true,
    danger: Boolean = false,
    height: Int = 52
  ): MaterialButton =
    button(labelValue, primary, danger, height).apply {
      // Replaces the layout params entirely, so the 8dp end margin from button is dropped in favor
      // of full width and a 6dp top margin; compact is never set here.
      layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) }
    }

  fun field(
    hintValue: String,
    value: String = "",
    mono: Boolean = false,
    numeric: Boolean = false,
    password: Boolean = false
  ): EditText =
    EditText(context).apply {
      hint = hintValue
      setText(value)
      textSize = 15f
      setTextColor(this@Ui.text)
      setHintTextColor(muted)
      typeface = if (mono) Typeface.MONOSPACE else Typeface.create("sans-serif", Typeface.NORMAL)
      background = rounded(if (light) 0xFFFFFFFF.toInt() else panel2, line, 1, 10f)
      setPadding(dp(12), dp(10), dp(12), dp(10))
      minHeight = dp(50)
      // Precedence is password, then numeric, then mono: numeric accepts decimals, and mono forces
      // capital letters.
      inputType = when {
        password -> android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        numeric -> android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
        mono -> android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        else -> android.text.InputType.TYPE_CLASS_TEXT
      }
      layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(8) }
    }

  /** Labeled input (label above the field); a blank hint falls back to the label */
  fun labeledField(
    container: LinearLayout,
    labelValue: String,
    hint: String = "",
    value: String = "",
    mono: Boolean = false,
    numeric: Boolean = false,
    password: Boolean = false
  ): EditText {
    container.addView(label(labelValue, 11.5f, muted, bold = true))
    return field(hint.ifBlank { labelValue }, value, mono, numeric, password).also { container.addView(it) }
  }

  fun spinner(items: List<String>, selected: Int = 0): Spinner =
    Spinner(context, Spinner.MODE_DROPDOWN).apply {
      adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, items)
      // Clamps the index into the list range; an empty list gives the range 0..0, and e.g.
      // selected 5 with three items becomes 2.
      setSelection(selected.coerceIn(0, (items.size - 1).coerceAtLeast(0)))
      background = rounded(if (light) 0xFFFFFFFF.toInt() else panel2, line, 1, 10f)
      setPadding(dp(8), dp(4), dp(8), dp(4))
      minimumHeight = dp(50)
      layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(8) }
    }

  fun labeledSpinner(
    container: LinearLayout,
    labelValue: String,
    items: List<String>,
    selected: Int = 0
  ): Spinner {
    // The label is added before the spinner, so the container shows the caption above it, as in
    // labeledField.
    container.addView(label(labelValue, 11.5f, muted, bold = true))
    return spinner(items, selected).also { container.addView(it) }
  }

  fun chip(value: String, color: Int) = TextView(context).apply {
    text = value
    textSize = 10.5f
    // In light theme the chip is a solid fill of the given color with white text; in dark theme it
    // is a 14 percent tint with the text in the full color, and both get a half-alpha border.
    setTextColor(if (light) 0xFFFFFFFF.toInt() else color)
    typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
    background = rounded(
      if (light) color else withAlpha(color, 0.14f),
      withAlpha(color, 0.5f), 1, 7f
    )
    setPadding(dp(8), dp(4), dp(8), dp(4))
    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
      ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(6) }
  }

  fun withAlpha(color: Int, alpha: Float): Int {
    // Discards the color's own alpha and sets a new one from the fraction, truncated: 0.14 gives
    // 35 and 0.5 gives 127.
    return Color.argb((alpha * 255).toInt(), Color.red(color), Color.green(color), Color.blue(color))
  }

  fun divider() = android.view.View(context).apply {
    setBackgroundColor(line)
    // A 1dp line in the border color with 8dp of space above and below.
    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)).apply {
      topMargin = dp(8); bottomMargin = dp(8)
    }
  }

  /**
   * Sets no layout params, so the parent applies its defaults; children are centered vertically.
   */
  fun row() = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }

  fun column() = LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL
    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
  }

  /** A scroll container that fills the screen with the page background */
  fun scroll(content: android.view.View): ScrollView =
    ScrollView(context).apply {
      // Fill-viewport stretches short content to the screen height so the background covers it,
      // and disabled clipping lets content scroll under the padding, which leaves 24dp at the
      // bottom.
      isFillViewport = true
      setBackgroundColor(bg)
      addView(content, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT))
      clipToPadding = false
      setPadding(dp(12), dp(8), dp(12), dp(24))
    }

  fun kpi(labelValue: String, value: String, color: Int = text): LinearLayout =
    LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      background = rounded(panel, line, 1, 12f)
      setPadding(dp(12), dp(10), dp(12), dp(10))
      // Zero width with weight 1 makes several KPI tiles in one row share the width equally.
      layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        .apply { marginEnd = dp(6) }
      addView(label(labelValue.uppercase(), 9.5f, muted, bold = true))
      addView(mono(value, 21f, color).apply { setPadding(0, dp(2), 0, 0) })
    }

  fun infoRow(left: String, right: String, rightColor: Int = text): LinearLayout =
    row().apply {
      // The left label takes weight 1, which pushes the right-hand value to the row's end.
      addView(label(left, 12.5f, muted), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
      addView(label(right, 12.5f, rightColor, bold = true, mono = true))
    }

  fun statusColor(status: String): Int {
    // Colors are fixed and do not follow the theme; any unlisted status falls to slate gray.
    return when (status) {
      "LOADING_UNLOADING", "LOADING", "UNLOADING" -> 0xFF38BDF8.toInt()
      "HOT_LOAD", "PRIORITY" -> 0xFFFBBF24.toInt()
      "RED_TAG" -> 0xFFEF4444.toInt()
      "DWELL_ALERT", "UNLOADING_RETURN" -> 0xFFFB923C.toInt()
      "READY_TO_SHIP" -> 0xFF3B82F6.toInt()
      "OUT_OF_SERVICE" -> 0xFFA78BFA.toInt()
      "AVAILABLE" -> 0xFF22C55E.toInt()
      else -> 0xFF64748B.toInt()
    }
  }

  fun statusLabel(status: String): String {
    // Unlisted codes fall back to replacing underscores with spaces, e.g. HOT_LOAD becomes "HOT
    // LOAD".
    return when (status) {
      "LOADING_UNLOADING" -> "LOADING / UNLOADING"
      "OUT_OF_SERVICE" -> "OUT OF SERVICE"
      "RED_TAG" -> "RED TAG HOLD"
      "READY_TO_SHIP" -> "READY TO SHIP"
      "AVAILABLE" -> "AVAILABLE"
      "DWELL_ALERT" -> "DWELL ALERT"
      else -> status.replace('_', ' ')
    }
  }

  /** Derive a yard-board status from dock + active movement */
  fun dockStatus(dock: JSONObject, movement: JSONObject?): String {
    // Checks run in order and the first match wins, e.g. a movement that is both red-tagged and
    // hot reports RED_TAG unless its redTagStatus is RELEASED; missing keys read as an empty
    // string or false.
    if (dock.optString("status") == "OUT_OF_SERVICE") return "OUT_OF_SERVICE"
    if (movement == null) return "AVAILABLE"
    if (movement.optBoolean("redTag") && movement.optString("redTagStatus") != "RELEASED") return "RED_TAG"
    if (movement.optBoolean("hotLoad") || movement.optString("priority") == "HOT_LOAD") return "HOT_LOAD"
    // All three conditions are needed: a non-blank completedTime, sealed, and kingpinLocked.
    if (movement.optString("completedTime").isNotBlank() &&
      movement.optBoolean("sealed") && movement.optBoolean("kingpinLocked")
    ) return "READY_TO_SHIP"
    if (movement.optString("outboundStage") == "RETURN_UNLOAD") return "UNLOADING_RETURN"
    if (movement.optBoolean("slaBreach")) return "DWELL_ALERT"
    // Reached when a movement exists but none of the flags above apply.
    return "LOADING_UNLOADING"
  }

  fun toast(message: String) = Toast.makeText(context, message, Toast.LENGTH_LONG).show()

  /** Short haptic tap; falls back to the vibrator without a view and ignores its failures */
  fun haptic(view: android.view.View? = null) {
    // The CONFIRM constant exists from API level R onward, so older devices use LONG_PRESS.
    val feedback = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
      android.view.HapticFeedbackConstants.CONFIRM else android.view.HapticFeedbackConstants.LONG_PRESS
    if (view != null) {
      view.performHapticFeedback(feedback)
    } else {
      // Any exception, such as a failed cast when the service is absent or a vibrate failure, is
      // swallowed by runCatching; the one-shot lasts 35 ms at amplitude 120 of 255.
      runCatching {
        @Suppress("DEPRECATION")
        val v = context.getSystemService(android.content.Context.VIBRATOR_SERVICE) as android.os.Vibrator
        v.vibrate(android.os.VibrationEffect.createOneShot(35, 120))
      }
    }
  }

  /**
   * Resolves a color resource id against this context through ContextCompat.
   */
  fun textColor(res: Int) = androidx.core.content.ContextCompat.getColor(context, res)
}
