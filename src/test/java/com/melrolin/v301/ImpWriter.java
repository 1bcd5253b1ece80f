/*
 * Builds .imp files byte by byte for the tests. Elements are collected by directory index, frame
 * operations are appended to one shared op stream, and labels and segment choices are held until
 * build. Each builder method returns this, so calls chain, and ops land in call order: stage,
 * place, colour, link, frame and stop reach the player in the order they were called. build writes
 * the header, one directory per segment and segment 0's data. The other segments stay in parts for
 * write to store beside the file. Fixed-width integers are little-endian; counts use the 7-bit var
 * format.
 */
package com.melrolin.v301;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/** Writes .imp files in the layout the player reads, always with the zero-length header block. */
public class ImpWriter
{
    /** Bytes of an element or of the timeline. */
    public static class Bytes extends ByteArrayOutputStream
    {
        /**
         * write keeps only the low 8 bits of v.
         */
        public Bytes u8(int v) { write(v); return this; }
        /**
         * The low byte is written first.
         */
        public Bytes u16(int v) { return u8(v & 0xff).u8(v >> 8 & 0xff); }
        public Bytes u32(int v) { return u16(v & 0xffff).u16(v >>> 16); }

        /**
         * Writes 7-bit groups from the high end, setting the top bit on every group but the last,
         * and skips leading zero groups. 300 gives 0x82 0x2c, 0 gives one 0x00 byte, and a
         * negative value takes five bytes.
         */
        public Bytes var(int v)
        {
            int shift = 28;
            while(shift > 0 && (v >>> shift) == 0)
                shift -= 7;
            for(; shift > 0; shift -= 7)
                u8(0x80 | (v >>> shift) & 0x7f);
            return u8(v & 0x7f);
        }

        /**
         * A non-negative v becomes 2v and a negative v becomes 2|v|+1, so -5 is written as 11 and
         * 300 as 600.
         */
        public Bytes signed(int v) { return var(v < 0 ? -v * 2 + 1 : v * 2); }

        /**
         * Writes the char count, then each UTF-16 char as its own var, so a char above 127 takes
         * two or three bytes.
         */
        public Bytes str(String s)
        {
            var(s.length());
            for(char c : s.toCharArray())
                var(c);
            return this;
        }

        public Bytes bytes(byte[] b) { write(b, 0, b.length); return this; }
    }

    /**
     * Keyed by directory index, which is layer id + 7; each value is {directory type, bytes}. The
     * TreeMap keeps indices ascending for build.
     */
    final Map<Integer, Object[]> elements = new TreeMap<>();
    public final Bytes ops = new Bytes();
    final List<Object[]> labels = new ArrayList<>();
    /**
     * Maps a directory index to its segment; an index not listed is in segment 0.
     */
    final Map<Integer, Integer> segmentOf = new TreeMap<>();
    /**
     * Filled by build, so it is null until build has run.
     */
    Bytes[] parts;
    public int version = 515;
    /** The highest element index the header gives; -1 for the true one. */
    public int highest = -1;

    /** The 12-byte head of a display element. */
    public static Bytes display(int w, int h, int type, int opaque, int ox, int oy, int handle)
    {
        // Fields in order: w, h, type, opaque, ox, oy, handle, taking 2+2+1+1+2+2+2 bytes.
        return new Bytes().u16(w).u16(h).u8(type).u8(opaque).u16(ox).u16(oy).u16(handle);
    }

    public ImpWriter layer(int id, int dirType, Bytes data)
    {
        // Id 1 lands at directory index 8. build puts its own entries at 1, 3 and 4 after copying
        // this map, so those replace any layer stored there.
        elements.put(id + 7, new Object[] {dirType, data.toByteArray()});
        return this;
    }

    public ImpWriter image(int id, int type, BufferedImage img, String format) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        // The display head uses the image's own size, opaque 1, and zero offsets and handle; the
        // encoded image bytes follow.
        return layer(id, type, display(img.getWidth(), img.getHeight(), type, 1, 0, 0, 0).bytes(out.toByteArray()));
    }

    /** A text element: bg colour, one style run (size, style, colour, font) from char 0, then the text. */
    public ImpWriter text(int id, int type, int w, int h, int style, int rgb, String s)
    {
        Bytes b = display(w, h, type, 1, 0, 0, 0).u8(255).u8(255).u8(255);
        b.var(1).u8(2).u8(14).u8(style).u8(rgb >> 16 & 0xff).u8(rgb >> 8 & 0xff).u8(rgb & 0xff).u8(6);
        for(char c : "Dialog".toCharArray())
            b.var(c);
        b.var(0);
        // Text chars go through u8 while the font name uses var, so a text char above 255 loses
        // its high bits.
        for(char c : s.toCharArray())
            b.u8(c);
        // Stored under directory type 8 whatever display type is passed.
        return layer(id, 8, b);
    }

    /** A polygon element (types 12, 13, 17, 18) with points in element units. */
    public ImpWriter polygon(int id, int type, int w, int h, int... xy)
    {
        Bytes b = display(w, h, type, 0, 0, 0, 0);
        // For type 14 the first three values are written as a var, a u32 and a u8 before the point
        // count; the values after them are x, y pairs.
        if(type == 14)
            b.var(xy[0]).u32(xy[1]).u8(xy[2]);
        int from = type == 14 ? 3 : 0;
        // The point count is half the remaining values, and each coordinate goes through signed,
        // so negative points can be written.
        b.var((xy.length - from) / 2);
        for(int i = from; i < xy.length; i++)
            b.signed(xy[i]);
        return layer(id, type, b);
    }

    public ImpWriter shape(int id, int type, int w, int h)
    {
        // directory types 1, 8 and 10 mean script and text
        return layer(id, type == 8 || type == 10 ? 9 : type, display(w, h, type, 0, 0, 0, 0));
    }

    /** A sound element: format (1 MS-GSM, 8, 16), length in samples, data. */
    public ImpWriter sound(int id, int format, int samples, byte[] data)
    {
        // Writes the format byte, then the sample count as a var, then the raw data with no length
        // of its own.
        return layer(id, 20, new Bytes().u8(format).var(samples).bytes(data));
    }

    /** A script element: pairs of event code and command. */
    public ImpWriter script(int id, Object... handlers)
    {
        Bytes b = new Bytes();
        for(int i = 0; i < handlers.length; i += 2)
            b.u8((Integer)handlers[i]).str((String)handlers[i + 1]);
        return layer(id, 1, b);
    }

    /** Op 8: the handle of an object, or of the frame (object 0). */
    public ImpWriter handle(int obj, int handle)
    {
        ops.u8(8).var(obj).var(handle);
        return this;
    }

    public ImpWriter label(String name, int frame)
    {
        labels.add(new Object[] {name, frame});
        return this;
    }

    public ImpWriter stage(int w, int h, int r, int g, int b)
    {
        // Op 16 carries the stage size and op 18 three colour bytes, both in one call.
        ops.u8(16).var(w).var(h).u8(18).u8(r).u8(g).u8(b);
        return this;
    }

    public ImpWriter place(int obj, int layer, int x, int y)
    {
        // Op 7: object and layer as var, position as signed, so negative positions such as -5 or
        // -10 can be written.
        ops.u8(7).var(obj).var(layer).signed(x).signed(y);
        return this;
    }

    public ImpWriter colour(int obj, int rgb)
    {
        ops.u8(32).var(obj).u8(rgb >> 16 & 0xff).u8(rgb >> 8 & 0xff).u8(rgb & 0xff);
        return this;
    }

    public ImpWriter link(int obj, String command)
    {
        ops.u8(0).var(obj).str(command);
        return this;
    }

    public ImpWriter frame()
    {
        ops.u8(17);
        return this;
    }

    public ImpWriter stop()
    {
        // Op 27; LinkTest's three stops give it frames 1 to 3.
        ops.u8(27);
        return this;
    }

    /** Puts a layer's element in segment seg (segment k > 0 is the file NAME.imp.k). */
    public ImpWriter segment(int id, int seg)
    {
        // Uses the same +7 shift as layer, so the key matches the element's key in elements.
        segmentOf.put(id + 7, seg);
        return this;
    }

    /** The file, and in parts[k] segment k's file. */
    public byte[] build()
    {
        Bytes names = new Bytes();
        // The table holds a count, then for each label its name offset and its frame, then one
        // closing offset; names follow with no separators. Offsets count from the table's start,
        // and the part before the names is 8 + 8 per label bytes. One label "End" at frame 3 gives
        // 1, 16, 3, 19, then the three name bytes.
        Bytes table = new Bytes().u32(labels.size());
        int offset = 8 + labels.size() * 8;
        for(Object[] l : labels) {
            table.u32(offset + names.size()).u32((Integer)l[1]);
            for(char c : ((String)l[0]).toCharArray())
                names.u8(c);
        }
        table.u32(offset + names.size()).bytes(names.toByteArray());
        TreeMap<Integer, Object[]> all = new TreeMap<>(elements);
        // Index 1 holds the op stream and index 3 the label table; index 4 holds the words 0 and
        // 8. All three go under directory type 9.
        all.put(1, new Object[] {9, ops.toByteArray()});
        all.put(3, new Object[] {9, table.toByteArray()});
        all.put(4, new Object[] {9, new Bytes().u32(0).u32(8).toByteArray()});
        // The segment count is the highest segment used plus one; with no segment calls it is 1,
        // and an unused number in between still gets an empty directory.
        int count = 1 + segmentOf.values().stream().mapToInt(i -> i).max().orElse(0);
        // The header is 'D', 'K', the version as u16 and a zero byte, then the segment count and
        // the highest index, which is the one given or else the largest key.
        Bytes file = new Bytes().u8('D').u8('K').u16(version).u8(0);
        file.var(count).var(highest >= 0 ? highest : all.lastKey());
        parts = new Bytes[count];
        // For each segment, the directory lists each element in ascending index as index, type and
        // length, and ends with var 0. The data goes to that segment's part in the same order, so
        // positions follow from the lengths.
        for(int seg = 0; seg < count; seg++) {
            parts[seg] = new Bytes();
            for(Map.Entry<Integer, Object[]> e : all.entrySet())
                if(segmentOf.getOrDefault(e.getKey(), 0) == seg) {
                    byte[] data = (byte[])e.getValue()[1];
                    file.var(e.getKey()).u8((Integer)e.getValue()[0]).var(data.length);
                    parts[seg].bytes(data);
                }
            file.var(0);
        }
        // A further 0 closes the directories; segment 0's data follows in the same file.
        return file.var(0).bytes(parts[0].toByteArray()).toByteArray();
    }

    /** A video element (display type 15) naming its file. */
    public ImpWriter video(int id, int w, int h, String name)
    {
        // The name length is one byte while each char is written as a var.
        Bytes b = display(w, h, 15, 0, 0, 0, 0).u8(name.length());
        for(char c : name.toCharArray())
            b.var(c);
        return layer(id, 15, b);
    }

    /** An uncompressed 24-bit AVI of one-colour frames, as JMF plays it without native code. */
    public static byte[] avi(int w, int h, int fps, int... colours)
    {
        // Rows are padded to a multiple of 4 bytes: width 32 gives 96 bytes a row and 2304 bytes
        // for 24 rows.
        int size = (w * 3 + 3 & ~3) * h;
        int n = colours.length;
        // Each frame adds its data plus an 8-byte chunk header and a 16-byte index entry; 256
        // bytes cover the fixed headers.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(256 + n * (size + 24)).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is left as four placeholder bytes here and filled in at the end.
        b.put("RIFF....AVI LIST".getBytes()).putInt(192).put("hdrlavih".getBytes()).putInt(56).putInt(1000000 / fps);
        b.putInt(size * fps).putInt(0).putInt(0x10).putInt(n).putInt(0).putInt(1).putInt(size).putInt(w).putInt(h);
        b.position(b.position() + 16).put("LIST".getBytes()).putInt(116).put("strlstrh".getBytes()).putInt(56);
        b.put("vidsDIB ".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1).putInt(fps).putInt(0).putInt(n).putInt(size);
        b.putInt(-1).putInt(0).putShort((short)0).putShort((short)0).putShort((short)w).putShort((short)h);
        b.put("strf".getBytes()).putInt(40).putInt(40).putInt(w).putInt(h).putShort((short)1).putShort((short)24);
        b.putInt(0).putInt(size).position(b.position() + 16).put("LIST".getBytes()).putInt(4 + n * (size + 8));
        b.put("movi".getBytes());
        for(int c : colours) {
            b.put("00db".getBytes()).putInt(size);
            // Each pixel is written as blue, green, red from the low, middle and high bytes of the
            // colour.
            for(int i = 0; i < size; i += 3)
                b.put((byte)c).put((byte)(c >> 8)).put((byte)(c >> 16));
        }
        b.put("idx1".getBytes()).putInt(n * 16);
        for(int i = 0; i < n; i++)
            b.put("00db".getBytes()).putInt(0x10).putInt(4 + i * (size + 8)).putInt(size);
        // The RIFF size counts everything after the first 8 bytes.
        b.putInt(4, b.position() - 8);
        return java.util.Arrays.copyOf(b.array(), b.position());
    }

    /** Writes the example file: shapes, an image, some text and links. */
    public static void main(String[] args) throws IOException
    {
        // Writes the example to args[0]. Link #2 on object 2 leads to the second frame and #1
        // leads back; video.avi goes in the same directory with 10 red and then 10 green frames at
        // 10 a second.
        BufferedImage img = new BufferedImage(40, 40, BufferedImage.TYPE_BYTE_INDEXED);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(new java.awt.Color(0xe0e0c0));
        g.fillRect(0, 0, 40, 40);
        g.setColor(java.awt.Color.orange);
        g.fillOval(0, 0, 40, 40);
        g.dispose();
        ImpWriter w = new ImpWriter().image(1, 2, img, "gif").shape(2, 7, 60, 40).shape(3, 9, 60, 40);
        w.polygon(4, 13, 40, 40, 20, 0, 40, 40, 0, 40);
        w.text(5, 3, 200, 20, 1, 0x000080, "Click the green square, or the red ellipse for a page.");
        w.text(6, 3, 200, 20, 1, 0x800000, "Frame 2. Click the square to go back.");
        w.stage(320, 240, 0xe0, 0xe0, 0xc0).place(1, 1, 20, 20).place(2, 2, 80, 20).colour(2, 0x00a000);
        w.place(3, 3, 160, 20).colour(3, 0xc00000).place(4, 4, 240, 20).colour(4, 0x0000c0);
        // The video element is layer 7 and object 6 shows it at (240,100); frame 2 reuses object 5
        // with layer 6.
        w.video(7, 64, 48, "video.avi").place(6, 7, 240, 100);
        w.link(2, "#2").link(3, ":http://example.org/").place(5, 5, 20, 100).stop();
        w.place(5, 6, 20, 100).link(2, "#1").stop();
        w.write(new File(args[0]));
        int[] frames = new int[20];
        for(int i = 0; i < 20; i++)
            frames[i] = i < 10 ? 0xff0000 : 0xff00;
        Files.write(new File(new File(args[0]).getParentFile(), "video.avi").toPath(), avi(32, 24, 10, frames));
    }

    public File write(File file) throws IOException
    {
        // build runs first so parts is filled; segment k is written to the path plus "." plus k.
        Files.write(file.toPath(), build());
        for(int seg = 1; seg < parts.length; seg++)
            Files.write(new File(file.getPath() + "." + seg).toPath(), parts[seg].toByteArray());
        return file;
    }
}
