/*
 * Builds .imp files with 8-bit, 16-bit and GSM sounds, plays them, and checks the samples each
 * output line wrote to sound- files under target, as well as looping, clicks, pausing and
 * stop-all. mark lists the existing sound- files before each test, so played reads only new files,
 * oldest first, and decodes them as 16-bit little-endian samples. Tests that read the output close
 * the harness themselves and set h to null, so the After method skips it.
 */
package com.melrolin.v301;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.media.codec.audio.gsm.JavaEncoder_ms;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.media.Buffer;
import javax.media.format.AudioFormat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Sound through ImVa2 to the sound-card stand-in (stubs/alsa.conf), which writes each line to a file. */
public class SoundTest
{
    Harness h;
    /**
     * Output files that existed before the test; played removes them from its listing.
     */
    List<File> before;

    @Before
    public void mark()
    {
        before = outputs();
    }

    static List<File> outputs()
    {
        // listFiles returns null when target does not exist, and List.of then throws, so the
        // target directory must be present.
        return new ArrayList<>(List.of(new File("target").listFiles((d, n) -> n.startsWith("sound-"))));
    }

    @After
    public void close()
    {
        if(h != null)
            h.close();
    }

    static short[] sine(int n, int period)
    {
        short[] s = new short[n];
        // The amplitude of 8000 stays inside short range; with period 40, s[10] = 8000 * sin(pi/2)
        // = 8000.
        for(int i = 0; i < n; i++)
            s[i] = (short)(8000 * Math.sin(2 * Math.PI * i / period));
        return s;
    }

    static byte[] pcm16(short[] s)
    {
        byte[] b = new byte[s.length * 2];
        for(int i = 0; i < s.length; i++) {
            // Little-endian, low byte first: 0x1234 becomes 0x34, 0x12.
            b[2 * i] = (byte)s[i];
            b[2 * i + 1] = (byte)(s[i] >> 8);
        }
        return b;
    }

    static byte[] pcm8(int n)
    {
        byte[] b = new byte[n];
        for(int i = 0; i < n; i++)
            b[i] = (byte)(128 + (i % 50) - 25);
        return b;
    }

    static byte[] gsm(short[] s) throws Exception
    {
        JavaEncoder_ms enc = new JavaEncoder_ms();
        AudioFormat lin = new AudioFormat(AudioFormat.LINEAR, 8000, 16, 1, AudioFormat.LITTLE_ENDIAN, AudioFormat.SIGNED);
        enc.setInputFormat(lin);
        // Takes the first output format the encoder offers for 8 kHz, mono, signed 16-bit
        // little-endian input.
        enc.setOutputFormat(enc.getSupportedOutputFormats(lin)[0]);
        enc.open();
        byte[] pcm = pcm16(s);
        // Each 320 samples (640 PCM bytes) become one 65-byte block, so 640 samples give 130
        // bytes; samples past the last full 320 are dropped.
        byte[] out = new byte[s.length / 320 * 65];
        for(int i = 0; i < s.length / 320; i++) {
            Buffer in = new Buffer();
            in.setData(pcm);
            in.setOffset(i * 640);
            in.setLength(640);
            in.setFormat(lin);
            Buffer block = new Buffer();
            enc.process(in, block);
            // Copies exactly 65 bytes from the encoder's output, starting at that buffer's offset.
            System.arraycopy(block.getData(), block.getOffset(), out, i * 65, 65);
        }
        return out;
    }

    /** What each line opened since the test began wrote to the stand-in, oldest first. */
    List<short[]> played()
    {
        List<short[]> all = new ArrayList<>();
        List<File> files = outputs();
        // removeAll compares by File.equals, so only files created since mark remain.
        files.removeAll(before);
        files.sort((a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for(File f : files) {
            byte[] b;
            try {
                b = Files.readAllBytes(f.toPath());
            } catch(java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            short[] s = new short[b.length / 2];
            for(int i = 0; i < s.length; i++)
                s[i] = (short)(b[2 * i] & 0xff | b[2 * i + 1] << 8);
            all.add(s);
        }
        return all;
    }

    @Test
    public void eachFormatPlaysOnEitherChannelAndWaitsEndWithTheSound() throws Exception
    {
        short[] tone = sine(1600, 40);
        ImpWriter w = new ImpWriter().sound(1, 8, 800, pcm8(800)).sound(2, 16, 1600, pcm16(tone));
        // Sound 3 is 640 GSM samples packed into two 65-byte blocks.
        w.sound(3, 1, 640, gsm(sine(640, 20))).stage(50, 50, 0, 0, 0);
        w.ops.u8(9).u8(1).var(1).u8(20).u8(1);
        w.frame().ops.u8(9).u8(2).var(2).u8(20).u8(2);
        w.frame().ops.u8(9).u8(1).var(3).u8(20).u8(1);
        h = Harness.play(w.frame().stop());
        h.waitFrame(4);
        h.close();
        h = null;
        List<short[]> lines = played();
        // Two lines are expected: 1440 samples is 800 8-bit samples plus 640 GSM samples sharing
        // one line, and the 1600-sample tone plays on the other.
        assertEquals(2, lines.size());
        // The lines are told apart by length, because their order in the file listing can vary.
        short[] one = lines.get(0).length == 1440 ? lines.get(0) : lines.get(1);
        short[] two = lines.get(0).length == 1440 ? lines.get(1) : lines.get(0);
        assertEquals(1440, one.length);
        for(int i = 0; i < 800; i++)
            assertEquals("8-bit sample " + i, ((i % 50) - 25) << 8, one[i]);
        assertArrayEquals(tone, two);
        int crossings = 0;
        long energy = 0;
        // Starting at 801 compares pairs within the GSM part (samples 800..1439); a period-20 sine
        // over 640 samples crosses zero about 64 times, which is why the window is 50 to 80.
        for(int i = 801; i < 1440; i++) {
            if((one[i - 1] < 0) != (one[i] < 0))
                crossings++;
            energy += Math.abs(one[i]);
        }
        assertTrue("GSM decoded to a tone: " + crossings, crossings > 50 && crossings < 80);
        // A mean absolute value above 1000 rules out near-silence; a clean sine of amplitude 8000
        // averages about 5093.
        assertTrue("GSM not silent", energy / 640 > 1000);
    }

    @Test
    public void aLoopPlaysOnUntilAClickStopsItAndAClickPlaysIt() throws Exception
    {
        ImpWriter w = new ImpWriter().sound(1, 8, 400, pcm8(400)).shape(2, 7, 20, 20).stage(50, 50, 0, 0, 0);
        w.place(1, 2, 0, 0).place(2, 2, 25, 0);
        w.ops.u8(44).var(1).var(1).u8(45).var(2).u8(10).u8(2).var(1);
        h = Harness.play(w.stop());
        // The test treats a non-zero ints[3] as playing and then takes objs[1] as the line.
        h.waitFor("the loop", () -> h.player.channels[1].ints[3] != 0 && h.player.channels[1].objs[1] != null);
        ImVa line = (ImVa)h.player.channels[1].objs[1];
        // 1200 samples means three passes over the 400-sample sound.
        h.waitFor("the loop played three times", () -> line.played() >= 1200);
        h.click(30, 5);
        h.waitFor("stopped by the click", () -> h.player.channels[1].ints[3] == 0);
        int played = line.played();
        h.player.sleep(200);
        // Once the click has stopped the line, its count must stay the same through 200 ms.
        assertEquals(played, line.played());
        h.click(5, 5);
        // Exactly 400 samples means a single pass with no loop.
        h.waitFor("played once by the click", () -> line.played() == 400);
    }

    @Test
    public void pauseKeepsTheSoundsPlace() throws Exception
    {
        // 80000 samples keeps the sound running long enough to pause it part-way.
        ImpWriter w = new ImpWriter().sound(1, 8, 80000, pcm8(80000)).stage(50, 50, 0, 0, 0);
        w.ops.u8(9).u8(1).var(1);
        h = Harness.play(w.stop());
        h.waitFor("sound", () -> h.player.channels[0].ints[4] > 1);
        h.player.paused = true;
        h.player.sleep(200);
        int at = h.player.channels[0].ints[4];
        h.player.sleep(300);
        // The position read after a 200 ms settle must stay the same through a further 300 ms.
        assertEquals(at, h.player.channels[0].ints[4]);
        assertTrue("paused part-way", at < 80000);
        h.player.paused = false;
        h.waitFor("the end", () -> h.player.channels[0].ints[3] == 0);
        h.close();
        h = null;
        short[] out = played().get(0);
        // The full 80000 samples are written, so the pause neither shortened nor lengthened the
        // output.
        assertEquals(80000, out.length);
        // A stride of 997 spreads the spot checks over the whole output.
        for(int i = 0; i < out.length; i += 997)
            assertEquals(((i % 50) - 25) << 8, out[i]);
    }

    @Test
    public void aSeekWithAmpersandKeepsSoundsAndStopAllEndsThem() throws Exception
    {
        ImpWriter w = new ImpWriter().sound(1, 8, 400, pcm8(400)).shape(2, 7, 20, 20).stage(50, 50, 0, 0, 0);
        // Object 1's &end link seeks to frame 3, where the label end sits; object 2's link goes to
        // frame 2.
        w.place(1, 2, 0, 0).link(1, "&end").place(2, 2, 25, 0).link(2, "#2").label("end", 3);
        w.ops.u8(10).u8(1).var(1);
        // The ops written after the first stop belong to frame 2, which the second click reaches.
        w.stop().ops.u8(29);
        h = Harness.play(w.stop().stop());
        h.waitFrame(1);
        h.click(5, 5);
        h.waitFrame(3);
        assertNotEquals("still playing after &end", 0, h.player.channels[0].ints[3]);
        h.click(30, 5);
        h.waitFrame(2);
        assertEquals("op 29 stopped it", 0, h.player.channels[0].ints[3]);
    }
}
