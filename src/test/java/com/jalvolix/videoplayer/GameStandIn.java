/*
 * Gives a VideoPlayer a device to run against under Robolectric: an EGL context current on the
 * calling thread, single-colour textures with a corner read-back, shadow MediaPlayer data sources,
 * and frame-available events. Tests call addAsset and addVideo before opening a video,
 * makeContextCurrent before texture or pixel, and newFrame before the player's update. The static
 * shadow field holds the shadow of the last MediaPlayer created after addVideo, so tests can fire
 * its callbacks. runFor advances the main looper, which is where the shadow's preparation, seeks
 * and completions take effect.
 */
package com.jalvolix.videoplayer;

import static android.os.Looper.getMainLooper;
import static org.lwjgl.egl.EGL13.*;
import static org.lwjgl.opengles.GLES20.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.*;

import android.content.Context;
import android.graphics.SurfaceTexture;

import org.lwjgl.BufferUtils;
import org.lwjgl.PointerBuffer;
import org.lwjgl.egl.EGL;
import org.lwjgl.opengles.GLES;
import org.lwjgl.system.JNI;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.*;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.*;

/**
 * Stand-in for the game and the device under VideoPlayer: Mesa's GL context on this (render)
 * thread, textures, assets and files for ShadowMediaPlayer, and new frames.
 */
class GameStandIn {
    /**
     * WIDTH and HEIGHT size every test texture and are also the video size the shadow reports;
     * DURATION is the length in ms of every served video.
     */
    static final int WIDTH = 64, HEIGHT = 48, DURATION = 1000;
    /**
     * Set by addVideo's create listener, so it is null until a MediaPlayer is created after
     * addVideo.
     */
    static ShadowMediaPlayer shadow;

    static void makeContextCurrent() {
        // Mesa's surfaceless platform; LWJGL's eglGetPlatformDisplay refuses native display 0.
        long display = JNI.callPPP(0x31DD, 0L, 0L, EGL.getCapabilities().eglGetPlatformDisplay);
        // The returned EGL version numbers are discarded.
        eglInitialize(display, new int[1], new int[1]);
        PointerBuffer config = BufferUtils.createPointerBuffer(1);
        // Only the first matching config is kept, because the buffer holds one pointer.
        eglChooseConfig(display, new int[] {EGL_SURFACE_TYPE, EGL_PBUFFER_BIT, EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL_NONE}, config, new int[1]);
        // The context is bound with no draw or read surface, so every read goes through a
        // framebuffer object, as pixel shows.
        eglMakeCurrent(display, 0, 0, eglCreateContext(display, config.get(0), 0, new int[] {EGL_CONTEXT_CLIENT_VERSION, 2, EGL_NONE}));
        // This must follow eglMakeCurrent, because it loads entry points for the current context;
        // each call sets up a new context.
        GLES.createCapabilities();
    }

    /** A texture of one colour, 0xAABBGGRR as GL reads it from memory. */
    static int texture(int rgba) {
        int[] pixels = new int[WIDTH * HEIGHT];
        Arrays.fill(pixels, rgba);
        // The new texture is left bound to GL_TEXTURE_2D.
        int id = glGenTextures();
        glBindTexture(GL_TEXTURE_2D, id);
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, WIDTH, HEIGHT, 0, GL_RGBA, GL_UNSIGNED_BYTE, pixels);
        return id;
    }

    /** The texture's far corner pixel. */
    static int pixel(int texture) {
        // With no window surface, the texture has to be attached to a bound framebuffer before it
        // can be read.
        glBindFramebuffer(GL_FRAMEBUFFER, glGenFramebuffers());
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, texture, 0);
        int[] pixel = new int[1];
        // The far corner is (63, 47).
        glReadPixels(WIDTH - 1, HEIGHT - 1, 1, 1, GL_RGBA, GL_UNSIGNED_BYTE, pixel);
        return pixel[0];
    }

    /** Announces a new frame as the decoder does. */
    static void newFrame(VideoPlayer player) {
        // The private surfaceTexture is passed through a weak reference to SurfaceTexture's static
        // event hook.
        callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(getField(player, "surfaceTexture"))));
        // A zero run delivers the frame-available callback now, so a following update sees the
        // frame.
        runFor(0);
    }

    /** Runs the main looper, where MediaPlayer plays and calls back, for ms. */
    static void runFor(int ms) {
        // With 0 ms, only tasks already due are run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Serves a video as a device does (asset, else file, else fails); wrong-state calls throw. */
    static void addVideo(Context context, String name) throws IOException {
        // The listener covers every later MediaPlayer, including the one VideoPlayer creates; each
        // addVideo call replaces it.
        ShadowMediaPlayer.setCreateListener((player, created) -> {
            setField(created, "videoWidth", WIDTH);
            setField(created, "videoHeight", HEIGHT);
            // With ASSERT, wrong-state calls throw AssertionError, which the tests expect.
            created.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            shadow = created;
        });
        DataSource source;
        try {
            // openFd succeeds only for an asset that addAsset registered.
            source = DataSource.toDataSource(context.getAssets().openFd(name));
        } catch (IOException e) {
            source = DataSource.toDataSource(name);
            // When the name is neither an asset nor a file, the openFd exception is stored for
            // that source, so setting it on the player throws.
            if (!new File(name).exists()) {
                ShadowMediaPlayer.addException(source, e);
                return;
            }
        }
        // The 0 is the preparation delay, so preparation finishes on the next looper run.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    }

    /** Adds an empty asset as an APK holds it: a stored zip entry added to the AssetManager. */
    static void addAsset(Context context, String name) throws IOException {
        // AssetManager looks up APK assets under the assets/ directory.
        ZipEntry entry = new ZipEntry("assets/" + name);
        // A STORED entry needs its size and CRC before putNextEntry; for empty data both are 0.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(0);
        entry.setCrc(0);
        File apk = File.createTempFile("assets", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(entry);
        }
        // Registering the temp APK lets openFd find the entry.
        context.getAssets().addAssetPath(apk.getPath());
    }
}
