/*
 * Stand-in for the phone: the start command's launcher, not a test (the README's test command does
 * not run it). Under Robolectric it starts the stand-in site server, creates the real App from the
 * manifest, opens LoginActivity with the setup link for that server, runs the main looper and
 * prints what the screen and the open dialog show.
 */
package com.pelmerel.yardflow360

import android.content.Intent
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PhoneLauncher {
    @Test fun start() {
        StubServer().use { server ->
            val link = Intent(Intent.ACTION_VIEW, Uri.parse("yardflow360://setup?server=${server.url}"))
            val activity = Robolectric.buildActivity(LoginActivity::class.java, link).setup().get()
            waitUntil { true }
            println("── ${activity.javaClass.simpleName} · site server ${server.url}")
            texts(activity.window.decorView).forEach { println("  $it") }
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
                println("── open dialog")
                texts(dialog.window!!.decorView).forEach { println("  $it") }
            }
        }
    }
}
