/*
 * Serves as the entry activity. On its first creation in a process it requests storage permission,
 * copies assets, passes device paths and names to native code, initializes the native player and
 * starts the media service. On every creation it then asks native code for a library server URL
 * and stored credentials and, when both are usable, posts a Basic-authenticated request whose
 * token reply goes back through JNICaller.MCSetToken. Inner listeners turn audio focus changes and
 * audio-becoming-noisy broadcasts into native commands, and pausedByFocus records whether a
 * transient loss paused playback so that a later focus gain resumes it.
 */
package com.quavavex.mediacenter;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.support.DeviceInfo;
import app.support.FileUtils;

public class TvMainActivity extends FragmentActivity
{
    /**
     * Request code handed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 225;

    private AudioManager audioManager;
    /**
     * Static, so its value outlives activity recreation and the one-time setup in onCreate runs
     * once per process.
     */
    private static boolean firstLaunch = true;
    /**
     * True only while a transient focus loss has paused active playback; cleared on any gain or on
     * a permanent loss.
     */
    private boolean pausedByFocus = false;

    static
    {
        // Loaded during class initialization, so the library is present before any native method
        // of this class or JNICaller is called from here; a load failure surfaces as an error at
        // that point.
        System.loadLibrary("MCPlayerLib");
        firstLaunch = true;
    }

    private final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener
    {
        @Override
        public void onAudioFocusChange(int focusChange)
        {
            switch (focusChange)
            {
                // Resumes only when a transient loss paused something, then clears the flag so a
                // repeated gain sends nothing.
                case AudioManager.AUDIOFOCUS_GAIN:
                    // resume only if playback was interrupted by a focus loss
                    if (pausedByFocus)
                    {
                        JNICaller.MCMakeMCC(10000, 0, true, false);
                    }

                    pausedByFocus = false;
                    break;
                // A permanent loss gives focus back and clears the flag, so a later gain does not
                // resume; it sends its own command code.
                case AudioManager.AUDIOFOCUS_LOSS:
                    audioManager.abandonAudioFocus(this);
                    pausedByFocus = false;
                    JNICaller.MCMakeMCC(10002, 0, true, false);
                    break;
                // Both transient kinds are handled alike, and the flag is set only when native
                // code reports playback active, so a gain after a loss that found nothing playing
                // sends no command.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (JNICaller.MCGetIsPlaying(false))
                    {
                        pausedByFocus = true;

                        JNICaller.MCMakeMCC(10022, 1, true, false);
                    }
                    break;
            }
        }
    }

    private class NoisyReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Sends the same command as a transient focus loss but leaves pausedByFocus alone, so
            // regaining focus never resumes playback paused this way.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()))
            {
                JNICaller.MCMakeMCC(10022, 1, true, false);
            }
        }
    }

    private IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private BroadcastReceiver receiver = new NoisyReceiver();

    private void requestStoragePermission()
    {
        // Only write access is requested; the result arrives asynchronously in
        // onRequestPermissionsResult and initializeApp runs without waiting for it.
        String[] storagePermissionList = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (needsPermissions(this, storagePermissionList))
        {
            ActivityCompat.requestPermissions(this, storagePermissionList, REQUEST_STORAGE_PERMISSION);
        }
    }

    // true if any of the given permissions is not granted yet
    private static boolean needsPermissions(Context context, String... permissions)
    {
        // A null context or permission array yields false, so nothing is requested.
        if (context != null && permissions != null)
        {
            for (String permission : permissions)
            {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                {
                    return true;
                }
            }
        }

        return false;
    }

    private void initializeApp()
    {
        try
        {
            // A copy failure is only logged, and startup continues with whatever assets were
            // copied.
            FileUtils.copyAssets(this);
        }
        catch (IOException e)
        {
            Log.e("Copy Assets Error", Log.getStackTraceString(e));
        }

        // permitAll lifts the thread policy for this thread, so disk or network work on the main
        // thread is not reported or penalized.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Runs before Initialize, so every variable is already set when native initialization
        // starts.
        setEnvironmentVariables();

        int apiLevel = Build.VERSION.SDK_INT;

        Initialize(apiLevel);

        Intent playerServiceIntent = new Intent(this, MediaCenterService.class);
        playerServiceIntent.setAction("START_FOREGROUND_SERVICE");

        // From API 26 onward, a foreground service is started with startForegroundService and must
        // call startForeground soon after; earlier levels use startService.
        if (apiLevel < Build.VERSION_CODES.O)
        {
            startService(playerServiceIntent);
        }
        else
        {
            startForegroundService(playerServiceIntent);
        }
    }

    private void setEnvironmentVariables()
    {
        SetEnvironment("MC_PATH", getFilesDir().getAbsolutePath());
        // The trailing slash is added here, so the value names a directory prefix rather than a
        // bare path.
        SetEnvironment("MC_INSTALL", this.getApplicationInfo().nativeLibraryDir + "/");
        // Holds the shared storage root only until the loop below overwrites it with the first
        // app-specific external directory, when that entry is not null.
        SetEnvironment("MC_ANDROID_MAIN_STORAGE", Environment.getExternalStorageDirectory().getAbsolutePath());
        SetEnvironment("MC_ANDROID_MUSIC_FOLDER", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath());
        SetEnvironment("MC_ANDROID_PICTURES_FOLDER", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath());
        SetEnvironment("MC_ANDROID_CAMERA_FOLDER", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath());
        SetEnvironment("MC_ANDROID_MOVIES_FOLDER", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath());
        SetEnvironment("MC_ANDROID_DOCUMENTS_FOLDER", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath());
        SetEnvironment("MC_ANDROID_PODCASTS_FOLDER", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath());
        SetEnvironment("MC_ANDROID_DEVICE_NAME", Build.MODEL);
        SetEnvironment("MC_ANDROID_DEVICE_MAC_ADDRESS", DeviceInfo.getMacAddress());

        // The array has one entry per storage volume, with null for a volume that is not
        // available. Nulls are skipped without renumbering, so a null at index 1 and a card at
        // index 2 give only MC_ANDROID_SECONDARY_STORAGE_2.
        File[] externalStorages = getExternalFilesDirs(null);

        for (int i = 0; i < externalStorages.length; i++)
        {
            if (externalStorages[i] != null)
            {
                if (i == 0)
                {
                    SetEnvironment("MC_ANDROID_MAIN_STORAGE", externalStorages[i].getAbsolutePath());
                } else
                {
                    SetEnvironment("MC_ANDROID_SECONDARY_STORAGE_" + i, externalStorages[i].getAbsolutePath());
                }
            }
        }
    }

    /**
     * The OK listener does nothing; pressing it only closes the dialog.
     */
    void showMessage(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                }
        );
        builder.show();
    }

    public native void Initialize(int apiLevel);
    public native void SetEnvironment(String key, String value);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioFocusListener();

        // The flag is cleared before the setup calls, so a recreated activity in the same process
        // skips them even if setup threw.
        if (firstLaunch)
        {
            firstLaunch = false;
            requestStoragePermission();
            initializeApp();
        }

        setContentView(R.layout.tv_activity_main);

        try
        {
            // A missing native library raises UnsatisfiedLinkError from these calls; it is caught
            // below, so the layout still shows and only authentication is skipped.
            String url = JNICaller.MCGetLibraryServerUrl();
            
            if(!url.isEmpty())
            {
                String authString = JNICaller.MCGetCredentials();
                
                // Splits at the first colon, so "admin:a:b" gives user "admin" and password "a:b";
                // text without a colon ends onCreate here with no request.
                int index = authString.indexOf(":");

                if (index < 0)
                {
                    return;
                }

                final String username = authString.substring(0, index);
                final String password = authString.substring(index + 1);

                RequestQueue queue = Volley.newRequestQueue(this);
                String authUrl = "";

                // The scheme text up to "://" is dropped and the host part kept.
                index = url.indexOf("://");

                if (url.contains("m01ps://"))
                {
                    authUrl += "https://";
                }
                else
                {
                    authUrl += "http://";
                }

                authUrl += url.substring(index + 3) + "/MCWS/v1/Authenticate";

                // Request a string response from the provided URL.
                StringRequest stringRequest = new StringRequest(Request.Method.POST, authUrl,
                        new Response.Listener<String>()
                        {
                            @Override
                            public void onResponse(String response)
                            {
                                String xml = response;
                                // The token is cut from the reply text without an XML parser. For
                                // a reply containing <Item Name="Token">abc</Item>, the offset 7
                                // skips Token and the two characters after it, and the cut at
                                // </Item> leaves "abc".
                                xml = xml.substring(xml.indexOf("Token") + 7);
                                xml = xml.substring(0, xml.indexOf("</Item>"));

                                JNICaller.MCSetToken(xml);
                            }
                        },
                        new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(VolleyError error)
                            {
                                // A failed request is only logged; no token is set.
                                Log.e("ERROR", "Volley Error");
                            }
                        }
                )

                {
                    @Override
                    public Map<String, String> getHeaders()
                    {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        String credentials = String.format("%s:%s", username, password);
                        // NO_WRAP keeps the Base64 text on one line, as a header value needs;
                        // "user:pw" becomes "Basic dXNlcjpwdw==".
                        String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                        headers.put("Authorization", auth);
                        return headers;
                    }
                };

                // Add the request to the RequestQueue.
                queue.add(stringRequest);
            }
        }
        catch (UnsatisfiedLinkError e)
        {
            // native library not available, skip authentication
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_STORAGE_PERMISSION:
                // An empty grantResults array, as when the request is cancelled, is treated as a
                // denial.
                if (grantResults.length < 1 || grantResults[0] == PackageManager.PERMISSION_DENIED)
                {
                    String message = "This app will not work properly if storage permission is not accepted.";
                    showMessage(message);
                }
                break;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
