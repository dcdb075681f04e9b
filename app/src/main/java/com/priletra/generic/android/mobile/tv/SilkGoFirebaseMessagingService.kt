/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification, using the
 * message's notification title and body. Both are null when the message has no notification part.
 * On Android O and later it first creates the high-importance channel with badges shown, then
 * builds the notification on that channel. Older versions use the builder without a channel. Each
 * notification gets a fresh ID from an atomic counter, so successive notifications do not replace
 * one another.
 */
package com.priletra.generic.android.mobile.tv

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.priletra.ottplayer.R

import java.util.concurrent.atomic.AtomicInteger

class SilkGoFirebaseMessagingService : FirebaseMessagingService(){

    private val notificationIdCounter = AtomicInteger(0)
    /**
     * Each read increments the counter, so reading it twice yields two different IDs; the first
     * one is 1.
     */
    val ID: Int
        get() = notificationIdCounter.incrementAndGet()

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val nofificationTitle = remoteMessage.notification?.title
        val notificationBody = remoteMessage.notification?.body

        //creating notification channel

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            makeNotificationChannel("SILK_GO_NOTIFICATION", "Silk Go Notification", NotificationManager.IMPORTANCE_HIGH)
        }


        val notificationBuilder: Notification.Builder = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this,"SILK_GO_NOTIFICATION")
        } else {
            Notification.Builder(this)
        }
            .setContentTitle(nofificationTitle)
            .setContentText(notificationBody)
            .setSmallIcon(R.drawable.logo_silkgo_white)
            .setAutoCancel(true)

        NotificationManagerCompat.from(this).notify(ID,notificationBuilder.build())
        super.onMessageReceived(remoteMessage)
    }

    //Creates a notification channel
    fun makeNotificationChannel(channelId: String, channelName: String, importance: Int){
        val channel = NotificationChannel(channelId, channelName, importance)
        channel.setShowBadge(true)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }
}
