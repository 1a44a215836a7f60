/*
 * Runs the main emergency screen. A panic starts from a confirmed button press, an automatic 20 s
 * countdown, the shake countdown dialog, or a notification or wear action. Starting a panic turns
 * the screen red, dials the stored company number, posts the location to the panic server every 10
 * s, can notify responders, and texts up to five stored contacts a location link; cancelling it
 * posts a deactivation and texts a cancellation. State is shared through the alert field (true
 * idle, false panic active), one Handler carrying the repeating runnables, and default
 * SharedPreferences holding IS_PANIC_RUNNING, contacts and company details. Every server call is a
 * Volley POST whose single token parameter is AES-encrypted JSON, and each reply is decrypted
 * before its data.success or Status is read.
 */
package net.talrolor.panic.button.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ads.protech.R;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import io.nlopez.smartlocation.SmartLocation;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.talrolor.panic.button.Connectivity;
import net.talrolor.panic.button.GPSLocationService;
import net.talrolor.panic.button.OnAlarmReceiver;
import net.talrolor.panic.button.ShakeService;
import net.talrolor.panic.button.SmsDeliveredReceiver;
import net.talrolor.panic.button.SmsSentReceiver;
import net.talrolor.panic.button.interfaces.UserExistListener;
import net.talrolor.panic.button.place.GooglePlaces;
import net.talrolor.panic.button.place.PlaceDetails;
import net.talrolor.panic.button.place.PlacesList;
import net.talrolor.panic.button.utility.AESBase64Wrapper;
import net.talrolor.panic.button.utility.Constants;
import net.talrolor.panic.button.utility.MyVolley;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activity that also carries follow-me tracking, responder distance polling, audio recording,
 * three sliding page sections, dialers and share actions; the LocationListener and GoogleApiClient
 * callbacks it implements only log or do nothing.
 */
@SuppressWarnings("deprecation")
public class PressButton extends Activity implements LocationListener
		, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private static final String TAG = "PressButton";
	/**
	 * Request code for the storage prompt made by isStoragePermissionGranted;
	 * onRequestPermissionsResult only logs a grant under this code.
	 */
	private static final int RC_PERMISSION_WRITE_EXTERNAL_STORAGE = 101;
	/**
	 * Static handle to the running screen, set in onCreate and used as the Context for permission
	 * checks, provider checks, the place lookups, Picasso and several dialogs.
	 */
	public static PressButton pressButtonCtx;
	/**
	 * Device id read once in onCreate by getIMEI and sent in every request body; it is null when
	 * READ_PHONE_STATE was not granted at that moment.
	 */
	public static String imei;
	public static boolean isActivityRunning;
	public static Intent shakeServiceIntent;
	public CheckBox checkAddAlert;
	/**
	 * Mirrors the add-alert check box: set from it in initializeUi and updated by its change
	 * listener.
	 */
	public static boolean isAddAlert;
	public Vibrator vibrate;
	/**
	 * Repeat period in milliseconds for the alarm set by sheduleAlarmForStartingService, so the
	 * receiver fires every 30 s.
	 */
	public static final int PERIOD = 30000;
	public static boolean isShakeActivated;
	/**
	 * True while the shake countdown dialog is open; cleared by that dialog's cancel and by
	 * stopAlert.
	 */
	public static boolean isShakeDialogRunning;
	/**
	 * When true, onResume opens the shake countdown dialog, and onCreate does not start the
	 * automatic countdown; onPause and the ACTIVATE_PANIC action clear it.
	 */
	public static boolean showTimerDialogBool;
	public static AlarmManager mgr;
	public static PendingIntent pi;
	/**
	 * Request code for the combined READ_PHONE_STATE and CALL_PHONE prompt made by
	 * checkPermissionStatus.
	 */
	private static final int MULTIPLE_PERMISSIONS_ID = 2;
	/**
	 * Length of both countdown timers; with 1 s ticks the dialog counts down from about 20 to 1
	 * before onFinish toggles the panic.
	 */
	private static final long HOME_COUNTER_INTERVAL = 20 * 1000;
	/**
	 * Slide animation length in milliseconds; the header text and arrow updates are posted with
	 * the same delay so they land when the slide ends.
	 */
	private static final long ANIM_DURATION = 500;
	/**
	 * After a successful panic send the next pass is 10 s later; PANIC_INTERWAL, also 10 s, is the
	 * retry delay without a fix and the follow-me period.
	 */
	private static final long UPDATE_INTERWAL = 10 * 1000;
	private static final long PANIC_INTERWAL = 10 * 1000;
	/**
	 * Channel id for the ongoing notification built by createLockScreenActivation on API 26 and
	 * above.
	 */
	private static final String NOTIFICATION_CHANNEL_ID = "Protech";
	/**
	 * Built in onCreate, connected in onStart and disconnected in onStop.
	 */
	GoogleApiClient googleClient;
	GPSLocationService gpsLocationService;
	/**
	 * normalalertDialog holds either the shake countdown dialog or the police station list,
	 * whichever was created last; homeTimeralertDialog holds the automatic countdown dialog.
	 */
	private AlertDialog normalalertDialog, homeTimeralertDialog;
	private AlertDialog.Builder homeTimerBuilder, normalBuilder;
	private LinearLayout rootLayout;
	private TextView timerTxt, inputTxt, cancelTxt, homeCounterTxt;
	private ImageView settingsBtn;
	private ImageView likeBtn;
	private ImageView buyBtn;
	private String message;
	private ImageView audioRecordingBtn;
	private ImageView responderLocFrame;
	private ImageView responderNumImage;
	private TextView distanceTxt;
	private ImageView dialPoliceNumber;
	private ImageView dialMedicalNumber;
	private ImageView dialFireNumber;
	private ImageView forJustSpreadingAwareness;
	private ImageView forSecurityMsgBtn;
	private ImageView rateAppBtn;
	private ImageView shareAppBtn;
	private ImageView panicButtonImg;
	private ImageView addAlertsBtn;
	private String previousLatitude = "", previousLongitude = "";
	private ImageView viewAlertBtn;
	public static String company_name;
	private String country_name;
	private double mLatitude, mLongitude;
	/**
	 * Search radius handed to GooglePlaces.search together with mTypes when looking up nearby
	 * police.
	 */
	private double mRadius = 5000;
	private String mTypes = "police";
	/**
	 * Central panic state: true means idle, false means a panic is running. It gates the settings
	 * menu, audio, report and map buttons, and decides which text sendSMS sends.
	 */
	private boolean alert = true;
	/**
	 * Created lazily by onResume or the panic start paths; every repeating runnable is posted on
	 * this one Handler so removeCallbacks can reach them.
	 */
	private Handler mHandler = null;
	private SharedPreferences counterPreferences = null;
	/**
	 * Rebuilt from preferences on every sendSMSToContacts call and handed to the sender thread.
	 */
	private List<String> contacts = null;
	private Tracker gaTracker = null;
	/**
	 * Path of the latest recording made by startRecording; play reads it.
	 */
	private String outputFile = null;
	/**
	 * True when no recording is running; startRecording sets it false and stopRecording sets it
	 * back, and the audio button toggles on it.
	 */
	boolean audio_check = true;
	private boolean location_boolean = true;
	private boolean sent_star_boolen = true;
	int active_stat = 0;
	private boolean heightCheckBool = false;
	/**
	 * True after the spread-word section was opened; it selects which layout
	 * onClickNonEmergencyHeaderLayout restores.
	 */
	private boolean greenClickedBool = false;
	private String isPanic = "";
	private int appCounter = 0;
	/**
	 * Latitude and longitude as strings, written only by isLocationAvailable on a good fix and
	 * read by every request body, so they hold the last good fix or null before the first one.
	 */
	private String latitude = null;
	private String longitude = null;
	private String provider;
	private float accuracy;
	private double altitude;
	private SharedPreferences preferences;
	/**
	 * Set by setResponderAlert when a panic notifies responders and cleared by setResponderStop on
	 * cancel.
	 */
	private boolean alertResponder;
	/**
	 * Whole seconds left on whichever countdown ticked last; both timers write it.
	 */
	private int tickValue;
	private Intent wearIntent;
	/**
	 * Follow-me state: true while sendLocationTrackRunnable is scheduled.
	 */
	private boolean isTrackingActive = false;
	private ImageView followMe;
	/**
	 * Extras from the intent that opened the screen; either one stops the automatic countdown in
	 * onCreate and the shake dialog in onResume.
	 */
	private boolean isFromRegistration = false;
	private boolean isFromResponder = false;
	/**
	 * Refreshed in onResume from the "isResponderPartner" preference being "1"; it decides
	 * distance polling, the responder menu item and the responder frame tap.
	 */
	private boolean isResponderPartner;
	private ProgressBar timerProgressBar;
	/**
	 * Guards that keep the countdown tick from opening a second dialog while one count or dialog
	 * is already running.
	 */
	private boolean isHomeCounterRunning, isHomeCounterDialogRunning;
	private RelativeLayout emergency_layout_header;
	private RelativeLayout spread_word_header;
	private RelativeLayout non_emergency_header;
	private FrameLayout frame_panic_screen;
	private FrameLayout frame_non_emergency;
	private FrameLayout frame_spread_word;
	private Animation slide_down;
	private Animation slide_down_exit;
	private Animation slide_up;
	private Animation slide_up_exit;
	/**
	 * Display height minus the status bar; collapsed sections are parked at or below this y.
	 */
	private int screenHeight;
	private int actualHeight;
	private float heightOfNonEmergencyFrame;
	/**
	 * Y at which a collapsed section's header sits: screenHeight minus the toolbarSize dimension.
	 */
	private float footerHeight;
	private ImageView left_emergency_arrow;
	private ImageView right_emergency_arrow;
	private ImageView left_spread_word_arrow;
	private ImageView right_spread_word_arrow;
	private ImageView left_non_emergency_arrow;
	private ImageView right_non_emergency_arrow;
	private TextView emergencyHeaderTxt;
	private TextView spreadWordHeaderTxt;
	private TextView nonEmergencyHeaderTxt;
	private RelativeLayout toolbar;
	/**
	 * Header text size in pixels read once in onCreate; the expanded section's header is shown 10
	 * px larger.
	 */
	private float textSize;
	private RelativeLayout homeCounterView;
	private int toolbarHeight;
	private ProgressDialog pleaseWaitDialog;
	/**
	 * Location link returned by the server in getPPPUrl and put into the panic text.
	 */
	private String urlPPP;
	private ImageView active_press_btn;
	private PendingIntent stopPI;
	private Button cancelBtn;
	private ProgressBar carProgressBar;
	private ImageView carRegistrationBtn;
	private ImageView hornImageView;
	private ImageView textImageView;
	private ImageView bgImageView;
	/**
	 * Built in onCreate: callingRunnable dials the company, sendPanicLocationRunnable repeats the
	 * panic location send and sendLocationTrackRunnable repeats the follow-me send.
	 */
	private Runnable callingRunnable;
	private Runnable sendPanicLocationRunnable;
	private Runnable sendLocationTrackRunnable;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d("onNewIntent", "onNewIntent");
		// The flags describe the intent that brought the screen back, not the one that created it.
		isFromRegistration = intent.getBooleanExtra("FROM_REGISTRATION", false);
		isFromResponder = intent.getBooleanExtra("FROM_RESPONDER", false);
		// Running the same dispatch as onCreate lets a notification or wear action reaching an
		// open screen start or stop the panic.
		checkIntentAction(intent);
	}

	/**
	 * A null action does nothing. ACTIVATE_RESPONDER only notifies responders, while
	 * ACTIVATE_PANIC and WEAR_START_ACTION toggle the panic; the panic action also clears
	 * showTimerDialogBool so onResume will not open a shake countdown over it.
	 */
	private void checkIntentAction(Intent intent) {
		if (intent.getAction() != null) {
			String action = intent.getAction();
			if (action.equals(Constants.ACTION.ACTIVATE_RESPONDER)) {
				alertResponderFromNotification();
			} else if (action.equals(Constants.ACTION.ACTIVATE_PANIC)) {
				showTimerDialogBool = false;
				alert_alarm_from_headset();
			} else if (intent.getAction().
					equals(Constants.ACTION.WEAR_START_ACTION)) {
				alert_alarm_from_headset();
			}
		}
	}

	/**
	 * Toggles the panic with no confirmation dialog; both countdown timers call it when they
	 * finish, and so do the notification and wear actions.
	 */
	private void alert_alarm_from_headset() {
		Log.d("alert_alarm", "alert_alarm_from_headset:alert:" + alert);
		if (alert) {
			// Posting with zero delay runs the call after the current message is handled, so
			// changeBackground and the location start happen first. On a cold start with an
			// action this runs before onResume creates mHandler.
			if (mHandler == null) mHandler = new Handler();
			mHandler.postDelayed(callingRunnable, 0);
			alert = false;
			changeBackground();
			// Without a fix neither the repeating location send nor the responder notice starts;
			// isLocationAvailable has already shown its toast.
			if (isLocationAvailable()) {
				isPanic = "1";
				sendPanicLocationRunnable.run();
				if (preferences.getBoolean("notify_responder", false)) {
					setResponderAlert();
					panicResponder();
				}
			}
			// Records the press as an analytics event with the same category, action and label as
			// responderPanicStart.
			gaTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action")
					.setAction("button_press")
					.setLabel("Send Alert").build());
		} else {
			// stopAlert sets alert back to true before sendSMSWithLocation runs. That order makes
			// sendSMS choose the cancellation text instead of the location message; swapping the
			// two calls would resend the location. As in the cancel dialog, the 10 s loop and the
			// stored panic end first.
			mHandler.removeCallbacks(sendPanicLocationRunnable);
			preferences.edit().putBoolean(Constants.IS_PANIC_RUNNING, false).commit();
			stopAlert();
			setResponderStop();
			sendSMSWithLocation();
		}
	}

	/**
	 * Sends a text message to every wear node connected through googleClient; it runs on its own
	 * thread because each await blocks until the data layer answers.
	 */
	private class SendToWear extends Thread {
		String path;
		String message;

		// Constructor to send a message to the data layer
		SendToWear(String path, String msg) {
			this.path = path;
			message = msg;
		}

		public void run() {
			NodeApi.GetConnectedNodesResult nodes = //
					Wearable.NodeApi.getConnectedNodes(googleClient).await();
			// Each connected node gets one message with the string's bytes; a failure is only
			// logged and the loop goes on to the next node.
			for (Node node : nodes.getNodes()) {
				MessageApi.SendMessageResult result = Wearable.MessageApi //
						.sendMessage(googleClient, node.getId(), path, message.getBytes())
						.await();

				if (result.getStatus().isSuccess()) {
					Log.v("myTag", "Message: {" + message + "} sent to: "
							+ node.getDisplayName());
				} else {
					// Log an error
					Log.v("myTag", "ERROR: failed to send Message");
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.press_button_activity);
		pressButtonCtx = PressButton.this;
		isFromRegistration = getIntent().getBooleanExtra("FROM_REGISTRATION", false);
		isFromResponder = getIntent().getBooleanExtra("FROM_RESPONDER", false);
		isActivityRunning = true;
		gpsLocationService = new GPSLocationService(this);
		gpsLocationService.getLocation();
		googleClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
		vibrate = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		NotificationManager notificationManager =
				(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Removes the ongoing notification that onStop posts under the same id 0, so it is shown
		// only while the screen is away.
		notificationManager.cancel(0);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// company_name is static and read by every request body and the dialers; onResume reloads
		// it, and country_name is replaced there from "countryName" before it is used.
		company_name = preferences.getString("company_name", "not available").trim();
		country_name = preferences.getString("security_company_name", "not available").trim();
		imei = getIMEI();

		initializeUi();
		// Launch counter stored under "key": a stored 4 becomes 5 here, which opens the rate
		// dialog and removes the key, so the next launch counts from 1 again.
		LoadInt();
		appCounter = countValue;
		appCounter++;
		SaveInt("key", appCounter);
		if (appCounter >= 5) {
			new AppRater().showRateDialog(PressButton.this);
			counterPreferences.edit().remove("key").commit();
			countValue = 0;
			appCounter = 0;
		}
		// The shake service runs unless a responder is logged in; onResume then narrows this by
		// the isShakeActivated preference and API level.
		shakeServiceIntent = new Intent(getApplicationContext(), ShakeService.class);
		if (!preferences.getBoolean("isResponderLoggedIn", false)) {
			startService(shakeServiceIntent);
		} else {
			stopService(shakeServiceIntent);
		}

		textSize = nonEmergencyHeaderTxt.getTextSize();

		// For example, a 1920 px display with a 72 px status bar gives screenHeight 1848 while
		// actualHeight stays 1920.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenHeight = displaymetrics.heightPixels - getStatusBarHeight();
		actualHeight = displaymetrics.heightPixels;
		// The toolbar has no height until after layout, so it is read 500 ms later.
		toolbar.postDelayed(new Runnable() {

			@Override
			public void run() {
				toolbarHeight = toolbar.getHeight();
			}
		}, 500);

		// At 480 dpi, 50 dp is 150 px, so with screenHeight 1848 this is 1698 px.
		heightOfNonEmergencyFrame = screenHeight
				- convertDpToPixel(50, getApplicationContext());
		footerHeight = screenHeight - getResources()
				.getDimensionPixelSize(R.dimen.toolbarSize);
		// Initial layout: the panic section sits 50 dp down, the non-emergency section starts at
		// the screen bottom, and the spread-word section sits 50 dp further down.
		frame_panic_screen.setY(convertDpToPixel(50, getApplicationContext()));
		frame_non_emergency.setY(screenHeight);
		frame_spread_word.setY(screenHeight
				+ convertDpToPixel(50, getApplicationContext()));
		// Silent existence check (from 0): it shows no loading dialog, but a missing user still
		// gets the not-found dialog.
		if (new Connectivity(this).isAvailable()) {
			getUserDetails(0);
		} else {
			ScreenSupport.showInternetErrorPopup(PressButton.this);
		}

		if (gaTracker == null)
			gaTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);


		// Dials the stored company number when both phone permissions are granted;
		// checkPermissionStatus prompts for any that are missing and returns false, and then
		// neither the call nor the texts happen in this pass.
		callingRunnable = new Runnable() {
			@Override
			public void run() {

				String companyNumber = preferences.getString("company_number", "");
				Log.e(TAG, "CALLING NUMBER: " + companyNumber);
				if (companyNumber != null) {
					if (checkPermissionStatus() && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
						companyNumber = "tel:" + companyNumber;
						Intent in = new Intent(Intent.ACTION_CALL);
						in.setData(Uri.parse(companyNumber));
						if (Build.VERSION.SDK_INT > 23) {
							if (ActivityCompat.checkSelfPermission(PressButton.this, Manifest.permission
									.CALL_PHONE)
									!= PackageManager.PERMISSION_GRANTED) {
								return;
							}
						}
						// Below API 26 the call is started for a result with CALLING_REQUEST_CODE. The
						// location SMS is then sent from onActivityResult once the call screen
						// returns, not here.
						startActivityForResult(in, Constants.CALLING_REQUEST_CODE);
					}
					// From API 26 the call is started without waiting for a result, so the
					// callback is removed and the location texts are sent right away.
					if (checkPermissionStatus() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						Intent in = new Intent(Intent.ACTION_CALL);
						in.setData(Uri.parse("tel:" + companyNumber));
						if (ActivityCompat.checkSelfPermission(PressButton.this, Manifest.permission
								.CALL_PHONE)
								!= PackageManager.PERMISSION_GRANTED) {
							return;
						}
						startActivity(in);
						mHandler.removeCallbacks(callingRunnable);
						alert = false;
						sendSMSWithLocation();
					}
				}


			}
		};

		// Each pass refreshes the fix and posts the panic location, then posts itself again 10 s
		// later, with or without a fix. A direct run() sends at once and starts a chain, and
		// removeCallbacks with this runnable clears every pending pass.
		sendPanicLocationRunnable = new Runnable() {
			@Override
			public void run() {
				if (isLocationAvailable()) {
					sendPanicAlertVolley();
					Log.e(TAG, "run: sendPanicLocationRunnable");
					mHandler.postDelayed(sendPanicLocationRunnable, UPDATE_INTERWAL);
				} else {
					mHandler.postDelayed(sendPanicLocationRunnable, PANIC_INTERWAL);
				}
			}
		};

		// Unlike the panic loop, this one reposts every 10 s whatever the fix, sending only when
		// isLocationAvailable succeeds.
		sendLocationTrackRunnable = new Runnable() {
			@Override
			public void run() {
				if (isLocationAvailable()) {
					sendLocationTrackVolley();
					Log.d(TAG, "run: SendLocationTrack");
				}
				mHandler.postDelayed(sendLocationTrackRunnable, PANIC_INTERWAL);
			}
		};

		// A press first checks the user on the server with a loading dialog; userExistListener
		// then asks to start or to cancel, depending on alert.
		panicButtonImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getUserDetails(1);
			}
		});

		likeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onReviewAppClicked(v);
			}
		});

		// The menu opens only while idle, so no other screen can be opened from it during a panic.
		settingsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (alert) popupemenu();
			}
		});

		emergency_layout_header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickEmergencyHeaderLayout(v);
			}
		});

		non_emergency_header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickNonEmergencyHeaderLayout(v);
			}
		});

		spread_word_header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSpreadWordFooterLayout(v);
			}
		});

		// Follow-me is toggled only after a fresh fix, so the tracking sends start from known
		// coordinates.
		followMe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (isLocationAvailable()) trackLocation(view);
			}
		});

		// Recording can be started or stopped only while idle; without the storage permission a
		// prompt is shown and nothing is recorded.
		audioRecordingBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (alert) {
					if (audio_check) {
						if (isStoragePermissionGranted()) {
							startRecording(view);
						} else {
							Toast.makeText(PressButton.this, "Permission not granted.", Toast.LENGTH_SHORT).show();
						}
					} else {
						stopRecording(view);
					}
				}
			}
		});


		// The report and map screens open only while idle.
		addAlertsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (alert) {
					Intent intent = new Intent(PressButton.this, ReportActivity.class);
					startActivity(intent);
				}
			}
		});

		viewAlertBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (alert) {
					Intent intent = new Intent(PressButton.this, MapActivity.class);
					startActivity(intent);
				}
			}
		});


		dialPoliceNumber.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openDialerForPolice();
			}
		});


		dialMedicalNumber.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openDialerForMedical();
			}
		});

		dialFireNumber.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openDialerForfire();
			}
		});

		forJustSpreadingAwareness.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				shareOnWhatsApp(view);
			}
		});

		forSecurityMsgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onSecurityClicked(view);
			}
		});

		rateAppBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onReviewAppClicked(view);
			}
		});

		shareAppBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onShareAppClicked(view);
			}
		});

		// Runs after the runnables exist because the panic actions call them.
		checkIntentAction(getIntent());

		// Automatic countdown on launch: it starts only when no panic was stored, none is running,
		// no shake dialog is due and the screen was not opened from registration or the responder
		// screen.
		if (!preferences.getBoolean(Constants.IS_PANIC_RUNNING, false)) {
			if (alert && !showTimerDialogBool && !isFromRegistration && !isFromResponder) {
				panicCounter.start();
			}
		}

		checkAddAlert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				isAddAlert = b;
			}
		});


		// Only non-partners get a response here: the information dialog.
		responderLocFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!isResponderPartner) {
					showOtherCompanyDialog();
				}
			}
		});
	}

	@SuppressLint("InlinedApi")
	private boolean checkPermissionStatus() {
		//FOR API 23+
		if (Build.VERSION.SDK_INT >= 23) {
			int readPhoneState = ContextCompat.checkSelfPermission(pressButtonCtx, Manifest.permission.READ_PHONE_STATE);
			int callPhone = ContextCompat.checkSelfPermission(pressButtonCtx, Manifest.permission.CALL_PHONE);
			List<String> listPermissionsNeeded = new ArrayList<>();
			if (readPhoneState != PackageManager.PERMISSION_GRANTED) {
				listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
			}
			if (callPhone != PackageManager.PERMISSION_GRANTED) {
				listPermissionsNeeded.add(Manifest.permission.CALL_PHONE);
			}

			if (!listPermissionsNeeded.isEmpty()) {
				ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray
						(new String[listPermissionsNeeded.size()]), MULTIPLE_PERMISSIONS_ID);
				return false;
			}
			return true;
		} else {
			return true;
		}
	}

	private void showOtherCompanyDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.beta_testing_msg);
		builder.setCancelable(false);
		builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}


	/**
	 * Posts the ongoing notification shown while the screen is stopped. Tapping it reopens this
	 * screen in a fresh task, and its Panic action sends ACTIVATE_PANIC, which checkIntentAction
	 * turns into a panic toggle.
	 */
	private void createLockScreenActivation() {
		NotificationManager mNotificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Log.d(TAG, "Received Start Foreground Intent ");

		Intent notificationIntent = new Intent(this, PressButton.class);
		notificationIntent.setAction(Constants.ACTION.MAIN_ACTION);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		Intent activateIntent = new Intent(this, PressButton.class);
		activateIntent.setAction(Constants.ACTION.ACTIVATE_PANIC);
		// FLAG_UPDATE_CURRENT keeps this PendingIntent's extras current; it is told apart from the
		// content intent by its action, not by its request code, which both share as 0.
		PendingIntent pactivateIntent = PendingIntent.getActivity(this, 0,
				activateIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent responderIntent = new Intent(this, PressButton.class);
		responderIntent.setAction(Constants.ACTION.ACTIVATE_RESPONDER);
		PendingIntent pendingResponder = PendingIntent.getService(this, 0,
				responderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Bitmap icon = BitmapFactory.decodeResource(getResources(),
				R.mipmap.app_icon);
		String channelName = getString(R.string.app_name);
		// A channel is required from API 26; creating it again on every stop uses the same id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);

			AudioAttributes audioAttributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.build();

			notificationChannel.setDescription("Info");
			notificationChannel.enableLights(true);
			notificationChannel.enableVibration(true);

			if (mNotificationManager != null) {
				mNotificationManager.createNotificationChannel(notificationChannel);
			}

		}
		Notification notification;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.protech_notifi, "Panic", pactivateIntent)
					.build();
			// The builder takes the channel id here; below API 26 the two-argument builder is not
			// available, so the other branch uses the plain one.
			notification = new Notification.Builder(pressButtonCtx, NOTIFICATION_CHANNEL_ID)
					.setContentTitle(getString(R.string.app_name))
					.setTicker(getString(R.string.app_name))
					.setStyle(new Notification.BigTextStyle().bigText(getString(R.string.notification_txt)))
					.setSmallIcon(R.drawable.protech_notifi)
					.setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
					.setContentIntent(pendingIntent)
					.addAction(action.getIcon(), action.getTitle(), action.getActionIntent())
					.setOngoing(true).build();
		} else {
			notification = new Notification.Builder(this)
					.setContentTitle(getString(R.string.app_name))
					.setTicker(getString(R.string.app_name))
					.setStyle(new Notification.BigTextStyle().bigText(getString(R.string.notification_txt)))
					.setSmallIcon(R.drawable.protech_notifi)
					.setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
					.setContentIntent(pendingIntent)
					.setOngoing(true).addAction(R.drawable.protech_notifi, "Panic", pactivateIntent)
					.build();
		}
		// Adds the default vibration on top of the channel or builder settings.
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		mNotificationManager.notify(0, notification);
	}

	/**
	 * Cannot be dismissed by back; OK opens Registration and finishes this screen, so an unknown
	 * user cannot stay here.
	 */
	private void showNoUserFoundDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setCancelable(false);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
				startActivity(new Intent(PressButton.this, Registration.class));
				finish();
			}
		});
		builder.create().show();
	}

	/**
	 * Stores "updateSettingDialog" as true as soon as the dialog is shown, whichever button is
	 * pressed.
	 */
	private void showUpdateSettingDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.review_settings));
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.review_settings_now),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						startActivity(new Intent(PressButton.this, Registration.class));
						dialogInterface.dismiss();
					}
				});
		builder.setNegativeButton(getString(R.string.review_settngs_later),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				});
		AlertDialog ad = builder.create();
		ad.show();
		preferences.edit().putBoolean("updateSettingDialog", true).commit();
	}

	public void popupemenu() {
		PopupMenu popupMenu = new PopupMenu(this, settingsBtn);
		MenuInflater menuInflater = popupMenu.getMenuInflater();
		menuInflater.inflate(R.menu.main_menu, popupMenu.getMenu());

		// For non-partners the second item is greyed, and tapping it does nothing because of the
		// isResponderPartner check in the listener.
		if (!isResponderPartner) {
			MenuItem menuItem = popupMenu.getMenu().getItem(1);
			SpannableString spannableString = new SpannableString("Register/Login As Responder");
			spannableString.setSpan(new ForegroundColorSpan(Color.GRAY), 0, spannableString.length(), 0);
			menuItem.setTitle(spannableString);
		}
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuitem) {
				// Every menu choice clears the stored panic flag first, so returning from a menu
				// screen does not make onResume restart a panic.
				preferences.edit().putBoolean(Constants.IS_PANIC_RUNNING, false).apply();
				switch (menuitem.getItemId()) {

					case R.id.register_login_responder:
						if (isResponderPartner) {
							startActivity(new Intent(PressButton.this, ResponderLoginActivity.class));
						}
						break;
					case R.id.update_profile:
						startActivity(new Intent(PressButton.this, Registration.class));
						break;
					case R.id.about:
						startActivity(new Intent(PressButton.this, About.class));
						break;
					case R.id.how_to:
						startActivity(new Intent(PressButton.this, HowToUse.class));
						break;
					case R.id.how_to_use_responder:
						startActivity(new Intent(PressButton.this, HowToUseResponder.class));
						break;
					case R.id.policy:
						startActivity(new Intent(PressButton.this, PrivacyPolicy.class));
						break;
					case R.id.rate:
						new AppRater().showRateDialog(PressButton.this);
						break;
					case R.id.play_audio:
						// Lists the recordings folder that startRecording writes; listFiles
						// returns null when the folder does not exist, which also leads to the
						// toast.
						File file = new File(Environment.getExternalStorageDirectory() + "/Protech/");
						File list[] = file.listFiles();
						if (list != null && list.length > 0) {
							Intent audioIntent = new Intent(PressButton.this, AudioActivity.class);
							startActivity(audioIntent);
						} else {
							Toast.makeText(PressButton.this, "No audio file available !", Toast.LENGTH_SHORT).show();
						}
						break;
					default:
						break;
				}
				return false;
			}
		});
		popupMenu.show();
	}

	/**
	 * sendSMS picks the text by alert, not by this method's name: with alert false it sends the
	 * location message, with alert true the cancellation.
	 */
	public void sendSMSWithLocation() {
		Log.d(TAG, "sendSMS: sendSMSWithLocation");
		active_stat = 1;
		sendSMS ();
	}

	/**
	 * Asks the server for a location link for this device. A reply with data.success "1" sends
	 * part1 text plus the returned url. Any other success value, an unreadable reply and a failed
	 * request fall back to the 0.0000,0.0000 map link, so the contacts are always texted.
	 */
	public void getPPPUrl() {

		StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.PPP_URL,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						// If decryption throws, strResponse stays null and the JSONObject
						// constructor below throws, which the outer catch turns into the fallback
						// text.
						String strResponse = null;
						Log.d(TAG, "EncryptedResponse: " + response);

						try {
							AESBase64Wrapper aes = new AESBase64Wrapper();

							strResponse = aes.decodeAndDecrypt(response);

						} catch (Exception e) {
							e.printStackTrace();
						}
						Log.d(TAG, "GETDetails:onResponse: " + strResponse);

						Log.d("response", "----PanicButton Stop task----" + response);
						try {
							JSONObject jsonObject = new JSONObject(strResponse);
							JSONObject dataObj = jsonObject.getJSONObject("data");
							String resp_success = dataObj.getString("success");
							if (resp_success != null && resp_success.equals("1")) {
								try {
									urlPPP = jsonObject.getJSONObject("data").getString("url");

									Log.d(TAG, "onPostExecute: urlPPP=>" + urlPPP);

									String message = getString(R.string.security_message_part1)
											+ "\n "
											+ urlPPP;
									sendSMSToContacts(message);

									Log.d(TAG, "sendSMS: " + message);

								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								sendSMSWithoutLocationLink();
							}
						} catch (Exception e) {
							e.printStackTrace();
							sendSMSWithoutLocationLink();
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				sendSMSWithoutLocationLink();
				try {
					// Only server replies that carry a JSON body with "Message" produce a toast.
					// Timeouts and connection failures have no networkResponse and show none.
					if (error.networkResponse != null) {
						String body;
						body = new String(error.networkResponse.data);

						JSONObject jsonObject = new JSONObject(body);
						String message = jsonObject.getString("Message");
						Toast.makeText(PressButton.this, message, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				// The body carries an empty user_id, the trimmed company name and the device id.
				JSONObject jsonObject = new JSONObject();
				String token = null;
				try {
					jsonObject.put("user_id", "");
					jsonObject.put("security_company_name", PressButton.company_name.trim());
					jsonObject.put("imei", PressButton.imei);
					Log.d(TAG, "--------" + jsonObject.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}

				AESBase64Wrapper aesBase64Wrapper = new AESBase64Wrapper();
				token = aesBase64Wrapper.encryptAndEncode(jsonObject.toString());

				params.put("token", token);
				Log.d(TAG, "getPPPUrl:JSON:     " + jsonObject.toString());
				Log.d(TAG, "getPPPUrl:Encypted JSON:     " + token);
				Log.d(TAG, "getPPPUrl:Request:   " + params.toString());
				return params;
			}
		};
		// DefaultRetryPolicy adds timeout times multiplier on each retry after a timeout, so with
		// 1.0 the wait doubles: 30, 60, 120, 240, 480 and 960 s over one try and five retries.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(
				30000, 5, 1.0f));
		// Access the RequestQueue through your singleton class.
		MyVolley.getInstance(this).addToRequestQueue(stringRequest);
	}

	/**
	 * Passes only with a network, a location provider on and a fix whose latitude is not exactly
	 * 0.0. A pass stores the fix in the fields the request bodies read; each failure shows a
	 * toast, which repeats on every pass of the 10 s loops.
	 */
	public boolean isLocationAvailable() {
		if (new Connectivity(this).isAvailable()) {
			// The fix is read before the provider check, and a fix is refused while no provider is
			// available.
			Location location = gpsLocationService.getLocation();
			if (isGPSEnable()) {
				if (location != null && location.getLatitude() != 0.0) {
					active_stat = 1;
					latitude = String.valueOf(location.getLatitude());
					longitude = String.valueOf(location.getLongitude());

					accuracy = location.getAccuracy();
					altitude = location.getAltitude();
					provider = location.getProvider();
					String msg = "Latitude: " + latitude + "\n" + "Longitude: " + longitude + "\n" + "Altitude: " + altitude
							+ "\n" + "Accuracy: " + accuracy + "\n" + "Provider: " + provider + "\n";

					return true;
				} else {
					Toast.makeText(this, "Please try again!", Toast.LENGTH_SHORT).show();
					return false;
				}
			} else {
				Toast.makeText(this, "Please check location setting." +
						"Location Not Available!", Toast.LENGTH_SHORT).show();
				return false;
			}
		} else {
			Toast.makeText(this, "Internet connection not available", Toast.LENGTH_LONG).show();
			return false;
		}
	}

	/**
	 * Any status other than SUCCESS shows Play services' own error dialog and returns false.
	 */
	public boolean isGooglePlayServicesAvailable() {
		int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
		if (status == ConnectionResult.SUCCESS) {
			return true;
		} else {
			GoogleApiAvailability.getInstance().getErrorDialog(this, status, 0).show();
			return false;
		}
	}

	@SuppressLint("HardwareIds")
	private String getIMEI() {
		String imei = "";
		try {
			TelephonyManager telephonyManager = (TelephonyManager) PressButton.this
					.getSystemService(Context.TELEPHONY_SERVICE);


			if (ActivityCompat.checkSelfPermission(PressButton.this, Manifest.permission.READ_PHONE_STATE)
					!= PackageManager.PERMISSION_GRANTED) {
				return null;
			}

			if (telephonyManager.getDeviceId() != null) {
				imei = telephonyManager.getDeviceId();
			} else {
				imei = Settings.Secure.getString(getApplicationContext().getContentResolver(),
						Settings.Secure.ANDROID_ID);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (imei == null) {
			imei = Settings.Secure.getString(
					PressButton.this.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return imei;
	}

	/**
	 * With alert false it sends the location message: through getPPPUrl when a provider is on and
	 * a fix is taken, or the plain fallback text when no provider is on. If a provider is on but
	 * isLocationAvailable fails, no text goes out in this call. With alert true it sends the
	 * cancellation text.
	 */
	public void sendSMS() {
		if (!alert) {
			if (SmartLocation.with(this).location().state().isAnyProviderAvailable()) {
				if (isLocationAvailable()) {
					getPPPUrl();
					Log.d(TAG, "GetPPPUrl Called ");
				}
			} else {
				sendSMSWithoutLocationLink();
			}
			alert = false;
		} else {
			sendSMSToContacts(getString(R.string.alert_cancel));
			alert = true;
		}
	}

	/** The panic text with the 0.0000,0.0000 map link, for when no location link can be had. */
	private void sendSMSWithoutLocationLink() {
		String message = getString(R.string.security_message_part1)
				+ "\n https://www.google.co.in/maps/place/0.0000,0.0000";
		Log.d(TAG, "sendSMS: " + message);
		sendSMSToContacts(message);
	}

	/**
	 * Reads contact1 to contact5, skipping blank entries and keeping their order, and hands them
	 * to one SMSSender thread.
	 */
	private void sendSMSToContacts(String message) {
		String contact1 = preferences.getString("contact1", "");
		String contact2 = preferences.getString("contact2", "");
		String contact3 = preferences.getString("contact3", "");
		String contact4 = preferences.getString("contact4", "");
		String contact5 = preferences.getString("contact5", "");

		contacts = new ArrayList<>();
		if (!contact1.equalsIgnoreCase("")) {
			contacts.add(contact1);
		}
		if (!contact2.equalsIgnoreCase("")) {
			contacts.add(contact2);
		}
		if (!contact3.equalsIgnoreCase("")) {
			contacts.add(contact3);
		}
		if (!contact4.equalsIgnoreCase("")) {
			contacts.add(contact4);
		}
		if (!contact5.equalsIgnoreCase("")) {
			contacts.add(contact5);
		}
		Thread t = new SMSSender(this, message, contacts);
		t.start();
	}

	/**
	 * Sends texts off the UI thread, one contact every 30 s: with three contacts they go out at
	 * about 0, 30 and 60 s and the thread ends near 90 s. A cancel can start a second sender while
	 * the first is still sleeping.
	 */
	class SMSSender extends Thread {

		Context pContext;
		String message;
		List<String> contacts;

		public SMSSender(Context context, String msg, List<String> contacts) {
			this.pContext = context;
			this.message = msg;
			this.contacts = contacts;
		}

		public void run() {
			try {
				for (int i = 0; i < contacts.size(); i++) {
					Log.d(TAG, "sendSMS: " + message);
					// Calls the two-argument sendSMS, which catches its own errors, so one failing
					// number does not stop the loop.
					sendSMS(contacts.get(i).toString().trim(), message);
					Thread.sleep(30 * 1000);
					System.out.println(contacts.get(i));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Looks up nearby police places around the last fix in the background and shows their names in
	 * a selection list; a failed search leaves placesList null, which gives the no-records toast.
	 */
	class GetPlaceList extends AsyncTask<Context, Integer, Boolean> {

		private PlacesList placesList;
		private ArrayList<String> nameList;
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(PressButton.this);
			progressDialog.setMessage("Downloading details");
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Context... context) {
			try {
				placesList = new GooglePlaces(
						pressButtonCtx).search(Double
						.parseDouble(latitude), Double
						.parseDouble(longitude), mRadius, mTypes);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			nameList = new ArrayList<>();
			if (placesList != null) {
				// Names are added in results order, so the list index chosen in showListDialog
				// maps straight back to the same result.
				if (placesList.results.size() > 0) {
					for (int i = 0; i < placesList.results.size(); i++) {
						Log.d("Place " + i,
								placesList.results.get(i).toString());
						nameList.add(placesList.results.get(i).name);
					}
					showListDialog(nameList, placesList);
				} else {
					Toast.makeText(PressButton.this, "No Records Found",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(PressButton.this, "No Records Found", Toast.LENGTH_SHORT).show();
			}
			progressDialog.cancel();
		}

	}

	/**
	 * Fetches one place's details by reference and opens the dialer with its phone number;
	 * ACTION_DIAL only fills the number, so no call permission is needed.
	 */
	class GetPlaceDetails extends AsyncTask<String, Integer, Boolean> {

		private PlaceDetails placeDetails;
		private ProgressDialog progressDialog;
		DialogInterface dialog;

		public GetPlaceDetails(DialogInterface dialog) {
			this.dialog = dialog;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(PressButton.this);
			progressDialog.setMessage("Downloading details");
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... placesReference) {
			try {
				placeDetails = new GooglePlaces(pressButtonCtx)
						.getPlaceDetails(placesReference[0]);
				Log.d("Place", placeDetails.result.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The lookup may have failed in the background
			if (placeDetails == null || placeDetails.result == null) {
				Toast.makeText(PressButton.this,
						"Sorry! No Phonenumber is available",
						Toast.LENGTH_LONG).show();
				progressDialog.cancel();
				return;
			}
			Log.d("Phone", placeDetails.result.formatted_address + "\n"
					+ placeDetails.result.formatted_phone_number);
			if (placeDetails.result.formatted_phone_number != null) {
				Intent callIntent = new Intent(Intent.ACTION_DIAL);
				callIntent.setData(Uri.parse("tel:"
						+ placeDetails.result.formatted_phone_number));
				startActivity(callIntent);
				// Closes the station list once the dialer is open; with no number the list stays
				// open so another station can be picked.
				dialog.cancel();
			} else {
				Toast.makeText(PressButton.this,
						"Sorry! No Phonenumber is available",
						Toast.LENGTH_LONG).show();
			}
			progressDialog.cancel();
		}

	}

	private void initializeUi() {

		rootLayout = (LinearLayout) findViewById(R.id.root_layout);
		frame_panic_screen = (FrameLayout) findViewById(R.id.frame_panic_screen);
		frame_non_emergency = (FrameLayout) findViewById(R.id.frame_non_emergency);
		frame_spread_word = (FrameLayout) findViewById(R.id.frame_spread_word);
		non_emergency_header = (RelativeLayout) findViewById(R.id.non_emergency_header);
		emergency_layout_header = (RelativeLayout) findViewById(R.id.emergency_layout_header);
		spread_word_header = (RelativeLayout) findViewById(R.id.spread_word_header);
		panicButtonImg = (ImageView) findViewById(R.id.deactive_panic_img);
		active_press_btn = (ImageView) findViewById(R.id.active_panic_img);
		responderLocFrame = (ImageView) findViewById(R.id.image_responder_frame);
		responderNumImage = (ImageView) findViewById(R.id.image_responder_placeholder);
		toolbar = (RelativeLayout) findViewById(R.id.toolbar);
		buyBtn = (ImageView) findViewById(R.id.btn_buy);
		likeBtn = (ImageView) findViewById(R.id.likeBtn);
		settingsBtn = (ImageView) findViewById(R.id.settingsBtn);
		left_emergency_arrow = (ImageView) findViewById(R.id.left_emergency_arrow);
		// The emergency section starts expanded, so its arrows are hidden and its header is
		// enlarged below.
		left_emergency_arrow.setVisibility(View.GONE);
		right_emergency_arrow = (ImageView) findViewById(R.id.right_emergency_arrow);
		right_emergency_arrow.setVisibility(View.GONE);
		left_spread_word_arrow = (ImageView) findViewById(R.id.left_spread_word_arrow);
		right_spread_word_arrow = (ImageView) findViewById(R.id.right_spread_word_arrow);
		left_non_emergency_arrow = (ImageView) findViewById(R.id.left_non_emergency_arrow);
		right_non_emergency_arrow = (ImageView) findViewById(R.id.right_non_emergency_arrow);
		addAlertsBtn = (ImageView) findViewById(R.id.addAlertsBtn);
		checkAddAlert = (CheckBox) findViewById(R.id.checkbox_add_alert);
		isAddAlert = checkAddAlert.isChecked();
		viewAlertBtn = (ImageView) findViewById(R.id.viewAlertBtn);
		followMe = (ImageView) findViewById(R.id.iv_follow_me);
		audioRecordingBtn = (ImageView) findViewById(R.id.audioRecordingBtn);
		dialPoliceNumber = (ImageView) findViewById(R.id.local_police_img_btn);
		dialMedicalNumber = (ImageView) findViewById(R.id.medical_img_btn);
		dialFireNumber = (ImageView) findViewById(R.id.fire_img_btn);
		forJustSpreadingAwareness = (ImageView) findViewById(R.id.whatsappMsgBtn);
		forSecurityMsgBtn = (ImageView) findViewById(R.id.forSecurityMsgBtn);
		rateAppBtn = (ImageView) findViewById(R.id.rateAppBtn);
		shareAppBtn = (ImageView) findViewById(R.id.shareAppBtn);

		emergencyHeaderTxt = (TextView) findViewById(R.id.emergencyHeaderTxt);
		spreadWordHeaderTxt = (TextView) findViewById(R.id.spreadWordHeaderTxt);
		nonEmergencyHeaderTxt = (TextView) findViewById(R.id.nonEmergencyHeaderTxt);
		distanceTxt = (TextView) findViewById(R.id.text_distance);
		homeCounterTxt = (TextView) findViewById(R.id.text_homeCounter);

		if (!alert) {
			changeBackground();
		} else if (mHandler != null) {
			stopAlert();
		}


		Log.d(TAG, "headerTxtSize_big:" + getResources().getDimension(R.dimen.headerTxtSize_big));

		emergencyHeaderTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				(getResources().getDimension(R.dimen.headerTxtSize_big) + 10));
	}

	/**
	 * The returned value comes from SmartLocation's any-provider check, which is applied last.
	 */
	private boolean isGPSEnable() {
		boolean enabled = false;
		LocationManager lManager = (LocationManager) pressButtonCtx.getSystemService(Context.LOCATION_SERVICE);
		try {
			enabled = lManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ignored) {
		}
		try {
			enabled = lManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
		}

		boolean isGPsEnabled = SmartLocation.with(this).location().state().isAnyProviderAvailable();
		if (!isGPsEnabled) {
			enabled = false;
		} else {
			enabled = true;
		}

		return enabled;
	}

	/**
	 * Wakes the device and broadcasts to OnAlarmReceiver every 30 s, with the first alarm due at
	 * once; mgr and pi are static so other code can cancel the same alarm.
	 */
	private void sheduleAlarmForStartingService() {
		Log.d(TAG, "Boot reciver called...");
		mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this, OnAlarmReceiver.class);
		pi = PendingIntent.getBroadcast(this, 0, intent, 0);

		mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, PERIOD, pi);
		Log.d(TAG, "scheduling alarm...");
	}

	/**
	 * Logs the Base64 SHA digest of each signing certificate of the named package.
	 */
	private void printOutKeyHash() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo("com.ads.protech",
					PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException ignored) {
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "sendSMS: onActivityResult");
		if (requestCode == Constants.CALLING_REQUEST_CODE) {
			mHandler.removeCallbacks(callingRunnable);
			alert = false;
			sendSMSWithLocation();
		}
		if (requestCode == 20001) {
			if (isGPSEnable()) {
				mHandler.postDelayed(responderDistaneRunnable, 10000);
			} else {
				stopAlert();
				mHandler.removeCallbacksAndMessages(null);
			}
		}
	}

	/**
	 * Turns the screen red and starts the panic location loop, but only after a fix is taken.
	 */
	private void GetLatLog() {
		if (isLocationAvailable()) {
			changeBackground();
			sendPanicLocationRunnable.run();

		}
	}


	/**
	 * Toggles follow-me. Stopping posts a follow-me deactivation and removes the loop; starting
	 * first asks for confirmation, and the first send goes out 10 s after OK.
	 */
	private void trackLocation(View view) {
		if (new Connectivity(this).isAvailable()) {
			if (isTrackingActive) {
				isTrackingActive = false;
				if (new Connectivity(this).isAvailable()) {
					stopLocationTrackVolley();
				} else {
					Toast.makeText(PressButton.this, "Internet connection not available", Toast.LENGTH_LONG).show();
				}
				mHandler.removeCallbacks(sendLocationTrackRunnable);
				Log.d(TAG, "trackLocation: stop sending location");
				followMe.setImageResource(R.drawable.follow_inactive);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Your location is now being recorded.");
				builder.setCancelable(false);
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mHandler.postDelayed(sendLocationTrackRunnable, PANIC_INTERWAL);
						isTrackingActive = true;
						Log.d(TAG, "trackLocation: Start sending locaiton");
						followMe.setImageResource(R.drawable.follow_active);
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				});
				Dialog dialog = builder.create();
				dialog.show();
			}
		} else {
			Toast.makeText(PressButton.this, "Internet connection not available", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Notifies responders with a fresh fix without starting a panic.
	 */
	private void alertResponderFromNotification() {
		if (isLocationAvailable()) {
			active_stat = 1;
			panicResponder();
		}
	}

	/**
	 * Same record toggle as the audio button's listener: it works only while idle and needs the
	 * storage permission to start.
	 */
	private void audio_recoding(View view) {
		if (alert) {
			if (audio_check) {
				if (isStoragePermissionGranted()) {
					startRecording(view);
				} else {
					Toast.makeText(this, "Permission not granted.", Toast.LENGTH_SHORT).show();
				}
			} else {
				stopRecording(view);

			}
		}
	}

	/**
	 * Yes stops the loop and clears the stored flag before stopAlert, then texts the contacts;
	 * since stopAlert has set alert true, sendSMS sends the cancellation text.
	 */
	private void showCancelConfirmation() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.panic_alert_stop));
		builder.setCancelable(false);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mHandler.removeCallbacks(sendPanicLocationRunnable);
				mHandler.removeCallbacksAndMessages(sendPanicLocationRunnable);
				preferences.edit().putBoolean(Constants.IS_PANIC_RUNNING, false).commit();
				stopAlert();
				setResponderStop();
				sendSMSWithLocation();
			}
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Yes starts the panic. Cancel still runs stopAlert, which resets the idle flags and posts the
	 * deactivation request.
	 */
	private void showPanicConfirmation() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Do you really want to send alert?");
		builder.setCancelable(false);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				responderPanicStart();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				stopAlert();
			}
		});
		builder.create().show();
	}

	/**
	 * Starts a panic after confirmation or on resume. The call is skipped when IS_PANIC_RUNNING is
	 * already stored, so a resumed panic does not redial. The handler is created here if onResume
	 * has not yet made one. Responders are notified when "notify_responder" is set, the key the
	 * other start path and Registration's check box use.
	 */
	private void responderPanicStart() {
		Log.e(TAG, "responderPanicStart: " + !preferences.getBoolean(Constants.IS_PANIC_RUNNING, false));
		if (!preferences.getBoolean(Constants.IS_PANIC_RUNNING, false)) {
			if (mHandler != null) {
				mHandler.postDelayed(callingRunnable, 0);
			} else {
				mHandler = new Handler();
				mHandler.postDelayed(callingRunnable, 0);
			}
		}
		Log.e(TAG, "responderPanicStart:");
		alert = false;
		changeBackground();
		// Started without a fix check: the runnable tests the location itself and retries after 10
		// s when there is none.
		sendPanicLocationRunnable.run();
		isPanic = "1";
		if (preferences.getBoolean("notify_responder", false)) {
			setResponderAlert();
			panicResponder();
		}
		gaTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action")
				.setAction("button_press")
				.setLabel("Send Alert").build());
	}

	/**
	 * Yes notifies responders after a fresh fix; Cancel only clears the responder flag.
	 */
	private void showConfirmationResponder() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Do you really want to send alert to Responder?");
		builder.setCancelable(false);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (isLocationAvailable()) {
					active_stat = 1;
					panicResponder();
				}

			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				setResponderStop();
			}
		});
		builder.create().show();
	}

	/**
	 * Marks the screen idle first, so the next shake opens its countdown again. The deactivation
	 * request goes out only with connectivity; without it nothing reaches the server.
	 */
	private void stopAlert() {
		alert = true;
		isShakeDialogRunning = false;
		if (new Connectivity(this).isAvailable()) {
			// The screen turns black again only when the deactivation reply reports success "1".
			stopPanicAlertVolley();
		} else {
			Toast.makeText(PressButton.this, "Internet connection not available", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Red background with the company image hidden; alert false makes the next press or toggle
	 * cancel.
	 */
	private void changeBackground() {
		rootLayout.setBackgroundColor(ContextCompat.getColor(PressButton.this, R.color.red));
		active_press_btn.setVisibility(View.INVISIBLE);
		alert = false;
	}

	private void setResponderStop() {
		alertResponder = false;
	}

	private void setResponderAlert() {
		alertResponder = true;
	}

	/**
	 * Splits the text into SMS parts and sends them as one multipart message, giving each part the
	 * same sent and delivered broadcasts; request code 0 with the same receivers means the same
	 * two PendingIntents are reused across calls.
	 */
	private void sendSMS(String phonenumber, String message) {
		ArrayList<PendingIntent> sentPendingIntentList = new ArrayList<>();
		ArrayList<PendingIntent> deliveredPendingIntentList = new ArrayList<>();

		Intent sentIntent = new Intent(this, SmsSentReceiver.class);
		PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, sentIntent, 0);

		Intent deliveryIntent = new Intent(this, SmsDeliveredReceiver.class);
		PendingIntent deliverPI = PendingIntent.getBroadcast(this, 0, deliveryIntent, 0);
		try {

			SmsManager smsManager = SmsManager.getDefault();
			ArrayList<String> parts = smsManager.divideMessage(message);

			for (int i = 0; i < parts.size(); i++) {
				sentPendingIntentList.add(i, sentPI);
				deliveredPendingIntentList.add(i, deliverPI);

			}
			smsManager.sendMultipartTextMessage(phonenumber, null, parts, sentPendingIntentList, deliveredPendingIntentList);

			// Also writes the text to the sent-messages provider so it shows up in the phone's
			// sent box.
			ContentValues values = new ContentValues();
			values.put("address", phonenumber);// phone number to send
			values.put("body", message);// message to send
			Log.d(TAG, "sendSMS: send thread");
			getContentResolver().insert(Uri.parse("content://sms/sent"), values);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
	}

	@Override
	public void onConnectionSuspended(int i) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Connected on start and disconnected in onStop, so the client is live only while the
		// screen is visible.
		googleClient.connect();
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.e(TAG, "onResume IS_PANIC_RUNNING1: " + preferences.getBoolean(Constants.IS_PANIC_RUNNING, false));
		if (new Connectivity(this).isAvailable()) {
			getUserDetails(0);
		} else {
			ScreenSupport.showInternetErrorPopup(PressButton.this);
		}

		// Opens the shake countdown once; the flags are cleared first so a later resume does not
		// reopen it.
		if (showTimerDialogBool && !isFromRegistration && !isFromResponder) {
			Log.d(TAG, "onResume() reg:    " + isFromRegistration);
			Log.d(TAG, "onResume() reg:    " + isFromResponder);
			Log.d(TAG, "onResume() reg:    " + showTimerDialogBool);
			showTimerDialogBool = false;
			isFromRegistration = false;
			isFromResponder = false;
			shakeServiceTimerDialog(pressButtonCtx);
		}

		if (isTrackingActive) {
			if (alert) followMe.setImageResource(R.drawable.follow_active);
		}
		company_name = preferences.getString("company_name", "not available").trim();
		country_name = preferences.getString("countryName", "not available").trim();
		// The extra useful-numbers row is shown only when the stored country name contains the
		// fixed country string.
		if (country_name.contains("Namibia")) {
			findViewById(R.id.ll_other_useful_number).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.ll_other_useful_number).setVisibility(View.GONE);
		}
		if (preferences.getString("isResponderPartner", "").equalsIgnoreCase("1")) {
			isResponderPartner = true;
		} else isResponderPartner = false;
		// One Handler serves the screen for its whole life, so removeCallbacks reaches every pending
		// pass, including those posted before an earlier pause.
		if (mHandler == null) mHandler = new Handler();
		// Responder partners poll distance starting 10 s after resume, in one chain however often
		// the screen resumes. Everyone else sees the grey question-mark view.
		mHandler.removeCallbacks(responderDistaneRunnable);
		if (isResponderPartner) {
			mHandler.postDelayed(responderDistaneRunnable, 10000);
		} else {
			distanceTxt.setTextColor(ContextCompat.getColor(PressButton.this, R.color.responder_red));
			changetoComingSoonView();
		}
		// The idle button image is reset on every resume.
		panicButtonImg.setImageResource(R.drawable.button_active);
		// A non-empty stored image URL is loaded into the company image view with the default
		// image as placeholder; an empty value shows the default image directly.
		if (preferences.contains("company_image")) {
			if (preferences.getString("company_image", "").length() > 0) {
				Picasso.with(pressButtonCtx).load(preferences.getString("company_image", ""))
						.placeholder(R.drawable.protech_active).into(active_press_btn, new Callback() {
					@Override
					public void onSuccess() {
						Log.d(TAG, "Picasso Success Loading Thumbnail - 16842794");
					}

					@Override
					public void onError() {
						Log.d(TAG, "Picasso Error Loading Thumbnail Small - 16842794");
					}
				});
			} else {
				active_press_btn.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.protech_active));
			}
		} else {
			Picasso.with(pressButtonCtx).load(R.drawable.protech_active).into(active_press_btn, new Callback() {
				@Override
				public void onSuccess() {
					Log.d(TAG, "Picasso Success Loading Thumbnail - 16842794");
				}

				@Override
				public void onError() {
					Log.d(TAG, "Picasso Error Loading Thumbnail Small - 16842794");
				}
			});
		}

		// Marks the screen as in front; onPause clears the same key.
		preferences.edit().putBoolean("in_front", true).apply();


		shakeServiceIntent = new Intent(getApplicationContext(), ShakeService.class);
		Log.d(TAG, "onResume: Shake Activated:" + preferences.getBoolean("isShakeActivated", false));

		// The shake service runs while visible only for a non-responder user with shake turned on.
		if (!preferences.getBoolean("isResponderLoggedIn", false)) {
			if (preferences.getBoolean("isShakeActivated", false)) {
				Log.d(TAG, "onResume: Shake Activated:" + preferences.getBoolean("isShakeActivated", false));
				startService(shakeServiceIntent);
			} else {
				stopService(shakeServiceIntent);
			}
		} else {
			stopService(shakeServiceIntent);
		}

		// On API 26 and above the shake service is stopped while the screen is visible and started
		// again in onPause.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			stopService(shakeServiceIntent);
		}

		Log.e(TAG, "onResume IS_PANIC_RUNNING: " + preferences.getBoolean(Constants.IS_PANIC_RUNNING, false));
		if (preferences.getBoolean(Constants.IS_PANIC_RUNNING, false)) {
			if (alert) {
				responderPanicStart();
			}
		}
	}

	@Override
	protected void onStop() {
		if (googleClient != null && googleClient.isConnected()) {
			googleClient.disconnect();
		}
		if (panicCounter != null) {
			panicCounter.cancel();
		}
		createLockScreenActivation();
		super.onStop();
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause: ");
		Log.e(TAG, "onPause IS_PANIC_RUNNING1: " + preferences.getBoolean(Constants.IS_PANIC_RUNNING, false));
		Constants.APP_SECURITY_ID = "2131689518";
		preferences.edit().putBoolean("in_front", false).apply();
		// A shake request that arrived while the screen was visible should not open its countdown
		// after the next resume.
		showTimerDialogBool = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startService(shakeServiceIntent);
		}

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Drops every pending callback, which stops the panic, tracking and distance loops, and ends
		// a recording still running so the file is kept and the microphone freed.
		super.onDestroy();
		if (gpsLocationService != null) {
			gpsLocationService.stopLocationUpdates();
		}
		if (!audio_check) {
			stopRecording(null);
		}
		mHandler.removeCallbacksAndMessages(null);
		Log.d(TAG, "onDestroy: CALLED");
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d(this.getCallingActivity().getClassName(), location.getLatitude() + ":" + location.getLongitude());
	}

	@Override
	public void onStatusChanged(String s, int i, Bundle bundle) {
	}

	@Override
	public void onProviderEnabled(String s) {
	}

	@Override
	public void onProviderDisabled(String s) {
	}

	/**
	 * Records from the microphone as AAC in a 3GP file named by a timestamp inside a folder on
	 * external storage, creating the folder when needed. On failure audio_check stays true and the
	 * button stays inactive.
	 */
	private void startRecording(View view) {
		try {
			String timeStamp = new SimpleDateFormat("yyyyMMddhhmmss").format(new Date());
			String path = Environment.getExternalStorageDirectory().toString();
			File _fileDir = new File(path + "/Protech/");
			if (!_fileDir.exists()) {
				_fileDir.mkdir();
			}
			outputFile = _fileDir.getAbsolutePath() + "/" + timeStamp + "audio.3gpp";
			myRecorder = new MediaRecorder();
			myRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			myRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			myRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			myRecorder.setOutputFile(outputFile);
			myRecorder.prepare();
			myRecorder.start();
			audio_check = false;
			audioRecordingBtn.setImageResource(R.drawable.record_active);
			Toast.makeText(getApplicationContext(), "Start recording...",
					Toast.LENGTH_SHORT).show();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private MediaRecorder myRecorder;
	private MediaPlayer myPlayer;

	/**
	 * stop() throws when no audio was captured. The recorder is then still released and cleared,
	 * and audio_check set back to true, so the microphone is free and recording can start again.
	 */
	private void stopRecording(View view) {
		try {
			audioRecordingBtn.setImageResource(R.drawable.record_inactive);
			// MediaRecorder must be stopped before it is released, or the file is left unfinished.
			myRecorder.stop();
			myRecorder.release();
			myRecorder = null;
			audio_check = true;
			Toast.makeText(getApplicationContext(), "Stop recording...",
					Toast.LENGTH_SHORT).show();
		} catch (IllegalStateException e) {
			//  it is called before start()
			e.printStackTrace();
		} catch (RuntimeException e) {
			// no valid audio/video data has been received
			e.printStackTrace();
		} finally {
			if (myRecorder != null) {
				myRecorder.release();
				myRecorder = null;
				audio_check = true;
			}
		}
	}

	/**
	 * Plays the last file recorded by this screen instance; any error is only printed.
	 */
	private void play(View view) {
		try {
			myPlayer = new MediaPlayer();
			myPlayer.setDataSource(outputFile);
			myPlayer.prepare();
			myPlayer.start();
			Toast.makeText(getApplicationContext(), "Start play the recording...",
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Stores that the first launch is over and hides the tapped overlay.
	 */
	private void onClickTransparency(View view) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("FirstLaunch", false);
		editor.commit();
		view.setVisibility(View.GONE);
	}


	/**
	 * Expands the emergency section: the toolbar returns to the top, the panic section sits under
	 * it, the non-emergency header drops to footerHeight and the spread-word section leaves the
	 * screen. Header sizes and arrows change once the slide ends.
	 */
	private void onClickEmergencyHeaderLayout(View V) {
		int toolbarHeight = toolbar.getHeight();
		emergency_layout_header.getHeight();

		toolbar.animate().y(0).setDuration(ANIM_DURATION)
				.setInterpolator(new AccelerateDecelerateInterpolator());
		heightCheckBool = true;
		frame_panic_screen.animate().y(toolbarHeight).setDuration(ANIM_DURATION)
				.setInterpolator(new AccelerateDecelerateInterpolator());

		frame_non_emergency.animate().y(footerHeight).setDuration(ANIM_DURATION)
				.setInterpolator(new AccelerateDecelerateInterpolator());

		frame_spread_word.animate().y(screenHeight).setDuration(ANIM_DURATION)
				.setInterpolator(new AccelerateDecelerateInterpolator());

		greenClickedBool = false;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				emergencyHeaderTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize + 10);
				nonEmergencyHeaderTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				right_emergency_arrow.setVisibility(View.GONE);
				left_emergency_arrow.setVisibility(View.GONE);

				left_non_emergency_arrow.setVisibility(View.VISIBLE);
				right_non_emergency_arrow.setVisibility(View.VISIBLE);
			}
		}, ANIM_DURATION);
	}

	@SuppressLint("NewApi")
	public void onClickNonEmergencyHeaderLayout(View v) {
		// Coming from the emergency section, the toolbar slides up by the emergency header height
		// and the non-emergency section sits just under that header. Coming from spread-word, the
		// emergency header slides back in and the spread-word section returns to the footer.
		if (!greenClickedBool) {
			int emergencyHeaderHeight = emergency_layout_header.getHeight();
			frame_non_emergency.animate().y(emergencyHeaderHeight).setDuration(ANIM_DURATION)
					.setInterpolator(new AccelerateDecelerateInterpolator());

			toolbar.animate().y((-emergencyHeaderHeight)).setDuration(ANIM_DURATION)
					.setInterpolator(new AccelerateDecelerateInterpolator());

			frame_panic_screen.animate().y(0).setDuration(ANIM_DURATION)
					.setInterpolator(new AccelerateDecelerateInterpolator());

			frame_spread_word.animate().y(footerHeight).setDuration(ANIM_DURATION)
					.setInterpolator(new AccelerateDecelerateInterpolator());
			frame_spread_word.setVisibility(View.VISIBLE);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					nonEmergencyHeaderTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize + 10);
					emergencyHeaderTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
					right_emergency_arrow.setRotation(180);
					left_emergency_arrow.setRotation(180);
					right_emergency_arrow.setVisibility(View.VISIBLE);
					left_emergency_arrow.setVisibility(View.VISIBLE);

					left_non_emergency_arrow.setVisibility(View.GONE);
					right_non_emergency_arrow.setVisibility(View.GONE);
				}
			}, ANIM_DURATION);
		} else {
			int nonEmergencyHeaderHeight = non_emergency_header.getHeight();
			emergency_layout_header.setVisibility(View.VISIBLE);
			emergency_layout_header.animate().y(0).setDuration(ANIM_DURATION)
					.setInterpolator(new AccelerateDecelerateInterpolator());

			heightCheckBool = true;
			frame_non_emergency.animate().y(nonEmergencyHeaderHeight).setDuration(ANIM_DURATION)
					.setInterpolator(new AccelerateDecelerateInterpolator());

			frame_spread_word.animate().y(footerHeight).setDuration(ANIM_DURATION)
					.setInterpolator(new AccelerateDecelerateInterpolator());

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Once the slide ends the spread-word section is parked fully below the
					// screen, not at the footer.
					frame_spread_word.setY(screenHeight);
					right_non_emergency_arrow.setRotation(0);
					left_non_emergency_arrow.setRotation(0);
					nonEmergencyHeaderTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize + 10);
					spreadWordHeaderTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
					right_non_emergency_arrow.setVisibility(View.GONE);
					left_non_emergency_arrow.setVisibility(View.GONE);

					left_spread_word_arrow.setVisibility(View.VISIBLE);
					right_spread_word_arrow.setVisibility(View.VISIBLE);
				}
			}, ANIM_DURATION);
		}
	}

	/**
	 * Expands the spread-word section: the emergency header slides up by one header height, the
	 * non-emergency section moves to the top, and the spread-word section sits just under its
	 * header; the emergency header is hidden when the slide ends.
	 */
	private void onClickSpreadWordFooterLayout(View v) {
		greenClickedBool = true;
		int nonEmergencyHeaderHeight = non_emergency_header.getHeight();
		emergency_layout_header.animate().y(-nonEmergencyHeaderHeight).setDuration(ANIM_DURATION)
				.setInterpolator(new AccelerateDecelerateInterpolator());

		frame_non_emergency.animate().y(0).setDuration(ANIM_DURATION)
				.setInterpolator(new AccelerateDecelerateInterpolator());

		frame_non_emergency.setY(convertDpToPixel(0, getApplicationContext()));
		frame_spread_word.animate().y(nonEmergencyHeaderHeight).setDuration(ANIM_DURATION)
				.setInterpolator(new AccelerateDecelerateInterpolator());

		right_non_emergency_arrow.setRotation(180);
		left_non_emergency_arrow.setRotation(180);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				spreadWordHeaderTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize + 10);
				nonEmergencyHeaderTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				right_non_emergency_arrow.setVisibility(View.VISIBLE);
				left_non_emergency_arrow.setVisibility(View.VISIBLE);

				left_spread_word_arrow.setVisibility(View.GONE);
				right_spread_word_arrow.setVisibility(View.GONE);
				emergency_layout_header.setVisibility(View.GONE);
			}
		}, ANIM_DURATION);
	}

	/**
	 * Only two stored company names, matched case-insensitively, have medical numbers; any other
	 * company name makes the tap do nothing.
	 */
	private void openDialerForMedical() {
		if (company_name.equalsIgnoreCase("Pro-Tech Walvis Bay")) {
			Intent dialerIntent = new Intent(Intent.ACTION_DIAL);
			dialerIntent.setData(Uri.parse("tel:" + getString(R.string.medical_walvisbay)));
			startActivity(dialerIntent);
		} else if (company_name.equalsIgnoreCase("Pro-Tech Swakopmund")) {
			Intent dialerIntent = new Intent(Intent.ACTION_DIAL);
			dialerIntent.setData(Uri.parse("tel:" + getString(R.string.medical_swakopmund)));
			startActivity(dialerIntent);
		}
	}

	/**
	 * Same company match as the medical dialer, using the fire numbers.
	 */
	private void openDialerForfire() {
		if (company_name.equalsIgnoreCase("Pro-Tech Walvis Bay")) {
			Intent dialerIntent = new Intent(Intent.ACTION_DIAL);
			dialerIntent.setData(Uri.parse("tel:" + getString(R.string.fire_walvisbay)));
			startActivity(dialerIntent);
		} else if (company_name.equalsIgnoreCase("Pro-Tech Swakopmund")) {
			Intent dialerIntent = new Intent(Intent.ACTION_DIAL);
			dialerIntent.setData(Uri.parse("tel:" + getString(R.string.fire_swakopmund)));
			startActivity(dialerIntent);
		}
	}

	/**
	 * The nearby search needs a fresh fix; the failed check shows its own toast, and this one
	 * follows it.
	 */
	private void openDialerForPolice() {
		if (isLocationAvailable()) {
			new GetPlaceList().execute();
		} else {
			Toast.makeText(PressButton.this, "Please check your location settings", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Single-choice list of station names; a tap starts a details lookup for that index and passes
	 * the dialog so it can close once the dialer opens.
	 */
	private void showListDialog(ArrayList<String> nameList, final PlacesList placesList) {
		String[] stringArray = new String[nameList.size()];
		for (int i = 0; i < stringArray.length; i++) {
			stringArray[i] = nameList.get(i);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(PressButton.this);
		builder.setTitle("Select police station to call");
		builder.setSingleChoiceItems(stringArray, -1,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						new GetPlaceDetails((AlertDialog) dialog)
								.execute(placesList.results.get(which).reference);
					}
				});
		normalalertDialog = builder.create();
		normalalertDialog.show();
	}

	/**
	 * Shares the fixed text only through the messaging app package set on the intent; when that
	 * app is missing, startActivity throws ActivityNotFoundException and a toast is shown.
	 */
	private void shareOnWhatsApp(View v) {
		try {
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.whats_app_text_share));
			sendIntent.setType("text/plain");
			sendIntent.setPackage("com.whatsapp");
			startActivity(sendIntent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(pressButtonCtx, "WhatsApp app not installed in your device!", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	/**
	 * Plain text send with a fixed subject and body, handed to whatever app accepts ACTION_SEND.
	 */
	private void onSecurityClicked(View v) {
		Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Protech");
		sendIntent.putExtra(
				android.content.Intent.EXTRA_TEXT, getString(R.string.email_text_text_share));
		startActivity(sendIntent);
	}

	private void onReviewAppClicked(View v) {
		new AppRater().showRateDialog(pressButtonCtx);
	}

	private void onShareAppClicked(View v) {
		Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Protech");
		sendIntent.putExtra(
				android.content.Intent.EXTRA_TEXT, getString(R.string.share_app_text));
		startActivity(sendIntent);
	}

	/**
	 * Fields are not zero-padded, so 09:05:07 comes out as 9:5:7.
	 */
	private String getCurrentTime() {
		Calendar now = Calendar.getInstance();
		String currentTime = now.get(Calendar.HOUR_OF_DAY) + ":" +
				now.get(Calendar.MINUTE) + ":" +
				now.get(Calendar.SECOND);
		return currentTime;
	}


	/**
	 * px = dp times densityDpi / 160: 50 dp is 150 px at 480 dpi and 50 px at 160 dpi.
	 */
	private float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	/**
	 * Divides by the font scale density: 45 px at a scaled density of 3.0 gives 15 sp.
	 */
	private float pixelsToSp(Context context, float px) {
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		return px / scaledDensity;
	}

	/**
	 * Reads the platform's status_bar_height dimension and returns 0 when the resource is not
	 * found.
	 */
	private int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * On API 23 and above a missing permission is requested and false returned, so the user has to
	 * tap again after granting; below 23 the grant comes at install time.
	 */
	private boolean isStoragePermissionGranted() {
		if (Build.VERSION.SDK_INT >= 23) {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
					PackageManager.PERMISSION_GRANTED) {
				Log.v("Permission", "Permission is granted");
				return true;
			} else {
				Log.v("Permission", "Permission is revoked");
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, RC_PERMISSION_WRITE_EXTERNAL_STORAGE);
				return false;
			}
		} else { //permission is granted at install time below API 23
			Log.v("Permission", "Permission is granted");
			return true;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// A cancelled prompt gives an empty result array and a denial a non-granted first entry;
		// both return without action.
		if (grantResults.length == 0
				|| grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		if (requestCode == RC_PERMISSION_WRITE_EXTERNAL_STORAGE) {
			Log.v(TAG, "RC_PERMISSION_WRITE_EXTERNAL_STORAGE: "
					+ permissions[0] + "was " + grantResults[0]);
		}
	}

	/**
	 * The passed value is replaced: the result is the stored "APP_OPENED" count, or 0 when absent.
	 */
	private int checkAppCounter(int aCounter) {
		counterPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		aCounter = counterPreferences.getInt("APP_OPENED", 0);

		return aCounter;
	}

	private void SaveInt(String key, int value) {
		counterPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = counterPreferences.edit();
		editor.putInt(key, value);
		editor.apply();
	}

	private int countValue;

	/**
	 * Fills countValue from "key", 0 when absent; onCreate reads it right after this call.
	 */
	private void LoadInt() {
		counterPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		countValue = counterPreferences.getInt("key", 0);
	}

	/**
	 * Result of getUserDetails. from 0 is the silent check, and from 1 is a press, which after a
	 * fresh fix asks to start the panic when idle or to cancel it when running. A missing user
	 * gets the not-found dialog for either value.
	 */
	UserExistListener userExistListener = new UserExistListener() {
		@Override
		public void isUserExist(boolean flag, int from) {
			if (from != 0) {
				pleaseWaitDialog.dismiss();
			}
			if (flag) {
				if (from == 1) {
					if (isLocationAvailable()) {
						if (alert) {
							showPanicConfirmation();
						} else {
							showCancelConfirmation();
						}
					}
				}
			} else {
				showNoUserFoundDialog(getResources().getString(R.string.user_not_found));
			}
		}
	};

	/**
	 * Posts the last fix and asks the server for the nearest responder. Status 200 stores
	 * responderNumber, 503 and 400 store Message, and any other status keeps the previous value of
	 * the shared message field; updateResponderDistance then shows it.
	 */
	private void getResponderDistanceVolley() {
		StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.RESPONDER_DISTANCE_URL,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						String strResponse = null;
						try {
							AESBase64Wrapper aes = new AESBase64Wrapper();
							strResponse = aes.decodeAndDecrypt(response);

						} catch (Exception e) {
							e.printStackTrace();
						}
						Log.d(TAG, "getResponderDistanceVolley:" + strResponse);
						try {
							JSONObject jsonObject = new JSONObject(strResponse);
							JSONObject data = jsonObject.getJSONObject("data");
							String status = data.getString("Status");
							if (status.equalsIgnoreCase("200")) {
								message = data.getString("responderNumber");
							}
							if (status.equalsIgnoreCase("503")) {
								message = data.getString("Message");
							}
							if (status.equalsIgnoreCase("400")) {
								message = data.getString("Message");
							}
							updateResponderDistance(message);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				try {
					if (error.networkResponse != null) {
						String body;
						body = new String(error.networkResponse.data);

						JSONObject jsonObject = new JSONObject(body);
						String message = jsonObject.getString("Message");
						Toast.makeText(PressButton.this, message, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("imei", imei);
					jsonObject.put("lat", latitude);
					jsonObject.put("lang", longitude);
					jsonObject.put("security_company_name", company_name.trim());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				AESBase64Wrapper aesBase64Wrapper = new AESBase64Wrapper();
				String token = aesBase64Wrapper.encryptAndEncode(jsonObject.toString());

				params.put("token", token);
				return params;
			}
		};
		// Same retry policy as the other panic calls: timeouts double from 30 s over five retries.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(
				30000, 5, 1.0f));
		// Access the RequestQueue through your singleton class.
		MyVolley.getInstance(PressButton.this).addToRequestQueue(stringRequest);
	}


	/**
	 * Schedules the next distance poll 10 s later, only while idle.
	 */
	private void processFinish(Boolean response) {
		if (alert) {
			mHandler.postDelayed(responderDistaneRunnable, 10000);
			Log.d(TAG, "processFinish: Distance Runnable Called");
		}
	}

	/**
	 * With both providers off, or for a non-partner, polling stops and the grey view is shown.
	 * With a fix, a partner and a network, it requests the distance and runs again 10 s later; no
	 * network or no fix ends the chain until onResume or onActivityResult posts it again.
	 */
	public Runnable responderDistaneRunnable = new Runnable() {
		@Override
		public void run() {
			LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				mHandler.removeCallbacksAndMessages(responderDistaneRunnable);
				changetoComingSoonView();
			} else {
				if (isLocationAvailable()) {
					if (isResponderPartner) {
						if (new Connectivity(PressButton.this).isAvailable()) {
							getResponderDistanceVolley();
							mHandler.postDelayed(responderDistaneRunnable, 10000);
						} else {
							Toast.makeText(PressButton.this, "Internet connection not available", Toast.LENGTH_LONG).show();
						}
					} else {
						mHandler.removeCallbacksAndMessages(responderDistaneRunnable);
						changetoComingSoonView();
					}
				}
			}
		}
	};

	/**
	 * Clears the distance text and shows the grey circle with the question mark; before API 16 the
	 * older setBackgroundDrawable call is used.
	 */
	private void changetoComingSoonView() {
		if (distanceTxt != null) {
			distanceTxt.setText("");
		}
		if (Build.VERSION.SDK_INT < 16) {
			responderLocFrame.setBackgroundDrawable(getResources().getDrawable(R.drawable.grey_circle_bg));
			responderLocFrame.setImageDrawable(getResources().getDrawable(R.drawable.ic_question));
		} else {
			responderLocFrame.setBackground(getResources().getDrawable(R.drawable.grey_circle_bg));
			responderLocFrame.setImageDrawable(getResources().getDrawable(R.drawable.ic_question));
		}
	}

	/**
	 * A null, blank or "No"-containing message shows the red responder icon with distance "0"; any
	 * other text is shown on green, for example "2.5" appears as 2.5.
	 */
	public void updateResponderDistance(String message) {
		if (message != null) {
			if (!message.trim().equalsIgnoreCase("")) {
				if (message.contains("No")) {
					responderLocFrame.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.circle_bg));
					responderNumImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_responder_red));
					distanceTxt.setText("0");
					distanceTxt.setTextColor(ContextCompat.getColor(pressButtonCtx, R.color.white));
				} else {
					responderLocFrame.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.green_circle_bg));
					responderNumImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_responder_green));
					distanceTxt.setText(message);
					distanceTxt.setTextColor(ContextCompat.getColor(pressButtonCtx, R.color.white));
				}
			} else {
				responderLocFrame.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.circle_bg));
				responderNumImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_responder_red));
				distanceTxt.setText("0");
				distanceTxt.setTextColor(ContextCompat.getColor(pressButtonCtx, R.color.white));
			}
		} else {
			responderLocFrame.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.circle_bg));
			responderNumImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_responder_red));
			distanceTxt.setText("0");
			distanceTxt.setTextColor(ContextCompat.getColor(pressButtonCtx, R.color.white));
		}
	}

	/**
	 * Starts the 20 s shake countdown and shows its dialog. Cancel stops both timers, and stops
	 * the vibration unless shake is turned on; if nobody cancels, onFinish dismisses the dialog
	 * and toggles the panic.
	 */
	public void shakeServiceTimerDialog(Context ctx) {
		isShakeDialogRunning = true;
		shakeServiceTimer.start();

		normalBuilder = new AlertDialog.Builder(ctx);
		normalBuilder.setCancelable(false);
		View DialogContainer = getLayoutInflater().inflate(R.layout.dialog_home_counter, null);

		normalBuilder.setView(DialogContainer);
		// These views are shared fields, so the timer ticks write to whichever countdown dialog
		// was inflated last.
		timerTxt = (TextView) DialogContainer
				.findViewById(R.id.tv_timer);
		inputTxt = (TextView) DialogContainer
				.findViewById(R.id.text_timer_message);
		cancelTxt = (TextView) DialogContainer
				.findViewById(R.id.tv_cancel);

		timerProgressBar = (ProgressBar) DialogContainer.findViewById(R.id.progress_bar_counter);
		timerProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(ctx, R.color.box_red), PorterDuff.Mode.MULTIPLY);
		cancelTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				shakeServiceTimer.cancel();
				panicCounter.cancel();
				if (!preferences.getBoolean("isShakeActivated", false)) {
					vibrate.cancel();
				}
				isShakeDialogRunning = false;
				normalalertDialog.dismiss();
			}
		});
		normalalertDialog = normalBuilder.create();
		normalalertDialog.show();
	}

	/**
	 * Same layout as the shake dialog, kept in homeTimeralertDialog; Cancel stops panicCounter and
	 * clears the dialog guard so the next count can show it again.
	 */
	private void showPanicTimerDialog(Context ctx) {
		isHomeCounterDialogRunning = true;
		homeTimerBuilder = new AlertDialog.Builder(ctx);
		homeTimerBuilder.setCancelable(false);
		View DialogContainer = getLayoutInflater().inflate(R.layout.dialog_home_counter, null);


		homeTimerBuilder.setView(DialogContainer);
		inputTxt = (TextView) DialogContainer
				.findViewById(R.id.text_timer_message);
		timerTxt = (TextView) DialogContainer.findViewById(R.id.tv_timer);
		cancelTxt = (TextView) DialogContainer.findViewById(R.id.tv_cancel);

		timerProgressBar = (ProgressBar) DialogContainer.findViewById(R.id.progress_bar_counter);
		timerProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(ctx, R.color.box_red), PorterDuff.Mode.MULTIPLY);
		cancelTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				homeTimeralertDialog.dismiss();
				panicCounter.cancel();
				if (!preferences.getBoolean("isShakeActivated", false)) {
					vibrate.cancel();
				}
				isHomeCounterDialogRunning = false;
			}
		});
		homeTimeralertDialog = homeTimerBuilder.create();
		homeTimeralertDialog.show();
	}

	/**
	 * True only when a running process with foreground importance has this package's name; a null
	 * process list gives false.
	 */
	private boolean isAppOnForeground(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null) {
			return false;
		}
		final String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& appProcess.processName.equals(packageName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * CountDownTimer calls back on the thread that created it, here the main thread during
	 * construction, so the UI posts run at once. Each tick vibrates for 1 s and shows the seconds
	 * left.
	 */
	private CountDownTimer shakeServiceTimer = new CountDownTimer(HOME_COUNTER_INTERVAL, 1000) {
		public void onTick(long millisUntilFinished) {
			tickValue = (int) (millisUntilFinished / 1000);
			vibrate.vibrate(1000);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					timerTxt.setText("" + tickValue);
				}
			});
		}

		public void onFinish() {
			normalalertDialog.dismiss();
			alert_alarm_from_headset();
		}
	};

	/**
	 * The first tick opens the countdown dialog; the running and dialog flags stop later ticks
	 * from opening another. When it finishes the panic is toggled and the dialog dismissed.
	 */
	private CountDownTimer panicCounter = new CountDownTimer(HOME_COUNTER_INTERVAL, 1000) {
		public void onTick(long millisUntilFinished) {
			tickValue = (int) (millisUntilFinished / 1000);
			vibrate.vibrate(500);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The dialog must exist before the text is set, because timerTxt comes from
					// the dialog it inflates.
					if (!isHomeCounterRunning&& !isHomeCounterDialogRunning) {
						showPanicTimerDialog(PressButton.this);
					}
					timerTxt.setText("" + tickValue);
				}
			});
			isHomeCounterRunning = true;
		}

		public void onFinish() {
			alert_alarm_from_headset();
			isHomeCounterRunning = false;
			if (homeTimeralertDialog != null) {
				homeTimeralertDialog.dismiss();
			}
		}
	};

	/**
	 * Non-cancelable spinner kept in pleaseWaitDialog, so getUserDetails can dismiss it when its
	 * reply or error arrives.
	 */
	private void showLoadingDialog() {
		pleaseWaitDialog = new ProgressDialog(pressButtonCtx);
		pleaseWaitDialog.setMessage(pressButtonCtx.getString(R.string.please_wait));
		pleaseWaitDialog.setCancelable(false);
		pleaseWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pleaseWaitDialog.show();
	}

	/**
	 * from 0 is the silent existence check made on create and resume. from 1 is a panic button
	 * press and shows the loading dialog. The listener dismisses that dialog only for from != 0,
	 * matching when it was shown; a failed request or an unreadable reply dismisses it too.
	 */
	private void getUserDetails(final int from) {
		if (from != 0) {
			showLoadingDialog();
		}
		StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.GET_USER_DETAILS_URL,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						String strResponse = null;

						try {
							AESBase64Wrapper aes = new AESBase64Wrapper();
							strResponse = aes.decodeAndDecrypt(response);

						} catch (Exception e) {
							e.printStackTrace();
						}
						Log.e(TAG, "GETDetails:onResponse: " + strResponse);

						try {
							JSONObject jsonObject = new JSONObject(strResponse);
							JSONObject dataObj = jsonObject.getJSONObject("data");
							String resp_success = dataObj.getString("success");
							// Any success value other than "1", compared case-insensitively,
							// counts as no such user.
							boolean flag = resp_success.equalsIgnoreCase("1");
							userExistListener.isUserExist(flag, from);
						} catch (Exception e) {
							e.printStackTrace();
							if (from != 0) pleaseWaitDialog.dismiss();
						}

					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (from != 0) pleaseWaitDialog.dismiss();
				try {
					if (error.networkResponse != null) {
						String body;
						body = new String(error.networkResponse.data);
						JSONObject jsonObject = new JSONObject(body);
						String message = jsonObject.getString("Message");
						Toast.makeText(PressButton.this, "" + message, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("imei", PressButton.imei);
					// The company name is added only when it is not blank, so a first-time user is
					// looked up by device id alone.
					if (!preferences.getString("company_name", "").trim().equals(""))
						jsonObject.put("security_company_name",
								preferences.getString("company_name", ""));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				AESBase64Wrapper aesBase64Wrapper = new AESBase64Wrapper();
				String token = aesBase64Wrapper.encryptAndEncode(jsonObject.toString());

				params.put("token", token);
				Log.e("Request", params.toString());
				return params;
			}
		};
		// Access the RequestQueue through your singleton class.
		MyVolley.getInstance(PressButton.this).addToRequestQueue(stringRequest);
	}

	/**
	 * Reports an active panic with the last fix and a local 24-hour timestamp; the reply is only
	 * logged. Volley calls getParams when it sends, so the coordinates are those held at that
	 * moment.
	 */
	private void sendPanicAlertVolley() {
		// Every panic send persists IS_PANIC_RUNNING=true before the request. If the activity is
		// recreated, onResume sees the flag and restarts the panic. Only the cancel dialog, a toggle
		// that stops the panic and the settings menu clear it.
		preferences.edit().putBoolean(Constants.IS_PANIC_RUNNING, true).apply();
		StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.PANIC_ACTIVATE_URL,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						String strResponse = null;

						try {
							AESBase64Wrapper aes = new AESBase64Wrapper();
							strResponse = aes.decodeAndDecrypt(response);

						} catch (Exception e) {
							e.printStackTrace();
						}
						Log.d(TAG, "sendPanicAlertVolley:onResponse: " + strResponse);

						try {
							JSONObject jsonObject = new JSONObject(strResponse);
							JSONObject dataObj = jsonObject.getJSONObject("data");
							String resp_success = dataObj.getString("success");
							if (resp_success.equalsIgnoreCase("1")) {
								Log.d(TAG, "onResponse: sendPanicAlertVolley" + resp_success);
							} else {
								Log.d(TAG, "onResponse: sendPanicAlertVolley" + resp_success);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				try {
					if (error.networkResponse != null) {
						String body;
						body = new String(error.networkResponse.data);

						JSONObject jsonObject = new JSONObject(body);
						String message = jsonObject.getString("Message");
						Toast.makeText(PressButton.this, message, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("imei", imei);
					jsonObject.put("latitude", latitude);
					jsonObject.put("longitude", longitude);
					jsonObject.put("security_company_name", company_name.trim());
					jsonObject.put("new", "1");
					jsonObject.put("isPanic", "1");
					jsonObject.put("is_medical_emergency", "0");
					jsonObject.put("is_first_alert", "1");
					jsonObject.put("panic_log_time",
							new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()).trim());
				} catch (JSONException e) {
					e.printStackTrace();
				}

				AESBase64Wrapper aesBase64Wrapper = new AESBase64Wrapper();
				String token = aesBase64Wrapper.encryptAndEncode(jsonObject.toString());

				params.put("token", token);
				return params;
			}
		};
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(
				30000, 5, 1.0f));
		// Access the RequestQueue through your singleton class.
		MyVolley.getInstance(PressButton.this).addToRequestQueue(stringRequest);
	}

	/**
	 * Same endpoint and fields as the panic send but with isPanic "0", which marks a follow-me
	 * point; the reply is only logged.
	 */
	private void sendLocationTrackVolley() {
		StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.PANIC_ACTIVATE_URL,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						String strResponse = null;
						Log.d(TAG, "EncryptedResponse: " + response);
						try {
							AESBase64Wrapper aes = new AESBase64Wrapper();
							strResponse = aes.decodeAndDecrypt(response);

						} catch (Exception e) {
							e.printStackTrace();
						}
						Log.d(TAG, "sendLocationTrackVolley:onResponse: " + strResponse);
						try {
							JSONObject jsonObject = new JSONObject(strResponse);
							JSONObject dataObj = jsonObject.getJSONObject("data");
							String resp_success = dataObj.getString("success");
							if (resp_success.equalsIgnoreCase("1")) {
								Log.d(TAG, "onResponse: sendLocationTrackVolley" + resp_success);
							} else {
								Log.d(TAG, "onResponse: sendLocationTrackVolley" + resp_success);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				try {
					if (error.networkResponse != null) {
						String body;
						body = new String(error.networkResponse.data);

						JSONObject jsonObject = new JSONObject(body);
						String message = jsonObject.getString("Message");
						Toast.makeText(PressButton.this, message, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("imei", imei);
					jsonObject.put("latitude", latitude);
					jsonObject.put("longitude", longitude);
					jsonObject.put("security_company_name", company_name.trim());
					jsonObject.put("new", "1");
					jsonObject.put("isPanic", "0");
					jsonObject.put("is_medical_emergency", "0");
					jsonObject.put("is_first_alert", "1");
					jsonObject.put("panic_log_time",
							new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()).trim());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				AESBase64Wrapper aesBase64Wrapper = new AESBase64Wrapper();
				String token = aesBase64Wrapper.encryptAndEncode(jsonObject.toString());
				params.put("token", token);
				android.util.Log.d(TAG, "sendLocationTrackVolley:JSONy:  " + jsonObject.toString());
				android.util.Log.d(TAG, "sendLocationTrackVolley:Encypted JSON:   " + token);
				android.util.Log.d(TAG, "sendLocationTrackVolley:Request: " + params.toString());
				return params;
			}
		};
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(
				30000, 5, 1.0f));
		// Access the RequestQueue through your singleton class.
		MyVolley.getInstance(PressButton.this).addToRequestQueue(stringRequest);
	}

	/**
	 * Reports the panic as ended with the last fix; only a reply with success "1" restores the
	 * black background and shows the company image again.
	 */
	private void stopPanicAlertVolley() {
		StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.PANIC_DEACTIVATE_URL,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						String strResponse = null;
						Log.d(TAG, "EncryptedResponse: " + response);
						try {
							AESBase64Wrapper aes = new AESBase64Wrapper();
							strResponse = aes.decodeAndDecrypt(response);

						} catch (Exception e) {
							e.printStackTrace();
						}
						Log.d(TAG, "stopPanicAlertVolley:onResponse: " + strResponse);
						try {
							JSONObject jsonObject = new JSONObject(strResponse);
							JSONObject dataObj = jsonObject.getJSONObject("data");
							String resp_success = dataObj.getString("success");
							if (resp_success.equalsIgnoreCase("1")) {
								Log.d(TAG, "onResponse: stopPanicAlertVolley" + resp_success);

								rootLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
								active_press_btn.setVisibility(View.VISIBLE);
								Log.d(TAG, "onResponse: stopPanicAlertVolley" + resp_success);
								Log.e(TAG, "stopPanicAlertVolley IS_PANIC_RUNNING: " + preferences.getBoolean(Constants.IS_PANIC_RUNNING, false));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				try {
					if (error.networkResponse != null) {
						String body;
						body = new String(error.networkResponse.data);

						JSONObject jsonObject = new JSONObject(body);
						String message = jsonObject.getString("Message");
						Toast.makeText(PressButton.this, message, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("imei", imei);
					jsonObject.put("latitude", latitude);
					jsonObject.put("longitude", longitude);
					jsonObject.put("security_company_name", company_name.trim());
					jsonObject.put("new", "1");
					jsonObject.put("isPanic", "1");
					jsonObject.put("is_medical_emergency", "0");
					jsonObject.put("is_first_alert", "1");
					jsonObject.put("panic_log_time",
							new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()).trim());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				AESBase64Wrapper aesBase64Wrapper = new AESBase64Wrapper();
				String token = aesBase64Wrapper.encryptAndEncode(jsonObject.toString());

				params.put("token", token);
				Log.d(TAG, "stopPanicAlertVolley Json:   " + jsonObject.toString());
				Log.d(TAG, "stopPanicAlertVolley EncrytedToken:  " + token);
				Log.d(TAG, "stopPanicAlertVolley Request:   " + params.toString());
				return params;
			}
		};
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(
				30000, 5, 1.0f));
		// Access the RequestQueue through your singleton class.
		MyVolley.getInstance(PressButton.this).addToRequestQueue(stringRequest);
	}

	/**
	 * Ends follow-me on the deactivation endpoint with isPanic "0" and alert_type "follow me"; the
	 * reply is only logged.
	 */
	private void stopLocationTrackVolley() {
		StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.PANIC_DEACTIVATE_URL,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						String strResponse = null;

						Log.d(TAG, "EncryptedResponse: " + response);
						try {
							AESBase64Wrapper aes = new AESBase64Wrapper();
							strResponse = aes.decodeAndDecrypt(response);
						} catch (Exception e) {
							e.printStackTrace();
						}
						Log.d(TAG, "stopLocationTrackVolley:onResponse: " + strResponse);

						try {
							JSONObject jsonObject = new JSONObject(strResponse);
							JSONObject dataObj = jsonObject.getJSONObject("data");
							String resp_success = dataObj.getString("success");
							if (resp_success.equalsIgnoreCase("1")) {
								Log.d(TAG, "onResponse: stopLocationTrackVolley" + resp_success);
							} else {
								Log.d(TAG, "onResponse: stopLocationTrackVolley" + resp_success);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				try {
					if (error.networkResponse != null) {
						String body;
						body = new String(error.networkResponse.data);

						JSONObject jsonObject = new JSONObject(body);
						String message = jsonObject.getString("Message");
						Toast.makeText(PressButton.this, message, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				JSONObject jsonObject = new JSONObject();
				String token = null;
				try {
					jsonObject.put("imei", imei);
					jsonObject.put("latitude", latitude);
					jsonObject.put("longitude", longitude);
					jsonObject.put("security_company_name", company_name.trim());
					jsonObject.put("new", "1");
					jsonObject.put("isPanic", "0");
					jsonObject.put("is_medical_emergency", "0");
					jsonObject.put("is_first_alert", "1");
					jsonObject.put("alert_type", "follow me");
					jsonObject.put("panic_log_time",
							new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()).trim());
				} catch (JSONException e) {
					e.printStackTrace();
				}

				AESBase64Wrapper aesBase64Wrapper = new AESBase64Wrapper();
				token = aesBase64Wrapper.encryptAndEncode(jsonObject.toString());

				params.put("token", token);
				android.util.Log.d(TAG, "stopLocationTrackVolley:JSONy:  " + jsonObject.toString());
				android.util.Log.d(TAG, "stopLocationTrackVolley:Encypted JSON:   " + token);
				android.util.Log.d(TAG, "stopLocationTrackVolley:Request: " + params.toString());
				return params;
			}
		};
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(
				30000, 5, 1.0f));
		// Access the RequestQueue through your singleton class.
		MyVolley.getInstance(PressButton.this).addToRequestQueue(stringRequest);
	}


	/**
	 * Asks the server to notify responders near the last fix. Status is read from the reply's top
	 * level, and only after a "data" object is found; the distance or message goes into the shared
	 * message field and nothing is shown here.
	 */
	private void panicResponder() {
		StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.RESPONDER_NOTIFY_URL,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						String strResponse = null;

						Log.d(TAG, "EncryptedResponse: " + response);
						try {
							AESBase64Wrapper aes = new AESBase64Wrapper();
							strResponse = aes.decodeAndDecrypt(response);
						} catch (Exception e) {
							e.printStackTrace();
						}
						Log.d(TAG, "GETDetails:onResponse: " + strResponse);

						try {
							JSONObject responseObject = new JSONObject(strResponse);
							// getJSONObject throws when "data" is missing, so a reply without it
							// skips the Status checks.
							responseObject.getJSONObject("data");
							String status = responseObject.getString("Status");
							if (status.equalsIgnoreCase("success")) {
								message = responseObject.getString("responder-distance");
							}
							if (status.equalsIgnoreCase("503")) {
								message = responseObject.getString("Message");
							}
							if (status.equalsIgnoreCase("400")) {
								message = responseObject.getString("Message");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				try {
					if (error.networkResponse != null) {
						String body;
						body = new String(error.networkResponse.data);

						JSONObject jsonObject = new JSONObject(body);
						String message = jsonObject.getString("Message");
						Toast.makeText(PressButton.this, message, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				JSONObject jsonObject = new JSONObject();
				String token = null;
				try {
					jsonObject.put("imei", imei);
					jsonObject.put("lat", latitude);
					jsonObject.put("lang", longitude);
					jsonObject.put("security_company_name", company_name.trim());
				} catch (JSONException e) {
					e.printStackTrace();
				}

				AESBase64Wrapper aesBase64Wrapper = new AESBase64Wrapper();
				token = aesBase64Wrapper.encryptAndEncode(jsonObject.toString());

				params.put("token", token);
				Log.d(TAG, "panicResponder Json:   " + jsonObject.toString());
				Log.d(TAG, "panicResponder EncrytedToken:  " + token);
				Log.d(TAG, "panicResponder Request:   " + params.toString());
				return params;
			}
		};
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(
				30000, 5, 1.0f));
		// Access the RequestQueue through your singleton class.
		MyVolley.getInstance(PressButton.this).addToRequestQueue(stringRequest);
	}
}
