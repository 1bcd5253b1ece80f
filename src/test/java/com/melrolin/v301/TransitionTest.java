/*
 * Checks frame transitions and object effects on screen: each listed transition must end showing
 * the new frame's colour, a slow wipe must show new and old halves mid-way, and each listed object
 * effect, forward and reversed, must pass through partial states before ending with the object
 * fully shown or hidden. A three-image flip-book must then cycle. assertShows compares a Robot
 * screen capture against one colour, and green counts green pixels over object 1's area.
 */
package com.melrolin.v301;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import org.junit.After;
import org.junit.Test;

public class TransitionTest
{
    /**
     * Transition ids under test; gaps such as 26, 28 and 38..46 are not exercised.
     */
    static final int[] TRANSITIONS = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22,
        23, 24, 25, 27, 29, 30, 31, 32, 33, 34, 35, 36, 37, 47, 48, 49, 51, 53, 55, 56, 57, 58, 59, 60, 61, 62,
        63, 64, 65, 66, 67, 68};
    /**
     * Colours of the three flip-book images, red, blue and white, as 0xRRGGBB.
     */
    static final int[] FLIP = {0xff0000, 0xff, 0xffffff};
    Harness h;

    @After
    public void close()
    {
        h.close();
    }

    /** What the window shows, but for the rows of the notice drawn across its middle. */
    void assertShows(int rgb, String what) throws Exception
    {
        // Waits until no transition is active and no render is running before capturing.
        h.waitFor("the end of " + what, () -> h.player.transitionId == 0 && !h.player.rendering);
        h.player.sleep(30);
        Point at = h.player.getLocationOnScreen();
        // Robot reads real screen pixels, so the window must be visible and unobscured over its
        // 160x120 area.
        BufferedImage shot = new Robot().createScreenCapture(new Rectangle(at.x, at.y, 160, 120));
        for(int y = 0; y < 120; y++)
            for(int x = 0; y < 30 || y > 62 ? x < 160 : false; x++)
                assertEquals(what + " at " + x + "," + y, rgb, shot.getRGB(x, y) & 0xffffff);
    }

    @Test
    public void everyTransitionEndsOnTheNewFrame() throws Exception
    {
        ImpWriter w = new ImpWriter().stage(160, 120, 0xff, 0, 0);
        w.ops.u8(11).var(3);
        w.frame();
        for(int i = 0; i < TRANSITIONS.length; i++)
            w.ops.u8(18).u8(i % 2 == 0 ? 0 : 0xff).u8(0).u8(i % 2 == 0 ? 0xff : 0).u8(i % 3 == 0 ? 25 : 19)
                .u8(TRANSITIONS[i]).var(60).u8(17);
        h = Harness.play(w.stop());
        for(int i = 0; i < TRANSITIONS.length; i++) {
            // Frame 1 holds the opening ops, so transition i plays on frame i + 2.
            int frame = i + 2;
            int rgb = i % 2 == 0 ? 0xff : 0xff0000;
            h.waitFor("frame " + frame, () -> h.player.curTime == frame && h.pixel(0, 0) == rgb);
            assertShows(i % 2 == 0 ? 0xff : 0xff0000, "transition " + TRANSITIONS[i]);
        }
    }

    @Test
    public void aFrameThatChangesTheBackgroundWipesInSteps() throws Exception
    {
        ImpWriter w = new ImpWriter().stage(160, 120, 0xff, 0, 0);
        w.ops.u8(21).var(0);
        // The assertions treat this as transition 1 running slowly enough that 1000 ms later the
        // left edge is new and the right edge still old.
        w.frame().ops.u8(18).u8(0).u8(0).u8(0xff).u8(19).u8(1).var(2000);
        h = Harness.play(w.stop());
        h.waitFrame(1);
        h.click(0, 0);
        // the event thread is busy as the frame starts, as a busy host's is
        java.awt.EventQueue.invokeAndWait(() -> h.player.sleep(500));
        h.waitFor("the wipe", () -> h.player.transitionId == 1);
        h.player.sleep(1000);
        assertEquals("mid-way the new frame on the left", 0xff, h.screen(0, 0));
        assertEquals("and the old one on the right", 0xff0000, h.screen(159, 0));
        assertShows(0xff, "the wipe");
    }

    /**
     * Counts pure green pixels in the 40x40 square from (60, 40) to (99, 79), where object 1 sits;
     * 1600 means fully shown.
     */
    int green()
    {
        int n = 0;
        for(int y = 40; y < 80; y++)
            for(int x = 60; x < 100; x++)
                if(h.pixel(x, y) == 0xff00)
                    n++;
        return n;
    }

    @Test
    public void objectEffectsPlayInStepsAndTheFlipBookCycles() throws Exception
    {
        int[] effects = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 23, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 47, 48, 49,
            53, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66};
        ImpWriter w = new ImpWriter().shape(1, 7, 40, 40).stage(160, 120, 0, 0, 0);
        for(int i = 0; i < 3; i++)
            w.image(5 + i, 2, PlayTest.picture(BufferedImage.TYPE_INT_RGB, 20, 20, ~0 << 24 | FLIP[i], ~0 << 24 | FLIP[i]), "png");
        w.ops.u8(11).var(50);
        for(int i = 0; i < effects.length * 2; i++) {
            w.ops.u8(2).var(1);
            // Even i write op 37 and odd i op 38, which the checks treat as the effect and its
            // reverse, one frame each.
            w.place(1, 1, 60, 40).colour(1, 0xff00).ops.u8(i % 2 == 0 ? 37 : 38).var(1).var(effects[i / 2]).var(12);
            w.ops.u8(21).var(0);
            w.frame();
        }
        // Object 2 at (10, 10) is the flip-book over images 5..7; pixel (15, 15) samples it.
        w.place(2, 5, 10, 10).ops.u8(39).var(2).var(1).var(3);
        h = Harness.play(w.stop());
        for(int i = 0; i < effects.length * 2; i++) {
            int effect = effects[i / 2];
            String what = (i % 2 == 0 ? "effect " : "reversed effect ") + effect;
            // The effect frames start at 1, so step i plays on frame i + 1.
            int frame = i + 1;
            h.waitFor(what, () -> h.player.curTime == frame && h.player.backBuffer != null);
            boolean[] steps = new boolean[1];
            h.waitFor("the end of " + what, () -> {
                int n = green();
                int c = h.pixel(80, 60);
                // steps latches true once any poll sees a partial green count, or a centre pixel
                // that is neither green nor black.
                steps[0] |= n > 0 && n < 1600 || c != 0xff00 && c != 0;
                // objects[1].ints[47] reaching 0 is taken as the effect's end.
                return h.player.objects[1].ints[47] == 0 && !h.player.rendering;
            });
            h.player.sleep(50);
            assertTrue(what + " in steps", steps[0]);
            // Effect 48 is checked only forward, for fewer than 100 green pixels.
            if(effect == 48)
                assertTrue("zoomed out", i % 2 == 1 || green() < 100);
            else if(i % 2 == 0)
                assertTrue(what + " shows the object whole", green() == 1600 && h.box(0xff00)[2] == 100);
            else
                assertTrue(what + " hides it (a box keeps a pixel)", green() <= 1 && h.pixel(70, 50) == 0);
            // Clicks away from the object to move on to the next frame.
            h.click(150, 110);
        }
        int[] seen = new int[4];
        long end = System.currentTimeMillis() + 3000;
        while(System.currentTimeMillis() < end) {
            int c = h.pixel(15, 15);
            // k picks red, blue or white, or 3 for any other colour; seen[3] keeps the last colour
            // plus one, so a colour counts again only after another colour has shown.
            int k = c == 0xff0000 ? 0 : c == 0xff ? 1 : c == 0xffffff ? 2 : 3;
            if(k < 3 && seen[3] != k + 1) {
                seen[k]++;
                seen[3] = k + 1;
            }
            h.player.sleep(5);
        }
        // Each colour must come up at least twice within 3 seconds, so the images repeat in turn.
        assertTrue("flip-book layers in turn, again and again", seen[0] >= 2 && seen[1] >= 2 && seen[2] >= 2);
    }
}
