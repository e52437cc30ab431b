/*
 * One page that MainActivity swaps into its content area: a key for the bottom navigation, a view
 * built once by render(), and refresh() to refill it from the repo (the gate form keeps its input and has none).
 */
package com.pelmerel.yardflow360

import android.view.View

interface Screen {
    val key: String
    fun render(): View
    fun refresh() {}
}
