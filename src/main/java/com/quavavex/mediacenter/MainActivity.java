/*
 * Hosts the main screen: it loads the native player libraries, initializes the native side once
 * per process, and shows the local web interface in a navigation host with a toolbar, a right-side
 * drawer and a playback bar. onCreate wires navigation and menus, asks for storage permission,
 * runs initializeApp on the first launch, requests an auth token for a configured library server,
 * then acts on the start intent. The ready flag links onCreate, requestAuthToken and
 * onRequestPermissionsResult so the token is fetched only while permission is held. A
 * MediaController callback keeps the playback bar current, and playFileFromNative turns a command
 * number into video or image playback.
 */
package com.quavavex.mediacenter;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.Keep;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.Navigation;

import app.support.DeviceInfo;
import app.support.FileUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.google.android.material.navigation.NavigationView;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

	static {
		// Runs once when the class loads, before any native method below can be called.
		System.loadLibrary("MCPlayerLib");
		/* Before Android 7.0 the bundled shared libraries are loaded
		   explicitly here. */
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			System.loadLibrary("gnutls");
			System.loadLibrary("avutil-jr");
			System.loadLibrary("avcodec-jr");
			System.loadLibrary("avformat-jr");
			System.loadLibrary("swresample-jr");
			System.loadLibrary("swscale-jr");
			System.loadLibrary("avfilter-jr");
		}
	}
	public native void Initialize(int sdk_version);
	public native void SetMainRef();
	public native void SetEnvironment(String envVar, String value);

	PlaybackController playbackController;
	DrawerLayout drawerLayout;
	NavController navController;	// Navigation controller to direct navigation
	MediaController mediaController;
    /**
     * This is static, so it survives activity recreation and the permission request and
     * initialization happen once per process.
     */
    private static boolean firstLaunch = true;
    /**
     * Gates requestAuthToken. It is cleared while the storage permission request is pending and
     * set again when permission is granted.
     */
    private boolean ready = false;
	Handler mainHandler;
	/**
	 * Key of the action awaiting confirmation in confirmAction; empty when none is pending.
	 */
	String pendingAction = "";




	/**
	 * Keeps the playback bar fragment in step with the session. It is registered in onStart or
	 * getPlaybackController and removed in onDestroy.
	 */
	private MediaController.Callback playbackCallback = new MediaController.Callback() {
		@Override
		public void onMetadataChanged(final MediaMetadata metadata) {
			final PlaybackBarFragment fragment =
					(PlaybackBarFragment) getSupportFragmentManager().findFragmentById(R.id.playbackBar);
			if (fragment != null) {
				fragment.updateNowPlayingInfo();
			}
		}

		@Override
		public void onPlaybackStateChanged(final PlaybackState state) {
			// The refresh is posted to the main looper so the fragment work runs on the UI thread.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					final PlaybackBarFragment fragment =
							(PlaybackBarFragment) getSupportFragmentManager().findFragmentById(R.id.playbackBar);
					if (fragment != null) {
						fragment.refreshPlaybackState();
					}
				}
			});
		}
	};

	/**
	 * Fetches a token from the library server and hands it to native code. Does nothing before
	 * ready, when the server URL is empty, or when the native credentials contain no colon.
	 * Credentials are split at the first colon, so "bob:a:b" gives user "bob" and password "a:b".
	 * The scheme is replaced: a URL containing the marker checked below gets https, and any other
	 * gets http. The Authenticate path is then appended to the part after "://".
	 */
	private void requestAuthToken() {
		if (!ready)
			return;
		try {
			String url = JNICaller.MCGetLibraryServerUrl();
			if (!url.isEmpty()) {
				String credentials = JNICaller.MCGetCredentials();
				int pivot = credentials.indexOf(":");
				if (pivot < 0)
					return;
				final String username = credentials.substring(0, pivot);
				final String password = credentials.substring(pivot + 1);
				RequestQueue queue = Volley.newRequestQueue(this);
				int index = url.indexOf("://");
				String prefix = url.contains("m01ps://") ?
						"https://" : "http://";
				String subUrl = url.substring(index + 3);
				String authUrl = prefix + subUrl + "/MCWS/v1/Authenticate";
				StringRequest stringRequest = new StringRequest(Request.Method.POST, authUrl,
						new Response.Listener<String>() {
							@Override
							public void onResponse(final String response) {
								// The token starts 7 characters after "Token", which skips that
								// word and the two characters after it. For <Item
								// Name="Token">abc</Item> this yields "abc".
								String sub = response.substring(response.indexOf("Token") + 7);
								String token = sub.substring(0, sub.indexOf("</Item>"));
								JNICaller.MCSetToken(token);
							}
						}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("ERROR", "Volley Error");
					}
				}) {
					@Override
					public Map<String, String> getHeaders() {
						Map<String, String> params = new HashMap<String, String>();
						String credentials = String.format("%s:%s", username, password);
						// NO_WRAP keeps the encoded value on one line, as a header value requires.
						String authStr = Base64.encodeToString(credentials.getBytes(),
								Base64.NO_WRAP);
						params.put("Authorization", "Basic " + authStr);
						return params;
					}
				};
				queue.add(stringRequest);
			}
		} catch (UnsatisfiedLinkError e) {
		}
	}


	/**
	 * Returns true when context or permissions is null or the array is empty; otherwise returns
	 * false at the first permission not granted.
	 */
	private static boolean hasPermissions(Context context, String... permissions) {
		if (context != null && permissions != null) {
			for (String permission : permissions) {
				if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The order of steps matters. Assets are copied and the thread policy is relaxed first.
	 * Environment variables are passed before Initialize so they are in place when it runs.
	 * SetMainRef follows, and then the home page of the local web interface opens.
	 */
	private void initializeApp() {
		// Copy asset files
		try {
			FileUtils.copyAssets(this);
		} catch (IOException e) {
			Log.e("Copy Assets Error", Log.getStackTraceString(e));
		}

		// Logs the installed native library directory, tagged INSTALL.
		FileUtils.logFileTree(new File(getApplicationInfo().nativeLibraryDir + "/"),
				"INSTALL");

		// Allow network and disk access on the main thread
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().
				permitAll().build();
		StrictMode.setThreadPolicy(policy);

		setEnvironmentVariables();
		Initialize(android.os.Build.VERSION.SDK_INT);
		SetMainRef();
		Bundle args = new Bundle();
		args.putString("url", "http://localhost:52199/");
		navController.navigate(R.id.nav_webview_fragment, args);
	}

	/**
	 * Passes paths and device details to native code as name/value pairs; the public media folders
	 * come from shared external storage.
	 */
	private void setEnvironmentVariables() {
		SetEnvironment("MC_PATH", getFilesDir().getAbsolutePath());
		SetEnvironment("MC_INSTALL", getApplicationInfo().nativeLibraryDir + "/");
		SetEnvironment("MC_ANDROID_MAIN_STORAGE",
				Environment.getExternalStorageDirectory().getAbsolutePath());
		SetEnvironment("MC_ANDROID_MUSIC_FOLDER", Environment.
				getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).
				getAbsolutePath());
		SetEnvironment("MC_ANDROID_PICTURES_FOLDER", Environment.
				getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).
				getAbsolutePath());
		SetEnvironment("MC_ANDROID_CAMERA_FOLDER", Environment.
				getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).
				getAbsolutePath());
		SetEnvironment("MC_ANDROID_MOVIES_FOLDER", Environment.
				getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).
				getAbsolutePath());
		SetEnvironment("MC_ANDROID_DOCUMENTS_FOLDER", Environment.
				getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).
				getAbsolutePath());
		SetEnvironment("MC_ANDROID_PODCASTS_FOLDER", Environment.
				getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS)
				.getAbsolutePath());
		SetEnvironment("MC_ANDROID_DEVICE_NAME", Build.MODEL);
		SetEnvironment("MC_ANDROID_DEVICE_MAC_ADDRESS", DeviceInfo.getMacAddress());


		// Main storage and secondary (removable) storage from the app's external files dirs
		File[] dirs = getExternalFilesDirs(null);
		// Entries for unavailable storage are null and are skipped. Index 0 sets
		// MC_ANDROID_MAIN_STORAGE a second time, now to the app's own directory. Later entries are
		// numbered by position, so the first removable volume becomes
		// MC_ANDROID_SECONDARY_STORAGE_1.
		for (int n = 0; n < dirs.length; ++n) {
			if (dirs[n] == null)
				continue;
			if (n == 0) {
				SetEnvironment("MC_ANDROID_MAIN_STORAGE", dirs[n].getAbsolutePath());
			} else {
				SetEnvironment("MC_ANDROID_SECONDARY_STORAGE_" + n,
						dirs[n].getAbsolutePath());
			}

		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the right-side drawer first and leaves the screen only when the drawer is
		// shut.
		if (drawerLayout.isDrawerOpen(Gravity.END)) {
			drawerLayout.closeDrawer(Gravity.END);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mainHandler = new Handler(Looper.getMainLooper());
		/*
		 * Initialize Navigation Controller for fragment operations*/
		navController = Navigation.findNavController(this, R.id.nav_fragment);
		// Re-anchors the nav host on every destination change; addRule with 0 removes a rule.
		// Playing now reaches the top past the toolbar. The web view sits above the playback bar
		// and shows it. Every other destination reaches the bottom with the bar hidden.
		navController.addOnDestinationChangedListener(new NavController.OnDestinationChangedListener() {
			@Override
			public void onDestinationChanged(NavController controller, NavDestination destination,
              Bundle arguments) {
				RelativeLayout.LayoutParams layoutParams =
						(RelativeLayout.LayoutParams) findViewById(R.id.nav_fragment).getLayoutParams();
				if (destination.getId() == R.id.nav_playingnow_fragment) {
					layoutParams.addRule(RelativeLayout.BELOW, 0);
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				} else {
					layoutParams.addRule(RelativeLayout.BELOW, R.id.UI_Toolbar);
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
				}
				View playbackBar = findViewById(R.id.playbackBar);
				if (destination.getId() == R.id.nav_webview_fragment) {
					layoutParams.addRule(RelativeLayout.ABOVE, R.id.playbackBar);
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
					playbackBar.setVisibility(View.VISIBLE);
				} else {
					layoutParams.addRule(RelativeLayout.ABOVE, 0);
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					playbackBar.setVisibility(View.GONE);
				}
			}
		});
		// Set here, and cleared below if the storage permission is still missing.
		ready = true;
		/*
		 * Setup Toolbar and Drawer*/
		Toolbar mainToolbar_ui = findViewById(R.id.UI_Toolbar);
		setSupportActionBar(mainToolbar_ui);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle("");
			actionBar.setHomeAsUpIndicator(R.drawable.nav_home_light_24dp);
		}
		// Navigation drawer menu for right side
		drawerLayout = findViewById(R.id.Drawer_Layout);
		NavigationView navDrawer_ui = findViewById(R.id.UI_NavMenu);
		// Handle menu item selection
		navDrawer_ui.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(MenuItem menuItem) {
				// Cases that return skip startActivity; only ImportFolder and LoadLibrary break
				// with an intent set.
				Intent intentNew = null;
				menuItem.setChecked(true);
				drawerLayout.closeDrawers();
				switch (menuItem.getItemId()) {

					case R.id.Tools_ImportFolder:
						intentNew = new Intent(getApplicationContext(),TvSystemBrowserActivity.class);
						break;
					case R.id.Tools_ClearLibrary:
						// The action is remembered until the dialog answers: handleConfirmedAction
						// runs it, and Cancel clears it.
						pendingAction = "CONFIRM_CLEAR_LIBRARY";
						confirmAction(getString(R.string.confirm_message_clearlibrary));
						return true;
					case R.id.Tools_RunAutoImport:
						// Sent straight to native code without confirmation.
						JNICaller.MCMakeMCC(23020, 3, false, false);
						return true;
					case R.id.Tools_LoadLibrary:
						intentNew = new Intent(getApplicationContext(),
								LoadLibraryActivity.class);
						break;
					case R.id.Help_AboutDialog:
						showMessage("Harbor Player for Android 28.0.96 64-bit");
						return true;
					case R.id.App_Exit:
						shutdown();
						return true;
					case R.id.Settings_PanelSettings:
						Bundle args = new Bundle();
						args.putString("url", "http://localhost:52199/Panel/#/settings");
						navController.navigate(R.id.nav_webview_fragment, args);
						return true;
					default:
						return true;
				}
				startActivity(intentNew);
				return true;
			}
		});





		/*
		 * Request storage access before copying files*/
		if (firstLaunch) {
			// Up to Android 10 we need to be able to write too
			String[] permissions = new String[] {
					android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q ?
							Manifest.permission.WRITE_EXTERNAL_STORAGE :
							Manifest.permission.READ_EXTERNAL_STORAGE
			};
			// The permission request is asynchronous, so initialization still runs now, while the
			// token request waits until onRequestPermissionsResult sets ready.
			if (!hasPermissions(this, permissions)) {
				ready = false;
				ActivityCompat.requestPermissions(this, permissions, 225);
			}


			initializeApp();
			firstLaunch = false;
		}
		// Returns at once when ready is false.
		requestAuthToken();
		Intent startIntent = getIntent();
		String action = startIntent.getAction();
		// LOAD_SETTINGS_PAGE always opens settings. Any other action except PLAY_AUDIO opens home
		// only on a fresh start, so a recreated activity keeps its restored screen. PLAY_AUDIO
		// hands the intent's file to the native player.
		if (action != null) {
			Bundle args = null;
			if (action.equals("LOAD_SETTINGS_PAGE")) {
				args = new Bundle();
				args.putString("url", "http://localhost:52199/Panel/#/settings");
			} else if (savedInstanceState == null && !action.equals("android.intent.action.PLAY_AUDIO")) {
				args = new Bundle();
				args.putString("url", "http://localhost:52199/");
			}
			if (args != null) {
				navController.navigate(R.id.nav_webview_fragment, args);
			} else if (action.equals("android.intent.action.PLAY_AUDIO")) {
				// Play the audio file passed in the intent
				String path = FileUtils.getPathFromUri(this, startIntent.getData());
				JNICaller.MCPlayMediaFileFromFileBrowser(path);
			}
		}
	}

	/**
	 * Stops the service, releases the media session and stops the native side before closing the
	 * activity.
	 */
	void shutdown() {
		stopService(new Intent(this, MediaCenterService.class));
		if (playbackController != null)
			playbackController.releaseSession();
		JNICaller.StopMediaCenter();
		finish();
	}

	void confirmAction(String message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				handleConfirmedAction(pendingAction);
			}
		});
		alertDialogBuilder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						pendingAction = "";
					}
				});
		alertDialogBuilder.show();
	}

	void handleConfirmedAction(String action) {
		// Cleared before dispatching, so an unknown action is simply dropped.
		pendingAction = "";
		switch (action) {
			case "CONFIRM_CLEAR_LIBRARY":
				JNICaller.MCMakeMCC(20009, 0, false, false);
				break;
		}
	}

	/**
	 * Shows the message with an OK button that only dismisses it.
	 */
	void showMessage(String message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		alertDialogBuilder.show();
	}

	/**
	 * Index 11 of the native info holds the media type and index 8 the path. Video opens
	 * VideoPlayerActivity; anything else, or no info at all, opens the playing-now screen.
	 */
	public void showPlayingNow() {
		String[] data = JNICaller.MCGetCurrentPlayingFileInfo();
		if (data != null && data[11].equals("Video")) {
			Intent intent = new Intent(getApplicationContext(),
					VideoPlayerActivity.class);
			intent.putExtra("strPath", data[8]);
			startActivity(intent);
		} else {
			navController.navigate(R.id.nav_action_playingnow);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.header_toolbar, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		Bundle args = null;
		switch (id) {
			case R.id.Nav_PlayingNow:
				// Same choice as showPlayingNow.
				String[] data = JNICaller.MCGetCurrentPlayingFileInfo();
				if (data != null && data[11].equals("Video")) {
					Intent intent = new Intent(getApplicationContext(),
							VideoPlayerActivity.class);
					intent.putExtra("strPath", data[8]);
					startActivity(intent);
				} else {
					navController.navigate(R.id.nav_action_playingnow);
				}
				return true;
			case R.id.Nav_Search:
				args = new Bundle();
				args.putString("url", "http://localhost:52199/Panel/#/search");
				navController.navigate(R.id.nav_webview_fragment, args);
				return true;
			case R.id.Nav_Menu:
				drawerLayout.openDrawer(Gravity.END);
				return true;
			// The up arrow returns to the web home page.
			case android.R.id.home:
				args = new Bundle();
				args.putString("url", "http://localhost:52199/");
				navController.navigate(R.id.nav_webview_fragment, args);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// 225 matches the request made in onCreate. On denial, ready stays false, so no token is
		// requested.
		if (requestCode == 225) {
			if (grantResults.length < 1 ||
					grantResults[0] == PackageManager.PERMISSION_DENIED) {
				showMessage("This app will not work properly " +
						"if storage permission is not accepted.");
			} else {
				ready = true;
				requestAuthToken();
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public PlaybackController getPlaybackController() {
		// Created lazily, and the callback is registered only alongside creation, so it is added
		// once; onStart does the same.
		if (playbackController == null) {
			playbackController = new PlaybackController(this);
			// Hook playback state changes so the playback bar stays current
			mediaController = getMediaController();
			mediaController.registerCallback(playbackCallback);
		}
		return playbackController;
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (playbackController == null) {
			playbackController = new PlaybackController(this);
			// Hook playback state changes so the playback bar stays current
			mediaController = getMediaController();
			mediaController.registerCallback(playbackCallback);
		}
		// Refreshes the bar whenever the activity becomes visible again.
		final PlaybackBarFragment fragment =
				(PlaybackBarFragment) getSupportFragmentManager().findFragmentById(R.id.playbackBar);
		if (fragment != null) {
			fragment.updateNowPlayingInfo();
		}
	}

	@Override
	protected void onDestroy() {
		// Mirrors the setup done in onStart.
		if (mediaController != null)
			mediaController.unregisterCallback(playbackCallback);
		if (playbackController != null)
			playbackController.releaseSession();
		super.onDestroy();
	}

	@Keep
	public void playFileFromNative(int command, String path) {
		if (command < NativeCommand.ANDROID_IMAGE_PLAY_FILE.ordinal() ||
				command > NativeCommand.ANDROID_VIDEO_PLAY_FILE.ordinal()) {
			return;
		}
		NativeCommand nativeCommand = NativeCommand.values()[command];
		switch (nativeCommand) {
			case ANDROID_VIDEO_PLAY_FILE:
				// A running player is reused with the new path instead of starting a second one.
				if (VideoPlayerActivity.isActive()) {
					VideoPlayerActivity.getInstance().onPathChanged(path);
				} else {
					Intent intent = new Intent(getApplicationContext(),
							VideoPlayerActivity.class);
					intent.putExtra("strPath", path);
					startActivity(intent);
				}
				break;
			case ANDROID_IMAGE_PLAY_FILE:
				if (VideoPlayerActivity.isActive()) {
					// Any video playing is ended before images take over the playing-now screen.
					VideoPlayerActivity.getInstance().finishPlayback();
				}
				navController.navigate(R.id.nav_playingnow_fragment);
				break;
		}
	}

}
