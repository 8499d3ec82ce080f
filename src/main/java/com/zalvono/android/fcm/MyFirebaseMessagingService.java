/*
 * Handles incoming Firebase Cloud Messaging pushes. It reads optional image and background values
 * from the data payload, and if the push has a notification part it posts a local notification
 * with that title and body. Tapping the notification opens MainActivity with the two values as
 * extras under MessageExtras keys. The channel is created on API 26 and later before each post,
 * and the fixed id 0 makes every new push replace the previous notification.
 */
package com.zalvono.android.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.zalvono.android.MainActivity;
import com.zalvono.android.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import unnamed.MessageExtras;
import androidx.core.app.NotificationCompat;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * imageUrl and background may be null, and are then passed on as null extras.
     */
    public final void showNotification(String imageUrl, String background, String message, String title) {

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(MessageExtras.IMAGE, imageUrl);
        intent.putExtra(MessageExtras.BACKGROUND, background);
        // If MainActivity is already in the task, the activities above it are finished and it
        // receives this intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once. FLAG_UPDATE_CURRENT gives a
        // still unsent one this push's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // The same id is used for the builder and for the channel created below, so they always
        // match.
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setSmallIcon(R.drawable.icon);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(message);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(defaultSoundUri);
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Creating a channel with an existing id does not add a second channel. The name is
            // what users see in system settings.
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT));
        }
        notificationManager.notify(0, notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Log.d("picsmix", "From: " + remoteMessage.getFrom());
        String imgPath = null, background = null;
        // getData() is empty when the push has no data payload, so both values stay null.
        if (remoteMessage.getData().size() > 0) {
            Log.d("picsmix", "Message data payload: " + remoteMessage.getData());
            Map<String, String> msg = remoteMessage.getData();
            // background is read only when IMAGE is present, and it is null if that key is absent.
            if (msg.containsKey(MessageExtras.IMAGE))
            {
                imgPath = msg.get(MessageExtras.IMAGE);
                background = msg.get(MessageExtras.BACKGROUND);
            }
        }
        if (remoteMessage.getNotification() != null) {
            Log.d("picsmix", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            // data-only messages carry no notification to show
            showNotification(imgPath, background, remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getTitle());
        }
    }
}
