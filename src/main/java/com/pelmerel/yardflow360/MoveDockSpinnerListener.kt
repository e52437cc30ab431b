/*
 * Switches between a dock picker and a free-text spot field as the destination spinner changes.
 */
package com.pelmerel.yardflow360

import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner

internal class MoveDockSpinnerListener(
    private val dockSpinner: Spinner,
    private val spot: EditText,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
        // Position 0 shows the dock spinner; any other position shows the spot field instead, so
        // only one of the two is visible.
        dockSpinner.visibility = if (pos == 0) View.VISIBLE else View.GONE
        spot.visibility = if (pos == 0) View.GONE else View.VISIBLE
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
