/*
 * Checks, over three frames each ended by a click, that ops written straight into the op stream
 * move, scale, recolour, rotate and fade objects and join them to a group. Frame 1 sets up the
 * objects and a group, frame 2 changes them, and frame 3 checks which changes are gone. All
 * expected boxes and pixels are read from the back buffer.
 */
package com.melrolin.v301;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

public class MotionTest
{
    Harness h;

    @After
    public void close()
    {
        h.close();
    }

    /** Waits for a click (op 21 with 0), then ends the frame. */
    static void clickToGoOn(ImpWriter w)
    {
        w.ops.u8(21).var(0);
        w.frame();
    }

    @Test
    public void objectsMoveScaleRotateFadeTakeAColourJoinGroupsAndAreReset() throws Exception
    {
        ImpWriter w = new ImpWriter().shape(1, 7, 20, 20).polygon(2, 13, 20, 20, 0, 0, 20, 0, 0, 20);
        w.stage(240, 200, 0, 0, 0).place(1, 1, 10, 10).colour(1, 0xff0000).place(2, 2, 50, 50).colour(2, 0xff00);
        w.place(3, 1, 0, 0).colour(3, 0xffff00).place(4, 1, 30, 0).colour(4, 0xffff).place(5, 0, 100, 100);
        w.ops.u8(30).var(5).var(3).var(2);
        clickToGoOn(w);
        w.ops.u8(33).var(1).signed(40).signed(10).u8(36).var(1).var(2).var(1).u8(34).var(2).signed(90);
        w.colour(1, 0xff).ops.u8(33).var(5).signed(100).signed(140).u8(36).var(5).var(1).var(2);
        w.ops.u8(31).var(5).u8(127);
        clickToGoOn(w);
        w.ops.u8(2).var(1).u8(41).var(3).var(2);
        h = Harness.play(w.stop());
        h.waitFrame(1);
        // Object 3 placed at (0,0) shows at (100,100) and object 4 at (30,0) shows at (130,100),
        // so both are drawn relative to object 5's place.
        assertArrayEquals(new int[] {10, 10, 30, 30}, h.box(0xff0000));
        assertEquals(0xff00, h.pixel(55, 52));
        assertArrayEquals(new int[] {100, 100, 120, 120}, h.box(0xffff00));
        assertArrayEquals(new int[] {130, 100, 150, 120}, h.box(0xffff));
        // (230,190) is an empty corner of the 240x200 stage, which answers the wait for a click.
        h.click(230, 190);
        h.waitFrame(2);
        assertNull(h.box(0xff0000));
        // The 20x20 shape now spans 40x40 from (40,10), and it is blue.
        assertArrayEquals("moved, scaled, coloured", new int[] {40, 10, 80, 50}, h.box(0xff));
        assertEquals("rotated", 0xff00, h.pixel(45, 52));
        assertEquals(0, h.pixel(55, 52));
        assertEquals("rotated bounds", 30, h.player.objects[2].listAt(18).ints[0]);
        // A fade of 127 over the black stage gives 0x80 in each lit channel here, so yellow
        // becomes 0x808000.
        assertEquals("the group fades", 0x808000, h.pixel(105, 145));
        assertEquals(0, h.pixel(111, 145));
        assertEquals("and scales", 0x8080, h.pixel(120, 145));
        h.click(230, 190);
        h.waitFrame(3);
        // None of frame 2's blue, faded yellow or faded cyan remains, while object 2 stays green
        // at (45,52) as in frame 2.
        assertNull(h.box(0xff));
        assertNull(h.box(0x808000));
        assertNull(h.box(0x8080));
        assertEquals(0xff00, h.pixel(45, 52));
    }
}
