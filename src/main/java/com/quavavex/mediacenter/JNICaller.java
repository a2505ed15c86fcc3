package com.quavavex.mediacenter;

/**
 * Static entry points of the native media engine (MCPlayerLib, loaded by MainActivity and
 * TvMainActivity). File info arrays hold 0 title, 1 artist, 2 album, 3 genre, 4 duration text,
 * 5 track number, 8 path or URL, 11 media type, 12 cover path or URL and 13 rating.
 */
public class JNICaller {
    // Library and server
    public static native String[][] MCGetLibraryList();
    /**
     * The index picks a row of MCGetLibraryList. Column 1 of each row reads "true" for the loaded
     * library.
     */
    public static native boolean MCLoadLibrary(int index, String credentials, String path);
    public static native String MCGetLibraryServerUrl();
    public static native String MCGetCredentials();
    public static native String MCGetToken();
    /**
     * The token set here is the one later appended as "&Token=" to server file and image URLs.
     */
    public static native void MCSetToken(String token);
    public static native String CloudplayGetToken();
    public static native void CloudplaySetToken(String token);
    public static native void MCConfigureImportFolder(String path);
    public static native void StopMediaCenter();

    // Views and files
    public static native String[][] MCGetViewChildren(int viewId);
    /**
     * The returned keys are the ones MCGetFileInfo and MCPlayFiles accept.
     */
    public static native int[] MCGetViewFiles(int viewId);
    public static native String[] MCGetFileInfo(int fileKey);
    public static native void MCSetFileRating(int fileKey, int rating);

    // Playback
    public static native void MCMakeMCC(int command, int parameter, boolean post, boolean blocking);
    public static native void MCPlayFiles(int[] fileKeys);
    public static native void MCPlayByIndex(int index);
    public static native void MCPlayMediaFileFromFileBrowser(String path);
    public static native void MCPlayPlaylist(String url);
    public static native void MCPlayRadioParadiseChannel(String channel);
    public static native int[] MCGetPlayingNowList();
    public static native int MCGetPlayingNowIndex();
    /**
     * Same index layout as MCGetFileInfo. Entry 12 may be a server URL without a token.
     */
    public static native String[] MCGetCurrentPlayingFileInfo();
    public static native int MCGetCurrentPlayingFileKey();
    public static native String MCGetCurrentPlayingMediaType();
    public static native int MCGetCurrentPlaybackPosition();
    public static native int MCGetCurrentDuration();
    /**
     * Every caller shown passes false.
     */
    public static native boolean MCGetIsPlaying(boolean zone);
    public static native boolean MCGetIsRemoteZone();
    public static native int MCGetRepeatMode();
    /**
     * No mode is passed. Read the resulting mode back with MCGetRepeatMode.
     */
    public static native void MCSetRepeatMode();
    public static native int MCGetShuffleMode();
    /**
     * No mode is passed. Read the resulting mode back with MCGetShuffleMode.
     */
    public static native void MCSetShuffleMode();
}
