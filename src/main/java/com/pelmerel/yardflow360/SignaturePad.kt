/*
 * A signing area: records finger strokes as paths, draws them in dark ink, and gives the drawing
 * as a PNG data URL for the payloads that carry a signature.
 */
package com.pelmerel.yardflow360

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import java.io.ByteArrayOutputStream

/**
 * Each finger stroke is its own Path, and the list order is the drawing order; onDraw and
 * toDataUrl draw the same paths with the same ink.
 */
class SignaturePad(context: Context) : View(context) {
    private val paths = mutableListOf<Path>()
    private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // The stroke is 3 dp turned into pixels, for example 3 × 2.625 = 7.875 px on a
        // 2.625-density screen.
        color = 0xFF0F172A.toInt(); style = Paint.Style.STROKE; strokeWidth = 3f * resources.displayMetrics.density
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // Stopping the parent from intercepting keeps a scrolling container around the pad
            // from taking a vertical stroke as a scroll.
            MotionEvent.ACTION_DOWN -> { parent?.requestDisallowInterceptTouchEvent(true); paths.add(Path().apply { moveTo(event.x, event.y) }) }
            // MOVE and UP only extend the last stroke; with no stroke begun, lastOrNull skips
            // them.
            MotionEvent.ACTION_MOVE -> paths.lastOrNull()?.lineTo(event.x, event.y)
            MotionEvent.ACTION_UP -> paths.lastOrNull()?.lineTo(event.x, event.y)
        }
        invalidate()
        // Returning true for every event keeps the rest of the gesture coming to this view.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (p in paths) canvas.drawPath(p, ink)
    }

    fun clear() { paths.clear(); invalidate() }

    /**
     * A single tap already adds a path, so any touch makes the pad non-empty.
     */
    fun isEmpty() = paths.isEmpty()

    fun toDataUrl(): String {
        // createBitmap throws on a zero size, which a pad not yet laid out has; the result is then
        // a 1×1 white image.
        val bitmap = Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply { drawColor(Color.WHITE); for (p in paths) drawPath(p, ink) }
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        // NO_WRAP keeps the base64 text on one line, so the data URL has no line breaks.
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}
