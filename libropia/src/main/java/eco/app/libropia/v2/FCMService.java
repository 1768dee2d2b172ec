/*
 * Firebase messaging service that stores each new push token in shared data and turns data
 * messages into system notifications. Messages with a pushType key open a web page built from a
 * notify URL and the user id. Messages without it open PushDialogActivity with the title and text.
 * Messages with an empty or missing msg are dropped.
 */
package eco.app.libropia.v2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.push.PushDialogActivity;
import eco.app.libropia.v2.web.homepage.HomePageWebView;

/**
 *
 * FCM(푸시 알림 서비스) 수신 시 작업 처리를 위한 서비스
 */
public class FCMService extends FirebaseMessagingService {
    public FCMService() {
    }

    @Override
    public void onNewToken(String token) { // the intro and the settings send it as "pushToken"
        LibropiaUtil.setSharedData(this, "pushToken", token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        /*
         * 푸시창 띄우기용 알림요청.
         */
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // All values come from the message's data map, so each is null when the sender omits its
        // key.
        String channelId = remoteMessage.getData().get("channelId");

        String ticker = remoteMessage.getData().get("ticker");
        String title = remoteMessage.getData().get("title");
        String msg = remoteMessage.getData().get("msg");
        String isNotify = remoteMessage.getData().get("pushType");
        // Only the presence of pushType matters here; its value is not read.
        if(isNotify != null) {
            if(msg != null && msg.trim().length()!=0) {
                // In this branch the ticker key supplies the ticker, while the other branch reuses
                // the title as ticker.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.icon_libropia_app)
                        .setTicker(ticker)
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setPriority(Notification.PRIORITY_MAX);
                builder.setDefaults(Notification.DEFAULT_ALL);

                //custom notification
                //notification 시 보여줄 url 요청
                String url = getString(R.string.url_city_notify)+LibropiaUtil.getUserId(this, true, false);

                Intent notificationIntent = new Intent(this, HomePageWebView.class);
                notificationIntent.putExtra("webViewUrl", url);

                // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
                // pending intent, whose extras are replaced by the newest message.
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(contentIntent);

                // The fixed id 101, used in both branches, means each new notification replaces
                // the previous one instead of stacking.
                notificationManager.notify(101, builder.build());
            }
        }else {
            if (msg != null && msg.trim().length() != 0) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.icon_libropia_app)
                        .setTicker(title)
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setPriority(Notification.PRIORITY_MAX);
                builder.setDefaults(Notification.DEFAULT_ALL);


                //custom notification
                Intent notificationIntent = new Intent(this, PushDialogActivity.class);
                // The dialog receives the title under the ticker key together with the message
                // text.
                notificationIntent.putExtra("ticker", title);
                notificationIntent.putExtra("msg", msg);

                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(contentIntent);

                notificationManager.notify(101, builder.build());
            }
        }
    }
}
