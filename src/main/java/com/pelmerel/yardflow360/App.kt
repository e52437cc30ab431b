/*
 * The application: creates and holds the session, the on-device store and the repo for the
 * activities, and posts the yard move notifications that the repo raises.
 */
package com.pelmerel.yardflow360

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Repo takes the session and the store in its constructor, so onCreate builds those two first and
 * the repo last; all three stay for the life of the process.
 */
class App : Application() {
    lateinit var session: Session; private set
    lateinit var store: Store; private set
    lateinit var repo: Repo; private set
    /**
     * Each posted notification takes the next id, so a new move alert is added beside earlier ones
     * instead of replacing them, because notify with an id already in use replaces that
     * notification.
     */
    private var nextNotificationId = 1

    override fun onCreate() {
        super.onCreate()
        instance = this
        session = Session(this)
        store = Store(this)
        repo = Repo(this, session, store)
    }

    fun notifyMove(title: String, body: String, urgent: Boolean) {
        // Channels exist only from Android 8.0 on, and creating a channel whose id already exists
        // adds no second channel, so calling this before every post is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(MOVES_CHANNEL, "Yard moves", NotificationManager.IMPORTANCE_HIGH)
            )
        }
        // CLEAR_TOP brings an existing MainActivity forward instead of stacking a new one.
        // NEW_TASK lets the start come from the application context.
        val open = Intent(this, MainActivity::class.java).putExtra("screen", "moves")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val notification = NotificationCompat.Builder(this, MOVES_CHANNEL)
            .setSmallIcon(R.drawable.ic_truck)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(if (urgent) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .build()
        try {
            // The id is advanced before notify runs, so an id is used up even when the post fails.
            NotificationManagerCompat.from(this).notify(nextNotificationId++, notification)
        } catch (e: SecurityException) {
            // Notifications not allowed: MainActivity already told the user alerts will not show.
        }
    }

    companion object {
        private const val MOVES_CHANNEL = "moves"
        /**
         * Reading instance before onCreate has run throws UninitializedPropertyAccessException.
         */
        lateinit var instance: App; private set
    }
}
