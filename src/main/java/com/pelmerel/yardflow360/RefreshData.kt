/*
 * Refreshes repository data on request and shows a toast saying whether fresh or offline data is
 * in use, then updates the chrome.
 */
package com.pelmerel.yardflow360

suspend fun MainActivity.refreshData() {
        ui.toast(
            if (repo.refresh()) {
                "Data refreshed."
            } else {
                "Refresh failed. Offline data is used."
            }
        )
        updateChrome()
    }
