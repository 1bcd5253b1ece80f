/*
 * Checks three rules. Large ids and negative positions need multi-byte and signed varints. A faded
 * object blends with the blue stage under it. Hit testing follows a drawn triangle rather than its
 * box.
 */
package com.melrolin.v301;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class RulesTest
{
    Harness h;

    @After
    public void close()
    {
        h.close();
    }

    @Test
    public void varintsAndSignedVarintsPlaceObjectsOffTheEdges() throws Exception
    {
        // Layer id 300 becomes index 307 and the object id is 200, both above 127, so each takes a
        // two-byte var.
        ImpWriter w = new ImpWriter().shape(300, 7, 20, 20).stage(400, 400, 0, 0, 0);
        h = Harness.play(w.place(200, 300, -5, 300).colour(200, 0xff0000).place(1, 300, 390, -10).colour(1, 0xff00).stop());
        h.waitFrame(1);
        // At x = -5 the 20-pixel shape covers columns 0 to 14 and rows 300 to 319, so (15,300) is
        // black.
        assertEquals(0xff0000, h.pixel(0, 300));
        assertEquals(0xff0000, h.pixel(14, 319));
        assertEquals(0, h.pixel(15, 300));
        // At (390,-10) the shape covers columns 390 to 409, clipped at 399, and rows 0 to 9.
        assertEquals(0xff00, h.pixel(399, 0));
        assertEquals(0xff00, h.pixel(390, 9));
        assertEquals(0, h.pixel(390, 10));
    }

    @Test
    public void opacityBlendsWithWhatLiesBelow() throws Exception
    {
        ImpWriter w = new ImpWriter().shape(1, 7, 20, 20).stage(100, 100, 0, 0, 0xff);
        w.place(1, 1, 10, 10).colour(1, 0xff0000);
        w.ops.u8(31).var(1).u8(127);
        h = Harness.play(w.place(2, 1, 50, 10).colour(2, 0xff0000).stop());
        h.waitFrame(1);
        // Red faded by 127 over blue gives 0x80 red and 0x7f blue, while the unfaded copy at
        // (50,10) stays pure red.
        assertEquals(0x80007f, h.pixel(15, 15));
        assertEquals(0xff0000, h.pixel(55, 15));
    }

    @Test
    public void aShapeIsHitOnlyWhereItIsDrawn() throws Exception
    {
        ImpWriter w = new ImpWriter().polygon(1, 13, 40, 40, 0, 0, 40, 0, 0, 40).stage(100, 100, 0, 0, 0);
        h = Harness.play(w.place(1, 1, 10, 10).colour(1, 0xff0000).link(1, "#2").stop().stop());
        h.waitFrame(1);
        // The triangle (0,0), (40,0), (0,40) placed at (10,10) covers (15,15) but not (45,45),
        // though both lie in its 40x40 box; -1 means no object.
        assertEquals(-1, h.player.hitTest(45, 45, 0));
        assertEquals(1, h.player.hitTest(15, 15, 0));
        h.click(45, 45);
        // A click outside must leave the player on frame 1; a fixed 300 ms wait is used because
        // there is no change to wait for.
        h.player.sleep(300);
        assertEquals(1, h.player.curTime);
        h.click(15, 15);
        h.waitFrame(2);
    }
}
