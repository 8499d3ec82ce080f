/*
 * On each broadcast this receiver keeps the given context, makes sure the "reminder_notification"
 * channel exists on API 26 and later, and then posts a notification showing one tip picked at
 * random from a fixed list. onReceive must store the context before showReminder runs, because
 * showReminder uses it for resources, the notification service and the tap intent. The
 * notification id is always 100, so a new reminder replaces any earlier one still on screen.
 */
package com.zalvono.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.util.Random;

import androidx.core.app.NotificationCompat;

public class NotificationReceiver extends BroadcastReceiver {
/**
 * The tip chosen by the latest showReminder call, used both as the collapsed text and as the
 * expanded summary.
 */
public String tip;
/**
 * Null until onReceive assigns it, so calling showReminder first would throw.
 */
public Context context;
public String[] tips = {"Leafy vegetables and nuts are rich in proteins.",
        "Eggs are a good source of vitamin D",
        "Sunlight can also help you meet your vitamin D need",
        "Warm lemon water to kickstart your metabolism and aids quick weight loss.",
        "Asparagus contains asparagine breaks down oxalic"};
    public final void createReminderChannel(Context context) {

        // Notification channels exist only from API 26 (Android O), so older versions skip this
        // block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel;
            String notificationChannelName = "Reminder Notification";
            // This id must match the channel id passed to the builder in showReminder, or the
            // notification has no channel to post to on API 26 and later.
            notificationChannel = new NotificationChannel("reminder_notification", notificationChannelName, NotificationManager.IMPORTANCE_DEFAULT);
            String notificationChannelDescription = "Include all the notifications";
            notificationChannel.setDescription(notificationChannelDescription);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
    public final void showReminder(String [] tips)
    {
        // nextInt(length) yields an index from 0 to length - 1, so with five tips the index is 0
        // to 4. An empty array would make nextInt throw.
        tip=tips[new Random().nextInt(tips.length)];
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_launcher);


        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent =new Intent(context,MainActivity.class);

        // Request code 100 with FLAG_UPDATE_CURRENT reuses one PendingIntent across reminders
        // instead of creating a new one each time.
        PendingIntent pendingIntent= PendingIntent.getActivity(context,100,intent,PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder=new NotificationCompat.Builder(context,"reminder_notification");

        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setSmallIcon(R.drawable.backgroundicon);

        notificationBuilder.setContentTitle("Backgroud remover");

        notificationBuilder.setContentText(tip);

        // When expanded, the notification shows the launcher bitmap with its own title and the tip
        // as summary.
        NotificationCompat.BigPictureStyle big = new NotificationCompat.BigPictureStyle();
        big.bigPicture(icon);
        big.setBigContentTitle("Female Workout");

        big.setSummaryText(tip);

        notificationBuilder.setStyle(big);

        notificationBuilder.setAutoCancel(true);
        notificationManager.notify(100,notificationBuilder.build());
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored first, since both calls below read it.
        this.context=context;
        createReminderChannel(context);
        showReminder(tips);
    }
}
