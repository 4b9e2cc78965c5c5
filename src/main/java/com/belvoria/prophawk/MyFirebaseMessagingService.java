/*
 * Turns each incoming Firebase message into a system notification whose tap opens HomeActivity,
 * using the "title" and "body" data values. A "type" of TimeCard, in any letter case, adds the
 * extra that makes HomeActivity open its TimeCard screen.
 */
package com.belvoria.prophawk;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d("data", "Message received [" + remoteMessage.getData() + "]");


        String message = "";
        String title = "";
        String fragmentTitle = "";
        // Missing keys fall back to empty strings, so a notification still shows with blank text,
        // and fragmentTitle is never null when compared below.
        if (remoteMessage.getData() != null && remoteMessage.getData().size() > 0) {
            message = remoteMessage.getData().get("body") != null ? remoteMessage.getData().get("body") : "";
            title = remoteMessage.getData().get("title") != null ? remoteMessage.getData().get("title") : "";
            fragmentTitle = remoteMessage.getData().get("type") != null ? remoteMessage.getData().get("type") : "";
        }


        Intent intent = new Intent(this, HomeActivity.class);
        if (fragmentTitle.equalsIgnoreCase("TimeCard")) {
            intent.putExtra("notification_fragment", "TimeCard");
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The fixed request code plus FLAG_UPDATE_CURRENT makes each new message overwrite the
        // extras of the same pending intent, and FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1410 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.amalogo)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Because the id is fixed, each new message replaces the previous notification instead of
        // adding another one.
        notificationManager.notify(1410 /* ID of notification */, notificationBuilder.build());

    }

}
