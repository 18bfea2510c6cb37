/*
 * Firebase Cloud Messaging service that registers each new push token with the server through
 * RegisterDevice and turns data messages into notifications. onNewToken builds a DeviceModel with
 * the token and ANDROID_ID and sends it. onMessageReceived passes data messages to handleNow,
 * which saves messageHtml in the appconfig preferences and, unless pushenabled is false, posts a
 * notification that opens SplashScreen. Notifications go to the channel named default, which
 * initChannels creates on API 26 and above.
 */
package de.obvenix.epaper.FirebaseMessaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.obvenix.epaper.Models.DeviceModel;
import de.obvenix.epaper.R;
import de.obvenix.epaper.SplashScreen;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";



    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e("NEW_TOKEN", token);
        sendRegistrationToServer(token, getApplicationContext());
    }

    /**
     * Runs on every token refresh, so the server receives the current token; deviceType 2 and
     * active 1 are fixed values sent with it.
     */
    private void sendRegistrationToServer(String token, Context context){
        if (context != null)
        {
            RegisterDevice reg = new RegisterDevice(context);
            DeviceModel model = new DeviceModel();
            model.deviceType = "2";
            model.data = token;
            model.active = "1";
            // devicename carries ANDROID_ID, the same value EvivaLoginHelper sends as deviceID.
            model.devicename = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            reg.sendData(model);
        }
    }



    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            handleNow(remoteMessage);

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // A notification payload is only logged here; handleNow reads only the data map.
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Stores the HTML message and shows a notification if push is enabled.
     */
    private void handleNow(RemoteMessage remoteMessage) {
        Log.d(TAG, "Short lived task is done.");

        Map<String, String> data = remoteMessage.getData();

        // a message without text shows an empty notification
        String message = data.containsKey("message") ? data.get("message") : "";
        // When messageHtml is missing, putString with null removes the earlier pushmessage.
        String messageText = data.get("messageHtml");
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("appconfig", Context.MODE_PRIVATE);
        prefs.edit().putString("pushmessage", messageText).apply();
        // pushenabled defaults to true, so pushes show until it is set to false.
        if( prefs.getBoolean("pushenabled", true))
            sendNotification(message, getResources().getString(R.string.app_name));
    }

    /**
     * Creating a channel whose ID already exists does not fail, so running this before every
     * notification keeps the default channel available; below API 26 there are no channels.
     */
    public void initChannels(Context context) {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel("default",
                "Channel name",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Channel description");
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }
    /**
     * Create and show a simple notification containing the received notification.
     */
    private void sendNotification(String message, String title) {
        initChannels(getApplicationContext());

        Intent intent = new Intent(this, SplashScreen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code comes from the clock, cast to int and then masked with 0xfffffff, which
        // clears the top four bits so the code is never negative. FLAG_IMMUTABLE is required for
        // apps targeting API 31 and above.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis() & 0xfffffff, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "default")
                        .setSmallIcon(R.drawable.ic_pushicon)
                        .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_pushicon))
                        .setContentTitle(title)
                        .setContentText(Html.fromHtml(message))
                        .setTicker(Html.fromHtml(message))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(Html.fromHtml(message))
                        )
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);
        notificationBuilder.setColor(getResources().getColor(R.color.defaultcolor));

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // The fixed ID 0 makes each new push replace the previous notification instead of
            // stacking.
            notificationManager.notify(0, notificationBuilder.build());
        }
    }
}
