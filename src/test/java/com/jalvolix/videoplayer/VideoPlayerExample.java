/*
 * Drives one VideoPlayer through open, prepare, three frames, a seek, pause and destroy, and
 * prints its state, times and the destination's corner pixel at each step instead of asserting.
 */
package com.jalvolix.videoplayer;

import static com.jalvolix.videoplayer.GameStandIn.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Plays -Dvideo (default: the asset clip.mp4) as a game's render thread does. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerExample {
    @Test
    public void play() throws Exception {
        String name = System.getProperty("video", "clip.mp4");
        Context context = RuntimeEnvironment.getApplication();
        // clip.mp4 is always added, so the default name opens. Another -Dvideo name is served from
        // an asset or a file, and otherwise its open fails.
        addAsset(context, "clip.mp4");
        addVideo(context, name);
        makeContextCurrent();
        // Opaque red, so the printed pixel shows whether a frame was copied.
        int dest = texture(0xff0000ff);

        VideoPlayer player = new VideoPlayer(context);
        boolean opened = player.openVideo(name);
        System.out.println("openVideo(" + name + ") = " + opened + ", state " + player.getState());
        // A failed open has already printed its state, and nothing else can run.
        if (!opened) {
            return;
        }
        // Preparation completes here, so the size is known.
        runFor(0);
        System.out.println("prepared: " + player.getVideoWidth() + "x" + player.getVideoHeight());
        player.setTexture(dest);
        player.start();
        // Each frame advances playback by 40 ms, then announces a frame before update copies it.
        for (int frame = 1; frame <= 3; frame++) {
            runFor(40);
            newFrame(player);
            long timestamp = player.update();
            System.out.printf("frame %d: state %d, %d/%d ms, timestamp %d, pixel %08x%n", frame, player.getState(),
                    player.getCurrentPosition(), player.getDuration(), timestamp, pixel(dest));
        }
        // Seeks to 500 of the 1000 ms.
        player.setPosition(player.getDuration() / 2);
        runFor(0);
        System.out.println("seek: state " + player.getState() + ", " + player.getCurrentPosition() + " ms");
        player.pause();
        System.out.println("pause: state " + player.getState());
        player.destroy();
        System.out.println("destroy: state " + player.getState());
    }
}
