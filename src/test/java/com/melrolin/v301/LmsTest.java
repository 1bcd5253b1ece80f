/*
 * Checks the LMS parameter. With lms.BookmarkLms, the frame reached is stored in the properties
 * file named by the lms.store system property, and a later run resumes there. A class that cannot
 * be loaded is reported on standard output while the file still plays.
 */
package com.melrolin.v301;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.util.Properties;
import java.util.concurrent.FutureTask;
import org.junit.Test;

public class LmsTest
{
    static ImpWriter threeFrames()
    {
        // One 20x20 shape at (10,10) links to frame 2 in frame 1 and to frame 3 in frame 2, so
        // clicks at (15,15) step through all three frames.
        ImpWriter w = new ImpWriter().shape(1, 7, 20, 20).stage(50, 50, 0, 0, 0).place(1, 1, 10, 10);
        return w.link(1, "#2").stop().link(1, "#3").stop().stop();
    }

    static Properties saved(File store) throws Exception
    {
        Properties p = new Properties();
        try(FileInputStream in = new FileInputStream(store)) {
            p.load(in);
        }
        return p;
    }

    @Test
    public void theBookmarkIsKeptAndTheNextStartResumesThere() throws Exception
    {
        File store = File.createTempFile("lms", ".properties");
        // The temp file is deleted so that the first run finds no bookmark and starts at frame 1.
        store.delete();
        // This is a system property, so it stays set for later tests in the same JVM.
        System.setProperty("lms.store", store.getPath());
        Harness h = Harness.play(threeFrames(), "LMS", "lms.BookmarkLms");
        h.waitFrame(1);
        h.click(15, 15);
        h.waitFrame(2);
        h.close();
        // Read only after close; after reaching frame 2 of 3 the store holds location 2 and
        // finished false.
        assertEquals("2", saved(store).getProperty("location"));
        assertEquals("false", saved(store).getProperty("finished"));
        // as IcedTea-Web starts it: init and start on the event thread, the stage not white
        FutureTask<Harness> started = new FutureTask<>(() -> Harness.play(threeFrames(), "LMS", "lms.BookmarkLms"));
        EventQueue.invokeAndWait(started);
        h = started.get();
        // The second run opens at the bookmarked frame 2 rather than frame 1.
        h.waitFrame(2);
        h.click(15, 15);
        h.waitFrame(3);
        h.close();
        assertEquals("3", saved(store).getProperty("location"));
        // Reaching the last frame stores finished as true.
        assertEquals("true", saved(store).getProperty("finished"));
    }

    @Test
    public void anLmsThatCannotBeLoadedIsReportedAndTheFilePlays() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream saved = System.out;
        // Standard output is swapped only while play runs init and start, and it is restored in
        // finally even if play throws.
        System.setOut(new PrintStream(out, true));
        Harness h;
        try {
            h = Harness.play(threeFrames(), "LMS", "nosuch.Lms");
        } finally {
            System.setOut(saved);
        }
        assertTrue(out.toString(), out.toString().contains("Error: Cannot load nosuch.Lms"));
        h.waitFrame(1);
        h.close();
    }
}
