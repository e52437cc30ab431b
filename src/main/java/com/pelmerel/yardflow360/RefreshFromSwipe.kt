/*
 * Handles a swipe-to-refresh: refreshes without a toast, stops the indicator, then updates the
 * chrome and the banner.
 */
package com.pelmerel.yardflow360

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

suspend fun MainActivity.refreshFromSwipe(layout: SwipeRefreshLayout) {
        repo.refresh()
        layout.isRefreshing = false
        updateChrome()
        updateBanner()
    }
