/*
 * Turns incoming Firebase Cloud Messaging data messages into system notifications that open
 * LandingActivity. onMessageReceived copies the payload's message, type, extra and msgid values
 * into instance fields and then calls sendNotification, which reads those fields back, so the
 * fields must be filled before that call. The numeric msgid is both the notification id and the
 * PendingIntent request code. On Android 8.0 and later, a notification channel is created or
 * refreshed for every message before the notification is posted.
 */
package com.melvovia.app.Firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melvovia.app.LandingActivity;
import com.melvovia.app.R;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCM";

    /**
     * Per-message values passed from onMessageReceived to sendNotification; each new message
     * overwrites them.
     */
    private CharSequence contentText;
    private CharSequence typeText;
    private CharSequence extraText;
    private CharSequence msgidText;
    private int id;
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // Reached only when the data map is non-empty, so a message without a data payload
            // posts nothing here.
            Map<String, String> data = remoteMessage.getData();
                contentText = data.get("message").toString();
                typeText = data.get("type").toString();
                extraText = data.get("extra").toString();
                msgidText = data.get("msgid").toString();
                // msgid must be a decimal integer string, because parseInt throws
                // NumberFormatException before anything is posted. For example, msgid "42" gives
                // notification id 42.
                id = Integer.parseInt(data.get("msgid").toString());
                sendNotification("");


        }
    }

    private void sendNotification(String messageBody) {
        NotificationManager mNotificationManager;
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        int icon = R.drawable.ic_launcher;

        CharSequence tickerText = getString(R.string.app_name);

        long when = System.currentTimeMillis();
        CharSequence contentTitle = getString(R.string.app_name);
        // Appending "" turns the CharSequence into a String, which is then used as both the
        // content text and the channel description.
        String contentMsg = contentText + "";

        Intent notificationIntent = new Intent(this, LandingActivity.class);
        // Tapping the notification delivers type, extra and msgid to LandingActivity as intent
        // extras.
        notificationIntent.putExtra("type", typeText);
        notificationIntent.putExtra("extra", extraText);
        notificationIntent.putExtra("msgid", msgidText);

        int notice_id = this.id;
        // The msgid is the request code, so each notification keeps its own message's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, notice_id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(icon)
                .setWhen(when)
                .setContentTitle(contentTitle)
                .setContentText(contentMsg);
        // Wait 100 ms, vibrate 200 ms, pause 100 ms, then vibrate 500 ms; the same pattern is used
        // for the channel and the builder.
        long[] vibrationPattern = {100, 200, 100, 500};
        //API不低于26时，Notification添加ChannelId，并创建推送通知的渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = contentTitle;//通道名称
            String description = contentMsg;//通道描述
            int importance = NotificationManager.IMPORTANCE_DEFAULT;//通道级别
            String channelId = this.getApplicationContext().getString(R.string.default_notification_channel_id);//通道ID
            //IMPORTANCE_UNSPECIFIED关闭通知
            //IMPORTANCE_MIN开启通知，不会弹出，但没有提示音，状态栏中无显示
            //IMPORTANCE_LOW开启通知，不会弹出，不发出提示音，状态栏中显示
            //IMPORTANCE_DEFAULT开启通知，不会弹出，发出提示音，状态栏中显示
            //IMPORTANCE_HIGH开启通知，会弹出，发出提示音，并显示为横幅通知
            //IMPORTANCE_MAX开启通知，会弹出，并允许使用全屏显示
            NotificationChannel mChannel = new NotificationChannel(channelId , name , importance);

            mChannel.setDescription(description);//设置通道描述
            mChannel.enableLights(true);//启用指示灯
            mChannel.setLightColor(Color.GREEN);//设置指示灯颜色
            mChannel.enableLights(true);//是否会闪光
            mChannel.setVibrationPattern(vibrationPattern);//设置震动频率
            // Creating a channel whose id already exists adds no second channel; Android updates
            // its name and description and keeps settings the user controls, such as importance.
            mNotificationManager.createNotificationChannel(mChannel);//创建通道

            //将通道ID传给mBuilder
            mBuilder.setChannelId(channelId);
        }
        mBuilder.setAutoCancel(true);
        // Lights are on for 5000 ms and off for 5000 ms. From Android 8.0 on, the system takes
        // sound, vibration and lights from the channel rather than from these builder settings.
        mBuilder.setLights(Color.GREEN, 5000, 5000);
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        mBuilder.setVibrate(vibrationPattern);
        mBuilder.setContentIntent(contentIntent);
        // Posting with an id that is already showing replaces that notification, so two messages
        // with the same msgid leave only the later one.
        mNotificationManager.notify(notice_id, mBuilder.build());
    }
}
