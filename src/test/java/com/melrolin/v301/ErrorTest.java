/*
 * Checks how the player reports files it cannot open. Output is captured from System.out while a
 * Harness opens the file, and the tests expect an "Error: Cannot open" message. For missing and
 * non-IMP files, they also expect a visible ImDialog whose first component is a label with the
 * same text. After each test, System.out is restored and the harness is closed.
 */
package com.melrolin.v301;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Label;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

public class ErrorTest
{
    Harness h;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final PrintStream saved = System.out;

    @After
    public void close()
    {
        System.setOut(saved);
        h.close();
    }

    void open(File dir, String file) throws Exception
    {
        // Output is captured only while the harness opens the file.
        System.setOut(new PrintStream(out, true));
        h = new Harness(dir, "FILE", file);
        System.setOut(saved);
        assertTrue(out.toString(), out.toString().contains("Error: Cannot open " + file));
        boolean shown = false;
        for(Window w : Window.getWindows())
            if(w instanceof ImDialog && w.isVisible()
                && ((Label)((ImDialog)w).getComponent(0)).getText().equals("Cannot open " + file)) {
                shown = true;
                // Matching dialogs are disposed so that no later test sees them.
                w.dispose();
            }
        assertTrue("error dialog", shown);
    }

    @Test(timeout = 20000)
    public void aFileCutShortIsReportedOnce() throws Exception
    {
        File dir = Files.createTempDirectory("imp").toFile();
        ImpWriter w = new ImpWriter().layer(1, 9, new ImpWriter.Bytes().bytes(new byte[5000])).stage(100, 100, 0, 0, 0);
        File f = w.place(1, 1, 0, 0).stop().write(new File(dir, "test.imp"));
        // Drops the last 3000 bytes, so the file ends before all the data the writer put in.
        Files.write(f.toPath(), Arrays.copyOf(Files.readAllBytes(f.toPath()), (int)f.length() - 3000));
        System.setOut(new PrintStream(out, true));
        h = new Harness(dir, "FILE", "test.imp");
        h.waitFrame(1);
        h.close();
        // Splitting on "Error:" gives one more piece than there are matches, so exactly one report
        // is required.
        assertEquals(out.toString(), 1, out.toString().split("Error:").length - 1);
    }

    @Test
    public void aMissingFileIsReported() throws Exception
    {
        open(Files.createTempDirectory("imp").toFile(), "missing.imp");
    }

    @Test
    public void aFileThatIsNotAnImpFileIsReported() throws Exception
    {
        File dir = Files.createTempDirectory("imp").toFile();
        Files.write(new File(dir, "text.imp").toPath(), "not a presentation".getBytes());
        open(dir, "text.imp");
    }
}
