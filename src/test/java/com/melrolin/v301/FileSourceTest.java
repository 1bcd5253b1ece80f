package com.melrolin.v301;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Test;

public class FileSourceTest
{
    Harness h;
    ServerSocket server;
    ImpWriter imp;
    boolean noLength;

    @After
    public void close() throws Exception
    {
        h.close();
        if(server != null)
            server.close();
    }

    /** A rect of its own colour on each of the layers, a link on object 1 and a second frame. */
    static ImpWriter rects(int bg, String link, int... colours)
    {
        ImpWriter w = new ImpWriter().stage(60, 40, bg >> 16, bg >> 8 & 0xff, bg & 0xff);
        for(int i = 0; i < colours.length; i++)
            w.shape(i + 1, 7, 10, 10).place(i + 1, i + 1, i * 15, 0).colour(i + 1, colours[i]);
        return w.link(1, link);
    }

    static void jar(File jar, ImpWriter imp) throws Exception
    {
        try(ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
            zip.putNextEntry(new ZipEntry("presentation.imp"));
            zip.write(imp.build());
        }
    }

    @Test
    public void segmentsAreReadFromTheirFilesWhenFirstNeeded() throws Exception
    {
        ImpWriter w = rects(0, "#2", 0xff0000, 0xff00).shape(3, 7, 10, 10).segment(2, 1).segment(3, 2);
        h = Harness.play(w.stop().place(3, 3, 40, 20).colour(3, 0xff).stop());
        h.waitFrame(1);
        assertEquals(0xff00, h.pixel(17, 2));
        assertNull("segment 2 not read yet", h.player.segments[2]);
        h.click(2, 2);
        h.waitFrame(2);
        assertEquals(0xff, h.pixel(42, 22));
    }

    @Test
    public void jarsAndFilesOpenEachOtherAndRelativePaths() throws Exception
    {
        File dir = java.nio.file.Files.createTempDirectory("imp").toFile();
        new File(dir, "sub").mkdir();
        jar(new File(dir, "sub/a-imp.jar"), rects(0x800000, "/b.imp", 0xff0000).stop());
        rects(0x8000, "/../c.imp", 0xff00).stop().write(new File(dir, "sub/b.imp"));
        jar(new File(dir, "c-imp.jar"), rects(0x80, "/missing", 0xff).stop());
        h = new Harness(dir, "FILE", "sub/a-imp.jar");
        h.waitFrame(1);
        assertEquals(0x800000, h.pixel(50, 30));
        h.click(2, 2);
        h.waitFor("b.imp beside the jar", () -> h.pixel(50, 30) == 0x8000);
        h.click(2, 2);
        h.waitFor("c-imp.jar a folder up", () -> h.pixel(50, 30) == 0x80 && h.pixel(2, 2) == 0xff);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream saved = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            h.click(2, 2);
            h.waitFor("the error", () -> out.toString().contains("Error: Cannot open missing"));
        } finally {
            System.setOut(saved);
        }
    }

    /** Serves the file (and imp's segment files) over HTTP on this machine, with no Content-Length if noLength; the first
     *  answer for each file stops at each cut (bytes before its end) until let on, or drops. */
    URL serve(byte[] file, boolean drop, CountDownLatch[] gates, int... cuts) throws Exception
    {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            java.util.Set<String> served = new java.util.HashSet<>();
            while(!server.isClosed())
                try(Socket socket = server.accept(); OutputStream out = socket.getOutputStream()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    String path = in.readLine().split(" ")[1];
                    while(!in.readLine().isEmpty()) { }
                    byte[] body = path.endsWith(".imp") ? file : imp.parts[path.charAt(path.length() - 1) - '0'].toByteArray();
                    out.write(("HTTP/1.0 200 OK\r\n" + (noLength ? "" : "Content-Length: " + body.length + "\r\n") + "\r\n").getBytes());
                    boolean first = served.add(path);
                    int from = 0;
                    for(int i = 0; first && i < cuts.length; i++) {
                        out.write(body, from, body.length - cuts[i] - from);
                        out.flush();
                        from = body.length - cuts[i];
                        if(drop)
                            break;
                        gates[i].await(20, TimeUnit.SECONDS);
                    }
                    if(!drop || !first)
                        out.write(body, from, body.length - from);
                } catch(Exception e) {
                    // closed
                }
        });
        thread.setDaemon(true);
        thread.start();
        return new URL("http://127.0.0.1:" + server.getLocalPort() + "/");
    }

    @Test
    public void aFileOverHttpPlaysWhileItArrivesAfterTheSpinner() throws Exception
    {
        ImpWriter w = rects(0x8080, "#2", 0xff0000).shape(2, 7, 10, 10);
        w.layer(3, 9, new ImpWriter.Bytes().bytes(new byte[4000])).stop().place(2, 2, 15, 0).colour(2, 0xff00).stop();
        CountDownLatch[] gates = {new CountDownLatch(1), new CountDownLatch(1)};
        URL url = serve(w.build(), false, gates, 4000 + 24, 4000 + 12);
        File dir = java.nio.file.Files.createTempDirectory("imp").toFile();
        h = new Harness(dir, "FILE", url + "test.imp", "BGCOLOR", "ff0000", "IDLEBPS", "4000");
        h.waitFor("the spinner", () -> h.player.size != null);
        h.player.sleep(500);
        assertEquals("the spinner on BGCOLOR", 0xff0000, h.screen(0, 0));
        assertTrue(!h.player.drawnOnce);
        gates[0].countDown();
        h.waitFrame(1);
        h.player.sleep(200);
        assertEquals("drawn before the rest arrived", 0x8080, h.screen(55, 35));
        assertEquals(0xff0000, h.pixel(2, 2));
        gates[1].countDown();
        h.player.sleep(300);
        int read = h.player.segFill[0];
        h.player.sleep(1000);
        int ahead = h.player.segFill[0] - read;
        assertTrue("IDLEBPS 4000 reads ahead 10 bytes a turn: " + ahead, ahead > 100 && ahead < 1500);
        h.click(2, 2);
        h.waitFrame(2);
        assertEquals(0xff00, h.pixel(17, 2));
    }

    @Test
    public void aSegmentOverHttpIsOpenedAfterTheFileIsReadToItsEnd() throws Exception
    {
        imp = rects(0, "#2", 0xff0000).shape(2, 7, 10, 10).segment(2, 1);
        URL url = serve(imp.stop().place(2, 2, 40, 20).colour(2, 0xff).stop().build(), false, null);
        h = new Harness(java.nio.file.Files.createTempDirectory("imp").toFile(), "FILE", url + "test.imp");
        h.waitFrame(1);
        h.waitFor("segment 0 read to its end", () -> h.player.rawIn == null);
        h.click(2, 2);
        h.waitFrame(2);
        assertEquals(0xff, h.pixel(42, 22));
    }

    @Test
    public void aDroppedConnectionIsPickedUpAtTheRightByte() throws Exception
    {
        // frame 2's rect is in segment 1, after 4000 bytes of another layer: both files drop 30 bytes before their end
        imp = rects(0x8080, "#2", 0xff0000).layer(2, 9, new ImpWriter.Bytes().bytes(new byte[4000])).shape(3, 7, 10, 10);
        imp.segment(2, 1).segment(3, 1).stop().place(3, 3, 15, 0).colour(3, 0xff00).stop();
        URL url = serve(imp.build(), true, null, 30);
        h = new Harness(java.nio.file.Files.createTempDirectory("imp").toFile(), "FILE", url + "test.imp");
        h.waitFrame(1);
        h.click(2, 2);
        h.waitFrame(2);
        assertEquals(0xff00, h.pixel(17, 2));
    }

    @Test
    public void aDroppedConnectionIsPickedUpWhenTheServerSendsNoLength() throws Exception
    {
        noLength = true;
        aDroppedConnectionIsPickedUpAtTheRightByte();
    }

    @Test
    public void pathsHeadersAndTheDirectory() throws Exception
    {
        ImpWriter w = new ImpWriter().shape(1, 7, 10, 10).stage(60, 40, 0, 0, 0).place(1, 1, 0, 0);
        w.version = 514;
        w.highest = 2;
        w.ops.u8(0).var(1).u8(2).var('#').var('2').u8(26).u8(2).var('#').var('3');
        h = Harness.play(w.colour(1, 0xff0000).stop().stop().stop());
        h.waitFrame(1);
        h.click(2, 2);
        h.waitFrame(2);
        h.click(50, 30);
        h.waitFrame(3);
        ImPlayer p = h.player;
        p.baseFile = "sub/a.imp";
        assertEquals("sub/x.imp", p.resolveUrl("x.imp"));
        assertEquals("x.imp", p.resolveUrl("../x.imp"));
        assertEquals("sub/x.imp", p.resolveUrl("web.imp\u0001x.imp"));
        p.baseUrl = new URL("http://127.0.0.1:1/dir/");
        assertEquals("http://127.0.0.1:1/x.imp", p.resolveUrl("/x.imp"));
        assertEquals("sub/web.imp", p.resolveUrl("web.imp\u0001x.imp"));
        w.version = 513;
        w.write(new File(h.dir, "old.imp"));
        assertTrue(!p.openFile(h.getCodeBase(), "old.imp"));
    }
}
