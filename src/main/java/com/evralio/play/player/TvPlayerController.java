/*
 * Creates one ExoPlayer per controller and draws its video on the given view, which must be a
 * SurfaceView. play swaps the media item and starts playback. The owner has to forward its
 * lifecycle through onStart, onStop and release. Buffering, ready and error events go to the
 * Callback once it has been set.
 */
package com.evralio.play.player;

import android.app.Activity;
import android.view.SurfaceView;
import android.view.View;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

/** One ExoPlayer drawing on the screen's SurfaceView, reporting its state to a Callback. */
public class TvPlayerController implements Player.Listener {

    public interface Callback {
        void onIsBuffering(boolean buffering);
        void onIsReady(boolean ready);
        void onError(String msg);
    }

    private final ExoPlayer player;
    private Callback callback;

    public TvPlayerController(Activity activity, View playerView) {
        player = new ExoPlayer.Builder(activity).build();
        player.setVideoSurfaceView((SurfaceView) playerView);
        player.addListener(this);
    }

    /**
     * Events that arrive before a callback is set are dropped.
     */
    public void setCallback(Callback callback) { this.callback = callback; }

    public ExoPlayer getPlayer() { return player; }

    /**
     * Replaces whatever was playing; prepare has to come before play for the new item to load.
     */
    public void play(String url) {
        player.setMediaItem(MediaItem.fromUri(url));
        player.prepare();
        player.play();
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        if (callback == null) return;
        // Idle and ended states are not reported.
        if (state == Player.STATE_BUFFERING) callback.onIsBuffering(true);
        else if (state == Player.STATE_READY) callback.onIsReady(true);
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        if (callback != null) callback.onError(error.getMessage());
    }

    public void onStart() { player.play(); }

    public void onStop() { player.pause(); }

    /**
     * The player cannot be used after this, so the controller is finished too.
     */
    public void release() { player.release(); }
}
