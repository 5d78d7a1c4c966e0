/*
 * Plays a video through Android's MediaPlayer and copies each decoded frame into an OpenGL texture
 * supplied by the caller. openVideo finds the source as an asset or, failing that, as a file path
 * or URL, then prepares it asynchronously. setTexture uses native code to create a video texture
 * and an FBO around the destination texture, and makes a SurfaceTexture on that video texture the
 * player's output. Frame callbacks only raise a flag under a shared lock; update, run on the GL
 * thread, takes the newest frame and copies it. When playback completes, it restarts and a
 * listener is notified.
 */
package com.jalvolix.videoplayer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

public class VideoPlayer {

    static final String TAG = VideoPlayer.class.getSimpleName();

    public static final int STATE_NONE = 0;
    public static final int STATE_READY = 1;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_PAUSE = 3;
    public static final int STATE_DESTROYED = 4;

    public static final int STATE_ERROR = 100;

    private Context context = null;
    private MediaPlayer mediaPlayer = null;
    private String path = "";
    private int videoWidth = 0, videoHeight = 0;
    private int videoTextureId = 0, fboId = 0;
    private SurfaceTexture surfaceTexture = null;
    /**
     * Guards mediaPlayer, surfaceTexture and isTexUpdated, which are touched by both the
     * MediaPlayer and SurfaceTexture callback threads and the GL thread.
     */
    private ReentrantLock surfaceTextureLock = new ReentrantLock();
    /**
     * Set by the frame callback and cleared by update, so several frames arriving between updates
     * collapse into one copy.
     */
    private boolean isTexUpdated = false;
    /**
     * Turns true after the first frame is copied and is never reset here.
     */
    private boolean isTextureDrawable = false;
    private int state = STATE_NONE;

    private VideoCompletionListener videoCompletionListener;

    static {
        System.loadLibrary("VideoPlayer");
    }

    public interface VideoCompletionListener {
        void onComplete();
    }

    public VideoPlayer(Context context) {
        Log.i(TAG, "Construct Video Player");
        this.context = context;
    }

    /**
     * Returns false without change if a player already exists, so destroy must run before opening
     * another video. A true result means only that preparation started; readiness shows later as
     * STATE_READY.
     */
    public boolean openVideo(String path) {
        if (mediaPlayer != null) {
            Log.w(TAG, "Video Player has a MediaPlayer already :" + path);
            return false;
        }
        this.path = path;
        mediaPlayer = new MediaPlayer();

        try {
            AssetFileDescriptor afd = context.getAssets().openFd(path);
            // From API 24 the AssetFileDescriptor can be passed whole; older levels need the
            // descriptor with its offset and length, because the asset may sit inside a larger
            // file.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mediaPlayer.setDataSource(afd);
            } else {
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
        } catch (IOException e) {
            Log.w(TAG, "Not found video from asset :" + path);
            try {
                mediaPlayer.setDataSource(path);
            } catch (IOException e1) {
                e1.printStackTrace();

                // The player is released and nulled here, so a later openVideo call can try again.
                setState(STATE_ERROR);
                Log.e(TAG, "Not found video from Url or Sdcard : " + path);
                mediaPlayer.release();
                mediaPlayer = null;
                return false;
            }
        }

        mediaPlayer.setOnPreparedListener(onPreparedListener);
        mediaPlayer.setOnErrorListener(onErrorListener);
        mediaPlayer.setOnCompletionListener(onCompletionListener);
        mediaPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);

        // Returns at once, so videoWidth and videoHeight stay 0 until onPrepared runs.
        mediaPlayer.prepareAsync();

        return true;
    }

    /**
     * Creates GL objects through native calls, so it needs the GL thread with a current context,
     * and it does nothing before openVideo.
     */
    public void setTexture(int destTexId) {
        surfaceTextureLock.lock();
        if (mediaPlayer != null) {
            videoTextureId = initVideoTexture();
            fboId = initFBO(destTexId);

            surfaceTexture = new SurfaceTexture(videoTextureId);
            mediaPlayer.setSurface(new Surface(surfaceTexture));
            surfaceTexture.setOnFrameAvailableListener(onFrameAvailableListener);
        }
        surfaceTextureLock.unlock();
    }

    public void start() {
        surfaceTextureLock.lock();
        try {
            if (mediaPlayer != null) {
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                    setState(STATE_PLAYING);
                } else {
                    Log.i(TAG, "Video is already playing:" + path);
                }
            } else {
                Log.e(TAG, "You should call openVideo() first");
            }
        } finally {
            surfaceTextureLock.unlock();
        }
    }

    /**
     * Meant to run once per rendered frame on the GL thread. It returns 0 when no new frame
     * arrived; otherwise it returns the SurfaceTexture timestamp, which is in nanoseconds.
     */
    public long update() {
        long timeStamp = 0;

        surfaceTextureLock.lock();
        if (isTexUpdated) {
            // Latches the newest frame into the video texture; this must happen before the copy so
            // the FBO receives the current image.
            surfaceTexture.updateTexImage();
            copyTexture(fboId, videoTextureId, videoWidth, videoHeight);

            isTexUpdated = false;
            isTextureDrawable = true;

            timeStamp = surfaceTexture.getTimestamp();
        }
        surfaceTextureLock.unlock();

        return timeStamp;
    }

    /**
     * Seeking happens only while playing, so calls made when paused or just prepared are ignored.
     */
    public void setPosition(int position) {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.seekTo(position);
        }
    }

    public int getCurrentPosition() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }

    public int getDuration() {
        if (mediaPlayer != null) {
            return mediaPlayer.getDuration();
        } else {
            return 0;
        }
    }

    public void setOnCompletionListener(VideoCompletionListener listener) {
        videoCompletionListener = listener;
    }

    public void pause() {
        surfaceTextureLock.lock();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                setState(STATE_PAUSE);
                Log.i(TAG, "Pause video");
            }
        } else {
            Log.e(TAG, "You have not opened a video");
        }
        surfaceTextureLock.unlock();
    }

    public void destroy() {
        surfaceTextureLock.lock();
        if (mediaPlayer != null) {
            // Resets the player before releasing it, and clears the field under the lock so update
            // and the callbacks see a consistent state.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            setState(STATE_DESTROYED);
        } else {
            Log.e(TAG, "You have not opened a video");
        }
        surfaceTextureLock.unlock();
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public boolean isTextureDrawable() {
        return isTextureDrawable;
    }

    private SurfaceTexture.OnFrameAvailableListener onFrameAvailableListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // May run on a thread other than the GL thread, so it only sets the flag and leaves
            // the texture work to update.
            surfaceTextureLock.lock();

            isTexUpdated = true;

            surfaceTextureLock.unlock();
        }
    };

    private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Reads the size from the field, which holds the same player as mp.
            videoWidth = mediaPlayer.getVideoWidth();
            videoHeight = mediaPlayer.getVideoHeight();

            setState(STATE_READY);
            Log.e(TAG, "Video is prepared:" + path);
        }
    };

    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Restarting here makes the video loop; state stays STATE_PLAYING and the listener
            // runs after the restart.
            mp.start();
            Log.i(TAG, "onCompletion" + path);
            if(videoCompletionListener != null) {
                videoCompletionListener.onComplete();
            }
        }
    };

    private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            setState(STATE_ERROR);
            Log.e(TAG, path + ": onError:" + what + " " + extra);
            // Returning true marks the error handled, so MediaPlayer skips onCompletion.
            return true;
        }
    };

    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            Log.i(TAG, path + ": onBufferingUpdate percent:" + percent);
        }
    };

    /**
     * Synchronized together with getState, so callback threads and callers see the latest value.
     */
    private synchronized void setState(int state) {
        this.state = state;
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * Native helpers from the library loaded in the static block; initFBO binds destTexId as the
     * copy target and returns the FBO id.
     */
    private native int initFBO(int destTexId);

    private native int initVideoTexture();

    /**
     * Draws the video texture into the FBO at the full video size, which is 0 by 0 until
     * preparation finishes.
     */
    private native void copyTexture(int fboId, int textureId, int width, int height);
}
