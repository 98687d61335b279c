/*
 * Turns an incoming broadcast into a status-bar notification. onReceive reads the "content" string
 * extra and posts it as the body text under a fixed title, with the launcher icon and a tap action
 * built by getDefalutIntent.
 */
package com.solvatro.iznote.broadcast;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.solvatro.iznote.R;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * A fixed id means each alarm replaces any notification this receiver already posted instead
     * of adding another one.
     */
    private int notifyId = 78787789;
    private final static String TAG = AlarmReceiver.class.getSimpleName();
    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context ctx, Intent intent) {
        Log.e(TAG, "onReceive");
        // This is null when the broadcast carries no "content" extra.
        String content = intent.getStringExtra("content");
        NotificationManager mNotificationManager = (NotificationManager) 
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx);
            // With setAutoCancel(true), tapping the notification dismisses it, and
            // setOngoing(false) lets the user swipe it away.
            mBuilder.setWhen(System.currentTimeMillis()).setContentIntent(getDefalutIntent(ctx,0))
                    .setOngoing(false).setSmallIcon(R.drawable.ic_launcher)
                    .setAutoCancel(true).setContentTitle("提醒").setContentText(content);
            // Runs on every broadcast, so a later alarm overwrites the earlier one's text under
            // the same id.
            mNotificationManager.notify(notifyId, mBuilder.build());
    }
    /**
     * Wraps an Intent with no action or component as an activity PendingIntent under request code
     * 1. The flags are passed through unchanged, and the only caller passes 0.
     */
    private PendingIntent getDefalutIntent(Context ctx,int flags) {
        return PendingIntent.getActivity(ctx, 1, new Intent(), flags);
    }
}
