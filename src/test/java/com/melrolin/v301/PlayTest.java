/*
 * Checks that each display type is drawn at its place in its colour on a 320x240 stage by
 * comparing single back-buffer pixels with BG. It also checks that frames advance at the set rate.
 * allTypes builds images from palette, alpha and opaque pictures, outline and filled shapes,
 * polygons, a textured fill and a wrapping text block.
 */
package com.melrolin.v301;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import org.junit.After;
import org.junit.Test;

public class PlayTest
{
    /**
     * The stage colour that allTypes gives, 0x20, 0x40, 0x80.
     */
    static final int BG = 0x204080;
    Harness h;

    @After
    public void close()
    {
        // h stays null if a test fails before play returns.
        if(h != null)
            h.close();
    }

    /**
     * The top h/2 rows get one ARGB colour and the rest get the other, which is the larger half
     * when h is odd; a zero alpha leaves the pixels transparent in an ARGB image.
     */
    static BufferedImage picture(int type, int w, int h, int top, int bottom)
    {
        BufferedImage img = new BufferedImage(w, h, type);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(top, true));
        g.fillRect(0, 0, w, h / 2);
        g.setColor(new Color(bottom, true));
        g.fillRect(0, h / 2, w, h - h / 2);
        g.dispose();
        return img;
    }

    /** Every display type, each object at its place, in its colour. */
    static ImpWriter allTypes() throws Exception
    {
        ImpWriter w = new ImpWriter();
        w.image(1, 2, picture(BufferedImage.TYPE_BYTE_INDEXED, 20, 20, 0xffff0000, 0xffff0000), "gif");
        w.image(2, 2, picture(BufferedImage.TYPE_INT_ARGB, 20, 20, 0xff00ff00, 0x00000000), "png");
        w.image(3, 2, picture(BufferedImage.TYPE_INT_RGB, 20, 20, 0xffffff00, 0xffff00ff), "png");
        w.shape(4, 5, 30, 20).shape(5, 6, 30, 20).shape(6, 7, 30, 20).shape(7, 8, 30, 20).shape(8, 9, 30, 20);
        w.polygon(9, 13, 20, 20, 0, 0, 20, 0, 0, 20);
        w.polygon(10, 18, 20, 20, 0, 0, 20, 0, 20, 20, 0, 20);
        w.polygon(11, 14, 30, 20, 3, 0xff00ff, 1, 0, 0, 30, 0, 30, 20, 0, 20);
        w.polygon(14, 12, 20, 20, 0, 0, 20, 0, 0, 20);
        w.text(13, 3, 60, 20, 1, 0x000000, "Hello wrapping text here");
        w.stage(320, 240, 0x20, 0x40, 0x80);
        w.place(1, 1, 10, 10).place(2, 2, 40, 10);
        // Op 24 places object 3 with layer 3 and further values; the checks below expect only the
        // picture's lower, magenta half to show, from (10,30).
        w.ops.u8(24).var(3).var(3).signed(10).signed(30).var(20).var(10).var(0).var(1024).var(1024).var(2048);
        w.place(4, 4, 80, 10).colour(4, 0xffffff).place(5, 5, 120, 10).colour(5, 0xffff00);
        w.place(6, 6, 160, 10).colour(6, 0x00ffff).place(7, 7, 200, 10).colour(7, 0xffffff);
        w.place(8, 8, 240, 10).colour(8, 0xff8000).place(9, 9, 10, 50).colour(9, 0x00ff00);
        w.place(10, 10, 40, 50).colour(10, 0xff0000).place(11, 11, 80, 50).colour(11, 0x00ff00);
        w.place(12, 6, 120, 50).colour(12, 0x0000ff);
        // Object 12 uses the filled-rectangle layer, yet after op 40 the checks expect it red at
        // (135,60), as a textured fill.
        w.ops.u8(40).var(12).var(1);
        w.place(14, 14, 160, 50).colour(14, 0xffffff);
        w.place(13, 13, 10, 90);
        return w.stop();
    }

    @Test
    public void everyDisplayTypeLandsAtItsPlaceInItsColour() throws Exception
    {
        h = Harness.play(allTypes());
        h.waitFrame(1);
        assertEquals(320, h.player.getSize().width);
        assertEquals(240, h.player.getSize().height);
        assertEquals(BG, h.pixel(300, 200));
        assertEquals("palette image", 0xff0000, h.pixel(15, 15));
        assertEquals("true colour image", 0x00ff00, h.pixel(45, 12));
        assertEquals("transparent pixels left out", BG, h.pixel(45, 25));
        assertEquals("cropped image shows its lower half", 0xff00ff, h.pixel(15, 32));
        assertEquals("cropped away", BG, h.pixel(15, 42));
        assertEquals("line start", 0xffffff, h.pixel(80, 10));
        // (109,29) is the far corner of the 30x20 shape placed at (80,10).
        assertEquals("line end", 0xffffff, h.pixel(109, 29));
        assertEquals("rectangle edge", 0xffff00, h.pixel(120, 10));
        assertEquals("rectangle inside", BG, h.pixel(135, 20));
        assertEquals("filled rectangle", 0x00ffff, h.pixel(175, 20));
        assertEquals("ellipse top", 0xffffff, h.pixel(215, 10));
        assertEquals("ellipse inside", BG, h.pixel(215, 20));
        assertEquals("ellipse corner", BG, h.pixel(200, 10));
        assertEquals("filled ellipse", 0xff8000, h.pixel(255, 20));
        // (241,11) lies inside the ellipse's box but outside the ellipse.
        assertEquals("filled ellipse corner", BG, h.pixel(241, 11));
        assertEquals("polygon inside", 0x00ff00, h.pixel(13, 53));
        assertEquals("polygon outside", BG, h.pixel(27, 67));
        assertEquals("polygon outline", 0xffffff, h.pixel(165, 50));
        assertEquals("polygon outline inside", BG, h.pixel(164, 55));
        assertEquals("curve inside", 0xff0000, h.pixel(50, 60));
        assertEquals("curve cuts the corner", BG, h.pixel(41, 51));
        assertEquals("type 14 fill", 0x00ff00, h.pixel(95, 60));
        assertEquals("type 14 border", 0xff00ff, h.pixel(80, 60));
        assertEquals("textured fill", 0xff0000, h.pixel(135, 60));
        // Counts black pixels in each row of a 60x60 area under the text. A lit row after an empty
        // row counts as a new line, so a line starting on row 0 is not counted, and two or more
        // means the text wrapped within its 60-pixel width.
        int[] rows = new int[60];
        for(int y = 90; y < 150; y++)
            for(int x = 10; x < 70; x++)
                if(h.pixel(x, y) == 0)
                    rows[y - 90]++;
        int lines = 0;
        for(int y = 1; y < 60; y++)
            if(rows[y] != 0 && rows[y - 1] == 0)
                lines++;
        assertTrue("text wraps over several lines: " + lines, lines >= 2);
        // The white comes from the three 255 bytes that text writes after the display head.
        assertEquals("text background", 0xffffff, h.pixel(69, 91));
    }

    @Test
    public void framesFollowTheFrameRate() throws Exception
    {
        ImpWriter w = new ImpWriter().stage(50, 50, 0, 0, 0);
        // Op 11 with 10 sets the rate that the assertion treats as 10 frames a second.
        w.ops.u8(11).var(10);
        w.frame().frame().frame().frame().frame().stop();
        h = Harness.play(w);
        // Waits on curTime alone rather than waitFrame, so drawing is not awaited and the timing
        // stays close.
        h.waitFor("frame 1", () -> h.player.curTime == 1);
        long start = System.currentTimeMillis();
        h.waitFor("frame 5", () -> h.player.curTime == 5);
        long took = System.currentTimeMillis() - start;
        // Four steps at 100 ms take 400 ms; the range from 350 to 1500 leaves room for the 10 ms
        // polling and for scheduling.
        assertTrue("4 frames at 10 a second took " + took, took >= 350 && took < 1500);
    }
}
