/*
 * Turns a click into a single call to confirmSubmit and holds no logic of its own. At construction
 * it captures the signature pad, input fields, spinners, the movement JSON and the dialog. On each
 * click it passes all of them unchanged, along with the clicked view.
 */
package com.pelmerel.yardflow360

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject

class ConfirmClickListener(
    private val signaturePad: SignaturePad,
    private val errorView: TextView,
    private val rows: List<Pair<String, String>>,
    private val items: MutableList<JSONObject>,
    private val actionSpinner: Spinner,
    private val activity: MainActivity,
    private val noteField: EditText,
    private val movement: JSONObject,
    private val signatureEnabled: Boolean,
    private val signatureRequired: MutableList<Boolean>,
    private val reasonSpinner: Spinner,
    private val codeField: EditText,
    private val amountField: EditText,
    private val label: String,
    private val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(v: View) {
        // items and signatureRequired are mutable lists passed by reference, so any change
        // confirmSubmit makes to them is seen by every other holder of the same lists.
        confirmSubmit(
            signaturePad,
            errorView,
            rows,
            items,
            actionSpinner,
            activity,
            noteField,
            movement,
            signatureEnabled,
            signatureRequired,
            reasonSpinner,
            codeField,
            amountField,
            label,
            dialog,
            v
        )
    }
}
