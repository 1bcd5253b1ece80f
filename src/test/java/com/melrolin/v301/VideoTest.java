/*
 * Plays an .imp file containing a video object and checks the video component's bounds, its frames
 * on screen, that pausing holds the frame, the advance once the video ends and the component's
 * removal; a second test checks that a missing file shows nothing at the object's place. play
 * starts the harness and then copies video.avi from the test resources into its directory.
 */
package com.melrolin.v301;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Test;

public class VideoTest
{
    Harness h;

    @After
    public void close()
    {
        h.close();
    }

    Harness play(ImpWriter w) throws Exception
    {
        h = Harness.play(w);
        // The file is copied only after playback starts; in the first test the video opens on
        // frame 2, after a click on frame 1.
        Files.copy(Paths.get("src/test/resources/video.avi"), new File(h.dir, "video.avi").toPath());
        return h;
    }

    @Test
    public void aVideoPlaysAtItsObjectWaitsPausesAndIsRemovedOnReset() throws Exception
    {
        ImpWriter w = new ImpWriter().video(1, 64, 48, "video.avi").stage(120, 80, 0, 0, 0xff);
        w.ops.u8(21).var(0);
        w.frame().place(1, 1, 20, 10).ops.u8(28).u8(1).u8(0);
        w.frame().ops.u8(2).var(1);
        h = play(w.frame().stop());
        h.waitFrame(1);
        h.click(100, 70);
        h.waitFor("the video", () -> h.player.getVideo(1) != null && h.player.getVideo(1).isPlaying());
        ImVi video = h.player.getVideo(1);
        // The bounds match the object's place at (20, 10) and the video's 64x48 size.
        assertEquals(new Rectangle(20, 10, 64, 48), video.getBounds());
        h.waitFor("its first frames", () -> h.screen(50, 40) == 0xff0000);
        // (18, 40) lies 2 pixels left of the video and must still show the blue stage.
        assertEquals("the object's place only", 0xff, h.screen(18, 40));
        h.player.paused = true;
        h.waitFor("paused", () -> !video.isPlaying());
        h.player.sleep(2500);
        // Still on frame 2 after 2.5 s paused, because the frame waits for the video.
        assertEquals("waits while paused", 2, h.player.curTime);
        h.player.paused = false;
        h.waitFor("its last frames", () -> h.screen(50, 40) == 0xff00);
        h.waitFor("the end and the next frame", () -> h.player.curTime == 3);
        // A component count of 0 means the video's component has been taken off the player.
        h.waitFor("removed on reset", () -> h.player.getComponentCount() == 0);
    }

    @Test
    public void aVideoThatCannotPlayLeavesItsObjectEmpty() throws Exception
    {
        ImpWriter w = new ImpWriter().video(1, 64, 48, "missing.avi").shape(2, 7, 10, 10).stage(120, 80, 0, 0, 0xff);
        w.place(1, 1, 20, 10).place(2, 2, 100, 60).colour(2, 0xff00).ops.u8(28).u8(1).u8(0);
        h = play(w.frame().stop());
        h.waitFrame(2);
        // Object 2's green square at (100, 60) still draws, so playback went on past the failed
        // video.
        assertEquals(0xff00, h.pixel(105, 65));
        for(Component c : h.player.getComponents())
            assertFalse(c.isVisible() && c.getBounds().intersects(new Rectangle(20, 10, 64, 48)));
        assertTrue(h.player.getVideo(1) == null || !h.player.getVideo(1).isPlaying());
    }
}
