/*
 * Handles incoming Firebase push messages. It logs each payload and, if the app may post
 * notifications, reports the message id through PushApi. It then either broadcasts title and body
 * to a running MainActivity or posts a system notification that opens SplashActivity. Title, body
 * and internalMessageId are read from the data payload, not from the notification payload.
 * checkNotification decides whether anything beyond logging happens, and createNotification
 * creates its channel once and reuses one notification id.
 */
package ru.synovia.formycar.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import ru.synovia.formycar.MainActivity;
import ru.synovia.formycar.R;
import ru.synovia.formycar.SplashActivity;
import ru.synovia.formycar.api.ICallBackTApi;
import ru.synovia.formycar.api.PushApi;
import ru.synovia.formycar.api.RequestException;

import trikita.log.Log;

public class MyFirebaseMessagingService2 extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Obtained lazily on the first createNotification call and kept for later calls.
     */
    private NotificationManager notifManager;
    /**
     * Action of the in-app broadcast sent by sendNotification; a receiver must register for this
     * exact string to get it.
     */
    public static String BROADCAST_ACTION = "ru.synovia.formycar.NOTIFICATION";


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Logging only: the whole data map, then each key with its value.
        if (remoteMessage.getData().size() > 0) {

            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            for (String key : remoteMessage.getData().keySet()) {

                Log.d(TAG, "Message data payload: " + key + " " + remoteMessage.getData().get(key));

            }

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        Log.d("checkNotification()",checkNotification());

        // With notifications blocked, the message is only logged: no PushApi call, no broadcast
        // and no notification.
        if (checkNotification()) {
            // A key missing from the data map gives null, which is passed on unchanged; both
            // callbacks ignore the outcome.
            new PushApi(this.getApplicationContext()).request(remoteMessage.getData().get("internalMessageId"), new ICallBackTApi<Object>() {
                @Override
                public void onException(RequestException exception) {

                }

                @Override
                public void onComplete(Object o) {

                }

            });

            Log.d("MainActivity.isOpen",MainActivity.isOpen) ;
            // MainActivity.isOpen picks the path: an in-app broadcast while it is open, otherwise
            // a status-bar notification.
            if (MainActivity.isOpen) {
                sendNotification(remoteMessage.getData().get("title"), remoteMessage.getData().get("body"));
            } else {
                createNotification(remoteMessage.getData().get("title"), remoteMessage.getData().get("body"), remoteMessage.getData().get("internalMessageId"));
            }

        }

    }

    public void createNotification(String title, String body, String internalMessageId) {


        //Проверка наличия Notification канала
        if (notifManager == null) {
            notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        int icon = R.drawable.ic_stat_ic_action_4mc;
        // getNotificationChannel returns null only before the first creation, so the settings
        // below are applied once and later calls reuse whatever the channel holds.
        String id = "my_package_channel_1";
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = notifManager.getNotificationChannel(id);
            if (notificationChannel == null){
                //Создаем канал
                CharSequence name = "Уведомления";
                String description = "";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                notificationChannel = new NotificationChannel(id, name, importance);

                // Configure the notification channel.
                notificationChannel.setDescription(description);
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                notifManager.createNotificationChannel(notificationChannel);
            }
        }

        //Создаем уведомление
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, id);
        // A tap opens SplashActivity with the message id and "openScreen" set to "notification".
        // CLEAR_TOP | SINGLE_TOP lets an existing instance receive the intent instead of a new one
        // being stacked. UPDATE_CURRENT puts this message's extras into the pending intent that an
        // earlier push left, and Android 12 and later ask that IMMUTABLE or MUTABLE be named.
        Intent intent = new Intent(this, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.putExtra("internalMessageId", internalMessageId );
        intent.putExtra("openScreen", "notification");
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Vibration and priority set on the builder apply below Android 8; from Android 8 on, the
        // channel's importance and vibration govern instead.
        mBuilder.setContentTitle(title)
                .setSmallIcon(icon)
                .setContentText(body) // message for notification
                .setAutoCancel(true) // clear notification after click
                .setContentIntent(pIntent)
                .setColor(getResources().getColor(R.color.colorPrimary))
                .setVibrate(new long[]{300, 300, 300, 300})
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        Notification mNotification = mBuilder.build();

        // The fixed id 5412 makes each new push replace the previous notification instead of
        // stacking with it.
        notifManager.notify(5412, mNotification);

    }

    /**
     * Draws nothing itself; it sends the title and body as extras "messageTitle" and "messageBody"
     * for a receiver of BROADCAST_ACTION.
     */
    private void sendNotification(String title, String body) {

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(MyFirebaseMessagingService2.BROADCAST_ACTION);
        broadcastIntent.putExtra("messageBody", body);
        broadcastIntent.putExtra("messageTitle", title);
        sendBroadcast(broadcastIntent);
    }

    /**
     * On Android 8 and later it returns false if app notifications are off. Otherwise it returns
     * true if any channel has an importance other than NONE, and also true when no channel exists
     * yet, so the first push can still create one. Example: two channels, both NONE, leave the
     * loop without a match, size is 2, so the result is false. Below Android 8 only the app-wide
     * switch counts.
     */
    private boolean checkNotification() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean enabled = NotificationManagerCompat.from(this).areNotificationsEnabled();

            if (enabled) {
                NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

                List<NotificationChannel> channels = mNotificationManager.getNotificationChannels();
                for (NotificationChannel channel : channels) {
                    NotificationChannel notificationChannel = mNotificationManager.getNotificationChannel(channel.getId());
                    int importance = notificationChannel.getImportance();
                    if (importance != NotificationManager.IMPORTANCE_NONE) {
                        return true;
                    }
                }

                return !(channels.size() > 0);
            } else {
                return false;
            }

        } else {
            return NotificationManagerCompat.from(this).areNotificationsEnabled();
        }

    }
}
