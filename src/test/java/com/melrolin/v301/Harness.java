/*
 * Runs an ImPlayer inside a shown AWT frame and gives tests ways to drive it and look at it. play
 * writes an ImpWriter file as test.imp in a new temp directory and passes FILE=test.imp ahead of
 * the caller's pairs. The constructor then sets itself as stub, adds the player to a null-layout
 * frame, and calls init and then start. Tests poll the player's fields with waitFor and waitFrame,
 * post mouse and key events on the system event queue, and read pixels from the back buffer or the
 * screen. close stops the player, destroys it and then disposes the frame.
 */
package com.melrolin.v301;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.AWTEvent;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Plays a file in ImPlayer inside a window, as a host does: its own AppletStub, init, then start. */
public class Harness implements AppletStub
{
    public final Frame frame = new Frame("test");
    public final ImPlayer player = new ImPlayer();
    /**
     * Filled from the name-value pairs; getParameter reads it on each call, so a later put is seen
     * by any later lookup.
     */
    public final Map<String, String> params = new HashMap<>();
    /** What showDocument was asked to open: "url target". */
    public final List<String> shown = new ArrayList<>();
    public final File dir;
    /**
     * Serves as both document base and code base, so a relative FILE resolves inside dir.
     */
    private final URL base;

    public Harness(File dir, String... nameValues) throws Exception
    {
        this.dir = dir;
        base = dir.toURI().toURL();
        // Reads the arguments in pairs; an odd count throws ArrayIndexOutOfBoundsException on the
        // last name.
        for(int i = 0; i < nameValues.length; i += 2)
            params.put(nameValues[i], nameValues[i + 1]);
        // The stub is set and the player is added to a shown frame before init and start, which
        // run here on the calling thread.
        player.setStub(this);
        frame.setLayout(null);
        frame.add(player);
        frame.setSize(400, 300);
        frame.setVisible(true);
        player.init();
        player.start();
    }

    public static Harness play(ImpWriter imp, String... nameValues) throws Exception
    {
        File dir = java.nio.file.Files.createTempDirectory("imp").toFile();
        imp.write(new File(dir, "test.imp"));
        String[] all = new String[nameValues.length + 2];
        all[0] = "FILE";
        all[1] = "test.imp";
        // The caller's pairs come after FILE, so a FILE pair from the caller overwrites test.imp
        // in the map.
        System.arraycopy(nameValues, 0, all, 2, nameValues.length);
        return new Harness(dir, all);
    }

    public void close()
    {
        player.stop();
        player.destroy();
        frame.dispose();
    }

    /** What the window shows at a point of the player. */
    public int screen(int x, int y)
    {
        // getLocationOnScreen needs the player to be showing. The Robot reads the real screen, so
        // a window on top changes the result, unlike pixel, which reads the back buffer.
        java.awt.Point at = player.getLocationOnScreen();
        try {
            return new java.awt.Robot().getPixelColor(at.x + x, at.y + y).getRGB() & 0xffffff;
        } catch(java.awt.AWTException e) {
            throw new IllegalStateException(e);
        }
    }

    public int pixel(int x, int y)
    {
        // The mask drops alpha so that results compare with plain 0xRRGGBB values.
        return player.backBuffer.getPixel(x, y) & 0xffffff;
    }

    /** The box {x0, y0, x1, y1} (ends exclusive) of the pixels of a colour, or null. */
    public int[] box(int rgb)
    {
        // Scans the back buffer row by row; the first match seeds a one-pixel box and each later
        // match widens it. For example, matches at (7,2) and then (3,5) give {7,2,8,3} and then
        // {3,2,8,6}.
        int[] box = null;
        for(int y = 0; y < player.backBuffer.height; y++)
            for(int x = 0; x < player.backBuffer.width; x++)
                if(pixel(x, y) == rgb) {
                    if(box == null)
                        box = new int[] {x, y, x + 1, y + 1};
                    box = new int[] {Math.min(box[0], x), Math.min(box[1], y), Math.max(box[2], x + 1), Math.max(box[3], y + 1)};
                }
        return box;
    }

    public void waitFor(String what, BooleanSupplier condition)
    {
        // Polls every 10 ms on the calling thread. The condition is tested before the deadline,
        // and the wait fails with an AssertionError after about 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while(!condition.getAsBoolean()) {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            player.sleep(10);
        }
    }

    public void waitFrame(int frame)
    {
        // Requires the player to be on that frame, to have drawn at least once and not to be
        // rendering, then waits a further 100 ms.
        waitFor("frame " + frame, () -> player.curTime == frame && player.drawnOnce && !player.rendering);
        player.sleep(100);
    }

    void post(AWTEvent event)
    {
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
    }

    public void click(int x, int y)
    {
        long now = System.currentTimeMillis();
        // Coordinates are relative to the player; this is button 1 with a click count of 1.
        post(new MouseEvent(player, MouseEvent.MOUSE_PRESSED, now, 0, x, y, 1, false, MouseEvent.BUTTON1));
        // a hand holds the button down for a while: the player takes the press and the release in turn
        player.sleep(60);
        post(new MouseEvent(player, MouseEvent.MOUSE_RELEASED, now + 60, 0, x, y, 1, false, MouseEvent.BUTTON1));
    }

    public void move(int x, int y)
    {
        // A plain move carries a click count of 0 and no button.
        post(new MouseEvent(player, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, x, y, 0, false));
    }

    public void key(int code, char c)
    {
        // Key events go to the focus owner, so focus is requested and awaited first; the press and
        // the release share one timestamp.
        player.requestFocus();
        waitFor("focus", player::isFocusOwner);
        long now = System.currentTimeMillis();
        post(new KeyEvent(player, KeyEvent.KEY_PRESSED, now, 0, code, c));
        post(new KeyEvent(player, KeyEvent.KEY_RELEASED, now, 0, code, c));
    }

    /**
     * This stub always reports active and ignores resize requests.
     */
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return base; }
    public URL getCodeBase() { return base; }
    public String getParameter(String name) { return params.get(name); }
    public void appletResize(int w, int h) { }

    public AppletContext getAppletContext()
    {
        // A dynamic proxy answers every AppletContext call with null and records showDocument as
        // "url target". The one-argument form leaves the target empty after a trailing space.
        return (AppletContext)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AppletContext.class},
            (proxy, method, args) -> {
                if(method.getName().equals("showDocument"))
                    shown.add(args[0] + " " + (args.length > 1 ? args[1] : ""));
                return null;
            });
    }
}
