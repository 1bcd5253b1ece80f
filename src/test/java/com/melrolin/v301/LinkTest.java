/*
 * Checks that object links change the cursor on hover and, on click, jump to a frame number or a
 * label or ask the host to show a page. It also checks resolveUrl against an absolute base. Four
 * copies of one 20x20 shape are placed and linked in frame 1, and the three stops give frames 1 to
 * 3.
 */
package com.melrolin.v301;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Cursor;
import java.net.URL;
import org.junit.After;
import org.junit.Test;

public class LinkTest
{
    Harness h;

    @After
    public void close()
    {
        h.close();
    }

    @Test
    public void aClickFollowsTheObjectsLink() throws Exception
    {
        ImpWriter w = new ImpWriter().shape(1, 7, 20, 20).stage(100, 100, 0, 0, 0).label("End", 3);
        // The link "end" is expected to reach the label "End", so the test relies on names
        // matching regardless of case.
        w.place(1, 1, 10, 10).link(1, "#2").place(2, 1, 40, 10).link(2, "end");
        w.place(3, 1, 10, 40).link(3, ":http://example.org/page").place(4, 1, 40, 40).link(4, "^other.html");
        h = Harness.play(w.stop().stop().stop());
        h.waitFrame(1);
        h.move(15, 15);
        h.waitFor("hand cursor", () -> h.player.getCursor().getType() == Cursor.HAND_CURSOR);
        h.move(80, 80);
        h.waitFor("default cursor", () -> h.player.getCursor().getType() == Cursor.DEFAULT_CURSOR);
        h.click(15, 15);
        h.waitFrame(2);
        h.click(45, 15);
        h.waitFrame(3);
        h.click(15, 45);
        h.waitFor("a page", () -> h.shown.size() == 1);
        h.click(45, 45);
        h.waitFor("two pages", () -> h.shown.size() == 2);
        assertEquals("http://example.org/page _self", h.shown.get(0));
        // A ^ link resolves against the document base, the temp directory, and opens in _blank; a
        // : link keeps its URL and opens in _self.
        assertTrue(h.shown.get(1), h.shown.get(1).matches("file:/.*/other\\.html _blank"));
        h.player.baseUrl = new URL("https://example.org/dir/");
        // A path starting with / keeps only the scheme and host of the base, dropping /dir.
        assertEquals("https://example.org/page", h.player.resolveUrl("/page"));
    }
}
