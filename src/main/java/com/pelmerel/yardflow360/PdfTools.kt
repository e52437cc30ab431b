/*
 * Renders one-page A4 PDF records into the app's cache and lets the user preview and share them.
 * movementPdf and rejectionPdf turn a JSON record into label/value rows, a title, a footer note
 * and a file name, then hand them to build. build draws everything top-down on one page with a
 * running baseline cursor, using companyLines for the header and wrap for line breaking. show
 * reads the written file back with PdfRenderer to preview its first page and shares it through a
 * FileProvider URI.
 */
package com.pelmerel.yardflow360

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.core.content.FileProvider
import com.google.android.material.button.MaterialButton
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONObject

/**
 * Stamps YardFlow360 documents (TDR certificates, red-tag hold tickets, gate
 * rejections) as real PDFs — company header, field/value rows, optional
 * signature image, then share through the standard Android share sheet.
 */
object PdfTools {

    /**
     * Builds up to four header lines from the company record and drops any line whose parts were
     * all blank, so the header shrinks instead of leaving gaps. A record with only legalName and
     * phone yields two lines: the name and "Tel: …". It returns an empty list when repo.company()
     * gives null.
     */
    private fun companyLines(repo: Repo): List<String> {
        val c = repo.company() ?: return emptyList()
        // Blank parts are filtered before joining, so a missing state gives "city, code" rather
        // than "city, , code".
        val addr = listOf(c.optString("city"), c.optString("state"), c.optString("postalCode"))
            .filter { it.isNotBlank() }.joinToString(", ")
        return listOf(
            c.optString("legalName"),
            listOf(c.optString("address"), addr, c.optString("country"))
                .filter { it.isNotBlank() }.joinToString(", "),
            listOf(
                c.optString("taxId").takeIf { it.isNotBlank() }?.let { "Tax ID: $it" } ?: "",
                c.optString("phone").takeIf { it.isNotBlank() }?.let { "Tel: $it" } ?: ""
            ).filter { it.isNotBlank() }.joinToString(" · "),
            c.optString("website")
        ).filter { it.isNotBlank() }
    }

    /** Core renderer: A4 page, branded header, title, field rows, optional
     *  signature and footer note. Returns the PDF file. */
    fun build(
        context: Context, repo: Repo, title: String,
        subtitle: String, fields: List<Pair<String, String>>,
        note: String = "", signature: String? = null, fileName: String = "yardflow360-document.pdf"
    ): File {
        // Only one page is ever started, so content past the vertical cutoffs below is dropped
        // rather than moved to a new page.
        val doc = PdfDocument()
        val pageWidth = 595; val pageHeight = 842 // A4 @ 72dpi
        val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create()
        val page = doc.startPage(pageInfo)
        val canvas: Canvas = page.canvas
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val ink = Color.rgb(15, 23, 42)
        val muted = Color.rgb(100, 116, 139)
        // y is the text baseline cursor. It only grows and is reset to 118 below the header band.
        var y = 40f

        // Brand bar
        paint.color = Color.rgb(6, 10, 18)
        // The band covers the top 92 points, and the three header texts at baselines 42, 60 and 76
        // sit inside it.
        canvas.drawRect(0f, 0f, pageWidth.toFloat(), 92f, paint)
        paint.color = Color.WHITE
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        paint.textSize = 21f
        canvas.drawText("YardFlow360", 40f, 42f, paint)
        paint.textSize = 10f
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        canvas.drawText("Dock, Trailer & Yard Logistics Control", 40f, 60f, paint)
        paint.textSize = 9f
        // This is the generation time in the device's zone, not any time taken from the record.
        val stamp = Instant.now().atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
        canvas.drawText("Official mobile record · $stamp", 40f, 76f, paint)

        // Company block
        paint.color = ink
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        paint.textSize = 11f
        y = 118f
        // Each company line advances 15 points. With four lines, the title baseline lands at 118 +
        // 60 + 8 = 186.
        companyLines(repo).forEach { line ->
            canvas.drawText(line, 40f, y, paint); y += 15f
        }
        y += 8f
        paint.color = ink; paint.textSize = 18f
        canvas.drawText(title, 40f, y, paint); y += 18f
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        paint.textSize = 10f; paint.color = muted
        canvas.drawText(subtitle, 40f, y, paint); y += 22f

        // Field rows
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        fields.forEach { (k, v) ->
            if (y > 700f) return@forEach
            paint.textSize = 9f; paint.color = muted
            canvas.drawText(k.uppercase(), 40f, y, paint)
            paint.textSize = 12f; paint.color = ink
            val shown = if (v.isBlank()) "—" else v
            // Wrap long values (e.g. notes) to the content width
            val lines = wrap(shown, paint, 515f)
            // Value lines whose baseline would pass 720 are not drawn, but y still advances for
            // them.
            lines.forEach { line -> y += 16f; if (y <= 720f) canvas.drawText(line, 40f, y, paint) }
            y += 12f
        }

        // Signature
        if (signature != null && signature.startsWith("data:image")) {
            val bmp = PhotoUtils.decodeDataUrl(signature)
            // The image is drawn 8 points below the last row, with its caption at y + 82.
            if (bmp != null && y < 690f) {
                // The image is stretched to a fixed 170×60 regardless of its aspect ratio.
                val scaled = Bitmap.createScaledBitmap(bmp, 170, 60, true)
                canvas.drawBitmap(scaled, 40f, y + 8f, null)
                paint.color = muted; paint.textSize = 8f
                canvas.drawText("Inspector signature", 40f, y + 82f, paint)
                scaled.recycle(); bmp.recycle()
            }
        }

        // Footer note
        if (note.isNotBlank()) {
            paint.color = Color.rgb(71, 85, 105); paint.textSize = 9f
            var ny = 755f
            wrap(note, paint, 515f).take(4).forEach {
                canvas.drawText(it, 40f, ny, paint); ny += 11f
            }
        }
        paint.color = muted; paint.textSize = 8f
        canvas.drawText("Generated by YardFlow360 Mobile · Do not alter this record.", 40f, 820f, paint)
        paint.color = Color.LTGRAY
        canvas.drawLine(40f, 790f, 555f, 790f, paint)

        // The page must be finished before writeTo. PdfDocument rejects writing while a page is
        // still open.
        doc.finishPage(page)
        // Reusing a fileName overwrites the earlier file in cacheDir/documents.
        val dir = File(context.cacheDir, "documents").apply { mkdirs() }
        val file = File(dir, fileName)
        // use closes the stream, and the document is closed afterwards to release its resources.
        FileOutputStream(file).use { doc.writeTo(it) }
        doc.close()
        return file
    }

    /**
     * Greedy wrap on single spaces: words are appended while the measured width fits maxWidth. A
     * word wider than maxWidth gets a line of its own and is not split. Empty or all-space text
     * yields a single dash.
     */
    private fun wrap(text: String, paint: Paint, maxWidth: Float): List<String> {
        val words = text.split(" "); val lines = ArrayList<String>(); var line = ""
        words.forEach { w ->
            val trial = if (line.isBlank()) w else "$line $w"
            // For "a b c" where "a b" fits but "a b c" does not, the result is "a b" then "c".
            if (paint.measureText(trial) <= maxWidth) line = trial
            else { if (line.isNotBlank()) lines.add(line); line = w }
        }
        if (line.isNotBlank()) lines.add(line)
        return if (lines.isEmpty()) listOf("—") else lines
    }

    /** TDR certificates and red-tag hold tickets generated from a movement record. */
    fun movementPdf(context: Context, repo: Repo, mv: JSONObject, kind: String): File {
        // The trailer number feeds the subtitle and the file name. A blank number gives
        // "tdr-.pdf".
        val tn = mv.optString("trailerNumber")
        val fields = mutableListOf(
            "Trailer" to tn,
            "Direction" to mv.optString("direction"),
            "Carrier" to (mv.optString("carrierName").ifBlank { repo.carrierName(mv.optString("carrierId")) }),
            "Dock" to mv.optString("dockNumber"),
            "Arrival" to mv.optString("arrivalTime"),
            "Completed" to mv.optString("completedTime"),
            "Seal" to mv.optString("outboundSeal").ifBlank { mv.optString("inboundSeal") },
            "Kingpin" to if (mv.optBoolean("kingpinLocked")) "Locked" else "Not verified",
            "Status" to (mv.optString("computedStatus").ifBlank { mv.optString("status") }),
        )
        // Defect and Notes rows come after Status, so they are the first rows lost to the
        // 700-point cutoff.
        if (mv.optBoolean("redTag")) fields.add("Defect" to mv.optString("defectCategory"))
        if (mv.optString("redTagNotes").isNotBlank()) fields.add("Notes" to mv.optString("redTagNotes"))
        // Any kind other than "redtag" produces the TDR certificate.
        val red = kind == "redtag"
        val title = if (red) "RED TAG HOLD TICKET" else "TDR INSPECTION CERTIFICATE"
        val fileName = (if (red) "red-tag-" else "tdr-") + "$tn.pdf"
        val note = if (red) "This trailer is under a safety hold. Do not move, load or dispatch until maintenance releases it."
        else "This certificate records the trailer condition and safety restraints checked at the dock."
        // The subtitle joins trailer, direction and dock with " · ". A blank signature becomes
        // null, so build draws no signature.
        return build(context, repo, title,
            "$tn · ${mv.optString("direction")} · ${mv.optString("dockNumber")}",
            fields, note, mv.optJSONObject("tdr")?.optString("signature")?.takeIf { it.isNotBlank() }, fileName)
    }

    /** Gate rejection certificate. */
    fun rejectionPdf(context: Context, repo: Repo, rejection: JSONObject): File {
        // Every row is always present. Empty values render as a dash in build.
        val fields = listOf(
            "Trailer" to rejection.optString("trailerNumber"),
            "Carrier" to repo.carrierName(rejection.optString("carrierId")),
            "Reason" to rejection.optString("reason"),
            "Officer" to rejection.optString("officerName"),
            "Rejected at" to rejection.optString("rejectedAt"),
            "Notes" to rejection.optString("notes"),
        )
        return build(context, repo, "GATE REJECTION & CARRIER DISPUTE",
            rejection.optString("trailerNumber"), fields,
            "The carrier was informed of this rejection at the gate. Keep this copy with the gate record.",
            rejection.optString("signature").takeIf { it.isNotBlank() },
            "gate-rejection-${rejection.optString("trailerNumber")}.pdf")
    }

    /** Preview the PDF on-device (first page) with a system share button. */
    fun show(activity: Activity, file: File, title: String) {
        val dialog = Dialog(activity)
        dialog.setTitle(title)
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(20, 20, 20, 20)
            setBackgroundColor(Color.WHITE)
        }
        val image = ImageView(activity).apply {
            adjustViewBounds = true; scaleType = ImageView.ScaleType.FIT_CENTER
        }
        // Renders the page at double scale: a 595×842 page becomes a 1190×1684 bitmap, sharper
        // when the image is scaled on screen.
        try {
            val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            val renderer = PdfRenderer(pfd)
            val page = renderer.openPage(0)
            val bmp = Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888)
            // Filled white first, so areas the renderer leaves unpainted show as paper rather than
            // transparent.
            bmp.eraseColor(Color.WHITE)
            val m = Matrix(); m.setScale(2f, 2f)
            page.render(bmp, Rect(0, 0, page.width * 2, page.height * 2), m, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            // Closes the page, then the renderer, then the descriptor; PdfRenderer requires its
            // open page to be closed before the renderer itself.
            page.close(); renderer.close(); pfd.close()
            image.setImageBitmap(bmp)
        } catch (_: Exception) { /* preview stays empty; sharing still works */ }
        val scroll = ScrollView(activity).apply { addView(image) }
        // Height 0 with weight 1 lets the scroll view take the remaining space while the button
        // stays visible at the bottom.
        root.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        root.addView(MaterialButton(activity).apply {
            text = "Share PDF"; isAllCaps = false
            setOnClickListener {
                // The authority must match a FileProvider whose paths cover the documents cache
                // folder, otherwise getUriForFile throws.
                val uri = FileProvider.getUriForFile(activity,
                    activity.packageName + ".files", file)
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "application/pdf"; putExtra(Intent.EXTRA_STREAM, uri)
                    // The grant lets the receiving app read the content URI without any storage
                    // permission.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                activity.startActivity(Intent.createChooser(send, "Share PDF"))
            }
        })
        dialog.setContentView(root)
        // Set after setContentView so the dialog fills the screen instead of wrapping the large
        // preview.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog.show()
    }
}
