/*
 * Declares a fixed set of thirteen command constants, grouped by prefix into notifications, image
 * viewer commands and video playback commands; no behaviour is attached to them here.
 */
package com.quavavex.mediacenter;

enum NativeCommand
{
    ANDROID_NOTIFY_PRIORITY_CHANGE,
    ANDROID_NOTIFY_PLAYER_STATE_CHANGE,
    ANDROID_NOTIFY_PLAYING_FILE_CHANGED,
    ANDROID_NOTIFY_PLAYLIST_CHANGED,
    ANDROID_NOTIFY_CURRENT_ZONE_CHANGED,
    ANDROID_IMAGE_PLAY_FILE,
    ANDROID_IMAGE_STOP_VIEWER,
    ANDROID_VIDEO_PLAY_FILE,
    ANDROID_VIDEO_PLAY_PAUSE,
    ANDROID_VIDEO_FAST_FORWARD,
    ANDROID_VIDEO_REWIND,
    ANDROID_VIDEO_STOP,
    ANDROID_VIDEO_SEEK;
}
