/*
 * Turns incoming FCM data messages into system notifications and stores each new FCM token in
 * preferences. onMessageReceived saves the service as context and passes the payload's message and
 * type strings to generateNotification. That method picks one branch: a type-less Follow-me text
 * or type 3 opens AdminNotification with the text, and type 4 parses alert details from JSON for a
 * logged-in responder. Otherwise a message with "==" opens a link, one with "##" opens MapActivity
 * at given coordinates, and type 5 logs the responder out. Each posted notification takes the
 * static NOTIFICATION_ID, which then increments, and plays the siren unless the muteAlerts
 * preference is set.
 */
package net.talrolor.panic.button;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ads.protech.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import net.talrolor.panic.button.activities.AdminNotification;
import net.talrolor.panic.button.activities.MapActivity;
import net.talrolor.panic.button.activities.PressButton;
import net.talrolor.panic.button.activities.ResponderNotification;
import net.talrolor.panic.button.activities.SplashScreen;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {


    private static final String TAG = "MyFirebaseMsgService";

    public static final int notifyID = 9001;
    NotificationCompat.Builder builder;
    Bitmap bitmap;

    /**
     * Set by onMessageReceived and read throughout generateNotification, so generateNotification
     * must run after that assignment.
     */
    Context context;
    /**
     * Static counter used as the notify ID of each posted notification and as the PendingIntent
     * request code in the Follow-me and type 3 branches. It increments after each post, so alerts
     * stack instead of replacing one another; it starts again at 0 in a new process.
     */
    static int NOTIFICATION_ID = 0;
    private static final String NOTIFICATION_CHANNEL_ID = "Protech123";
    /**
     * Set only from a "##" message, to the same coordinates put into MapActivity's extras; as
     * public statics they keep the last such values for the life of the process.
     */
    public static double latNotify, longNotify;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        context = this;

        Log.d(TAG, "Notification Message Body: " + remoteMessage);
        // Only the data payload's "message" and "type" entries are used; either is null when its
        // key is absent.
        generateNotification(remoteMessage.getData().get("message"), remoteMessage.getData().get("type"));
    }


    /**
     * Keeps the FCM token where Registration's upload and ResponderRegistration read it.
     */
    @Override
    public void onNewToken(String token) {
        getSharedPreferences("successive_firebase", Context.MODE_PRIVATE).edit().putString("regId", token).apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("regId", token).apply();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void generateNotification(String message, String type) {
        // One timestamp serves whichever notification this call posts.
        long when = System.currentTimeMillis();
        Notification notification = null;
        NotificationManager notificationManager = null;
        PendingIntent pendingIntent;
        Uri sound;
        Log.e("notificationManager", "" + message);
        Log.e("notificationManager", "" + type);
        String title = getString(R.string.app_name);
        // Resolves to the raw resource named siren in this app's package; on API 26+ it becomes
        // the channel sound, below that it is set on each notification.
        sound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/siren");
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence name = getString(R.string.app_name);
        // On API 26+ the channel's sound and importance apply; once the channel exists, creating
        // it again does not change them, so muted alerts go to a second channel without the siren.
        boolean muted = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("muteAlerts", false);
        String channelId = muted ? NOTIFICATION_CHANNEL_ID + "_muted" : NOTIFICATION_CHANNEL_ID;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            NotificationChannel mChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
            mChannel.setSound(muted ? null : sound, audioAttributes);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }
        Log.e("notificationManager", "" + sound);
        // A payload with neither key posts nothing.
        if (type == null && message != null && message.contains("Follow-me")) {
            Intent notificationIntent = new Intent(context, AdminNotification.class);
            notificationIntent.putExtra("message", message);
            // The notification's ID is the request code, so each notification keeps its own
            // PendingIntent and a newer message does not replace the extras behind an older one.
            pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (Build.VERSION.SDK_INT >= 26) {
                notification = new Notification.Builder(context, channelId)
                        .setContentTitle(title)
                        .setSmallIcon(R.drawable.protech_notifi)
                        .setContentText("" + message)
                        .setStyle(new Notification.BigTextStyle().bigText(message))
                        .setContentIntent(pendingIntent).setWhen(when)
                        .build();
            } else {
                notification = new Notification.Builder(context)
                        .setContentTitle(title)
                        .setSmallIcon(R.drawable.protech_notifi)
                        .setContentText("" + message)
                        .setStyle(new Notification.BigTextStyle().bigText(message))
                        .setContentIntent(pendingIntent).setWhen(when)
                        .build();
            }
            // Auto-cancel removes the notification once it is tapped.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // Below API 26 this field is what plays the siren; on 26+ the channel chosen above
            // decides, so leaving it unset when muted keeps both silent.
            if (!muted) {
                notification.sound = sound;
            }

            // The default vibration is requested in every branch, muted or not.
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notificationManager.notify(NOTIFICATION_ID, notification);
            // Incremented after notify, so the next notification gets a new ID and this one stays
            // visible.
            NOTIFICATION_ID++;
        } else if (type != null && type.equals("3")) {
            Intent notificationIntent = new Intent(context, AdminNotification.class);
            notificationIntent.putExtra("message", message);
            pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (Build.VERSION.SDK_INT >= 26) {
                notification = new Notification.Builder(context, channelId)
                        .setContentTitle(title)
                        .setSmallIcon(R.drawable.protech_notifi)
                        .setContentText("" + message)
                        .setStyle(new Notification.BigTextStyle().bigText(message))
                        .setContentIntent(pendingIntent).setWhen(when)
                        .build();
            } else {
                notification = new Notification.Builder(context)
                        .setContentTitle(title)
                        .setSmallIcon(R.drawable.protech_notifi)
                        .setContentText("" + message)
                        .setStyle(new Notification.BigTextStyle().bigText(message))
                        .setContentIntent(pendingIntent).setWhen(when)
                        .build();
            }
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            if (!muted) {
                notification.sound = sound;
            }

            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notificationManager.notify(NOTIFICATION_ID, notification);
            NOTIFICATION_ID++;
        } else if (type != null && type.equals("4")) {
            // These stay null if parsing fails, and the notification below is still posted with
            // those null extras.
            String user_name = null, current_latitude = null, current_longitude = null, contact_no = null, image = null;

            SplashScreen.preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Alerts of this type reach only a logged-in responder; the flag defaults to false and
            // a type 5 message sets it false, and in that state the message is dropped without any
            // notice.
            if (SplashScreen.preferences.getBoolean("isResponderLoggedIn", false)) {
                try {
                    // All five keys are read before any is stored, so a missing key throws before
                    // the first write and leaves the earlier values in preferences.
                    JSONObject json = new JSONObject(message);
                    user_name = json.getString("user_name");
                    current_latitude = json.getString("current_latitude");
                    current_longitude = json.getString("current_longitude");
                    contact_no = json.getString("contact_no");
                    image = json.getString("image");
                    // Saved under other keys (user_name to name, current_latitude to lat,
                    // current_longitude to lon, contact_no to contact, image to imageUrl), each in
                    // its own synchronous commit.
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("name", user_name).commit();
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lat", current_latitude).commit();
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lon", current_longitude).commit();
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("contact", contact_no).commit();
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("imageUrl", image).commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Intent notificationIntent = new Intent(context, ResponderNotification.class);
                notificationIntent.putExtra("userName", user_name);
                notificationIntent.putExtra("latitude", current_latitude);
                notificationIntent.putExtra("longitude", current_longitude);
                notificationIntent.putExtra("userContact", contact_no);
                notificationIntent.putExtra("userImage", image);
                // Request code 0 with the same target each time, so a later alert of this type
                // replaces the extras behind an earlier one still shown; FLAG_ONE_SHOT lets the
                // intent fire only once.
                pendingIntent = PendingIntent.getActivity(context, 0,
                        notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                if (Build.VERSION.SDK_INT >= 26) {
                    notification = new Notification.Builder(context, channelId)
                            .setContentTitle(title)
                            .setSmallIcon(R.drawable.protech_notifi)
                            .setContentText("Alert! A user has pressed for panic")
                            .setStyle(new Notification.BigTextStyle().bigText(null))
                            .setContentIntent(pendingIntent).setWhen(when)
                            .build();
                } else {
                    notification = new Notification.Builder(context)
                            .setContentTitle(title)
                            .setSmallIcon(R.drawable.protech_notifi)
                            .setContentText("Alert! A user has pressed for panic")
                            .setStyle(new Notification.BigTextStyle().bigText(null))
                            .setContentIntent(pendingIntent).setWhen(when)
                            .build();
                }
                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                if (!muted) {
                    notification.sound = sound;
                }

                notification.defaults |= Notification.DEFAULT_VIBRATE;
                notificationManager.notify(NOTIFICATION_ID, notification);
                NOTIFICATION_ID++;
            }
        } else {
            // This branch tests the text before the type, so a type 5 message whose text has "=="
            // or "##" is shown as a link or map alert and does not log the responder out; any
            // other type that matches nothing here posts nothing.
            if (message != null && message.contains("==")) {
                // For "Text==X", the notification shows "Text" and X is opened on tap; pieces
                // after the second are ignored.
                String myActualMessage = message.split("==")[0];
                String link = message.split("==")[1];
                // An implicit VIEW intent, so whichever app handles the link's scheme opens it.
                Intent notificationIntent = new Intent();
                notificationIntent.setAction(Intent.ACTION_VIEW);
                notificationIntent.setData(Uri.parse(link));
                pendingIntent = PendingIntent.getActivity(context, 0,
                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                if (Build.VERSION.SDK_INT >= 26) {
                    notification = new Notification.Builder(context, channelId)
                            .setContentTitle(title)
                            .setSmallIcon(R.drawable.protech_notifi)
                            .setContentText("" + myActualMessage)
                            .setStyle(new Notification.BigTextStyle().bigText(myActualMessage))
                            .setContentIntent(pendingIntent).setWhen(when)
                            .build();
                } else {
                    notification = new Notification.Builder(context)
                            .setContentTitle(title)
                            .setSmallIcon(R.drawable.protech_notifi)
                            .setContentText("" + myActualMessage)
                            .setStyle(new Notification.BigTextStyle().bigText(myActualMessage))
                            .setContentIntent(pendingIntent).setWhen(when)
                            .build();
                }
                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                if (!muted) {
                    notification.sound = sound;
                }

                notification.defaults |= Notification.DEFAULT_VIBRATE;
                notificationManager.notify(NOTIFICATION_ID, notification);
                NOTIFICATION_ID++;
            } else if (message != null && message.contains("##")) {
                String myActualMessage = message.split("##")[0];
                String latLongStr = message.split("##")[1];
                String latLong[] = latLongStr.split("@");
                Intent notificationIntent = new Intent(context, MapActivity.class);
                notificationIntent.putExtra("isStartedByNotification", true);
                // Clears activities above an existing MapActivity and hands it this intent as a
                // new intent instead of creating another instance.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                notificationIntent.putExtra("latNotify", Double.parseDouble(latLong[0]));
                notificationIntent.putExtra("longNotify", Double.parseDouble(latLong[1]));
                latNotify = Double.parseDouble(latLong[0]);
                longNotify = Double.parseDouble(latLong[1]);
                // PendingIntent matching ignores extras, so with this fixed action, request code 0
                // and FLAG_UPDATE_CURRENT, a newer map alert replaces the coordinates behind an
                // older one still showing.
                notificationIntent.setAction("intentAction");
                pendingIntent = PendingIntent.getActivity(context, 0,
                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                if (Build.VERSION.SDK_INT >= 26) {
                    notification = new Notification.Builder(context, channelId)
                            .setContentTitle(title)
                            .setSmallIcon(R.drawable.protech_notifi)
                            .setContentText("" + myActualMessage)
                            .setStyle(new Notification.BigTextStyle().bigText(myActualMessage))
                            .setContentIntent(pendingIntent).setWhen(when)
                            .build();
                } else {
                    notification = new Notification.Builder(context)
                            .setContentTitle(title)
                            .setSmallIcon(R.drawable.protech_notifi)
                            .setContentText("" + myActualMessage)
                            .setStyle(new Notification.BigTextStyle().bigText(myActualMessage))
                            .setContentIntent(pendingIntent).setWhen(when)
                            .build();
                }
                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                if (!muted) {
                    notification.sound = sound;
                }

                notification.defaults |= Notification.DEFAULT_VIBRATE;
                notificationManager.notify(NOTIFICATION_ID, notification);
                NOTIFICATION_ID++;
            } else if (type != null && type.equals("5")) {
                // Assigned here too, as in the type "4" branch, since a push may start the process;
                // the logout is committed before the notification is shown.
                SplashScreen.preferences = PreferenceManager.getDefaultSharedPreferences(context);
                SplashScreen.preferences.edit().putBoolean("isResponderLoggedIn", false).commit();
                Log.e(TAG, "generateNotification: AUTO LOGOUT NOTIFICATION");
                // Tapping opens PressButton; FLAG_ONE_SHOT lets this intent fire only once.
                Intent notificationIntent = new Intent(context, PressButton.class);
                pendingIntent = PendingIntent.getActivity(context, 0,
                        notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                if (Build.VERSION.SDK_INT >= 26) {
                    notification = new Notification.Builder(context, channelId)
                            .setContentTitle(title)
                            .setSmallIcon(R.drawable.protech_notifi)
                            .setContentText("" + message)
                            .setStyle(new Notification.BigTextStyle().bigText(message))
                            .setContentIntent(pendingIntent).setWhen(when)
                            .build();
                } else {
                    notification = new Notification.Builder(context)
                            .setContentTitle(title)
                            .setSmallIcon(R.drawable.protech_notifi)
                            .setContentText(message)
                            .setStyle(new Notification.BigTextStyle().bigText(message))
                            .setContentIntent(pendingIntent).setWhen(when)
                            .build();
                }
                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                if (!muted) {
                    notification.sound = sound;
                }

                notification.defaults |= Notification.DEFAULT_VIBRATE;
                notificationManager.notify(NOTIFICATION_ID, notification);
                NOTIFICATION_ID++;
            }
        }

    }


}
