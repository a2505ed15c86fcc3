/*
 * Loads the playing-now track list off the UI thread. A native call supplies the file keys, a
 * second native call supplies each track's details, and each built TrackInfo is handed to the
 * callback on the UI thread through the activity. Runnables run in posting order, so every
 * onItemsLoaded or onLoadFailed comes before the closing onLoadFinished.
 */
package com.quavavex.mediacenter;

import android.app.Activity;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.support.TrackInfo;

public class PlayingNowLoader extends AsyncTask {

    /**
     * Receives every result; each of its methods is called from a runnable posted to the UI
     * thread.
     */
    private PlayingNowCallback callback;
    /**
     * File keys from the last run; null if the native list was null or the native library could
     * not be reached.
     */
    public int[] playingIds;
    /**
     * Grows by one track per posted runnable, so the callback receives the same list at sizes 1,
     * 2, 3 and so on.
     */
    ArrayList<TrackInfo> items = new ArrayList<TrackInfo>();
    /**
     * Held weakly so a pending task does not keep a closed activity in memory; runOnUiThread is
     * reached through it.
     */
    private WeakReference<Activity> activityRef;

    public PlayingNowLoader(Activity activity, PlayingNowCallback cb) {
        super();
        activityRef = new WeakReference<Activity>(activity);
        callback = cb;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        try {
            // An UnsatisfiedLinkError from here or from MCGetFileInfo skips the rest of the loop
            // and ends in onLoadFailed; tracks already posted stay in the list.
            playingIds = JNICaller.MCGetPlayingNowList();
            if(playingIds != null) {
                for(int i = 0; i < playingIds.length; i++) {
                    TrackInfo info = new TrackInfo();
                    String data[] = JNICaller.MCGetFileInfo(playingIds[i]);
                    // The index is the position in the playing-now list and the file key is the
                    // native identifier, so keys {17, 42} give index 0 with key 17 and index 1
                    // with key 42.
                    info.setIndex(i);
                    info.setFileKey(playingIds[i]);
                    // Fixed indexes into the native info array: 0 is title, 1 artist, 2 album, 4
                    // duration, 5 track number and 12 cover image.
                    info.setImageUrl(data[12]);
                    info.setTitle(data[0]);
                    info.setAlbum(data[2]);
                    info.setArtist(data[1]);
                    info.setTrackNumber(data[5]);
                    info.setDuration(data[4]);
                    activityRef.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The list is only changed here, on the UI thread that reads it. The
                            // same list object is posted each time, so the callback also sees
                            // items added later.
                            items.add(info);
                            callback.onItemsLoaded(items);
                        }
                    });
                }
                // An empty list still gets one onItemsLoaded call with no items, so the callback
                // sees an empty result and not only onLoadFinished; a null list gets none.
                if (playingIds.length < 1) {
                    activityRef.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onItemsLoaded(items);
                        }
                    });
                }
            }
        } catch (UnsatisfiedLinkError e){
            playingIds = null;
            activityRef.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onLoadFailed();
                }
            });
        }

        // Posted after all item runnables, so it runs last on the UI thread, also after a failure.
        activityRef.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onLoadFinished();
            }
        });

        return null;
    }

    /**
     * Implemented by whoever starts the loader; all three methods run on the UI thread.
     */
    public interface PlayingNowCallback {
        void onItemsLoaded(ArrayList<TrackInfo> items);
        void onLoadFinished();
        void onLoadFailed();
    }
}
