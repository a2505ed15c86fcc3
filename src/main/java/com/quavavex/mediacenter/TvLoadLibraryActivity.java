/*
 * Lists the libraries reported by native code, asks the user to confirm one, and loads it through
 * JNICaller.MCLoadLibrary while a loading screen covers the list. A tap on a row copies its index,
 * name and path into fields that startLoad later reads, so these fields are the state shared by
 * the list, the dialogs and the native call. The load runs on this activity's thread after a short
 * delay. Success shows a dialog that returns to TvMainActivity. Failure shows a toast unless
 * native code has meanwhile called showAuthenticationDialog, which asks for credentials and
 * restarts the load with them.
 */
package com.quavavex.mediacenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;

import java.util.ArrayList;

import app.support.LibraryAdapter;
import app.support.LibraryItem;

public class TvLoadLibraryActivity extends Activity
{
    /**
     * Holds the layout inflated by the most recent showAuthenticationDialog call.
     */
    private View dialogView;
    private LibraryAdapter adapter;
    private ListView listView;

    /**
     * Stays -1 until a row is tapped; onItemClick then replaces it with that row's index before
     * confirmLoad can start a load.
     */
    int libraryId = -1;
    /**
     * Either empty or "user|password" as built by the authentication dialog, and passed as is to
     * MCLoadLibrary.
     */
    String credentials = "";
    String libraryPath = "";
    String libraryName;
    /**
     * Set by startLoad and cleared by confirmLoad, onLoadSucceeded, showAuthenticationDialog and
     * onLoadFailed when no authentication is pending; the confirm button checks it so a second tap
     * cannot start an overlapping load.
     */
    boolean loading;
    /**
     * Lets the delayed onLoadFailed tell a plain failure from one where native code asked for
     * credentials; startLoad resets it at the start of each attempt.
     */
    boolean authRequired;
    ArrayList<LibraryItem> libraries;

    FrameLayout loadingScreen;

    private void loadLibraryList()
    {
        libraries = new ArrayList<>();

        String[][] result = null;

        try
        {
            // Each row is read as name, loaded flag, index and path. A missing native library
            // leaves result null, so the list shows empty.
            result = JNICaller.MCGetLibraryList();
        }
        catch (UnsatisfiedLinkError e)
        {
            // native library not available, show an empty list
        }

        if (result != null)
        {
            for (int i = 0; i < result.length; i++)
            {
                if (result[i] != null)
                {
                    LibraryItem item = new LibraryItem();
                    item.setName(result[i][0]);
                    // parseBoolean gives true only for "true" in any letter case; any other text,
                    // null included, becomes false. parseInt throws on an index that is not a
                    // number.
                    item.setLoaded(Boolean.parseBoolean(result[i][1]));
                    item.setIndex(Integer.parseInt(result[i][2]));
                    item.setPath(result[i][3]);

                    libraries.add(item);
                }
            }
        }

        adapter = new LibraryAdapter(libraries, getApplicationContext());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        LibraryItem item = (LibraryItem) parent.getItemAtPosition(position);
                        // Only these three fields carry the selection forward; confirmLoad and
                        // startLoad read them instead of the item.
                        libraryId = item.getIndex();
                        libraryName = item.getName();
                        libraryPath = item.getPath();

                        confirmLoad();
                    }
                }
        );
    }

    public native void SetLoadLibraryRef();

    public void startLoad()
    {
        loading = true;
        authRequired = false;
        loadingScreen.setVisibility(View.VISIBLE);
        loadingScreen.invalidate();

        // The runnable runs on this thread's looper 100 ms later, which lets the loading screen
        // shown above be drawn before MCLoadLibrary runs.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                boolean loaded = JNICaller.MCLoadLibrary(libraryId, credentials, libraryPath);

                if(loaded)
                {
                    onLoadSucceeded();
                }
                else
                {
                    // The 500 ms delay comes after the native call has returned. If
                    // showAuthenticationDialog ran during that call, authRequired is already true,
                    // and onLoadFailed leaves the credential dialog in place with no failure
                    // toast.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            onLoadFailed();
                        }
                    }, 500);
                }
            }
        }, 100);
    }

    public void onLoadFailed()
    {
        if(!authRequired)
        {
            loading = false;
            loadingScreen.setVisibility(View.GONE);
            loadingScreen.invalidate();

            Toast.makeText(this, "Failed to load library", Toast.LENGTH_SHORT).show();
        }
    }

    public void confirmLoad()
    {
        // Clearing loading and credentials means each newly picked library first loads with no
        // credentials, and Confirm stays usable even if an earlier attempt left loading set.
        loading = false;
        credentials = "";

        String message = "Load library: " + libraryName + "?";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(
                "Confirm",
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (!loading)
                        {
                            startLoad();
                        }
                    }
                }
        );
        AlertDialog dialog = builder.show();

        // Dialog buttons exist only after show, so focus is requested afterwards; a focused
        // Confirm lets a remote's center key accept the dialog at once.
        Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        b.requestFocus();
    }

    public void onLoadSucceeded()
    {
        loading = false;
        loadingScreen.setVisibility(View.GONE);
        loadingScreen.invalidate();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so OK is the only way out and always leads to TvMainActivity.
        builder.setCancelable(false);
        builder.setMessage("Library loaded successfully.");
        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent intent = new Intent(getApplicationContext(), TvMainActivity.class);
                        // CLEAR_TOP removes the activities above an existing TvMainActivity in the
                        // task, this one included, so back does not return to the library list.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }
        );
        AlertDialog dialog = builder.show();

        Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        b.requestFocus();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Registers this activity with native code before loadLibraryList makes its first
        // JNICaller call.
        SetLoadLibraryRef();

        setContentView(R.layout.library_list_view);

        // Must be found before loadLibraryList, which sets this view's adapter and click listener.
        listView = findViewById(R.id.list_view);

        loading = false;
        authRequired = false;

        loadingScreen = findViewById(R.id.loading_screen);

        loadLibraryList();
    }

    @Keep
    public void showAuthenticationDialog(final String path)
    {
        authRequired = true;
        loading = false;
        loadingScreen.setVisibility(View.GONE);
        loadingScreen.invalidate();

        // Clearing both means that confirming with an empty password retries the same library with
        // no credentials and an empty path.
        credentials = "";
        libraryPath = "";
        String message = libraryName + " requires authentication";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        dialogView = getLayoutInflater().inflate(R.layout.dialog_authentication, null);

        final EditText username = dialogView.findViewById(R.id.username);
        final EditText password = dialogView.findViewById(R.id.password);
        TextView alert_message = dialogView.findViewById(R.id.alert_message);
        alert_message.setText(message);

        builder.setView(dialogView);
        builder.setPositiveButton(
                "Confirm",
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String user = username.getText().toString();
                        String pass = password.getText().toString();

                        // Credentials and path are set only for a non-empty password; for example
                        // "admin" and "secret" give "admin|secret" together with the path native
                        // code supplied.
                        if(!pass.isEmpty()) {
                            credentials = String.format("%s|%s", user, pass);
                            libraryPath = path;
                        }

                        startLoad();
                    }
                }
        );

        builder.show();
    }
}
