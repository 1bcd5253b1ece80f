/*
 * Drives text fields with key presses, clicks and the scrollbar the player adds for a scrolling
 * field, and checks the stored text, caret, focus and drawn pixels. text reads a field's string
 * from the player's element table, and type sends one key and then waits until that field holds
 * the expected string, so each edit is confirmed before the next one is sent.
 */
package com.melrolin.v301;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

public class TextInputTest
{
    /**
     * Ten words, enough to overflow a 60x30 field so that it scrolls.
     */
    static final String LONG = "one two three four five six seven eight nine ten";
    Harness h;

    @After
    public void close()
    {
        h.close();
    }

    String text(int layer)
    {
        // layer + 7 and slot 8 are fixed offsets into the player's element table, where a field's
        // string is kept.
        return (String)h.player.elements[layer + 7].objAt(8);
    }

    void type(int code, char c, int layer, String expected)
    {
        h.key(code, c);
        // Polls rather than asserting at once, so a key still being handled does not fail the
        // check.
        h.waitFor("'" + expected + "'", () -> expected.equals(text(layer)));
    }

    @Test
    public void typingEditsTheFocusedFieldAndAClickMovesTheFocus() throws Exception
    {
        ImpWriter w = new ImpWriter().text(1, 4, 100, 20, 0, 0, "ab").text(2, 4, 100, 20, 0, 0, "xy");
        w.stage(200, 100, 0, 0, 0).place(1, 1, 10, 10).place(2, 2, 10, 50);
        h = Harness.play(w.stop());
        h.waitFrame(1);
        // Trace from ab, caret at the end: c gives abc; left moves the caret to 2; backspace
        // removes b to give ac; delete removes c to give a; right stays at the end; d gives ad.
        type(KeyEvent.VK_C, 'c', 1, "abc");
        h.key(KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
        h.waitFor("caret left", () -> h.player.caretPos == 2);
        type(KeyEvent.VK_BACK_SPACE, '\b', 1, "ac");
        type(KeyEvent.VK_DELETE, (char)127, 1, "a");
        h.key(KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
        type(KeyEvent.VK_D, 'd', 1, "ad");
        // (20, 55) lies inside field 2, which is placed at (10, 50) and is 100x20.
        h.click(20, 55);
        h.waitFor("focus on the second field", () -> h.player.focusId == 2);
        type(KeyEvent.VK_Z, 'z', 2, "xyz");
        assertEquals("ad", text(1));
        // The point lies 9 pixels into field 1, and the expected caret index is 1, just after a.
        assertEquals(1, h.player.hitTestText(1, 19, 15));
    }

    @Test
    public void typedTextOutlastsAFullImageCache() throws Exception
    {
        ImpWriter w = new ImpWriter().text(1, 4, 100, 20, 0, 0, "ab").stage(200, 100, 0, 0, 0);
        // The 1500x1500 picture is loaded alongside the field; after the move to frame 2, which
        // places image 3, the field must still read abc.
        w.image(2, 2, PlayTest.picture(BufferedImage.TYPE_INT_RGB, 1500, 1500, ~0, ~0), "png");
        w.image(3, 2, PlayTest.picture(BufferedImage.TYPE_INT_RGB, 9, 9, ~0, ~0), "png");
        h = Harness.play(w.place(1, 1, 10, 10).place(2, 2, 10, 50).link(2, "#2").stop().place(3, 3, 0, 0).stop());
        h.waitFrame(1);
        type(KeyEvent.VK_C, 'c', 1, "abc");
        // (20, 60) hits image 2, placed at (10, 50), whose link goes to frame 2.
        h.click(20, 60);
        h.waitFrame(2);
        assertEquals("abc", text(1));
    }

    @Test
    public void aClickOnTheFieldTakesTheKeysBackFromTheScrollbar() throws Exception
    {
        ImpWriter w = new ImpWriter().text(1, 4, 100, 20, 0, 0, "ab").text(2, 16, 60, 30, 0, 0, LONG);
        h = Harness.play(w.stage(200, 100, 0, 0, 0).place(1, 1, 10, 10).place(2, 2, 10, 50).stop());
        h.waitFrame(1);
        // Component 0 is taken to be the scrollbar of field 2, the only scrolling field.
        Scrollbar bar = (Scrollbar)h.player.getComponent(0);
        bar.requestFocus();
        h.waitFor("focus on the scrollbar", bar::isFocusOwner);
        h.click(20, 15);
        h.waitFor("focus on the player", h.player::isFocusOwner);
    }

    @Test
    public void aScrollingFieldScrollsItsText() throws Exception
    {
        ImpWriter w = new ImpWriter().text(1, 16, 60, 30, 0, 0, LONG);
        h = Harness.play(w.stage(200, 100, 0, 0, 0).place(1, 1, 10, 10).stop());
        h.waitFrame(1);
        Scrollbar bar = (Scrollbar)h.player.getComponent(0);
        assertTrue("content taller than the field", bar.getMaximum() > 30);
        // 100 * 200 pixels covers the whole 200x100 stage.
        int[] before = Arrays.copyOf(h.player.backBuffer.pixels, 100 * 200);
        bar.setValue(20);
        // setValue on its own fires no AdjustmentEvent, so the event is posted by hand.
        h.post(new AdjustmentEvent(bar, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.UNIT_INCREMENT, 20));
        h.waitFor("scrolled", () -> !Arrays.equals(before, Arrays.copyOf(h.player.backBuffer.pixels, 100 * 200)));
        // After a scroll of 20, row y of the field shows what row y + 20 showed before; rows
        // 10..19 stay inside the field's rows 10..39 even when shifted.
        for(int x = 10; x < 70; x++)
            for(int y = 10; y < 20; y++)
                assertEquals(before[(y + 20) * 200 + x] & 0xffffff, h.pixel(x, y));
        // A point inside the field must still hit an object after scrolling.
        assertNotEquals(-1, h.player.hitTest(20, 20, 0));
    }
}
