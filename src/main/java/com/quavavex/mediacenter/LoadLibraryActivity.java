/*
 * Lists the libraries reported by the native layer, lets the user pick one, and loads it through
 * JNICaller with a confirm dialog, an optional credentials prompt and a loading overlay. onCreate
 * registers the activity with native code through SetLoadLibraryRef and fills the list. A tap
 * stores the item's index, name and path in fields that confirmLoad, startLoading and
 * showAuthenticationDialog then read. startLoading clears authRequired; if
 * showAuthenticationDialog sets it during a failed load, onLoadFailed leaves the screen to the
 * credentials dialog instead of showing a toast.
 */
package com.quavavex.mediacenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;

import app.support.LibraryAdapter;
import app.support.LibraryItem;

import java.util.ArrayList;

public class LoadLibraryActivity extends Activity {
	public native void SetLoadLibraryRef();

	private View dialogView;
	private ListView listView;
	ArrayList<LibraryItem> libraries;
	private LibraryAdapter adapter;
	boolean loading;
	int selectedIndex = -1;
	String credentials = "";
	boolean authRequired;
	FrameLayout loadingScreen;
	String selectedName;
	String libraryPath = "";

	/**
	 * Rebuilds the list from scratch on each call. Each non-null native row is read as name,
	 * loaded flag ("true"/"false"), numeric index and path, so a row with fewer than four entries
	 * or a non-numeric index throws here.
	 */
	private void loadLibraryList() {
		libraries = new ArrayList<LibraryItem>();
		String[][] data = null;
		try {
			// If the native library isn't linked, data stays null and the list shows empty rather
			// than crashing.
			data = JNICaller.MCGetLibraryList();
		} catch (UnsatisfiedLinkError e) {
		}

		if (data != null) {
			for (int n = 0; n < data.length; ++n) {
				if (data[n] != null) {
					LibraryItem item = new LibraryItem();
					item.setName(data[n][0]);
					item.setLoaded(Boolean.parseBoolean(data[n][1]));
					item.setIndex(Integer.parseInt(data[n][2]));
					item.setPath(data[n][3]);
					libraries.add(item);
				}
			}
		}
		adapter = new LibraryAdapter(libraries, getApplicationContext());
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LibraryItem item = (LibraryItem)parent.getItemAtPosition(position);
				// The stored index is the native one taken from the row, not the list position,
				// and it is what MCLoadLibrary receives.
				selectedIndex = item.getIndex();
				selectedName = item.getName();
				libraryPath = item.getPath();
				confirmLoad();
			}
		});
	}


	public void startLoading() {
		loading = true;
		authRequired = false;
		loadingScreen.setVisibility(View.VISIBLE);
		loadingScreen.invalidate();
		// The native load runs on this same thread after 100 ms, which lets the overlay be drawn
		// before the call blocks.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (JNICaller.MCLoadLibrary(selectedIndex, credentials, libraryPath)) {
					onLoadSucceeded();
				} else {
					// onLoadFailed is deferred by another 500 ms and checks authRequired only
					// then.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							onLoadFailed();
						}
					}, 500);
				}
			}
		}, 100);
	}

	public void confirmLoad() {
		loading = false;
		credentials = "";
		String msg = "Load library: " + selectedName + "?";
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(msg);
		alertDialogBuilder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Skips a second start while a load is already running.
				if (!loading) {
					startLoading();
				}
			}
		});
		alertDialogBuilder.show();
	}

	public void onLoadFailed() {
		// When authentication was requested, showAuthenticationDialog has already reset the
		// overlay and the loading state, so nothing is shown here.
		if (!authRequired) {
			loading = false;
			loadingScreen.setVisibility(View.GONE);
			loadingScreen.invalidate();
			Toast.makeText(this, "Failed to load library", Toast.LENGTH_SHORT).show();
		}
	}

	public void onLoadSucceeded() {
		loading = false;
		loadingScreen.setVisibility(View.GONE);
		loadingScreen.invalidate();
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setMessage("Library loaded successfully.");
		alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		alertDialogBuilder.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SetLoadLibraryRef();
		setContentView(R.layout.library_list_view);
		listView = findViewById(R.id.list_view);
		loading = authRequired = false;
		loadingScreen = findViewById(R.id.loading_screen);
		loadLibraryList();
	}

	@Keep
	public void showAuthenticationDialog(final String path) {
		authRequired = true;
		loading = false;
		loadingScreen.setVisibility(View.GONE);
		loadingScreen.invalidate();
		credentials = "";
		libraryPath = "";
		String msg = selectedName + " requires authentication";
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		LayoutInflater li = getLayoutInflater();
		dialogView = li.inflate(R.layout.dialog_authentication, null);

		final EditText username = dialogView.findViewById(R.id.username);
		final EditText password = dialogView.findViewById(R.id.password);
		TextView alert = dialogView.findViewById(R.id.alert_message);
		alert.setText(msg);
		alertDialogBuilder.setView(dialogView);
		alertDialogBuilder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String userString = username.getText().toString();
				String passwordString = password.getText().toString();
				if (!passwordString.isEmpty()) {
					// Credentials are sent as user|password; for user "bob" and password "pw" this
					// gives "bob|pw".
					credentials = String.format("%s|%s", userString, passwordString);
					libraryPath = path;
				}
				startLoading();
			}
		});
		alertDialogBuilder.show();
	}
}
