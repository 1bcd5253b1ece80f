/*
 * Checks frame timing and navigation: ops that run several frames at once, a pause measured in
 * seconds and a jump ahead; waiting for a click or a key and the default action seeking forward
 * and back; and, with playback stopped, the player's rectangle helpers and label lookup. Times
 * come from the wall clock around waitFor polling, so they are checked only as lower bounds.
 */
package com.melrolin.v301;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import org.junit.After;
import org.junit.Test;

public class TimingTest
{
    Harness h;

    @After
    public void close()
    {
        h.close();
    }

    @Test
    public void severalFramesAtOnceAPauseInSecondsAndGoToAFrame() throws Exception
    {
        ImpWriter w = new ImpWriter().stage(50, 50, 0, 0, 0);
        // Ops only; the assertions below take them to mean frames 2..6 at once, a multi-frame
        // wait, a pause of a second and a jump to frame 10.
        w.ops.u8(11).var(10).u8(17).u8(13).var(5).u8(21).var(1).u8(17).u8(3).var(10).u8(17).u8(27);
        h = Harness.play(w.stop());
        h.waitFor("frame 1", () -> h.player.curTime == 1);
        h.waitFor("frames 2 to 6 at once", () -> h.player.curTime == 6);
        long six = System.currentTimeMillis();
        h.waitFor("frame 7", () -> h.player.curTime == 7);
        long seven = System.currentTimeMillis();
        assertTrue("five frames long: " + (seven - six), seven - six >= 430);
        h.waitFor("frame 10 by op 3", () -> h.player.curTime == 10);
        assertTrue("a second's pause: " + (System.currentTimeMillis() - seven), System.currentTimeMillis() - seven >= 1000);
        // Playback is expected to have finished once frame 10 is reached.
        assertTrue(h.player.finished);
    }

    @Test
    public void waitsForAClickOrAKeyAndTheDefaultActionSeeksBackAndForth() throws Exception
    {
        ImpWriter w = new ImpWriter().shape(1, 7, 20, 20).stage(50, 50, 0, 0, 0).label("back", 1);
        w.ops.u8(21).var(0).u8(17).u8(21).var(0).u8(17).u8(26).str("#5").u8(27).u8(27);
        // The assertions expect the green object at (15, 15) once frame 5 shows, and expect it to
        // be gone after seeking back to frame 1.
        w.place(1, 1, 10, 10).colour(1, 0xff00).ops.u8(26).str("*BACK");
        h = Harness.play(w.stop());
        h.waitFrame(1);
        // (45, 45) is outside the object at 10..29, so the click lands only on the stage.
        h.click(45, 45);
        h.waitFrame(2);
        h.key(KeyEvent.VK_A, 'a');
        h.waitFrame(3);
        h.key(KeyEvent.VK_SPACE, ' ');
        h.waitFrame(5);
        assertEquals(0xff00, h.pixel(15, 15));
        h.click(45, 45);
        h.waitFrame(1);
        assertEquals("undone by seeking back", 0, h.pixel(15, 15));
    }

    @Test
    public void rectanglesAndLabelLookUp() throws Exception
    {
        ImpWriter w = new ImpWriter().stage(50, 50, 0, 0, 0).label("a", 2).label("b", 4).label("c", 6);
        h = Harness.play(w.frame().frame().frame().stop());
        h.waitFrame(4);
        h.player.stop();
        ImPlayer p = h.player;
        ImList a = p.newCoordList(), b = p.newCoordList(), r = p.newCoordList();
        p.setRect(a, 0, 0, 10, 10);
        p.setRect(b, 5, 8, 20, 20);
        // Taken as left, top, right, bottom, (0,0,10,10) and (5,8,20,20) overlap in (5,8,10,10).
        assertTrue(p.intersect(r, a, b));
        assertArrayEquals(new int[] {5, 8, 10, 10}, r.ints);
        p.unionRect(r, a, b);
        assertArrayEquals(new int[] {0, 0, 20, 20}, r.ints);
        p.setRect(b, 10, 0, 20, 10);
        // (10,0,20,10) shares only the edge x = 10 with a, so intersect returns false.
        assertFalse("touching is not crossing", p.intersect(r, a, b));
        // (3,3,3,9) has zero width, so the union stays a.
        p.setRect(b, 3, 3, 3, 9);
        p.unionRect(r, a, b);
        assertArrayEquals("an empty one adds nothing", new int[] {0, 0, 10, 10}, r.ints);
        // With labels at frames 2, 4 and 6, index 0 is expected to give 4, 1 to give 6, -1 to give
        // 2, and 5, beyond the labels, to give the last, 6.
        assertEquals(4, p.readLookup(0));
        assertEquals(6, p.readLookup(1));
        assertEquals(2, p.readLookup(-1));
        assertEquals(6, p.readLookup(5));
        assertEquals(0, p.findIndex("none"));
    }
}
