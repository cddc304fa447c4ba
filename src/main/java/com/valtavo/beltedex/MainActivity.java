/*
 * Runs a single-screen VPN client. onCreate binds the views and starts the SDK with this activity
 * as its callback listener. When the SDK calls vpnInitComplete, it fills the region and service
 * bottom sheets and restores the saved ad-block flag. The connection callbacks switch the button
 * text, logo, spinner and animation; a connected state posts an ongoing notification and a
 * disconnect clears it. The chosen region and service sit in static fields that the list click
 * listeners also write, and choosing a service rebuilds the region list from the SDK.
 */
package com.valtavo.beltedex;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.weltadex.actsdk.ActSDK;
import com.weltadex.actsdk.ActVPNInterface;
import com.weltadex.adblock.AdBlocker;
import com.weltadex.common.util.TinyDB;
import com.weltadex.common.util.UtilMethods;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.AppConfig;
import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.squareup.picasso.Picasso;

import io.appmetrica.analytics.AppMetrica;

public class MainActivity extends AppCompatActivity implements ActVPNInterface {
	private static final String TAG = "ASV";
	private static final String SDK_TOKEN = "YOUR_SDK_TOKEN";
	/**
	 * Static ad-block flag: read from local storage in vpnInitComplete, flipped by toggleAdblock
	 * and pushed to ActAPI each time it changes.
	 */
	static boolean adBlockOn;
	/**
	 * Region shown as selected, matched case-insensitively against regionsArr and used to build
	 * the flag image path.
	 */
	private static String currentRegionName;
	/**
	 * Set once the services list is built and never cleared in this class, so after the first
	 * success the services card stays visible on later resumes.
	 */
	private static boolean isServicesInit;
	private ActSDK actSDK;
	private AdBlocker adBlocker;
	private TinyDB tinyDB;
	private AdAdmob adAdmob;

	// xml objects
	private ImageView vpnLogo;
	private LottieAnimationView animationView;
	private Button vpnButton;
	private TextView currentRegion;
	private TextView currentService;
	private ImageView currentRegionImage;
	private ImageView currentServiceImage;
	private TextView accelerateState;
	private TextView adblockState;
	private ProgressBar progressSpinner;

	private ConstraintLayout regions_sheet;
	private ConstraintLayout services_sheet;
	private ListView regionsList;
	private ListView servicesList;
	private CardView servicesHolder;

	private BottomSheetBehavior regionsBehavior;
	private BottomSheetBehavior servicesBehavior;

	/**
	 * Arrays read from the SDK, or a one-entry "Default" array when the SDK returns null; the
	 * click listeners index them by row position.
	 */
	private static String[] regionsArr;
	private static String[] servicesArr;
	private static String currentServiceName;

	/**
	 * Registered as a field initializer because the activity-result API needs the launcher
	 * registered before the activity reaches the started state.
	 */
	private final ActivityResultLauncher<String> requestPermissionLauncher =
			registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
				if (isGranted) {

				} else {

				}
			});

	/**
	 * Posts an ongoing notification naming the current region. On Android 8 and later it first
	 * creates a channel keyed by the package name; creating an existing channel again has no
	 * effect. The fixed id 123 makes a repeat call replace the notification instead of adding a
	 * second one.
	 */
	private void addNotification() {
		NotificationManager notificationManager =
				(NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder notificationBuilder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationBuilder = new NotificationCompat.Builder(this, getPackageName());
			NotificationChannel channel =
					new NotificationChannel(getPackageName(), this.getString(R.string.app_name),
							NotificationManager.IMPORTANCE_HIGH);
			notificationManager.createNotificationChannel(channel);
		} else {
			notificationBuilder = new NotificationCompat.Builder(this, this.getString(R.string.app_name));
		}

		notificationBuilder
				.setContentTitle("Vpn is Running")
				.setContentText(actSDK.getCurrentRegion())
				.setPriority(Notification.PRIORITY_HIGH)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setWhen(0)
				.setPriority(Notification.PRIORITY_MAX)
				.setOngoing(true);
		// Tapping the notification reopens MainActivity through a TaskStackBuilder back stack;
		// FLAG_IMMUTABLE is needed for apps targeting Android 12 and later.
		Intent resultIntent = new Intent(this.getApplicationContext(), MainActivity.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this.getApplicationContext());
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent =
				stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setContentIntent(resultPendingIntent);
		notificationManager.notify(123, notificationBuilder.build());
	}

	/**
	 * Starts the runtime request only on Android 13+, when the permission is missing and no
	 * rationale is due.
	 */
	private void askNotificationPermission() {
		// This is only necessary for API level >= 33 (TIRAMISU)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
				// Already granted.
			} else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
				// A rationale should be shown; nothing is requested here.
			} else {
				// Directly ask for the permission
				requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
			}
		}
	}

	private void formatAdBlockArea() {
		if (adBlockOn) {
			adblockState.setText(getResources().getString(R.string.global_ad_block_button_on));
		} else {
			adblockState.setText(getResources().getString(R.string.global_ad_block_button_off));
		}
	}

	/**
	 * Linear case-insensitive scan, so "germany" matches "Germany"; a null currentRegionName
	 * matches nothing and returns false.
	 */
	private boolean isValidCurrentRegion() {
		for (String region : regionsArr) {
			if (region.equalsIgnoreCase(currentRegionName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the regions, makes sure the current region is one of them, then rebinds the adapter
	 * and click listener. A null list stores the fallback array and returns before the UI is
	 * touched, which leaves the previous adapter in place. This runs again on every service change
	 * and resume, and each run replaces the adapter and listener.
	 */
	private void prepareRegionsList() {
		regionsArr = actSDK.getRegions();

		if (regionsArr == null) {
			regionsArr = new String[]{"Default"};
			return;
		}

		currentRegionName = actSDK.getCurrentRegion(); // Get the current region for SDK and also set UI immediately

		if (!isValidCurrentRegion()) { // Test if current region name is part of the array. If not set first index as
			// current Region.
			currentRegionName = regionsArr[0];
			actSDK.changeRegion(currentRegionName); // This will also set the Vpn current region.
		}
		updateRegionUI();

		// Attach customised Adapter
		regionsList.setAdapter(new RegionListAdapter(regionsArr, getApplicationContext()));

		handleListViewScroll(regionsList);

		// Attach listener to the UI objects
		regionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int index, long arg3) {
				// Tapping the region already selected does nothing: no SDK call and no toast.
				if (!(regionsArr[index].equalsIgnoreCase(currentRegionName))) {
					currentRegionName = regionsArr[index];
					actSDK.changeRegion(currentRegionName);
					updateRegionUI();
					if (regionsBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
						regionsBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
					}
					UtilMethods.showToast(getApplicationContext(), "Region Changed");
				}
			}
		});
	}

	private void prepareServicesList() {
		servicesArr = actSDK.getServices();
		if (servicesArr == null) {
			servicesArr = new String[]{"Default"};
			return;
		}

		// A null selection from the SDK falls back to the general-service label, so
		// updateServiceUI always has a non-null name to compare.
		currentServiceName = actSDK.getSelectedService(); // Get the selected service for SDK and also set UI immediately
		if (currentServiceName == null) {
			currentServiceName = getResources().getString(R.string.service_general);
		}
		updateServiceUI();

		// Attach customised Adapter
		servicesList.setAdapter(new ServiceListAdapter(servicesArr, getApplicationContext()));

		handleListViewScroll(servicesList);

		// Attach listener to the UI objects
		servicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int index, long arg3) {
				if (!(servicesArr[index].equalsIgnoreCase(currentServiceName))) {
					currentServiceName = servicesArr[index];
					// A non-General choice reaches the SDK in two calls, "General" and then the
					// target. Choosing General itself makes one call.
					if (!(currentServiceName.equalsIgnoreCase("General"))) {
						actSDK.setService("General");
					}
					actSDK.setService(currentServiceName);
					updateServiceUI();
					if (servicesBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
						servicesBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
					}

					// Rereads the regions after the service switch; if the current region is
					// missing from the new list, prepareRegionsList resets it to the first entry.
					prepareRegionsList();

					UtilMethods.showToast(getApplicationContext(), "Service Changed");
				}
			}
		});
	}

	/**
	 * A case-insensitive "fastest" uses the bundled icon. Any other name loads a remote PNG named
	 * after the region, with the default flag as placeholder and as error image. runOnUiThread
	 * runs the load at once when already on the main thread.
	 */
	private void updateRegionUI() {
		currentRegion.setText(currentRegionName);
		if (currentRegionName.equalsIgnoreCase("fastest")) {
			currentRegionImage.setImageResource(R.drawable.fastest);
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Picasso.get()
							.load("https://content.weltadex.com/Flags/" + currentRegionName + ".png")
							.placeholder(R.drawable.flag_default).error(R.drawable.flag_default)
							.into(currentRegionImage);
				}
			});
		}
	}

	/**
	 * The general-service label uses a bundled icon; any other service loads a remote PNG whose
	 * file name comes from getServiceImgName.
	 */
	private void updateServiceUI() {
		currentService.setText(currentServiceName);
		if (currentServiceName.equalsIgnoreCase(this.getResources().getString(R.string.service_general))) {
			currentServiceImage.setImageResource(R.drawable.ic_service_default);
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String serviceIconURI = "https://content.weltadex.com/services/" + UtilMethods.getServiceImgName(currentServiceName) + ".png";
					Picasso.get()
							.load(serviceIconURI)
							.placeholder(R.drawable.flag_default).error(R.drawable.flag_default)
							.into(currentServiceImage);
				}
			});
		}
	}

	/**
	 * Reports an analytics event, asks the SDK to try an alternate server, and toasts the current
	 * region name.
	 */
	public void alternateRegion(View view) {
		AppMetrica.reportEvent("click_alternate_region");
		actSDK.tryAlternateServer();
		UtilMethods.showToast(getApplicationContext(), getResources().getString(R.string.alternate_region_toast_text) + " " + currentRegionName);
	}

	/**
	 * With no connection it shows a dialog that cannot be cancelled. Exit closes every activity in
	 * the task through finishAffinity. Retry finishes this instance and starts a new one, which
	 * runs onCreate and SDK initialisation again. Because onResume calls this, each resume without
	 * a network shows the dialog again.
	 */
	public void checkNetworkConnection() {
		if (!isNetworkConnectionAvailable()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.no_internet_title));
			builder.setMessage(getResources().getString(R.string.no_internet_message));
			builder.setCancelable(false);

			builder.setNegativeButton(getResources().getString(R.string.no_internet_exit),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							finishAffinity();
						}
					});
			builder.setPositiveButton(getResources().getString(R.string.no_internet_retry),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							finish();
							startActivity(new Intent(MainActivity.this, MainActivity.class));
						}
					});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	public void clearNotification() {
		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	/**
	 * True only when there is an active network that reports itself connected; no active network
	 * gives null and so false.
	 */
	public boolean isNetworkConnectionAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = false;
		if (activeNetwork != null && activeNetwork.isConnected()) {
			isConnected = true;
		}
		if (isConnected) {
			Log.d("Network", "Connected");
		} else {
			Log.d("Network", "Not Connected");
		}
		return isConnected;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The connection starts only when the user accepts the VPN permission request.
		if (requestCode == ActSDK.VPN_PREPARED) {
			if (resultCode == RESULT_OK) {
				actSDK.connectVPN();
			}
		}
	}

	/**
	 * Views are looked up before initSDKwithToken because the SDK callbacks implemented below
	 * write to them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setTheme(R.style.AppTheme);
		setContentView(R.layout.activity_main);

		// Local Storage
		tinyDB = new TinyDB(getApplicationContext());

		// Get Xml Objects and assign to variables for global referencing.
		vpnLogo = findViewById(R.id.vpn_logo);
		animationView = findViewById(R.id.animation_view);
		vpnButton = findViewById(R.id.vpn_btn);
		progressSpinner = findViewById(R.id.progress_spinner);
		currentRegion = findViewById(R.id.currentRegion);
		currentRegionImage = findViewById(R.id.currentRegionImage);

		// Region Area
		regions_sheet = findViewById(R.id.sheet_regions);
		regionsList = regions_sheet.findViewById(R.id.regions_list);
		regionsBehavior = BottomSheetBehavior.from(regions_sheet);

		// Services Area
		servicesHolder = findViewById(R.id.services_holder);
		currentService = findViewById(R.id.currentService);
		currentServiceImage = findViewById(R.id.currentServiceImage);
		services_sheet = findViewById(R.id.sheet_services);
		servicesList = services_sheet.findViewById(R.id.services_list);
		servicesBehavior = BottomSheetBehavior.from(services_sheet);

		// Acceleration and AdBlock
		accelerateState = findViewById(R.id.accelerate_state);
		adblockState = findViewById(R.id.adblock_state);

		// Initialise the SDK
		actSDK = ActSDK.getInstance();

		// Passes this activity as the ActVPNInterface listener; regions and services are built
		// only once vpnInitComplete fires.
		actSDK.initSDKwithToken(getApplicationContext(), this, SDK_TOKEN);

		// Ad Admob
		adAdmob = new AdAdmob(this);
		adAdmob.BannerAd(findViewById(R.id.bannerAd));
		// Preloads the fullscreen ad so toggleVPN can show it without waiting for a load.
		adAdmob.PreloadFullscreenAd();
	}

	@Override
	public void onDestroy() {
		// Dismisses any progress dialog held by AdAdmob before the window goes away.
		adAdmob.HideProgressDialog();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back collapses an expanded regions sheet first, then an expanded services sheet.
		// Otherwise it moves the task to the background instead of finishing the activity. Each of
		// these paths returns true, consuming the key.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (regionsBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
					regionsBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
					return true;
				}
				if (servicesBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
					servicesBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
					return true;
				}

				Toast.makeText(this, "VPN running in Background.", Toast.LENGTH_LONG).show();
				moveTaskToBack(true);
				return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The network check runs first, so a dialog can appear over the resumed screen; the rest
		// of the method still runs.
		checkNetworkConnection();
		tinyDB.putBoolean("activate_premium_external", true);
		Boolean isServiceRunning = actSDK.isVpnConnected();
		Log.e("isServiceRunning", "" + isServiceRunning);

		// When the SDK reports a live connection, this rebuilds the connected UI and the lists.
		// The connected callback may have fired while the activity was not in front.
		if (isServiceRunning) {
			final String regionName = actSDK.getCurrentRegion();
			Log.e("getCurrentRegion", "" + regionName);
			currentRegion.setText(regionName); // Full UI update done later.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Picasso.get()
							.load("https://content.weltadex.com/Flags/"
									+ regionName + ".png")
							.placeholder(R.drawable.flag_default).error(R.drawable.flag_default)
							.into(currentRegionImage);
				}
			});

			vpnButton.setText(getResources().getString(R.string.disconnect_button));
			vpnLogo.setImageResource(R.drawable.logo_connected);
			progressSpinner.setVisibility(View.GONE);
			animationView.setVisibility(View.VISIBLE);

			// The SDK prepares its region list first, then prepareRegionsList reads and binds it.
			actSDK.prepareRegionList();
			prepareRegionsList();
			// Services appear only when the config value reads 1 (the call passes 0 as fallback)
			// and the SDK returns at least one service.
			if (AppConfig.getInt(AppConfig.SHOULD_ENABLE_SERVICES, 0) == 1) {
				if (actSDK.getServices() != null && actSDK.getServices().length > 0) {
					isServicesInit = true;
					prepareServicesList();
				}
			}
			if (!isServicesInit) {
				servicesHolder.setVisibility(View.GONE);
			} else {
				servicesHolder.setVisibility(View.VISIBLE);
			}
		}
	}

	// SDK Interface Methods
	@Override
	public void onVPNConnected() {
		// Connected state: disconnect label, connected logo, animation on. It requests
		// notification permission on Android 13+, then posts the notification.
		vpnButton.setText(getResources().getString(R.string.disconnect_button));
		vpnLogo.setImageResource(R.drawable.logo_connected);
		progressSpinner.setVisibility(View.GONE);
		animationView.setVisibility(View.VISIBLE);
		askNotificationPermission();
		addNotification();
	}

	@Override
	public void onVPNConnecting() {
		// Connecting: the spinner is shown and the animation view is left as it was.
		vpnButton.setText(getResources().getString(R.string.connect_in_progress));
		vpnLogo.setImageResource(R.drawable.logo_disconnected);
		progressSpinner.setVisibility(View.VISIBLE);
	}

	@Override
	public void onVPNDisconnected() {
		// Resets to the idle state and cancels all of this app's notifications; vpnInitComplete
		// also calls it to set the first UI.
		vpnButton.setText(getResources().getString(R.string.connect_button));
		vpnLogo.setImageResource(R.drawable.logo_disconnected);
		progressSpinner.setVisibility(View.GONE);
		animationView.setVisibility(View.GONE);
		clearNotification();
	}

	@Override
	public void onVPNFailed() {
		// Failed: the spinner stops and the animation view is left as it was.
		vpnButton.setText(getResources().getString(R.string.connect_failed));
		vpnLogo.setImageResource(R.drawable.logo_disconnected);
		progressSpinner.setVisibility(View.GONE);
	}

	@Override
	public void onVPNRetrying() {
		// Retrying shows the spinner again with the disconnected logo.
		vpnButton.setText(getResources().getString(R.string.connect_retry));
		vpnLogo.setImageResource(R.drawable.logo_disconnected);
		progressSpinner.setVisibility(View.VISIBLE);
	}

	/**
	 * Reports an analytics event, places a banner inside the regions sheet, then expands the
	 * sheet.
	 */
	public void openRegionsList(View view) {
		AppMetrica.reportEvent("open_regions_list");
		View v = findViewById(R.id.sheet_regions);
		adAdmob.ShowBannerAd(v, R.id.regionBannerView);
		regionsBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
	}

	/**
	 * Same as openRegionsList, for the services sheet and its banner slot.
	 */
	public void openServicesList(View view) {
		AppMetrica.reportEvent("open_service_list");
		View v = findViewById(R.id.sheet_services);
		adAdmob.ShowBannerAd(v, R.id.serviceBannerView);
		servicesBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
	}

	/**
	 * Reads the SDK's acceleration state and requests the opposite. The label changes only when
	 * setAcceleration returns true; on false a toast appears and the label stays. The log text
	 * shows the state before the toggle.
	 */
	public void toggleAccelerate(View view) {
		AppMetrica.reportEvent("click_accelerate");
		if (actSDK.isAccelerationOn()) { // On, so turn off
			Log.d(TAG, "acceleration on");

			if (actSDK.setAcceleration(false)) {
				accelerateState.setText(getResources().getString(R.string.accelerate_button_off));
			} else {
				UtilMethods.showToast(getApplicationContext(), "Error toggling Acceleration");
			}
		} else {
			Log.d(TAG, "acceleration off");
			if (actSDK.setAcceleration(true)) {
				accelerateState.setText(getResources().getString(R.string.accelerate_button_on));
			} else {
				UtilMethods.showToast(getApplicationContext(), "Error toggling Acceleration");
			}
		}
	}

	public void toggleAdblock(View view) {
		AppMetrica.reportEvent("click_ad_block");
		// Works only when the AdBlocker singleton exists and reports itself initialised; otherwise
		// a not-ready toast is shown and nothing changes.
		if ((AdBlocker.getInstance() != null)
				&& (AdBlocker.getInstance().isAdBlockInit())) {
			if (!adBlockOn) {
				adBlockOn = true;
				UtilMethods.showToast(this, getResources().getString(R.string.global_ad_block_on_toast_text));
			} else {
				adBlockOn = false;
				UtilMethods.showToast(this, getResources().getString(R.string.global_ad_block_off_toast_text));
			}

			// Saved under ADBLOCK_STATE so vpnInitComplete can restore it on the next start.
			tinyDB.putBoolean(AppConfig.ADBLOCK_STATE, adBlockOn);

			ActAPI.actSetAdBlock(adBlockOn);

			formatAdBlockArea();
		} else {
			UtilMethods.showToast(this,
					getResources().getString(R.string.global_ad_block_not_ready_toast));
		}
	}

	public void toggleVPN(View view) {
		AppMetrica.reportEvent("click_vpn_connect");
		// Taps before SDK initialisation finishes are ignored, with no ad and no state change.
		if (!actSDK.isInitComplete()) {
			return;
		}

		// Connect or disconnect by current state; the result arrives later through the onVPN
		// callbacks.
		if (actSDK.isVpnConnected()) {
			actSDK.disconnectVPN();
		} else {
			actSDK.connectVPN();
		}
		// The fullscreen ad is shown after either a connect or a disconnect request.
		adAdmob.ShowFullscreenAd();
	}

	/**
	 * SDK callback that runs once initialisation finishes. It sets the idle UI, builds the region
	 * list and, when enabled, the service list, and shows acceleration as on if it already is;
	 * otherwise the layout's default label stays. Last, it creates and initialises the ad blocker
	 * and reapplies the saved ad-block flag to ActAPI and the label.
	 */
	@Override
	public void vpnInitComplete() { // Do all SDK dependant init here.
		onVPNDisconnected(); // Also set up UI initially
		prepareRegionsList();

		if (AppConfig.getInt(AppConfig.SHOULD_ENABLE_SERVICES, 0) == 1) {
			if (actSDK.getServices() != null && actSDK.getServices().length > 0) {
				isServicesInit = true;
				prepareServicesList();
			}
		}

		if (!isServicesInit) {
			servicesHolder.setVisibility(View.GONE);
		}

		if (actSDK.isAccelerationOn()) {
			accelerateState.setText(getResources().getString(R.string.accelerate_button_on));
		}

		adBlocker = new AdBlocker();
		adBlocker.init(getApplicationContext());
		adBlockOn = tinyDB.getBoolean(AppConfig.ADBLOCK_STATE);
		ActAPI.actSetAdBlock(adBlockOn);
		formatAdBlockArea();
	}

	/**
	 * Lets a list scroll inside a scrolling parent. On touch down the parent is told not to take
	 * over the gesture, and on touch up it may again. Every event is passed to the list's own
	 * onTouchEvent, and the listener returns true, so it consumes all touches itself.
	 */
	private void handleListViewScroll(ListView listView) {
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						// Disallow ScrollView to intercept touch events.
						v.getParent().requestDisallowInterceptTouchEvent(true);
						break;

					case MotionEvent.ACTION_UP:
						// Allow ScrollView to intercept touch events.
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
				}

				// Handle ListView touch events.
				v.onTouchEvent(event);
				return true;
			}
		});
	}
}
