/*
 * Drives the app's notification code under Robolectric: a reminder broadcast, pushes handed
 * straight to the messaging service, and the scheduled job. Each test then reads what the shadow
 * NotificationManager recorded and the Intent saved in each notification's PendingIntent. The
 * manager comes from the same Application that the code posts through, so shadowOf(manager) sees
 * those posts. Robolectric starts each test with a fresh application, so nothing carries over
 * between tests.
 */
package com.zalvono.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.zalvono.android.fcm.MyFirebaseMessagingService;
import com.zalvono.android.fcm.MyJobService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import unnamed.MessageExtras;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void reminderBroadcastPostsATip() {
        NotificationReceiver receiver = new NotificationReceiver();
        receiver.onReceive(app, new Intent());

        // The reminder is expected under id 100; for an id that was never posted, getNotification
        // returns null and the next line fails.
        Notification reminder = shadowOf(manager).getNotification(100);
        assertEquals("reminder_notification", reminder.getChannelId());
        String text = String.valueOf(shadowOf(reminder).getContentText());
        // The tip text varies, so it only has to be one entry of the receiver's tips array.
        assertTrue(Arrays.asList(receiver.tips).contains(text));
        // The saved intent is the one the PendingIntent wraps, so its component names the activity
        // a tap opens.
        assertEquals(MainActivity.class.getName(),
                shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pushWithNotificationOpensMainActivityWithItsValues() {
        Map<String, String> data = new HashMap<>();
        data.put(MessageExtras.IMAGE, "https://images.example/promo.png");
        data.put(MessageExtras.BACKGROUND, "#ff0000");
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // Delivery is left to the caller, so the push is handed in directly; its notification part
        // is what calls for a visible notification.
        service.onMessageReceived(new RemoteMessage("sender", data, new RemoteMessage.Notification("Title", "Body")));

        Notification posted = shadowOf(manager).getNotification(0);
        assertEquals("Title", String.valueOf(shadowOf(posted).getContentTitle()));
        assertEquals("Body", String.valueOf(shadowOf(posted).getContentText()));
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("https://images.example/promo.png", opens.getStringExtra(MessageExtras.IMAGE));
        assertEquals("#ff0000", opens.getStringExtra(MessageExtras.BACKGROUND));
    }

    @Test
    public void secondPushOpensWithItsOwnImage() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        for (String image : new String[]{"https://images.example/one.png", "https://images.example/two.png"}) {
            Map<String, String> data = new HashMap<>();
            data.put(MessageExtras.IMAGE, image);
            service.onMessageReceived(new RemoteMessage("sender", data, new RemoteMessage.Notification("Title", "Body")));
        }
        // Both pushes post under id 0, so the second replaces the first, and its intent must carry
        // the second image.
        Intent opens = shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent();
        assertEquals("https://images.example/two.png", opens.getStringExtra(MessageExtras.IMAGE));
    }

    @Test
    public void pushWithoutImageKeyCarriesNoValues() {
        Map<String, String> data = new HashMap<>();
        data.put(MessageExtras.BACKGROUND, "#ff0000");
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage("sender", data, new RemoteMessage.Notification("Title", "Body")));

        Intent opens = shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent();
        // Without an image key the background is expected to be dropped too, so values reach the
        // intent only alongside an image.
        assertNull(opens.getStringExtra(MessageExtras.BACKGROUND));
    }

    @Test
    public void dataOnlyPushPostsNothing() {
        Map<String, String> data = new HashMap<>();
        data.put(MessageExtras.IMAGE, "https://images.example/promo.png");
        // A null notification part makes this a data-only message; size() counts every
        // notification the manager holds.
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage("sender", data, null));

        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void scheduledJobReportsItselfFinished() {
        // Null job parameters are passed in, so the job's start must not depend on them.
        assertFalse(Robolectric.setupService(MyJobService.class).onStartJob(null));
    }
}
