package com.jalvolix.videoplayer;

import static com.jalvolix.videoplayer.GameStandIn.*;
import static com.jalvolix.videoplayer.VideoPlayer.*;
import static org.junit.Assert.*;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    /**
     * In the 0xAABBGGRR layout, RED is opaque red (the starting texture) and BLACK is opaque
     * black, which a copied frame reads back as.
     */
    private static final int RED = 0xff0000ff, BLACK = 0xff000000;

    private final Context context = RuntimeEnvironment.getApplication();
    private final VideoPlayer player = new VideoPlayer(context);

    @Before
    public void addClip() throws Exception {
        addAsset(context, "clip.mp4");
        addVideo(context, "clip.mp4");
    }

    /**
     * openVideo returns before preparation; the zero-delay prepare finishes during runFor(0).
     */
    private void openClip() {
        assertTrue(player.openVideo("clip.mp4"));
        runFor(0);
    }

    @Test
    public void opensAssetAndIsReadyOncePrepared() {
        assertTrue(player.openVideo("clip.mp4"));
        assertEquals(STATE_NONE, player.getState());
        // Before the looper runs, start reaches an unprepared MediaPlayer, and the ASSERT
        // behaviour throws.
        assertThrows(AssertionError.class, player::start);
        // openVideo must not leave this lock held.
        assertFalse(((ReentrantLock) getField(player, "surfaceTextureLock")).isLocked());
        runFor(0);
        assertEquals(STATE_READY, player.getState());
        assertEquals(WIDTH, player.getVideoWidth());
        assertEquals(HEIGHT, player.getVideoHeight());
        assertTrue(ShadowLog.getLogsForTag(TAG).stream().anyMatch(log -> log.msg.equals("Video is prepared:clip.mp4")));
        // A player that already holds a video refuses a second open.
        assertFalse(player.openVideo("clip.mp4"));
    }

    @Test
    public void opensFileWhenNoAssetHasTheNameAndFailsWhereNothingOpens() throws Exception {
        // The empty temp file exists, so addVideo serves it as a file.
        String file = File.createTempFile("video", ".mp4").getPath();
        addVideo(context, file);
        assertTrue(player.openVideo(file));

        // nowhere.mp4 is neither an asset nor a file, so its source carries the openFd exception.
        addVideo(context, "nowhere.mp4");
        VideoPlayer failed = new VideoPlayer(context);
        assertFalse(failed.openVideo("nowhere.mp4"));
        assertEquals(STATE_ERROR, failed.getState());
        // After the error, the same player opens a valid video.
        assertTrue(failed.openVideo("clip.mp4"));
    }

    @Test
    public void updateCopiesEachNewFrameIntoTheCallersTexture() {
        openClip();
        assertFalse(player.isTextureDrawable());
        // The second pass runs in a new GL context.
        for (int pass = 0; pass < 2; pass++) {
            // The fresh context comes with a fresh destination id.
            makeContextCurrent();
            int dest = texture(RED);
            player.setTexture(dest);
            // With no new frame, update returns 0 and leaves the red pixels untouched.
            assertEquals(0, player.update());
            assertEquals(RED, pixel(dest));

            newFrame(player);
            player.update();
            assertEquals(BLACK, pixel(dest));
            assertTrue(player.isTextureDrawable());
        }
    }

    @Test
    public void startsPausesAndSeeksOnlyWhilePlaying() {
        openClip();
        assertEquals(DURATION, player.getDuration());
        player.setPosition(500);
        // A seek before start is ignored, so the position stays 0.
        assertEquals(0, player.getCurrentPosition());

        player.start();
        assertEquals(STATE_PLAYING, player.getState());
        player.setPosition(500);
        runFor(0);
        // While playing, the seek takes effect once the looper runs.
        assertEquals(500, player.getCurrentPosition());

        player.pause();
        assertEquals(STATE_PAUSE, player.getState());
        player.setPosition(100);
        // After pause, the seek to 100 is ignored and the position stays at 500.
        assertEquals(500, player.getCurrentPosition());
    }

    @Test
    public void restartsAtTheEndAndTellsTheListenerEachPass() {
        AtomicInteger passes = new AtomicInteger();
        player.setOnCompletionListener(passes::incrementAndGet);
        openClip();
        player.start();
        for (int pass = 1; pass <= 2; pass++) {
            // Each run covers one full pass; the listener count rises and the state stays PLAYING,
            // so playback restarts.
            runFor(DURATION);
            assertEquals(pass, passes.get());
            assertEquals(STATE_PLAYING, player.getState());
        }
    }

    @Test
    public void playerErrorSetsErrorState() {
        // An error must not count as completion.
        player.setOnCompletionListener(() -> fail());
        openClip();
        shadow.invokeErrorListener(1, 0);
        assertEquals(STATE_ERROR, player.getState());
        // destroy must still work after an error.
        player.destroy();
    }

    @Test
    public void destroyAllowsAnotherOpen() {
        openClip();
        player.destroy();
        assertEquals(STATE_DESTROYED, player.getState());
        // After destroy, the duration reads 0.
        assertEquals(0, player.getDuration());
        assertTrue(player.openVideo("clip.mp4"));
    }
}
