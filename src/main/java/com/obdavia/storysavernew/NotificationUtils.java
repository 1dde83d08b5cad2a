/*
 * Drives one download notification, identified by the constructor's id, through start, progress
 * and completion. onPre must run first, because it creates the manager and builder that every
 * other method uses. Each step edits the shared builder and reposts it under the same id. The
 * exception is onPost, which only changes the builder, so the completed state appears when
 * setPending or onProgress posts again.
 */
package com.obdavia.storysavernew;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

public class NotificationUtils {
    private Context mContext;

    private NotificationManager notifManager;
    private int id;

    private NotificationCompat.Builder builder;
    public NotificationUtils(Context mContext, int id) {
        super();
        this.mContext = mContext;
        this.id=id;
    }

    /**
     * Displays an indeterminate download progress notification
     * */
    public void onPre() {
       notifManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        builder = new NotificationCompat.Builder(mContext);
        builder.setContentTitle(mContext.getResources().getString(R.string.app_name))
                .setContentText("Download on Progress")
                .setSmallIcon(R.drawable.ic_cloud_download_black_24dp);
        // A max of zero with indeterminate set to true shows a moving bar with no fixed value.
        builder.setProgress(0,0,true);
        builder.setTicker("Download Started");
        notifManager.notify(id, builder.build());


    }

    /**
     * Content info shows cur followed by a percent sign, e.g. 40 becomes "40%"; that is a true
     * percentage only when max is 100.
     */
    public void onProgress(int max,int cur, boolean indeterminate) {
        builder.setContentInfo(cur+"%");
        builder.setProgress(max,cur,indeterminate);
        notifManager.notify(id, builder.build());


    }

    public void onPost() {

        // A max of zero with indeterminate set to false removes the bar; auto-cancel makes a tap
        // on the notification clear it.
        builder.setProgress(0,0,false);
        builder.setContentInfo("");
        builder.setContentText("Download Completed");
        builder.setTicker("Download Completed");
        builder.setSmallIcon(R.drawable.ic_cloud_download_black_24dp);
        builder.setAutoCancel(true);



    }

    /**
     * Posts the builder with the tap intent attached, which also shows any changes made by onPost.
     */
    public void setPending(PendingIntent pending) {
        builder.setContentIntent(pending);

        notifManager.notify(id, builder.build());
    }

    /**
     * Removes the notification posted under this id.
     */
    public void cancel() {
        notifManager.cancel(id);
    }


}
