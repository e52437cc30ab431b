/*
 * Waits until the AlertDialog is shown, then hands every captured dialog input to showDialogSetup.
 * It takes the same set of values as ConfirmClickListener plus the dialog itself. The
 * DialogInterface from the show callback goes last, after the dialog reference captured at
 * construction.
 */
package com.pelmerel.yardflow360

import android.content.DialogInterface
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject

class DialogShowListener(
    private val dialog: AlertDialog,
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
    private val label: String
) : DialogInterface.OnShowListener {
    override fun onShow(dialogInterface: DialogInterface) {
        // This runs only after the dialog is displayed, so showDialogSetup gets a dialog whose
        // content views already exist.
        showDialogSetup(
            dialog,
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
            dialogInterface
        )
    }
}
