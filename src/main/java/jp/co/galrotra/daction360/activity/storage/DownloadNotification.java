/*
 * Shows and updates one ongoing download-progress notification built on a custom RemoteViews
 * layout, keyed by the download_notification layout id. show must run first: it creates the remote
 * views, builds with Notification.Builder on API 24 and up or NotificationCompat.Builder below,
 * and stores the NotificationManager. updateProgress and showFinished rebuild from that same
 * builder, and cancel or showFinished drop the manager. A null manager marks the notification as
 * not shown, so the other methods do nothing until show runs.
 */
package jp.co.galrotra.daction360.activity.storage;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import java.util.Locale;

import jp.co.galrotra.daction360.R;
import jp.co.galrotra.daction360.activity.MainActivity;

public class DownloadNotification {

    private Context context;
    /**
     * Only one of builder and compatBuilder is set by show, depending on API level; the later
     * methods take the same branch, so the other one stays null.
     */
    private Notification.Builder builder;
    private NotificationCompat.Builder compatBuilder;
    private Notification notification;
    /**
     * Non-null only between show and cancel or showFinished; every other method returns early
     * while it is null.
     */
    private NotificationManager notificationManager;
    private RemoteViews remoteViews;

    /**
     * コンストラクタ
     * @param context
     */
    public DownloadNotification(Context context) {
        this.context = context;
    }

    /**
     * 通知を非表示にする。
     */
    public void cancel() {
        if (notificationManager == null) {
            return;
        }

        // The layout resource id doubles as the notification id, matching notify in the other
        // methods.
        notificationManager.cancel(R.layout.download_notification);
        notificationManager = null;
    }

    /**
     * 通知の表示を更新する。
     * @param currentSizeGB 現在のダウンロードサイズ
     * @param totalSizeGB 全体のダウンロードサイズ
     */
    public void updateProgress(double currentSizeGB, double totalSizeGB, Bitmap bitmap) {
        if (notificationManager == null) {
            return;
        }

        // Sizes are cast to int for the progress bar, so fractions are dropped: 2.7 of 10.4 shows
        // as 2 of 10, while the text keeps one decimal as "2.7 MB / 10.4 MB".
        remoteViews.setProgressBar(R.id.progress_bar, (int)totalSizeGB, (int)currentSizeGB, false);
        remoteViews.setTextViewText(R.id.progress_text, String.format(Locale.getDefault(), "%.1f MB / %.1f MB", currentSizeGB, totalSizeGB));
        remoteViews.setImageViewBitmap(R.id.thumbnail, bitmap);

        // On API 24 and up the builder already holds remoteViews, so rebuilding picks up the
        // changes made above; below that the compat builder is also given the text and progress
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notification = builder.build();
        }
        else {
            compatBuilder.setContentText(String.format(Locale.getDefault(), "%.1f MB / %.1f MB", currentSizeGB, totalSizeGB));
            compatBuilder.setProgress((int)totalSizeGB, (int)currentSizeGB, false);
            notification = compatBuilder.build();
        }

        // The ongoing and no-clear flags are set again on each build so the notification cannot be
        // swiped away.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        notificationManager.notify(R.layout.download_notification, notification);
    }

    /**
     * 通知表示を完了のものに修正する。
     */
    public void showFinished() {
        if (notificationManager == null) {
            return;
        }

        // Progress is forced to 100 of 100 regardless of the sizes last shown.
        remoteViews.setProgressBar(R.id.progress_bar, 100, 100, false);
        remoteViews.setTextViewText(R.id.progress_text, context.getString(R.string.string_finish_download));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notification = builder.build();
        }
        else {
            compatBuilder.setContentText(context.getString(R.string.string_finish_download));
            compatBuilder.setProgress(100, 100, false);
            notification = compatBuilder.build();
        }

        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        notificationManager.notify(R.layout.download_notification, notification);

        // 完了表示を通知した後、通知をキャンセルする。
        notificationManager.cancel(R.layout.download_notification);
        // The finished state is posted and then cancelled at once, and the manager is cleared so
        // later calls do nothing until show runs again.
        notificationManager = null;
    }

    /**
     * 新規に通知を表示する。
     */
    public void show() {
        // A fresh RemoteViews with empty text and no thumbnail is created on each show, replacing
        // the one the update methods write to.
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.download_notification);
        remoteViews.setTextViewText(R.id.progress_text, "");
        remoteViews.setImageViewBitmap(R.id.thumbnail, null);
        
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.putExtra("FromDownloadNotification", true);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // Request code 0 is used for every show; FLAG_IMMUTABLE keeps the intent from being
        // modified by whoever fires it.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            builder = new Notification.Builder(context).setCustomContentView(remoteViews)
                    .setTicker(context.getString(R.string.string_message_notification_download))
                    .setSmallIcon(R.drawable.action_icon64)
                    .setContentTitle(context.getString(R.string.string_title_notification_download))
                    .setSubText(context.getString(R.string.string_attention_notification_download))
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setCategory(Notification.CATEGORY_ALARM)
                    .setContentIntent(pendingIntent)
                    .setStyle(new Notification.DecoratedCustomViewStyle());
            // From Android 8 a notification shows only on a channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Recreating the "download" channel on each show reuses an existing id; the
                // channel must exist before notify on API 26 and up.
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(new NotificationChannel("download", context.getString(R.string.string_title_notification_download), NotificationManager.IMPORTANCE_HIGH));
                builder.setChannelId("download");
            }

            notification = builder.build();
        }
        else {
            compatBuilder = new NotificationCompat.Builder(context);
            compatBuilder.setCustomContentView(remoteViews);
            compatBuilder.setTicker(context.getString(R.string.string_message_notification_download));
            compatBuilder.setSmallIcon(R.drawable.action_icon64);
            compatBuilder.setContentTitle(context.getString(R.string.string_title_notification_download));
            compatBuilder.setSubText(context.getString(R.string.string_attention_notification_download));
            compatBuilder.setAutoCancel(true);
            compatBuilder.setPriority(Notification.PRIORITY_HIGH);
            compatBuilder.setOngoing(true);
            compatBuilder.setOnlyAlertOnce(true);
            compatBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
            compatBuilder.setCategory(Notification.CATEGORY_ALARM);
            compatBuilder.setContentIntent(pendingIntent);

            notification = compatBuilder.build();
        }

        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

        // The manager is set only after the notification is built, so a failure before this line
        // leaves the instance in the not-shown state.
        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(R.layout.download_notification, notification);
    }
}
