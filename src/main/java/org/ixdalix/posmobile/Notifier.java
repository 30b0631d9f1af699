package org.ixdalix.posmobile;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Posts and cancels the app's notifications on the "register" channel. Tapping
 * a notification opens the app.
 */
public class Notifier {

    private static final String CHANNEL = "register";
    private static final String PERMISSION = "android.permission.POST_NOTIFICATIONS";

    /** Android 13 gates notifications behind the POST_NOTIFICATIONS runtime
     *  permission; asks for it when it hasn't been granted yet. */
    public static void requestPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && activity.checkSelfPermission(PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            // Any answer comes back to the activity's onRequestPermissionsResult under request
            // code 7402.
            activity.requestPermissions(new String[] { PERMISSION }, 7402);
        }
    }

    /**
     * channelName is the channel's visible name; its id is always "register". When the channel
     * already exists, creating it again may update the name but won't raise its importance.
     */
    public static void post(Context context, int id, String channelName,
                            String title, String text) {
        NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null)
            return;
        // NotificationChannel and the two-argument Notification.Builder need API 26.
        manager.createNotificationChannel(new NotificationChannel(
            CHANNEL, channelName,
            NotificationManager.IMPORTANCE_HIGH));
        Notification.Builder builder = new Notification.Builder(context, CHANNEL);
        builder.setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(new Notification.BigTextStyle().bigText(text))
            .setAutoCancel(true);
        // Tapping the card brings the app up.
        Intent intent = context.getPackageManager()
                                .getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            // Every notification shares request code 0 and the same launch intent, so they share
            // one PendingIntent. FLAG_IMMUTABLE is mandatory from API 31.
            builder.setContentIntent(PendingIntent.getActivity(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // Posting again with the same id replaces the earlier notification.
        manager.notify(id, builder.build());
    }

    public static void cancel(Context context, int id) {
        NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null)
            manager.cancel(id);
    }
}
