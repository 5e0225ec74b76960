/*
 * Wraps one MediaPlayer at a time inside a full-size SurfaceView and reports state changes through
 * a single listener. start() discards any previous player, sets the URL as data source and
 * prepares it asynchronously; onPrepared applies the mute setting and plays unless a pause was
 * asked for meanwhile. The surface callback attaches or detaches the display as the surface comes
 * and goes, so start() may run before the surface exists. The flags prepared, started and paused
 * gate pause(), resume() and the getters, and release() clears the first two.
 */
package sdk.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

/**
 * Plays a video URL with MediaPlayer on a SurfaceView and tells its state: -1 error, 2 playing,
 * 3 resumed, 4 paused, 5 completed. Calls after release do nothing.
 */
public class VideoPlayer extends FrameLayout {

    public static final int STATE_ERROR = -1;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_RESUMED = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_COMPLETED = 5;

    public interface PlayStateListener {
        void onPlayStateChanged(int state);
    }

    public MediaPlayer player;
    public PlayStateListener listener;
    public String url;
    /**
     * Set by onPrepared and cleared by release; pause, resume and the getters touch the player
     * only when it is true.
     */
    public boolean prepared;
    public boolean started;
    /**
     * Records a pause request even before preparation; release does not clear it, so a pause
     * before start keeps the next player from auto-playing until resume.
     */
    public boolean paused;
    public boolean mute;
    public final SurfaceView surfaceView;

    public VideoPlayer(Context context) {
        super(context);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (player != null) {
                    player.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (player != null) {
                    player.setDisplay(null);
                }
            }
        });
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPlayStateListener(PlayStateListener listener) {
        this.listener = listener;
    }

    /** Prepares the URL and plays it once ready; the playing state comes then. */
    public void start() {
        // Drops any earlier player first so each start works on a fresh MediaPlayer.
        release();
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                applyVolume();
                if (!paused) {
                    play(STATE_PLAYING);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                tell(STATE_COMPLETED);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                tell(STATE_ERROR);
                // Returning true marks the error handled, so MediaPlayer does not go on to call
                // the completion listener.
                return true;
            }
        });
        try {
            player.setDataSource(url);
            // Only a valid surface can be attached now; otherwise surfaceCreated attaches it
            // later.
            if (surfaceView.getHolder().getSurface() != null && surfaceView.getHolder().getSurface().isValid()) {
                player.setDisplay(surfaceView.getHolder());
            }
            player.prepareAsync();
        } catch (Exception e) {
            // told later, as MediaPlayer tells its errors, so the caller has set up its screen first
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    tell(STATE_ERROR);
                }
            });
        }
    }

    /**
     * Assumes a prepared player; its callers, onPrepared and resume, ensure that first.
     */
    public final void play(int state) {
        player.start();
        paused = false;
        started = true;
        tell(state);
    }

    public void pause() {
        if (player != null && prepared && player.isPlaying()) {
            player.pause();
            paused = true;
            tell(STATE_PAUSED);
        } else {
            // Not yet playing: the request is still remembered so onPrepared will not start
            // playback.
            paused = true;
        }
    }

    public void resume() {
        if (player != null && prepared && paused) {
            // Reports PLAYING if playback never began, as after a pause requested before
            // preparation, and RESUMED otherwise.
            play(started ? STATE_RESUMED : STATE_PLAYING);
        }
        // Cleared even when nothing was resumed, so a player still preparing will start on its
        // own.
        paused = false;
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        started = false;
    }

    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
        applyVolume();
    }

    public final void applyVolume() {
        if (player != null) {
            float volume = mute ? 0f : 1f;
            player.setVolume(volume, volume);
        }
    }

    /** In milliseconds; 0 until prepared. */
    public int getDuration() {
        return player != null && prepared ? player.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return player != null && prepared ? player.getCurrentPosition() : 0;
    }

    public final void tell(int state) {
        if (listener != null) {
            listener.onPlayStateChanged(state);
        }
    }
}
