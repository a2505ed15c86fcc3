package com.quavavex.mediacenter;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.URLUtil;

import com.google.android.exoplayer2.ui.PlayerView;

import d3.h1_2;

import e2.b2_2;
import e2.b3_2;
import e2.c2_2;
import e2.k1_2;
import e2.n_2;
import e2.o1_2;
import e2.q_2;
import e2.x2_2;
import e2.z1_2;

import java.util.List;

import p3.m_2;

import t3.a0_2;

/**
 * Full-screen video player. The static fields keep the last path and saved position across
 * instances, so the same path can continue where it was paused.
 */
public class VideoPlayerActivity extends Activity {

    private PlayerView playerView;
    q_2 player;
    String path;

    /**
     * Saved in onPause. It is applied once, when the same path is ready again, and then reset to
     * 0.
     */
    static long savedPosition;
    static String lastPath;
    /**
     * The most recently created instance, for callers outside the activity.
     */
    static VideoPlayerActivity instance;
    /**
     * Set by finishPlayback so that onPause skips the native pause call.
     */
    private boolean finishing = false;
    public static boolean resumed = false;

    private void initPlayer(){
        player = new q_2.b_2(getApplicationContext()).f();
        player.S(new PlayerListener());
        playerView.setPlayer(player);
        player.i(true);
    }

    public static VideoPlayerActivity getInstance(){
        return instance;
    }

    public static boolean isResumed(){
        return resumed;
    }

    private Uri buildUri(String path){
        this.path = path;
        if (path.contains("m01p://") || path.contains("m01ps://")) {
            int startIndex = path.indexOf("://");
            startIndex = path.contains("m01ps://") ? startIndex + 3 : startIndex + 3;
            String prefix = path.contains("m01ps://") ? "https://" : "http://";
            path = prefix + path.substring(startIndex);
        }

        // The token is appended with "&", so the URL is expected to carry a query already. If the
        // native library is missing, the URL is used without a token.
        if (URLUtil.isValidUrl(path)){
            try {
                String token = JNICaller.MCGetToken();
                if (!token.isEmpty()) {
                    path += "&Token=" + token;
                }
            } catch (UnsatisfiedLinkError e) {
            }
        }

        return Uri.parse(path);
    }

    public void sendPlaybackState(boolean playing){
        if (playing) {
            JNICaller.MCMakeMCC(10001, 0, false, true);
        } else {
            JNICaller.MCMakeMCC(10022, 1, false, true);
        }
    }

    public void onPlayStateChanged(boolean playing) {
    }

    /**
     * Reloads only when the path differs from the current one. buildUri updates this.path.
     */
    public void onPathChanged(String path) {
        if (player != null && !path.equals(this.path)){
            k1_2 mediaItem = k1_2.e(buildUri(path));
            player.z(mediaItem);
            player.f();
            player.i(true);
        }
    }

    public void finishPlayback(){
        this.finishing = true;
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        path = getIntent().getStringExtra("strPath");

        setContentView(R.layout.m_activity_video_player);
        playerView = (PlayerView) findViewById(R.id.player_view);
    }

    /**
     * Saves a value for resuming and drops the player, so onResume builds a new one.
     */
    @Override
    protected void onPause() {
        resumed = false;
        lastPath = this.path;
        // Skipped when finishPlayback started the exit.
        if(!finishing) JNICaller.MCMakeMCC(10022, 1, true, false);
        if(this.player!= null){
            savedPosition = this.player.Y();
            this.player.a();
            this.player = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        resumed = true;
        finishing = false;
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A new player is needed after every pause, because onPause sets it to null.
        if(this.player == null){
            initPlayer();
        }

        // path is null when the intent carried no "strPath".
        if (this.path != null){
            k1_2 mediaItem = k1_2.e(buildUri(this.path));
            player.z(mediaItem);
            player.f();
        }

        super.onResume();
    }
    class PlayerListener implements c2_2.e_2{

        @Override
        public void x() {
            c2_2.e_2.super.x();
        }

        @Override
        public void a(boolean b) {
            c2_2.e_2.super.a(b);
        }

        @Override
        public void Y(int i, int i2) {
            c2_2.e_2.super.Y(i, i2);
        }

        @Override
        public void X(boolean b) {
            c2_2.e_2.super.X(b);
        }

        @Override
        public void c(v2.a_2 cueGroup) {
            c2_2.e_2.super.c(cueGroup);
        }

        @Override
        public void h0(c2_2.b_2 commands) {
            c2_2.e_2.super.h0(commands);
        }

        @Override
        public void e0(c2_2 player, c2_2.d_2 events) {
            c2_2.e_2.super.e0(player, events);
        }

        @Override
        public void V(h1_2 trackGroups, m_2 trackSelectionArray) {
            c2_2.e_2.super.V(trackGroups, trackSelectionArray);
        }

        @Override
        public void b0(x2_2 timeline, int i) {
            c2_2.e_2.super.b0(timeline, i);
        }

        @Override
        public void a0(k1_2 mediaItem, int i) {
            c2_2.e_2.super.a0(mediaItem, i);
        }

        @Override
        public void D(b3_2 metadata) {
            c2_2.e_2.super.D(metadata);
        }

        @Override
        public void i(boolean b, int i) {
            c2_2.e_2.super.i(b, i);
        }

        @Override
        public void N(n_2 playbackErrorInfo) {
            c2_2.e_2.super.N(playbackErrorInfo);
        }

        /**
         * The only callback that reports play state, both locally and to the native side.
         */
        @Override
        public void k0(boolean b) {
            onPlayStateChanged(b);
            sendPlaybackState(b);
        }

        @Override
        public void R(z1_2 playbackError) {
            c2_2.e_2.super.R(playbackError);
        }

        @Override
        public void W(c2_2.f_2 oldPosition, c2_2.f_2 newPosition, int i) {
            c2_2.e_2.super.W(oldPosition, newPosition, i);
        }

        @Override
        public void j0(int i, boolean b) {
            c2_2.e_2.super.j0(i, b);
        }

        @Override
        public void L(boolean b, int i) {
            c2_2.e_2.super.L(b, i);
        }

        @Override
        public void d(int i) {
            c2_2.e_2.super.d(i);
        }

        @Override
        public void K(int i) {
            // 4: playback ended, 3: ready
            if (i == 4){
                JNICaller.MCMakeMCC(10003, 0, false, false);
            }
            if (i == 3){
                // Restores the saved value only for the same path, and only once. A value of 0
                // means nothing was saved.
                if (path.equals(lastPath) && savedPosition > 0){
                    player.P(savedPosition);
                    savedPosition = 0;
                }
            }
        }

        @Override
        public void l(int i) {
            c2_2.e_2.super.l(i);
        }

        @Override
        public void u(boolean b) {
            c2_2.e_2.super.u(b);
        }

        @Override
        public void h(int i) {
            c2_2.e_2.super.h(i);
        }

        @Override
        public void P(o1_2 positionInfo) {
            c2_2.e_2.super.P(positionInfo);
        }

        @Override
        public void k(boolean b) {
            c2_2.e_2.super.k(b);
        }

        @Override
        public void g(b2_2 playbackParams) {
            c2_2.e_2.super.g(playbackParams);
        }

        @Override
        public void b(a0_2 videoSize) {
            c2_2.e_2.super.b(videoSize);
        }

        @Override
        public void j(z1_2 playbackException) {
            c2_2.e_2.super.j(playbackException);
        }

        @Override
        public void v() {
            c2_2.e_2.super.v();
        }

        @Override
        public void f(List list) {
            c2_2.e_2.super.f(list);
        }
    }
}
