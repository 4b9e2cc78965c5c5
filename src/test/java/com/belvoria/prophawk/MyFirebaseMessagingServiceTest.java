/*
 * Feeds data messages to MyFirebaseMessagingService and inspects the notification it posts. The
 * push helper sends title, body and type, reads the notification with id 1410, checks its title
 * and body extras, and returns the intent saved in its content PendingIntent. A "timecard" push
 * must produce an intent that opens HomeActivity on TimeCard, while a "news" push carries no
 * notification_fragment extra.
 */
package com.belvoria.prophawk;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.belvoria.prophawk.timecard.TimeCard;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    @Test
    public void timeCardPushOpensHomeOnTimecard() {
        // Signing in first means the HomeActivity built from the push intent starts with a
        // signed-in user.
        Flow.home("agent", "agent123");
        assertNull(push("News", "Auction starts at 10", "news").getStringExtra("notification_fragment"));
        Intent open = push("Timecard", "Please clock out", "timecard");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, open).setup().get();
        assertTrue(Flow.top(home) instanceof TimeCard);
    }

    private static Intent push(String title, String body, String type) {
        HashMap<String, String> data = new HashMap<>();
        data.put("title", title);
        data.put("body", body);
        data.put("type", type);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
        // Both pushes are read back from id 1410, so the service must post every type under that
        // same id.
        Notification n = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1410);
        assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(body, n.extras.getString(Notification.EXTRA_TEXT));
        return shadowOf(n.contentIntent).getSavedIntent();
    }
}
