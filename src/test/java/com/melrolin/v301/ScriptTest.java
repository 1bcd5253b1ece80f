/*
 * Plays small generated .imp files through Harness and checks that scripts take effect: a frame
 * script's jump lands on a labelled frame, an object's script runs on click instead of its link
 * and reports enter and leave through the harness's shown list, and a script command loads a
 * second file. Each test stores its Harness in h so that close can shut it down afterwards.
 */
package com.melrolin.v301;

import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.After;
import org.junit.Test;

public class ScriptTest
{
    Harness h;

    @After
    public void close()
    {
        h.close();
    }

    @Test
    public void aFrameScriptJumpsToALabel() throws Exception
    {
        // The script text reads End while the label is written as end; the test expects playback
        // to reach frame 3, the label's frame.
        ImpWriter w = new ImpWriter().script(50, 38, "*End").stage(50, 50, 0, 0, 0).label("end", 3);
        h = Harness.play(w.handle(0, 50).stop().stop().handle(0, 0).stop());
        h.waitFrame(3);
    }

    @Test
    public void anObjectScriptRunsOnClickInPlaceOfItsLinkAndOnEnterAndLeave() throws Exception
    {
        ImpWriter w = new ImpWriter().shape(1, 7, 20, 20).script(51, 43, "#3", 44, ":enter", 45, ":leave");
        w.stage(50, 50, 0, 0, 0).place(1, 1, 10, 10).link(1, "#2").handle(1, 51);
        h = Harness.play(w.stop().stop().stop());
        h.waitFrame(1);
        h.move(15, 15);
        // shown gathers each string the player shows, so it grows to one entry on enter and to two
        // on leave.
        h.waitFor("enter", () -> h.shown.size() == 1);
        h.move(40, 40);
        h.waitFor("leave", () -> h.shown.size() == 2);
        assertTrue(h.shown.get(0), h.shown.get(0).contains("/enter _self"));
        assertTrue(h.shown.get(1), h.shown.get(1).contains("/leave _self"));
        // The object's link targets #2, but the wait is for frame 3, which only the script's #3
        // names.
        h.click(15, 15);
        h.waitFrame(3);
    }

    @Test
    public void aScriptCommandOpensAnotherFile() throws Exception
    {
        ImpWriter w = new ImpWriter().shape(1, 7, 20, 20).script(51, 43, "/other.imp");
        h = Harness.play(w.stage(50, 50, 0, 0, 0).place(1, 1, 10, 10).handle(1, 51).stop());
        ImpWriter other = new ImpWriter().script(52, 38, ":other").stage(60, 60, 0, 0xff, 0).handle(0, 52).stop();
        other.write(new File(h.dir, "other.imp"));
        h.waitFrame(1);
        ImRanto first = h.player.rantoImpl;
        h.click(15, 15);
        // A stage width of 60 and curTime 1 together show that the other file's stage is loaded
        // and playing.
        h.waitFor("the other file", () -> h.player.size.width == 60 && h.player.curTime == 1);
        h.waitFor("its background", () -> h.pixel(30, 30) == 0xff00);
        h.waitFor("its own script", () -> h.shown.size() == 1);
        // A different ImRanto instance shows that the player built fresh state for the new file.
        assertTrue(h.player.rantoImpl != first);
    }
}
