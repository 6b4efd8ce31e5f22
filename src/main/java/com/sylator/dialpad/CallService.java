/*
 * Posts an ongoing, low-importance notification when started and cancels it when destroyed;
 * tapping the notification brings the call screen back to the front.
 */
package com.sylator.dialpad;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.sylator.app.R;

/** Runs while the call screen is up and shows the call in an ongoing notification that leads back to it. */
public class CallService extends Service {

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL = "call";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; creating one again with the same id does
        // not add a second.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.ongoing_call),
                    NotificationManager.IMPORTANCE_LOW));
        }
        // REORDER_TO_FRONT raises a running CallActivity instead of stacking a new one on top.
        Intent callScreen = new Intent(this, CallActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent open = PendingIntent.getActivity(this, 0, callScreen, PendingIntent.FLAG_IMMUTABLE);
        // onDestroy cancels by the same id, so it removes exactly this notification; setOngoing
        // keeps the user from swiping it away.
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.sym_action_call)
                .setContentTitle(getString(R.string.ongoing_call))
                .setContentIntent(open)
                .setOngoing(true)
                .build());
        // If the system kills the service, it is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }
}
