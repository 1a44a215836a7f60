/*
 * Turns each incoming Firebase data message into a system notification, choosing the text and the
 * screen it opens from the "type" and "message" data fields. onMessageReceived stores the service
 * as context and hands both fields to generateNotification, which takes the first matching branch
 * of one if/else chain, so a payload matching no branch posts nothing. Every posted notification
 * uses the static NOTIFICATION_ID as its ID and then increments it, so alerts stack instead of
 * replacing each other. The "muteAlerts" preference decides whether the raw "siren" sound plays,
 * while vibration is added in every branch.
 */
package net.talrolor.panic.button;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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

public class MyFirebaseMessagingService_bkp extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Set on each message in onMessageReceived; generateNotification reads it for the package
     * name, the builders and the preferences, so it must run after that assignment.
     */
    Context context;



    NotificationCompat.Builder builder;
    private static final String NOTIFICATION_CHANNEL_ID = "1001";
    public static final int notifyID = 9001;
    Bitmap bitmap;
    /**
     * Public static copies of the coordinates last parsed by the "##" branch, written alongside
     * the intent extras.
     */
    public static  double latNotify,longNotify;

    /**
     * Static, so it counts up across messages while the process lives and starts again from 0 when
     * the class is loaded in a new process.
     */
    static int NOTIFICATION_ID = 0;




    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Must come before generateNotification, which dereferences context to build the sound
        // URI.
        context = this;
        Log.d(TAG, "Notification Message Body: " + remoteMessage);

        // Only the data payload is read; a missing key gives null, and with both fields null no
        // branch matches.
        String msg = remoteMessage.getData().get("message");

        String type = remoteMessage.getData().get("type");
        generateNotification(msg, type);


    }

    /**
     * Branches are tested in a fixed order: untyped "Follow-me", type "3", type "4", a message
     * containing "==", one containing "##", then type "5". A type "5" message that contains "=="
     * therefore opens a link instead of logging out.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void generateNotification(final String message, final String type) {

        // One timestamp for whichever branch runs, shown through setWhen.
        long dateInMils = System.currentTimeMillis();
        Log.e("notificationManager", "" + message);
        Log.e("notificationManager", "" + type);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String title = getString(R.string.app_name);

        // Points at the raw resource named siren in this app's package; it is attached only when
        // alerts are not muted.
        Uri soundUri = Uri.parse("android.resource://"
                + context.getPackageName() + "/raw/siren");
        Log.e("notificationManager", "" + soundUri);

        // An untyped message containing "Follow-me" goes to the admin screen even if it also
        // contains "==" or "##", because this test comes first. A payload with neither key posts
        // nothing.
        if (type == null && message != null && message.contains("Follow-me")) {
            Intent intentFollowme = new Intent(context, AdminNotification.class);

            intentFollowme.putExtra("message", message);
            // The notification's ID is the request code, so each notification keeps its own
            // PendingIntent and tapping an older one shows its own text.
            PendingIntent pendingFollowme = PendingIntent.getActivity(context, NOTIFICATION_ID, intentFollowme, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = new Notification.Builder(context)
                    .setContentTitle(title)
                    .setSmallIcon(R.drawable.protech_notifi)
                    .setContentText("" + message)
                    .setStyle(new Notification.BigTextStyle().bigText(message))
                    .setContentIntent(pendingFollowme)
                    .setWhen(dateInMils)
                    .build();

            // Tapping the notification also removes it from the shade.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // Defaults to false, so the siren plays unless the user has turned mute on.
            boolean isMute = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("muteAlerts", false);
            if (!isMute) {
                notification.sound = soundUri;
            }
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            // Notify first, then increment, so the next message gets a new ID.
            notificationManager.notify(NOTIFICATION_ID, notification);
            NOTIFICATION_ID++;

        }
        else if (type != null && type.equals("3")) {

            // Type "3" opens the admin screen whatever the text is; a null message makes "" +
            // message read "null".
            Intent intent = new Intent(context, AdminNotification.class);
            intent.putExtra("message", message);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = new Notification.Builder(context)
                    .setContentTitle(title)
                    .setSmallIcon(R.drawable.protech_notifi)
                    .setContentText("" + message)
                    .setStyle(new Notification.BigTextStyle().bigText(message))
                    .setContentIntent(pendingIntent)
                    .setWhen(dateInMils)
                    .build();

            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            boolean isMute = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("muteAlerts", false);
            if (!isMute) {
                notification.sound = soundUri;
            }
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notificationManager.notify(NOTIFICATION_ID, notification);
            NOTIFICATION_ID++;

        }else if (type != null && type.equals("4")) {

            // The shared static preferences field is assigned here before it is read, so this
            // branch does not depend on another screen having set it.
            SplashScreen.preferences = PreferenceManager.getDefaultSharedPreferences(context);

            // When no responder is logged in, nothing is posted and the counter stays unchanged.
            if(SplashScreen.preferences.getBoolean("isResponderLoggedIn", false)){

                // All five start as null; if the JSON is invalid or any key is absent, getString
                // throws, none of the five commits run, and the notification still posts with
                // whatever fields were read before the throw.
                String imageUrl=null,userName = null,latitude = null, longitude=null, contact = null;

                try {
                    JSONObject myObject = new JSONObject(message);
                    userName = myObject.getString("user_name");
                    latitude = myObject.getString("current_latitude");
                    longitude = myObject.getString("current_longitude");
                    contact = myObject.getString("contact_no");
                    imageUrl = myObject.getString("image");

                    // Each value is committed in its own synchronous write, and only after all
                    // five keys were read.
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("name", userName).commit();
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lat", latitude).commit();
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lon", longitude).commit();
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("contact", contact).commit();
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("imageUrl", imageUrl).commit();



                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // The extras carry the parsed fields directly, null where parsing stopped.
                Intent intent = new Intent(context, ResponderNotification.class);

                intent.putExtra("userName",userName);
                intent.putExtra("latitude",latitude);
                intent.putExtra("longitude",longitude);
                intent.putExtra("userContact",contact);
                intent.putExtra("userImage", imageUrl);
                // Request code 0 and the same component mean every panic alert shares one
                // PendingIntent, so FLAG_UPDATE_CURRENT gives older unopened alerts the newest
                // extras; FLAG_ONE_SHOT lets it fire once.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

                    // Shows a fixed alert line rather than the raw JSON message.
                    Notification notification = new Notification.Builder(context)
                            .setContentTitle(title)
                            .setSmallIcon(R.drawable.protech_notifi)
                            .setContentText("Alert! A user has pressed for panic")
                            .setStyle(new Notification.BigTextStyle().bigText(null))
                            .setContentIntent(pendingIntent)
                            .setWhen(dateInMils)
                            .build();


                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    boolean isMute = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("muteAlerts", false);
                    if (!isMute) {
                        notification.sound = soundUri;
                    }
                    notification.defaults |= Notification.DEFAULT_VIBRATE;

                notificationManager.notify(NOTIFICATION_ID, notification);
                NOTIFICATION_ID++;

            }
} else if (message != null && message.contains("==")) {
                // Format: "<body>==<url>"
                String[] parts = message.split("==");
                // Trailing empty pieces are dropped by split, so "Hi==" yields only ["Hi"] and
                // returns here without posting; "a==b==c" uses "b" as the URL.
                if (parts.length < 2) {
                    Log.e(TAG, "generateNotification: malformed message");
                    return;
                }
                String body = parts[0];
                String url = parts[1];

                // An implicit VIEW intent, so the system picks an app that handles the URL.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                Notification notification = new Notification.Builder(context)
                        .setContentTitle(title)
                        .setSmallIcon(R.drawable.protech_notifi)
                        .setContentText("" + body)
                        .setStyle(new Notification.BigTextStyle().bigText(body))
                        .setContentIntent(pendingIntent)
                        .setWhen(dateInMils)
                        .build();

                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                boolean isMute = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("muteAlerts", false);
                if (!isMute) {
                    notification.sound = soundUri;
                }
                notification.defaults |= Notification.DEFAULT_VIBRATE;
                notificationManager.notify(NOTIFICATION_ID, notification);
                NOTIFICATION_ID++;

            }

            else if (message != null && message.contains("##")) {


            // Format: "<body>##<latitude>@<longitude>"
            String[] parts = message.split("##");
            // Same guard as the link branch: text with nothing after "##" posts nothing.
            if (parts.length < 2) {
                Log.e(TAG, "generateNotification: malformed message");
                return;
            }
            String body = parts[0];
            String latlong = parts[1];
            String latlongArr[] = latlong.split("@");
            if (latlongArr.length < 2) {
                Log.e(TAG, "generateNotification: malformed location");
                return;
            }
            double parsedLat, parsedLong;
            try {
                parsedLat = Double.parseDouble(latlongArr[0]);
                parsedLong = Double.parseDouble(latlongArr[1]);
            } catch (NumberFormatException e) {
                Log.e(TAG, "generateNotification: malformed location");
                return;
            }


            Intent intent = new Intent(context, MapActivity.class);
            intent.putExtra("isStartedByNotification",true);
            // CLEAR_TOP with SINGLE_TOP closes activities above an existing MapActivity and hands
            // it this intent instead of starting a new instance.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            intent.putExtra("latNotify", parsedLat);
            intent.putExtra("longNotify", parsedLong);

            latNotify = parsedLat;
            longNotify = parsedLong;
            // The action is part of PendingIntent matching; with request code 0 every location
            // alert shares one PendingIntent, so older ones open with the newest coordinates.
            intent.setAction("intentAction");


            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);


            Notification notification = new Notification.Builder(context)
                    .setContentTitle(title)
                    .setSmallIcon(R.drawable.protech_notifi)
                    .setContentText("" + body)
                    .setStyle(new Notification.BigTextStyle().bigText(body))
                    .setContentIntent(pendingIntent)
                    .setWhen(dateInMils)
                    .build();

            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            boolean isMute = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("muteAlerts", false);
            if (!isMute) {
                notification.sound = soundUri;
            }
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notificationManager.notify(NOTIFICATION_ID, notification);
            NOTIFICATION_ID++;



        } else if (type != null && type.equals("5")) {

            // Relies on SplashScreen.preferences having been assigned earlier in the process, as
            // the type "4" branch and ShakeService.onCreate do.
            SplashScreen.preferences.edit().putBoolean("isResponderLoggedIn", false).commit();
            Log.e(TAG, "generateNotification: AUTO LOGOUT NOTIFICATION" );

            // A tap opens the press-button screen after the responder flag has been cleared.
            Intent intent = new Intent(context, PressButton.class);

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

            // Unlike the other branches the text is passed without the "" prefix.
            Notification notification = new Notification.Builder(context)
                    .setContentTitle(title)
                    .setSmallIcon(R.drawable.protech_notifi)
                    .setContentText(message)
                    .setStyle(new Notification.BigTextStyle().bigText(message))
                    .setContentIntent(pendingIntent)
                    .setWhen(dateInMils)
                    .build();


            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            boolean isMute = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("muteAlerts", false);
            if (!isMute) {
                notification.sound = soundUri;
            }
            notification.defaults |= Notification.DEFAULT_VIBRATE;

            notificationManager.notify(NOTIFICATION_ID, notification);
            NOTIFICATION_ID++;

        }



    }




}
