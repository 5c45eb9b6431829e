/*
 * Manages one tips notification plus a small preference store, through a lazily created singleton.
 * init saves the current time in seconds under "usedtime" in the "FireTextMessage" preferences and
 * cancels any tips notification still on screen. sendTipsNotificaction posts a notification that
 * opens AppActivity with CLICK_TIPS set to true. LoggerEvents reports a "tips" event carrying a
 * type to the Facebook app events logger.
 */
package org.cocos2dx.cpp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.facebook.appevents.AppEventsLogger;

import pool.ball.pool.R;

public class MyFirebaseMessage {

    private static MyFirebaseMessage message;

    public static synchronized MyFirebaseMessage getInstance() {
        if (message == null) {
            message = new MyFirebaseMessage();
        }

        return  message;
    }

    //tips
    public static String INTENT_CLICK_TIPS = "CLICK_TIPS";
    /**
     * Both posting and cancelling use this ID, so a second send replaces the first notification
     * instead of adding another.
     */
    private final int Notification_TIPS_ID = 10001;

    public void init(Context context) {
        // Integer division drops the milliseconds. Example: 1,234,567 ms / 1000 = 1234 seconds.
        setLongMsg(context,"usedtime",System.currentTimeMillis()/1000);
        clearNotification(context);
    }

    //Start Preference data
    // 偏好数据
    private final String PREFERENCE_MESSAGE_FILE_NAME = "FireTextMessage";

    private SharedPreferences getMessageSP(Context context) {
        return context.getSharedPreferences(PREFERENCE_MESSAGE_FILE_NAME, Context.MODE_PRIVATE);
    }

    public long getLongMsg (Context context, String key, long defValue) {
        return getMessageSP(context).getLong(key, defValue);
    }

    private void setLongMsg(Context context, String key, long value) {
        // commit writes synchronously before it returns, so the value is stored by the time init
        // cancels the notification.
        getMessageSP(context).edit().putLong(key,value).commit();
    }

    public void sendTipsNotificaction(Context context,String title,String body)
    {
        Intent intent = new Intent(context, AppActivity.class);
        intent.putExtra(INTENT_CLICK_TIPS,true);
        // With request code 0 and FLAG_UPDATE_CURRENT, every send reuses one PendingIntent and
        // overwrites its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager manager =(NotificationManager)context.getSystemService(context.NOTIFICATION_SERVICE);
        // The channel ID here is the package name. On Android 8 and later it must match the
        // channel created below, or the notification is not shown.
        Notification notification = new NotificationCompat.Builder(context,context.getPackageName())
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setTicker(body)
                .setWhen(0)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setContentIntent(pendingIntent)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists with this ID changes nothing, so calling this
            // on every send is allowed.
            NotificationChannel channel = new NotificationChannel(context.getPackageName(),context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
            manager.notify(Notification_TIPS_ID,notification);
        }else {
            manager.notify(Notification_TIPS_ID,notification);
        }
    }

    private void clearNotification(Context context) {
        //取消提示
        NotificationManager manager =(NotificationManager)context.getSystemService(context.NOTIFICATION_SERVICE);
        manager.cancel(Notification_TIPS_ID);
    }


    /**
     * 日志
     */
    public void LoggerEvents(Context context, String type) {
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        Bundle bundle = new Bundle();
        bundle.putString("type",type);
        logger.logEvent("tips",bundle);
    }


}
