/*
 * Plays a compact binary presentation inside an applet. loadFile reads a header and an element
 * table that maps element ids to byte ranges inside numbered segments, and ensureData streams
 * those bytes in on demand. A worker thread calls step over and over. Each step runs the op stream
 * of element 1 through processOps until a frame ends, then redraws, starts queued sounds and polls
 * the input that handleEvent recorded until the frame's time budget runs out. Stage objects live
 * in objects; each is an ImList whose ints hold position, scale, rotation, opacity, layer and
 * cached layout. redraw lays out changed objects, composes the dirty area into the backBuffer
 * pixel array and shows it directly or through a 16-frame transition. The worker and the AWT paint
 * thread hand frames to each other through offscreen and the rendering flag: redraw and
 * runTransition set the flag and wait, and paintFrame clears it once the pixels are on screen.
 */
package com.melrolin.v301;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipInputStream;

/**
 * Runnable so that the applet's own run method is the player thread started in start. All play
 * state lives in instance fields, which that thread, AWT event callbacks and paint all touch.
 */
public class ImPlayer extends Applet implements Runnable
{
    /**
     * Packed 24-bit RGB model, red in bits 16 to 23. It is shared by imageSource and by the
     * temporary source that startBlend builds.
     */
    DirectColorModel colorModel;
    /**
     * Animated source over backBuffer.pixels. redraw calls newPixels on the dirty rectangle only,
     * so offscreen picks up just the changed area.
     */
    MemoryImageSource imageSource;
    /**
     * Pixel buffer that every frame is composed into. redraw creates it at stage size on first
     * use, and again after setStageSize drops offscreen.
     */
    ImRgb backBuffer;
    /**
     * Copy of backBuffer taken before composing, so transitions and per-object mask effects can
     * bring back old pixels. It is allocated on first need and set to null when the buffers are
     * rebuilt.
     */
    ImRgb snapshot;
    /**
     * Press tracking: handleEvent sets 2 on mouse down, step hit-tests the press point with event
     * 115 and moves it to 1, and a processed mouse up returns it to 0.
     */
    int clickState;
    /**
     * Set by a mouse release and consumed by step, which hit-tests with event 43. hitTest also
     * clears it when a link command runs.
     */
    boolean mouseUp;
    /**
     * Object that last received a handled event through hitTest. It is reset to 0 when no object
     * takes the event.
     */
    int dragIndex;
    Color background;
    Dimension size;
    ImFont font;
    /**
     * Handler id passed to notifyHost for stage-level events. Op 8 with object 0 sets it, and
     * resetPlayback sets it back to 0.
     */
    int curState;
    /**
     * Number of bytes fillBuffer reads per idle call. readIdleRate derives it from the IDLEBPS
     * parameter.
     */
    int idleDelay = 120;
    /**
     * True when the file came from a URL whose protocol is not file. The cursor code passes it to
     * ensureData, which then also takes whatever extra bytes the stream has ready.
     */
    boolean streaming;
    boolean isJarFile;
    /**
     * Runtime version as 100 times major plus minor, e.g. 108 for a 1.8 version string. It gates
     * cursor, XOR-title, zoom and audio-class choices, and stays 0 if parsing fails.
     */
    int javaVersion;
    /**
     * Key from the last press. step passes it to handleKey and, on release, tests it for space
     * (32).
     */
    int keyCode;
    /**
     * Presses since step last looked. Only zero versus non-zero matters, so several presses
     * between steps act as one.
     */
    private int keyPressCount;
    int eventModifiers;
    private int keyReleaseCount;
    Font labelFont;
    String title;
    Color bgColor = Color.white;
    /**
     * Base colour of the loading spinner. init replaces it with the bitwise complement of a
     * non-white BGCOLOR.
     */
    int bgRgb = (255 << 16) | (255 << 8) | 154;
    /**
     * Set after the first completed redraw. paintFrame then leaves spinner mode for good by
     * setting bgColor to null.
     */
    protected boolean drawnOnce;
    /**
     * Spinner frame count. Each paint turns the spinner by one twelfth of a circle.
     */
    int spinFrame;
    /**
     * Optional object loaded by class name from the LMS parameter. start asks it for a frame to
     * seek to, and stop reports the current frame and whether play finished.
     */
    ImLmsInterface lms;
    /**
     * Set when play reaches a final wait op or the run loop finds no more ops; reported to lms on
     * stop.
     */
    boolean finished;
    /**
     * Set by any mouse event so step runs a hover hit test once, however many moves arrived.
     */
    boolean pendingMouse;
    int mouseX;
    int mouseY;
    /**
     * Point of the last press, hit-tested with event 115 while mouseX and mouseY keep moving.
     */
    int pressX;
    int pressY;
    /**
     * Element ids (table index minus 7) of every type-1 element found in the table, rebuilt by
     * each loadFile.
     */
    ImList imageRefs;
    /**
     * Why step's frame loop keeps waiting: 0 none, 2 for a click or key release (op 21 with zero
     * delay), 3 until a seek (op 27), 4 until the audio or video named by playArg stops, 5 while
     * paused.
     */
    int playState;
    /**
     * For playState 4: 255 waits on channel 0, 254 on channel 1, a positive value on that object's
     * video, 0 on any audio or video.
     */
    int playArg;
    /**
     * playState to restore when a pause ends.
     */
    int savedState;
    /**
     * step compares paused with wasPaused so that it acts once on each change, not on every loop
     * pass.
     */
    boolean paused;
    boolean wasPaused;
    int[] defaultCoords;
    ImRanto rantoImpl;
    /**
     * Scratch rectangle written by intersect in redraw, expandDirty and applyEffect. Its contents
     * hold only right after those calls.
     */
    ImList dirtyRect;
    /**
     * Index template {0, 1, 2, 3} used for every four-int rectangle list made by newCoordList.
     */
    int[] rectIndexes;
    /**
     * Set once applyEffect has saved the background in the current redraw, so several effects in
     * one pass share one snapshot.
     */
    boolean usedSnapshot;
    /**
     * True between start and stop. Ops and input that only make sense during live play check it,
     * and seekTo clears it while skipping frames.
     */
    boolean running;
    /**
     * Number of type-1 and type-10 elements in the table. notifyHost does nothing while it is 0,
     * and sets it to 0 if its handler class fails to load.
     */
    int imageCount;
    Thread thread;
    /**
     * Time the current frame's budget is measured from. step and runTransition advance it.
     */
    private long lastTick;
    private long startTick;
    int fileVersion;
    boolean hasVideo;
    /**
     * Milliseconds the frame ended by processOps should last, including any op-21 delay.
     */
    int frameTicks;
    /**
     * Milliseconds still owed to the current frame. step's loop keeps sleeping while 20 or more
     * remain.
     */
    int frameBudget;
    /**
     * Command from op 26. It runs on a space key release and on a click no object takes.
     */
    String defaultAction;
    /**
     * Frame counter, advanced by the frame-ending ops in processOps and moved by seekTo.
     */
    int curTime;
    /**
     * Frame requested by op 3, a command or a link. Any non-zero value cuts the current frame
     * short, and step seeks to it after its loop.
     */
    int pendingSeek;
    boolean started;
    /**
     * Frames per second. frameDelay is 1000 divided by this in whole milliseconds, e.g. 66 at 15.
     */
    int frameRate;
    int frameDelay;
    /**
     * Offset of the last frame-ending op inside element 1, so seekTo can move the cursor back onto
     * it.
     */
    int resumeOffset;
    /**
     * Extra redraws still owed by an op-13 frame that spans several frames.
     */
    int repeatLeft;
    /**
     * Set by the flip-book effect so step redraws every frameDelay even without other reasons.
     */
    boolean needsRepaint;
    /**
     * Estimated bytes held by decoded images and video components. Above 8000000, or with more
     * than 100 images, loadImage and layoutElement evict through disposeOne.
     */
    int cacheBytes;
    private int cachedImages;
    /**
     * Where disposeOne resumes its circular scan, so eviction spreads over the table instead of
     * always starting at index 0.
     */
    private int cacheCursor;
    /**
     * File path as opened. Relative links and segment files are resolved against it.
     */
    protected String baseFile;
    /**
     * Bytes read from the main stream before segment 0's data. ensureData counts on it to skip the
     * header and table when it reconnects.
     */
    int readPos;
    /**
     * Stream that segment data is read from. ensureData replaces it when switching segment or
     * reconnecting, and locks on it while reading.
     */
    transient InputStream fileIn;
    /**
     * Connection stream beneath fileIn; for a jar it is the stream under the zip stream. readAhead
     * reads from it after loading.
     */
    transient InputStream rawIn;
    /**
     * Segment that fileIn currently delivers, or -1 when no file is open.
     */
    int loadedSeg;
    /**
     * Bytes of each segment. loadFile allocates only segment 0; ensureData allocates the others
     * when it first switches to them.
     */
    byte segments[][];
    int segLengths[];
    /**
     * Bytes of each segment read so far. Any read at or beyond this offset must go through
     * ensureData first.
     */
    int segFill[];
    URL baseUrl;
    URL fileUrl;
    /**
     * Element table indexed by element id plus 7. Each entry's ints hold length (7), type (9),
     * segment (10) and offset within the segment (11).
     */
    ImList elements[];
    /**
     * Current size of elements. createElement raises it when an index past the end is created.
     */
    protected int elementCount;
    int[] layoutTemplate;
    /**
     * Cursor over the current element: segStart is its first byte in segment curSeg, pos the next
     * byte to read, segLength its size in bytes.
     */
    int segStart;
    int curElement;
    int pos;
    int curSeg;
    int segLength;
    /**
     * pushElement saves (element, relative position) pairs here, two ints per level, so the 50-int
     * stack allows 25 nested pushes.
     */
    int stackDepth;
    int stack[];
    /**
     * The two audio channels. Their ints hold format (2), playing element (3), read offset (4),
     * data start (5), queued element (6), loop flag (7) and sample count (8); objs[1] holds the
     * ImVa stream.
     */
    ImList channels[] = new ImList[2];
    /**
     * Set by an '&' command so the next seekTo leaves playing sounds running; seekTo clears it.
     */
    boolean keepSkip;
    /**
     * Once set, every audio entry point returns at once, so a missing audio class is reported only
     * once.
     */
    boolean audioDisabled;
    /**
     * Volume applied to both streams and every video. New streams and videos get setVolume only
     * when it differs from the initial 255.
     */
    int volume;
    int[] styleTemplate;
    /**
     * Stage objects by index; the loops over it start at 1. ints hold bounds (0-3), position (11,
     * 12), layer (14), visibility (23), lock bits (24), cached layout (25-27, 32, 37, 38), parent
     * (40), first child (41), next sibling (42), scale (43, 44), rotation (45), opacity (46) and
     * effect state (47-50).
     */
    ImList objects[];
    int pendingEl;
    /**
     * Object under the pointer at the last move, or 0. It lets step send the enter (44) and leave
     * (45) events once each.
     */
    int hoverId;
    /**
     * Object whose text element takes key input, or 0 when none does.
     */
    int focusId;
    /**
     * Caret index inside the focused text, kept between 0 and the text length by handleKey.
     */
    int caretPos;
    int objCount;
    /**
     * Text layout state shared by drawTextElement and the recursive layoutText calls. It holds
     * only during one layout pass.
     */
    boolean autoSize;
    ImList textList;
    /**
     * Result of a caret probe (caret -2): the character found at caretX and caretY. The same
     * caretX and caretY also record where a real caret was drawn.
     */
    int caretIndex;
    int caretX;
    int caretY;
    int contentHeight;
    int paraIndent;
    int wrapIndent;
    boolean scrollPending;
    int maxLineWidth;
    int alignMode;
    int textTop;
    Image offscreen;
    /**
     * Handshake between the player thread and paint. redraw and runTransition set it and wait,
     * paintFrame clears it once pixels reach the screen, and stop clears it repeatedly so a
     * waiting worker can end.
     */
    protected boolean rendering;
    /**
     * Stage bounds, used to clip every dirty rectangle before it joins clipArea.
     */
    ImList screenRect;
    /**
     * Union of the areas to redraw this frame. resetClip sets it to the full stage, and redraw
     * empties it at the end.
     */
    private ImList clipArea;
    /**
     * Angle in degrees whose cosine and sine are cached below. The start values match 0 degrees.
     */
    private int cachedRot;
    private double cosCache = 1;
    private double sinCache = 0;
    /**
     * Second result slot: rotate leaves its rotated y in baseY, and applyEffect leaves the drawing
     * origin of an effect object in both.
     */
    int baseX;
    int baseY;
    /**
     * Transition asked for by op 19 or 25 for the next redraw. redraw moves it to transitionId
     * after drawing.
     */
    private int transitionType;
    /**
     * Frame of the running transition, 0 to 15.
     */
    private int transitionFrame;
    /**
     * Total transition time in ms from the op. runTransition uses 250 when it is 0.
     */
    private int transitionDuration;
    /**
     * Transition being shown. While it is non-zero, update paints through paintTransition and
     * redraw waits.
     */
    protected int transitionId;
    /**
     * Scratch pixels for the shape and blend transitions; showBlend releases it after frame 15.
     */
    private ImRgb tempBuffer;
    private MemoryImageSource tempSource;
    /**
     * Scratch image: the saved old frame for push and slide transitions, or the image made from
     * tempBuffer by startBlend.
     */
    private Image tempImage;
    /**
     * 4x4 ordered-dither thresholds. Its 16 entries are a permutation of 0..15, so stepping
     * through all 16 frames covers every cell, row or column offset exactly once.
     */
    private static final int[] ditherMatrix = {
	0, 11, 2, 6,
	14, 7, 4, 9,
	15, 1, 10, 5,
	12, 3, 8, 13
    };
    /**
     * Identity order of 0..15, used where rows or columns are revealed in plain sequence.
     */
    private static final int[] rowOrder = {
	0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15
    };

    /**
     * Forces relayout of every object whose layer (ints[14]) equals the given element id.
     * markDirtyElem does this by setting entry 25 to -1, which redraw reads as a changed layer.
     */
    final void markLayerDirty(int layer)
    {
        for (int i = 1; i < objCount; i++) {
            ImList list = objects[i];
            if (list == null || list.ints[14] != layer) continue;
            markDirtyElem(i);
        }
    }

    /**
     * Recolours characters from..to of text element id. It rewrites the run list into the base
     * run, a run in rgb starting at from, and a run back in the original colour at to. It only
     * acts when the list starts with a font run (op 2) and has at least five entries; otherwise
     * nothing changes.
     */
    final void setFillColor(int id, int from, int to, int rgb)
    {
        ImList imlist = elementAt(id + 7);
        if (imlist == null)
            return;
        Object obj = imlist.objAt(15);
        if (obj == null || !(obj instanceof ImList))
            return;
        ImList ops = (ImList)obj;
        if (ops.count < 5)
            return;
        if (ops.intAt(1) != 2)
            return;
        // Colour of the first run, restored at position to.
        Color color = (Color)ops.objAt(3);
        // Keeps entries 0-4: first position, op 2, font, colour and style. Each run appended below
        // follows layoutText's order: next position, op, font, colour, style.
        ops.setCount(5);
        ops.add(from);
        ops.add(2);
        // A null font makes layoutText build one from the enclosing font in this run's colour.
        ops.add(null);
        ops.add(new Color(rgb));
        ops.add(0);
        ops.add(to);
        ops.add(2);
        ops.add(null);
        ops.add(color);
        ops.add(0);
        // -1 never equals a character index, so it ends the run list.
        ops.add(-1);
        markLayerDirty(id);
    }

    /**
     * Replaces the text of element id l, which becomes a table index by adding 7. Returns false
     * when the element is missing or already holds an equal string. Otherwise it parses the runs
     * if needed, stores the text, measures it without drawing, and marks the objects showing it
     * for relayout.
     */
    final boolean setText(int l, String s)
    {
        l += 7;
        ImList imlist = elementAt(l);
        if(imlist == null)
            return false;
        Object obj = imlist.objAt(8);
        if((obj instanceof String) && s.equals((String)obj)) return false;
        // Parsing must come before the store below, because readTextElement only parses while
        // entry 8 is still null.
        if(imlist.objAt(15) == null)
            readTextElement(l);
        imlist.set(8, s);
        // Measuring pass: null graphics, draw false, caret -1. For text that is not in scrolling
        // mode it may grow the width and height kept in the element header.
        drawTextElement(null, l, 0, 0, false, -1, null);
        markLayerDirty(l - 7);
        return true;
    }

    /**
     * Returns the player to a no-file state. Objects and audio are reset, cached layouts are
     * invalidated, every cached image is released and the input stream is closed.
     */
    private final void resetSession()
    {
        resetStates();
        resetAudio();
        for (int i = 1; i < objCount; i++)
            if (objects[i] != null)
                objects[i].ints[25] = -1;

        // disposeOne unloads one cached image per call and returns false once nothing more can be
        // freed.
        while (disposeOne()) { }
        cacheCursor = 0;
        if (fileIn != null) {
            try {
                fileIn.close();
            } catch (IOException _ex) { }
            fileIn = null;
            rawIn = null;
            // -1 records that no segment is being streamed.
            loadedSeg = -1;
        }
    }

    /**
     * Shows the hand cursor over object l when it or an ancestor has a link string (objs[31]) or a
     * click-sound action (ints[52]), or when it has its own handler (ints[19]) or its element's
     * header names a handle. Otherwise the cursor is left unchanged.
     */
    private void setBusyCursor(int l)
    {
        ImList imlist = objects[l];
        Object obj = imlist.objs[31];
        if (obj == null) {
            // Parents are linked through ints[40], and 0 ends the chain.
            for (int i = imlist.ints[40]; i != 0; ) {
                ImList parent = objects[i];
                obj = parent.objs[31];
                if (obj != null) break;
                i = parent.ints[40];
            }
        }
        if (obj == null) {
            ImList cur = imlist;
            while (true) {
                if (cur.ints[52] != 0) {
                    // any non-null value marks the element as clickable
                    obj = objects;
                    break;
                }
                int j = cur.ints[40];
                if (j == 0) break;
                cur = objects[j];
            }
        }
        if (obj == null && imlist.ints[19] == 0 && elemHandle(imlist.ints[14] + 7) == 0)
            return;
        // Any exception from setCursor is ignored; step calls this only when javaVersion is at
        // least 101.
        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        } catch(Exception _ex) { }
    }

    private void resetCursor()
    {
        try {
            setCursor(Cursor.getDefaultCursor());
        } catch(Exception _ex) { }
    }

    /**
     * Stops the worker first, so no thread still uses the stream, buffers or audio while they are
     * released.
     */
    public void destroy()
    {
        stop();
        resetSession();
        if (offscreen != null) {
            offscreen.flush();
            offscreen = null;
        }
        disposeAudio();
    }

    /**
     * Shows the message in a dialog and also prints it to standard output.
     */
    final void reportError(String s)
    {
        showError(s);
        System.out.println("Error: " + s);
    }

    /**
     * Uses the throwable's message, or its toString when the message is null.
     */
    final void reportException(String s, Throwable throwable)
    {
        String s1 = throwable.getMessage();
        if(s1 == null)
            s1 = throwable.toString();
        reportError(s + "; " + s1);
    }

    /**
     * Sets up templates and empty state only. No file is opened until init or openFile.
     */
    public ImPlayer()
    {
        startTick = System.currentTimeMillis();
        // 50 ints give 25 nesting levels for pushElement.
        stack = new int[50];
        background = Color.white;
        // The ranges built here, {25..34}, {11, 12}, {0..3} and {0..23}, are index templates
        // handed to the ImList constructors for elements, origins, rectangles and objects.
        layoutTemplate = rangeArray(25, 34);
        imageRefs = new ImList();
        // Pointer position lies off stage until the first mouse event arrives.
        mouseX = -1000;
        mouseY = -1000;
        defaultCoords = rangeArray(11, 12);
        rectIndexes = rangeArray(0, 3);
        dirtyRect = newCoordList();
        styleTemplate = rangeArray(0, 23);
        // Initial capacity; elementOrCreate grows the array as higher indices appear.
        objCount = 10;
        objects = new ImList[objCount];
        lastTick = System.currentTimeMillis();
        try {
            // A version string like '1.8.0' has its dot at index 1 and gives 100 * 1 + 8 = 108.
            // '17.0.2' gives 100 + 17 = 117 from its leading digits. Any failure leaves
            // javaVersion at 0.
            String s = System.getProperty("java.version");
            if(s.indexOf('.') == 1)
                javaVersion = 100 * (s.charAt(0) - 48)
                    + (s.charAt(2) - 48);
            else
                javaVersion = 100 + Integer.parseInt(s.split("\\D")[0]);
        } catch(Throwable throwable) { }
        screenRect = newCoordList();
        clipArea = newCoordList();
        initChannels();
    }

    /**
     * Sends event 38 with the current handler once per frame.
     */
    void notifyEvent(int i)
    {
        notifyHost(curState, 38);
    }

    final int currentTime()
    {
        return curTime;
    }

    /**
     * Moves playback to frame i by replaying the op stream. A backward seek first rewinds to frame
     * 0. Frames before i are then run silently, with running false, so wait and audio-reset ops
     * are skipped, and frame i is run normally. Last, the cursor goes back to frame i's ending op
     * and curTime to the time before it. The next step therefore re-reads only that op and draws
     * frame i.
     */
    final void seekTo(int i)
    {
        if (i < curTime) {
            // Objects first placed after the target frame (ints[28] > i) lose their lock bits in
            // ints[24], so that resetPlayback can reset them.
            for (int j = 1; j < objCount; j++) {
                ImList imlist = objects[j];
                if (imlist == null)
                    continue;
                int fields[] = imlist.ints;
                if (i < fields[28])
                    fields[24] = 0;
            }

            resetPlayback();
        }
        int k = i - 1;
        int l = curTime - 1;
        // Saved so the silent pass can run with running false.
        boolean flag = running;
        running = false;
        // Example: seekTo(5) from frame 9, with one frame per ending op, rewinds to 0, runs frames
        // 1 to 4 here and frame 5 below.
        while (curTime < k && !atEnd()) {
            l = curTime;
            processOps();
        }
        // Transitions requested by skipped frames are dropped.
        transitionType = 0;
        running = flag;
        // Sounds queued by skipped frames are forgotten, so only sounds that frame i itself queues
        // will start.
        clearChannelFlags();
        if (curTime <= k && !atEnd()) {
            l = curTime;
            processOps();

            // Unless an '&' command asked to keep them, playing channels that frame i does not
            // requeue are stopped.
            if (!keepSkip) {
                for (int i1 = 0; i1 < 2; i1++)
                    if (channelField(i1, 6) == 0 && isPlayingAudio(i1))
                        stopChannel(i1);
            }
        }
        keepSkip = false;
        // Rewinds to the op that ended frame i and sets curTime to the value before that op ran.
        // step re-reads the op, lands on the same time again and draws the frame.
        if (curTime != 0) {
            seekRel(resumeOffset);
            curTime = l;
        }
        // A zero budget makes step show the target frame without waiting.
        frameBudget = 0;
    }

    /**
     * Looks s up in element 3's name table and returns the frame stored with it, or 0 when the
     * name is absent.
     */
    final int findIndex(String s)
    {
        int i = findName(3, s);
        if (i == -1)
            i = 0;
        return i;
    }

    /**
     * Returns the frame stored i entries away from the current one in element 3's table. The table
     * is a 4-byte count followed by 8-byte entries whose second int is the frame. The current
     * entry is the last one at or before curTime, and the result index is clamped to the table.
     * Example: frames 1, 10, 20 with curTime 12 stop the loop at 20 and step back to entry 1, so i
     * = 1 returns 20 and i = -1 returns 1.
     */
    final int readLookup(int i)
    {
        pushElement(3);
        int j = readI32();
        int k = curTime;
        int i1;
        for (i1 = 0; i1 < j; i1++) {
            readI32();
            k = readI32();
            if (k >= curTime)
                break;
        }
        if (k > curTime)
            i1--;
        i += i1;
        if (i < 0)
            i = 0;
        else if (i >= j)
            i = j - 1;
        // Entry i's second int sits at 4 + i * 8 + 4.
        seekRel(4 + i * 8 + 4);
        int j1 = readI32();
        popState();
        return j1;
    }

    /**
     * Shows every object again and clears ints[16] and ints[24], so resetElement will not skip any
     * of them, then rewinds playback.
     */
    final void resetStates()
    {
        for (int i = 1; i < objCount; i++) {
            ImList imlist = objects[i];
            if (imlist != null) {
                int[] fields = imlist.ints;
                fields[24] = 0;
                fields[16] = 0;
                fields[23] = 1;
            }
        }

        resetPlayback();
    }

    /**
     * Resets all objects and puts the op cursor back at the start of the current element at frame
     * 0. seekRel only runs when an element is current.
     */
    final void resetPlayback()
    {
        curState = 0;
        resetElements();
        if (curElement != 0)
            seekRel(0);
        curTime = 0;
        resumeOffset = 0;
        clearChannelFlags();
    }

    /**
     * Plays one frame. It runs ops to the frame's end, waits out what is left of the previous
     * frame's budget, draws, and starts queued sounds. Then it loops over input, pause changes,
     * waits and audio feeding until the frame's time is used up and no wait state remains. Returns
     * false only when the op stream was already at its end.
     */
    protected final boolean step()
    {
        // Number of the frame about to be shown.
        int i = curTime + 1;
        if (atEnd())
            return false;
        pendingSeek = 0;
        processOps();

        if (!started) {
            started = true;
            // Event 47 goes to handler 0 once per opened file; loadFile clears started.
            notifyHost(0, 47);
        }
        // Sleeps what is left of the previous frame's budget; e.g. a 66 ms budget with 40 ms
        // already spent sleeps 26 ms.
        int j = frameBudget - (int)(System.currentTimeMillis() - lastTick);
        if (j > 0)
            sleep(j);
        notifyEvent(i);
        lastTick = System.currentTimeMillis();
        // Budget for this frame, measured from the lastTick just taken.
        frameBudget = frameTicks;
        redraw();
        updateChannels();
        long l1;
        do {
            // A click release or key release ends an op-21 wait.
            if (playState != 0 && playState == 2 && (mouseUp || keyReleaseCount != 0))
                playState = 0;
            // Press events go out once per press, since state 2 becomes 1 after the hit test.
            if (clickState == 2) {
                hitTest(pressX, pressY, 115);
                clickState = 1;
            }
            if (mouseUp) {
                hitTest(mouseX, mouseY, 43);
                mouseUp = false;
                clickState = 0;
            }
            if (pendingMouse) {
                pendingMouse = false;
                // Event 0 is a probe: hitTest only returns the top object under the pointer, or
                // -1.
                int l = hitTest(mouseX, mouseY, 0);
                // The previous hover object gets event 45 when left, a new one 44 when entered,
                // and the current one 46 on every move.
                if (hoverId != 0 && hoverId != l) {
                    notifyElement(hoverId, 45);
                    hoverId = 0;
                    if (javaVersion >= 101)
                        resetCursor();
                }
                if (l != -1) {
                    if (l != hoverId) {
                        hoverId = l;
                        notifyElement(l, 44);
                        if (javaVersion >= 101)
                            setBusyCursor(l);
                    }
                    notifyElement(l, 46);
                }
            }
            // Key press: edits focused text first, then tells the stage handler (event 41).
            if (keyPressCount != 0) {
                keyPressCount = 0;
                handleKey(keyCode);
                notifyHost(curState, 41);
            }
            if (keyReleaseCount != 0) {
                keyReleaseCount = 0;
                notifyHost(curState, 42);
                // Space on release runs the default action set by op 26.
                if (keyCode == 32 && defaultAction != null)
                    runCommand(defaultAction);
            }
            if (scrollPending) {
                scrollPending = false;
                invalidateScrollbars();
                redraw();
            }
            notifyHost(curState, 40);
            // A pending dirty area zeroes the budget, so the loop ends and the next step draws it
            // promptly.
            if (clipArea.ints[2] != 0)
                frameBudget = 0;

            // A requested seek cuts the frame short and cancels any seek-wait or media-wait.
            if (pendingSeek != 0) {
                frameBudget = 0;
                repeatLeft = 0;
                if (playState == 3 || playState == 4) {
                    playState = 0;
                    playArg = 0;
                }
            }
            // Op 20 and op 28 wait: clears itself once the awaited channel or video has stopped
            // playing.
            if (playState == 4) {
                boolean flag;
                if (playArg == 255) {
                    flag = isPlayingAudio(0);
                } else if (playArg == 254) {
                    flag = isPlayingAudio(1);
                } else if (playArg > 0) {
                    flag = false;
                    if (hasVideo) {
                        ImVi imvideo = getVideo(playArg);
                        if (imvideo != null)
                            flag = imvideo.isPlaying();
                    }
                } else {
                    flag = isPlayingAudio(0) || isPlayingAudio(1);
                    if (!flag && hasVideo) {
                        for (int i1 = 1; i1 < objCount; i1++) {
                            ImVi imvideo = getVideo(i1);
                            if (imvideo == null || !imvideo.isPlaying())
                                continue;
                            flag = true;
                            break;
                        }
                    }
                }
                if (!flag) {
                    playState = 0;
                    playArg = 0;
                }
            }
            // Pause bookkeeping runs once per change of paused. Time already spent is taken off
            // the budget and lastTick restarts on resume, so the remaining budget survives the
            // pause.
            if (paused != wasPaused) {
                if (paused) {
                    frameBudget -= (int)(System.currentTimeMillis() - lastTick);
                    savedState = playState;
                    playState = 5;
                    setChannelsPaused(true);
                    stopVideos();
                } else {
                    playState = savedState;
                    setChannelsPaused(false);
                    startVideos();
                    lastTick = System.currentTimeMillis();
                }
                wasPaused = paused;
            }
            if (!paused)
                pumpAudio();
            // Timed redraws: every frameDelay ms the loop spends one of repeatLeft's extra frames,
            // or redraws for an animating effect or an active wait.
            if ((repeatLeft != 0 || needsRepaint || playState != 0)
                && System.currentTimeMillis() - lastTick >= frameDelay) {
                if (repeatLeft != 0)
                    repeatLeft--;
                lastTick += (long) frameDelay;
                frameBudget -= frameDelay;
                redraw();
            }
            // Remaining ms of the frame. While 20 or more remain, or any wait is active, the loop
            // sleeps 20 ms and polls again. During waits and long gaps (over 500 ms) it streams
            // more of the file.
            l1 = frameBudget - (System.currentTimeMillis() - lastTick);
            if (l1 >= 20L || playState != 0) {
                if (playState != 0 || l1 > 500L)
                    fillBuffer();
                sleep(20);
            }
        } while (running && (playState != 0 || l1 >= 20L));
        // Extra frames not yet drawn are drawn now, without delay.
        while (repeatLeft != 0) {
            redraw();
            repeatLeft--;
        }
        if(started)
            notifyHost(curState, 39);
        // The seek runs after the loop, so it starts from a finished frame.
        if (pendingSeek != 0) {
            seekTo(pendingSeek);
            fillBuffer();
        }
        return true;
    }

    /**
     * Interprets the current element's op stream until a frame-ending op (13, 17 or 27) or the
     * element's end. Each op is one byte followed by varint, signed or byte arguments. A delay
     * from op 21 carries into the frame's frameTicks, and object ids are created on first use.
     */
    protected final void processOps()
    {
        int delay = 0;
        while (!atEnd()) {
            int op = readU8();
            switch (op) {
            case 0: {
                // Link string for an object, run by runCommand on click. Its length is one byte in
                // version 514 files and a varint otherwise; 0 clears the link.
                ImList imlist = elementOrCreate(readVar());
                int len;
                if (fileVersion == 514)
                    len = readU8();
                else
                    len = readVar();
                if (len == 0)
                    imlist.objs[31] = null;
                else
                    imlist.objs[31] = readString(len);
                continue;
            }

            case 2: {
                // Clears the three lock bits 0x800, 0x1000 and 0x4000 (22528 together), then
                // resets the object.
                int j = readVar();
                clearFlag(j, 22528);
                resetElement(j);
                continue;
            }

            case 3:
                // Seek target, taken up by step after the frame.
                pendingSeek = readVar();
                continue;

            // Place object: 7 keeps the natural size, 23 gives an explicit size and solid colour,
            // 24 an explicit size and crop values (33-36).
            case 7:
            case 23:
            case 24: {
                int id = readVar();
                int layer = readVar();
                int x = readSigned();
                int y = readSigned();
                ImList imlist = elementOrCreate(id);
                int ai2[] = imlist.ints;
                ai2[51] = 0;
                Color color = null;
                if (op == 23) {
                    ai2[22] = readVar();
                    ai2[8] = readVar();
                    ai2[20] = 1;
                    int r = readU8();
                    int g = readU8();
                    int b = readU8();
                    // The existing Color is kept when the rgb is unchanged, so no relayout is
                    // forced; a different colour sets ints[25] to -1.
                    if (imlist.objs[4] instanceof Color) {
                        color = (Color)imlist.objs[4];
                        if (color.getRed() != r || color.getGreen() != g || color.getBlue() != b) {
                            color = null;
                            ai2[25] = -1;
                        }
                    }
                    if (color == null)
                        color = new Color(r, g, b);
                } else if (op == 24) {
                    ai2[22] = readVar();
                    ai2[8] = readVar();
                    ai2[20] = 1;
                    ai2[33] = readVar();
                    ai2[34] = readVar();
                    ai2[35] = readVar();
                    ai2[36] = readVar();
                } else if (ai2[20] != 0) {
                    ai2[20] = 0;
                    ai2[25] = -1;
                }
                imlist.objs[4] = color;
                // Objects with ints[16] set keep their placement, and lock bits in ints[24]
                // protect x, y and layer separately.
                if (ai2[16] == 0) {
                    int locks = ai2[24];
                    if ((locks & 0x800) == 0)
                        ai2[11] = x;
                    if ((locks & 0x1000) == 0)
                        ai2[12] = y;
                    // Time of first placement. seekTo uses it to decide which objects to unlock
                    // when seeking back.
                    if (ai2[14] == 0 && layer != 0)
                        ai2[28] = curTime + 1;
                    if ((locks & 0x4000) == 0) {
                        ai2[14] = layer;
                        // Element ids map to table indices by adding 7; the object keeps the table
                        // entry in objs[13].
                        layer += 7;
                        if (layer < elements.length)
                            imlist.objs[13] = elements[layer];
                    }

                    // Placement also clears any link string.
                    imlist.objs[31] = null;
                }
                continue;
            }

            case 8: {
                // Sets an object's handler, or curState when the object id is 0.
                int l4 = readVar();
                int i7 = readVar();
                if (l4 == 0) {
                    curState = i7;
                    continue;
                }
                elementOrCreate(l4).set(19, i7);
                continue;
            }

            case 9:
            case 10: {
                // The channel comes as 1 or 2. A sound id of 0 stays 0, which queueChannel ignores
                // because elemLength(0) is 0. Op 10 also sets the loop flag.
                int k = readU8() - 1;
                int i3 = readVar();
                if (i3 != 0)
                    i3 += 7;
                queueChannel(k, i3, op == 10);
                continue;
            }

            case 11:
                setFrameRate(readVar());
                continue;

            case 13: {
                // Frame-ending op spanning several frames: e.g. 3 frames at 66 ms adds 3 to
                // curTime, leaves 2 extra redraws in repeatLeft and a 198 ms budget plus any
                // delay. A count of 0 counts as 1.
                resumeOffset = offsetInSeg() - 1;
                int frames = readVar();
                if (frames == 0)
                    frames = 1;
                repeatLeft = frames - 1;
                curTime += frames;
                frameTicks = frames * frameDelay + delay;
                return;
            }

            case 16:
                setStageSize(readVar(), readVar());
                continue;

            case 17:
                // Ends a single frame.
                resumeOffset = offsetInSeg() - 1;
                curTime++;
                frameTicks = frameDelay + delay;
                repeatLeft = 0;
                return;

            case 18:
                // Stage background from three bytes, applied through setBackground.
                setBackground(new Color(readU8(), readU8(), readU8()));
                continue;

            case 19:
                // Transition marker; it breaks out of the switch to read the transition bytes.
                break;

            case 20: {
                // Wait for audio: 1 waits on channel 0 (255) and 2 on channel 1 (254); other
                // values keep the previous playArg. Skipped while seeking, because running is
                // false then.
                int k2 = readU8();
                if (running) {
                    playState = 4;
                    if (k2 == 1) {
                        playArg = 255;
                        continue;
                    }
                    if (k2 == 2)
                        playArg = 254;
                }
                continue;
            }

            case 21:
                // Delay for this frame: a non-zero value is multiplied by 1000 and added to
                // frameTicks by the frame-ending op, while 0 waits for a click or key instead.
                delay = readVar();
                if (delay == 0) {
                    playState = 2;
                    continue;
                }
                delay *= 1000;
                continue;

            case 25:
                // Like op 19, but it also marks the whole stage for redraw.
                resetClip();
                break;

            case 26: {
                // Default action string, length-prefixed as in op 0; a length of 0 clears it.
                int j1;
                if (fileVersion == 514)
                    j1 = readU8();
                else
                    j1 = readVar();
                if (j1 == 0) {
                    defaultAction = null;
                    continue;
                }
                defaultAction = readString(j1);
                continue;
            }

            case 27:
                // Ends the frame with a zero budget and waits (playState 3) until a seek is
                // requested. finished is set when no ops follow.
                resumeOffset = offsetInSeg() - 1;
                curTime++;
                frameTicks = 0;
                if (running)
                    playState = 3;
                if (atEnd())
                    finished = true;
                repeatLeft = 0;
                return;

            case 28: {
                // Waits for object j2's video, or for any audio or video when j2 is 0; the second
                // byte is skipped.
                int j2 = readU8();
                readU8();
                if (running) {
                    playState = 4;
                    playArg = j2;
                }
                continue;
            }

            case 29:
                // Stops both channels and forgets queued sounds, but only during live play.
                if (running)
                    resetAudio();
                continue;

            case 30:
                // Makes a run of objects children of another; see linkChildren.
                linkChildren(readVar(), readVar(), readVar());
                continue;

            case 31: {
                // Opacity byte into ints[46]. A change forces relayout.
                int l1 = readVar();
                int i5 = readU8();
                int[] fields = elementOrCreate(l1).ints;
                if (fields[46] != i5) {
                    fields[46] = i5;
                    fields[25] = -1;
                }
                continue;
            }

            case 32: {
                // Fill colour for an object, with forced relayout.
                ImList imlist = elementOrCreate(readVar());
                imlist.set(4, new Color(readU8(), readU8(), readU8()));
                imlist.set(25, -1);
                continue;
            }

            case 33: {
                // Moves an object without marking it; redraw sees the change by comparing with
                // ints[26] and ints[27].
                int l = readVar();
                int k5 = readSigned();
                int l7 = readSigned();
                int ai1[] = elementOrCreate(l).ints;
                ai1[11] = k5;
                ai1[12] = l7;
                continue;
            }

            case 34: {
                // Rotation in degrees (rotate converts to radians), summed along the parent chain
                // in layout and drawing.
                int l = readVar();
                int l4 = readSigned();
                int ai3[] = elementOrCreate(l).ints;
                if (ai3[45] != l4) {
                    ai3[45] = l4;
                    ai3[25] = -1;
                }
                continue;
            }

            case 35:
                // Separate x and y scale ratios: object, x numerator, x denominator, y numerator,
                // y denominator.
                setScaleRatio(readVar(), readVar(), readVar(), readVar(),
                    readVar());
                continue;

            case 36: {
                int l5 = readVar();
                // Uniform 16.16 scale, e.g. 3 over 2 gives 98304.
                int k10 = readVar() * 65536 / readVar();
                setScale(l5, k10, k10);
                continue;
            }

            case 37:
            case 38: {
                // Effect on an object and its children: effect id, then step count. Op 38 plays it
                // in reverse by negating the id, and object 0 applies it to every object.
                int i5 = readVar();
                int i9 = readVar();
                int i12 = readVar();
                if (op == 38)
                    i9 = -i9;
                if (i5 == 0) {
                    for (int j13 = 1; j13 < objCount; j13++)
                        setEffect(j13, i9, i12, 1);
                    continue;
                }
                setEffect(i5, i9, i12, 1);
                continue;
            }

            case 39: {
                // Flip-book: effect 54 over n frames, each held for j11 steps, n * j11 steps in
                // all.
                int k6 = readVar();
                int j11 = readVar();
                setEffect(k6, 54, readVar() * j11, j11);
                continue;
            }

            case 40: {
                // Sets fill style ints[51] and resets crop offsets to 0 and sizes to -1.
                int ai[] = elementOrCreate(readVar()).ints;
                ai[51] = readVar();
                ai[33] = 0;
                ai[34] = 0;
                ai[35] = -1;
                ai[36] = -1;
                continue;
            }

            case 41: {
                // Resets n consecutive objects starting at k3.
                int k3 = readVar();
                for (int n = readVar(); n-- != 0; ) {
                    resetElement(k3++);
                }
                continue;
            }

            case 42:
            case 44: {
                // Click sound: op 42 plays on channel 0; op 44 stores the id negated, which
                // hitTest plays on channel 1.
                int k4 = readVar();
                int sound = readVar();
                if (sound != 0)
                    sound += 7;
                if (op == 44)
                    sound = -sound;
                setField(k4, 52, sound);
                continue;
            }

            case 43:
                // -1 in ints[52]: a click stops channel 0.
                setField(readVar(), 52, -1);
                continue;

            case 45:
                // -2: a click stops channel 1.
                setField(readVar(), 52, -2);
                continue;

            case 46: {
                // Fill style plus four crop or gradient values, read in order into ints[51] and
                // ints[33..36].
                int m[] = elementOrCreate(readVar()).ints;
                m[51] = readVar();
                m[33] = readVar();
                m[34] = readVar();
                m[35] = readVar();
                m[36] = readVar();
                continue;
            }

            default:
                // Unknown op: it is reported and decoding goes on with the next byte.
                reportError("fop");
                continue;
            }
            // ops 19 and 25 are followed by a transition
            transitionType = readU8();
            transitionDuration = readVar();
        }
    }


    /**
     * Starts effect j on object i at step 0 of k. l is the hold count that effect 54 uses. The
     * same settings go to each child through the sibling chain, and missing objects are skipped.
     */
    final void setEffect(int i, int j, int k, int l)
    {
        ImList imlist = objects[i];
        if(imlist != null) {
            int ai[] = imlist.ints;
            ai[47] = j;
            ai[48] = 0;
            ai[49] = k;
            ai[50] = l;
            for (int i1 = ai[41]; i1 != 0; i1 = getField(i1, 42))
                setEffect(i1, j, k, l);

        }
    }

    /**
     * Multiplies two 16.16 fixed-point values, where 65536 is 1.0; the shortcuts return the other
     * operand exactly. Otherwise the long product is shifted back, e.g. 98304 (1.5) times 32768
     * (0.5) gives 49152 (0.75).
     */
    static final int scaleValue(int a, int b)
    {
        if(a == 65536)
            return b;
        if(b == 65536)
            return a;
        else
            return (int)((long)a * b >> 16);
    }

    /**
     * Runs a link command whose first character picks the action; s must not be empty, since
     * charAt(0) is read first.
     */
    public final void runCommand(String s)
    {
        char c = s.charAt(0);
        String s1 = s.substring(1);
        switch(c) {
        // '#12' seeks to frame 12; a non-number throws NumberFormatException.
        case '#':
            pendingSeek = Integer.parseInt(s1);
            break;

        // '&' and '*' look up the rest as a name, and '&' also keeps sounds playing across the
        // seek.
        case '&':
            keepSkip = true;
            // fall through
        case '*':
            s = s1;
            // fall through
        default:
            // Default: the whole string, first character included, is looked up as a name.
            pendingSeek = findIndex(s);
            break;

        // '/' opens another file, or hands it to rantoImpl when one is loaded. Both the .imp and
        // -imp.jar forms are tried, the jar first when the current file came from a jar; e.g.
        // 'a/b.imp' tries 'a/b.imp', then 'a/b-imp.jar'.
        case '/':
            if(rantoImpl != null) {
                rantoImpl.doCommand(1, null, s1);
                break;
            }
            String s2 = resolveUrl(s1);
            String first = s2;
            String s4 = s2;
            if(s4.endsWith(".imp"))
                s4 = s4.substring(0, s4.length() - 4);
            String second = s4 + "-imp.jar";
            if(isJarFile) {
                first = second;
                second = s2;
            }
            if(!openFile(baseUrl, first) && !openFile(baseUrl, second))
                reportError("Cannot open " + s2);
            // The new file starts at frame 1.
            pendingSeek = 1;
            break;

        // ':' shows a page in the same window, '^' in a new one.
        case ':':
            gotoPage(s1, null);
            break;

        case '^':
            gotoPage(s1, "_blank");
            break;
        }
    }

    /**
     * True when a colon comes before any slash: 'ab:cd' and 'c:' count, 'dir/a:b' does not.
     */
    private final boolean isAbsolute(String s)
    {
        int i = s.indexOf(':');
        if (i == -1)
            return false;
        int j = s.indexOf('/');
        return j == -1 || i < j;
    }

    /**
     * Turns a link into a path. Backslashes become slashes, and a '\001' separates two
     * alternatives: the first is kept for absolute links or http(s) bases, the second otherwise.
     * Root-relative links get the scheme and host of baseUrl. Other relative links are joined to
     * baseFile's directory, with leading '../' parts consumed.
     */
    final String resolveUrl(String s)
    {
        String s1;
        if(baseUrl == null)
            s1 = "";
        else
            s1 = baseUrl.toString();
        s = s.replace('\\', '/');
        boolean flag = isAbsolute(s);
        int i = s.indexOf('\001');
        if(i != -1)
            if(flag || s1.startsWith("http:") || s1.startsWith("https:"))
                s = s.substring(0, i);
            else
                s = s.substring(i + 1);
        // For a root-relative link under an http base, j starts at the first slash, skips the
        // second slash of the scheme, and the next slash found ends the host; the link is appended
        // there.
        if(!flag) {
            if(s.startsWith("/")) {
                int j = s1.indexOf('/');
                if(j != -1) {
                    j++;
                    if(s1.startsWith("http:") || s1.startsWith("https:"))
                        j++;
                    j = s1.indexOf('/', j);
                    if(j != -1)
                        s = s1.substring(0, j) + s;
                }
            } else {
                // Example: baseFile 'a/b/c.imp' and '../d.imp'. k starts at the last slash (3),
                // one '../' moves it to the slash before (1), giving 'a/d.imp'.
                s1 = baseFile.replace('\\', '/');
                int k;
                for(k = s1.length() - 1; k >= 0 && s1.charAt(k) != '/'; k--) { }
                if(k >= 0)
                    while(s.startsWith("../")) {
                        int l;
                        for(l = k - 1; l >= 0 && s1.charAt(l) != '/'; l--) { }
                        s = s.substring(3);
                        k = l;
                        // Nothing left to climb: any remaining '../' stays in the link and no
                        // directory prefix is added.
                        if(l < 0)
                            break;
                    }
                if(k >= 0)
                    s = s1.substring(0, k + 1) + s;
            }
        }
        return s;
    }

    /**
     * Shows a resolved link in browser target s1, '_self' by default. A failure is shown in a
     * dialog, not thrown.
     */
    final void gotoPage(String s, String s1)
    {
        s = resolveUrl(s);
        if(s1 == null)
            s1 = "_self";
        try {
            URL url;
            if(isAbsolute(s))
                url = new URL(s);
            else
                url = new URL(baseUrl, s);
            showPage(url, s1);
        }
        catch(Exception exception) {
            showError("gotonetpage " + s + " " + exception);
        }
    }

    /**
     * Delegates to the applet context; subclasses can override it.
     */
    protected void showPage(URL url, String s)
    {
        getAppletContext().showDocument(url, s);
    }

    /**
     * Records input for the player thread instead of acting on it, and step consumes the flags and
     * counters. Events are ignored while not running, and false reports every event as unhandled.
     */
    public boolean handleEvent(Event event)
    {
        if(!running)
            return false;
        switch(event.id) {

        // A press also records the press point for the event-115 hit test.
        case Event.MOUSE_DOWN:
            pendingMouse = true;
            clickState = 2;
            mouseX = event.x;
            mouseY = event.y;
            pressX = mouseX;
            pressY = mouseY;
            break;

        case Event.MOUSE_UP:
            pendingMouse = true;
            mouseUp = true;
            mouseX = event.x;
            mouseY = event.y;
            break;

        case Event.MOUSE_MOVE:
        case Event.MOUSE_DRAG:
            pendingMouse = true;
            mouseX = event.x;
            mouseY = event.y;
            break;

        case Event.KEY_PRESS:
        case Event.KEY_ACTION:
            // If several keys arrive between steps, only the last one survives; the counter only
            // signals that one happened.
            keyCode = event.key;
            keyPressCount++;
            eventModifiers = event.modifiers;
            break;

        case Event.KEY_RELEASE:
        case Event.KEY_ACTION_RELEASE:
            keyReleaseCount++;
            eventModifiers = event.modifiers;
            break;

        // Any scroll action makes step relayout scrollbar objects and redraw.
        case Event.SCROLL_LINE_UP:
        case Event.SCROLL_LINE_DOWN:
        case Event.SCROLL_PAGE_UP:
        case Event.SCROLL_PAGE_DOWN:
        case Event.SCROLL_ABSOLUTE:
            scrollPending = true;
            break;
        }
        return false;
    }

    /**
     * Overwrites width and height, the first two little-endian shorts of element l's data, in the
     * loaded segment bytes.
     */
    final void writeDims(int l, int k, int i1)
    {
        pushElement(l);
        writeShort(k);
        writeShort(i1);
        popState();
    }

    /**
     * Random access to byte j of element i without moving the cursor. Data is streamed in as
     * needed, and 0 comes back for ids beyond the table or missing entries.
     */
    final int readByte(int i, int j)
    {
        if(i >= elementCount)
            return 0;
        ImList imlist = elements[i];
        if(imlist == null)
            return 0;
        int ai[] = imlist.ints;
        int k = ai[10];
        j += ai[11];
        if(j >= segFill[k])
            ensureData(k, j + 1, streaming);
        return segments[k][j] & 0xff;
    }

    /**
     * Little-endian, e.g. bytes 0x34, 0x12 give 0x1234.
     */
    final int readShortAt(int i, int j)
    {
        return readByte(i, j) | readByte(i, j + 1) << 8;
    }

    final int readInt(int i, int j)
    {
        return readShortAt(i, j) | readShortAt(i, j + 2) << 16;
    }

    /**
     * Byte length of element i from the table; 0 for index 0, out of range or missing.
     */
    final int elemLength(int i)
    {
        if(i > 0 && i < elements.length) {
            ImList imlist = elements[i];
            if(imlist != null)
                return imlist.ints[7];
        }
        return 0;
    }

    /**
     * Parses a table type-8 text element once. A data type byte of 4 at offset 4 marks it editable
     * (entry 0 set to 1). Runs start at offset 15, and the bytes after the run list are the text.
     * Returns the current text, or null for any other element type.
     */
    final String readTextElement(int i)
    {
        ImList imlist = elements[i];
        if(imlist == null || imlist.ints[9] != 8)
            return null;
        if(imlist.objAt(8) == null) {
            pushElement(i);
            seekRel(4);
            // Editable flag, read by redraw and hitTest to give focus.
            if(readU8() == 4)
                imlist.set(0, 1);
            ImList ops = new ImList();
            // Stored before setText is called below, so setText finds runs present and does not
            // re-enter this parser.
            imlist.set(15, ops);
            // Each run entry is a varint position plus 1, an op byte, then the op's arguments.
            // Positions are stored minus one, so the closing 0 becomes the -1 end marker.
            seekRel(15);
            while (true) {
                int k = readVar();
                ops.add(k - 1);
                if (k == 0) {
                    // The text is the rest of the element, one byte per char with a zero high
                    // byte, through the String(byte[], hibyte, offset, count) constructor.
                    int j1 = offsetInSeg();
                    setText(i - 7, new String(segments[imlist.intAt(10)], 0, imlist.intAt(11)
                                + j1, imlist.intAt(7) - j1));
                    popState();
                    break;
                }
                int l = readU8();
                ops.add(l);
                switch (l) {
                // Font run: size byte, style byte (its low two bits are the font style, bit 2
                // underline, bits 4 up alignment), rgb, then a name of the given length.
                case 2: {
                    int j = readU8();
                    int i1 = readU8();
                    Color color = new Color(readU8(), readU8(), readU8());
                    ImFont fontInst = ImFont.create(this, readString(readU8()), i1 & 3,
                                            j, color.getRGB(), false, null);
                    ops.add(fontInst);
                    // The first font parsed becomes the default for text without runs.
                    if(font == null)
                        font = fontInst;
                    ops.add(color);
                    ops.add(i1);
                    break;
                }

                // Indent run: paragraph indent, then wrap indent.
                case 4:
                    ops.add(readVar());
                    ops.add(readVar());
                    break;

                // Horizontal offset run, added to the current x.
                case 10:
                    ops.add(readSigned());
                    break;

                default:
                    break;
                }
            }
        }
        return (String)imlist.objAt(8);
    }


    protected final int getElemType(int i)
    {
        if(i > 0 && i < elements.length) {
            ImList imlist = elements[i];
            if(imlist != null)
                return imlist.ints[9];
        }
        return 0;
    }

    /**
     * Frees one cached image, scanning elements circularly from cacheCursor. An image whose
     * ints[12] mark is set is spared once, with the mark cleared; the first unmarked one is
     * unloaded. Text elements and empty entries are skipped. Returns false when cacheBytes is 0,
     * or when a full lap finds nothing to unload and clears no mark.
     */
    private boolean disposeOne()
    {
        if(cacheBytes == 0)
            return false;
        int i = cacheCursor;
        boolean flag = false;
        int j = elements.length;
        do {
            if(++i == j)
                i = 0;
            // A lap is complete: stop if nothing was spared in it; otherwise go round again, since
            // marks were just cleared.
            if(i == cacheCursor) {
                if(!flag) return false;
                flag = false;
            }
            ImList imlist = elements[i];
            if(imlist != null && imlist.ints[9] != 8 && imlist.objAt(8) != null) {
                if(imlist.ints[12] != 0) {
                    flag = true;
                    imlist.ints[12] = 0;
                } else {
                    unloadImage(i);
                    cacheCursor = i;
                    return true;
                }
            }
        } while (true);
    }

    final Graphics graphicsOf(Image image, boolean flag)
    {
        return image.getGraphics();
    }

    /**
     * Points element id at a new source URL. For images (data types 1 and 2) the toolkit fetches
     * it, the call waits, and the image size is written into the element header. For type 15 every
     * object showing the element reopens its video. An unchanged source and any exception are
     * ignored.
     */
    final void setElementSource(int id, String s)
    {
        int l = id + 7;
        try {
            ImList imlist = elementAt(l);
            if(imlist == null)
                return;
            String s1 = (String)imlist.objAt(1);
            if(s1 != null && s1.equals(s))
                return;
            imlist.set(1, s);
            int i = elemType(l);
            if (i == 1 || i == 2) {
                // Relative to baseUrl.
                Image image = Toolkit.getDefaultToolkit().getImage(new URL(baseUrl, s));
                imlist.set(8, image);
                waitImage(l);
                writeDims(l, image.getWidth(null), image.getHeight(null));
                // Whole-stage redraw, since the size may have changed.
                resetClip();
            } else if(i == 15) {
                for (int j = 1; j < objCount; j++)
                    if (layerOf(j) == id) {
                        ImVi imvideo = getVideo(j);
                        if (imvideo != null) {
                            imvideo.stop();
                            if (imvideo.open(baseUrl, s)) {
                                if (running)
                                    imvideo.start();
                            } else {
                                showError("Cannot find " + s);
                            }
                        }
                    }
            }
        }
        catch(Exception _ex) { }
    }

    /**
     * Drops element i's decoded image and takes its estimated size off cacheBytes. Pixel buffers
     * (ImRgb) are deducted at 4 bytes per pixel and do not change cachedImages.
     */
    final void unloadImage(int i)
    {
        ImList imlist = elements[i];
        Object obj = imlist.objAt(8);
        if(obj != null) {
            imlist.set(8, null);
            if(obj instanceof Image) {
                Image image = (Image)obj;
                cacheBytes -= imageBytes(i);
                cachedImages--;
                image.flush();
            } else if(obj instanceof ImRgb) {
                ImRgb rgb = (ImRgb)obj;
                cacheBytes -= rgb.width * rgb.height * 4;
            }
        }
    }

    /**
     * The encoded image follows a 12-byte header inside the element; the whole element is loaded
     * first.
     */
    final Image decodeImage(int i, ImList imlist)
    {
        ensureElementData(i);
        return Toolkit.getDefaultToolkit().createImage(segments[imlist.intAt(10)], imlist.intAt(11) + 12, imlist.intAt(7) - 12);
    }

    /**
     * Returns element i's decoded image, decoding and caching it if needed; an ImRgb in the slot
     * is replaced. Before decoding, other images are evicted while the cache holds over 8000000
     * bytes or 100 images. Each call marks entry 12 of the element.
     */
    final Image loadImage(int i)
    {
        ImList imlist = elements[i];
        Object obj = imlist.objAt(8);
        if(obj instanceof ImRgb) {
            unloadImage(i);
            obj = null;
        }
        Image image = (Image)obj;
        if(image == null) {
            while((cacheBytes > 8000000 || cachedImages > 100) && disposeOne()) { }
            image = decodeImage(i, imlist);
            int j = imageBytes(i);
            cacheBytes += j;
            cachedImages++;
            imlist.set(8, image);
        }
        imlist.set(12, 1);
        return image;
    }

    /**
     * True once the toolkit reports ALLBITS, ERROR or ABORT (mask 0xe0) for the image.
     */
    private final boolean imageReady(Image image)
    {
        return (Toolkit.getDefaultToolkit().checkImage(image, -1, -1, null) & 0xe0) != 0;
    }

    /**
     * Blocks the calling thread until the image has loaded or failed, woken by imageUpdate's
     * notify. No wait happens if prepareImage already reports the image complete.
     */
    private final Image waitImage(int i)
    {
        Image image = loadImage(i);
        if(!imageReady(image)) {
            synchronized(this) {
                if(!Toolkit.getDefaultToolkit().prepareImage(image, -1, -1, this))
                    try {
                        wait();
                    }
                    catch(InterruptedException _ex) { }
            }
        }
        return image;
    }

    /**
     * Observer for waitImage. On completion or failure it wakes the waiter and returns false to
     * stop updates; otherwise it asks for more.
     */
    public final boolean imageUpdate(Image image, int i, int j, int k, int l, int i1)
    {
        if((i & 0xe0) != 0) {
            synchronized(this) {
                notify();
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reads the applet parameters: IDLEBPS, BGCOLOR as hex rgb, an LMS class name, and FILE, which
     * is opened relative to the code base.
     */
    public void init()
    {
        readIdleRate();
        String s = getParameter("BGCOLOR");
        if(s != null) {
            int i = Integer.parseInt(s, 16);
            // E.g. BGCOLOR 'ff0000' sets bgRgb to the complement of 0xff0000; white keeps the
            // default spinner colour.
            bgColor = new Color(i);
            if(i != 0xffffff)
                bgRgb = ~i;
        }
        String s1 = getParameter("LMS");
        if(s1 != null)
            loadLms(s1);
        s1 = getParameter("FILE");
        if(s1 != null)
            try {
                if(!openFile(getCodeBase(), s1))
                    reportError("Cannot open " + s1);
            }
            catch(Throwable throwable) {
                reportException("Cannot open " + s1, throwable);
            }
    }

    /**
     * IDLEBPS divided by 400, at least 1: 40000 gives 100 bytes per idle read.
     */
    final void readIdleRate()
    {
        String s = getParameter("IDLEBPS");
        if(s != null) {
            int i = Integer.parseInt(s) / 400;
            if(i < 1)
                i = 1;
            idleDelay = i;
        }
    }

    /**
     * Idle-time loading while streaming: up to idleDelay more bytes of segment 0, then, once that
     * segment is full, a read-ahead on the raw stream.
     */
    void fillBuffer()
    {
        if(streaming) {
            int i = segFill[0];
            int j = segLengths[0] - i;
            if(j > 0) {
                if(j > idleDelay)
                    j = idleDelay;
                ensureData(0, i + j, false);
            } else {
                readAhead();
            }
        }
    }

    /**
     * Reads and discards one byte of rawIn, closing it at end of stream; an IO error just drops
     * the stream.
     */
    final void readAhead()
    {
        if(rawIn != null) {
            try {
                if(rawIn.read() == -1) {
                    rawIn.close();
                    rawIn = null;
                }
            } catch(IOException ioexception) {
                rawIn = null;
            }
        }
    }

    /**
     * Empty, so the components the player adds keep the bounds set with move and resize.
     */
    public void layout()
    {
    }

    /**
     * Big-endian base-128 varint from fileIn: bytes 0x81 0x05 give 1 * 128 + 5 = 133. Each byte is
     * counted in readPos, and end of stream throws.
     */
    private final int readVarInt() throws IOException
    {
        int i = 0;
        int k;
        do {
            k = fileIn.read();
            if(k < 0)
                throw new IOException("eof");
            readPos++;
            i = i << 7 | k & 0x7f;
        } while((k & 0x80) != 0);
        return i;
    }

    /**
     * Opens a presentation and reads its header and element table, leaving the stream at segment
     * 0's data. A path starting with '/' with no base URL is a class resource. Otherwise '.imp' is
     * added unless the name ends in .jar or .imp, and a jar's first entry is read through a zip
     * stream. Any IOException closes the stream and returns false.
     */
    private final boolean loadFile(URL url, String s)
    {
        InputStream inputstream = null;
        try {
            InputStream inputstream2;
            URL url2;
            boolean flag;
            if(url == null && s.startsWith("/")) {
                inputstream = getClass().getResourceAsStream(s);
                if(inputstream == null)
                    throw new IOException("not found");
                streaming = false;
                inputstream2 = null;
                url2 = null;
                flag = true;
            } else {
                s = s.replace('\\', '/');
                flag = s.endsWith(".jar");
                if(!flag && !s.endsWith(".imp"))
                    s = s + ".imp";
                url2 = new URL(url, s);
                URLConnection urlconnection = url2.openConnection();
                urlconnection.setUseCaches(true);
                inputstream = urlconnection.getInputStream();
                inputstream2 = inputstream;
                if(flag) {
                    ZipInputStream zipinputstream = new ZipInputStream(inputstream);
                    zipinputstream.getNextEntry();
                    inputstream = zipinputstream;
                }
                // Only URLs whose protocol is not file count as streaming; class resources and
                // local files do not.
                streaming = !url2.getProtocol().equals("file");
            }
            int i = inputstream.read();
            if(i == -1)
                throw new IOException("not found");
            int j = inputstream.read();
            fileVersion = inputstream.read() | inputstream.read() << 8;
            // The first two bytes must be 68 and 75, followed by a little-endian version of at
            // least 514.
            if(i != 68 || j != 75 || fileVersion < 514)
                throw new IOException("wrong file type or version");
            // Past this point the previous file is gone, even if the table below turns out bad.
            resetSession();
            fileUrl = url2;
            fileIn = inputstream;
            rawIn = inputstream2;
            loadedSeg = 0;
            // An absolute URL opened without a base: its directory becomes baseUrl, so relative
            // links resolve next to the file.
            if(url == null && url2 != null) {
                String s2 = url2.toString();
                int i1 = s2.lastIndexOf('/');
                if(i1 != -1)
                    s2 = s2.substring(0, i1 + 1);
                try {
                    url2 = new URL(s2);
                }
                catch(IOException _ex) { }
                url = url2;
            }
            baseUrl = url;
            baseFile = s;
            // With a title length byte of 0, a built-in label is made by shifting each character
            // of this string down by one, and paintFrame shows it over every frame.
            String s1 = "Fwbmvbujpo!pomz!xxx/jnqbujdb/dpn";
            i = inputstream.read();
            // Four header bytes plus this length byte; a non-zero length skips a block of i + 1
            // bytes.
            readPos = 5;
            if(i != 0) {
                readPos += i + 1;
                for(; i >= 0; i--)
                    inputstream.read();
            } else {
                title = "";
                for(int j1 = 0; j1 < s1.length(); j1++)
                    title += (char)(s1.charAt(j1) - 1);

                labelFont = new Font("helvetica", Font.BOLD, 18);
            }
            // Segment count, then element count plus one slot, as varints.
            int l = readVarInt();
            if(l <= 0)
                throw new IOException("bad segment count");
            segments = new byte[l][];
            segLengths = new int[l];
            segFill = new int[l];
            elementCount = readVarInt() + 1;
            if(elementCount <= 0)
                throw new IOException("bad element count");
            elements = new ImList[elementCount];
            imageRefs.setCount(0);
            imageCount = 0;
            int k1 = 0;
            int l1 = 0;
            // Table entries: element index, type byte, length. Index 0 closes the current segment
            // with its total length. A second 0 ends the table; any other index starts the next
            // segment at offset 0.
            do {
                int i2 = readVarInt();
                if(i2 == 0) {
                    segLengths[l1] = k1;
                    i2 = readVarInt();
                    if(i2 == 0)
                        break;
                    l1++;
                    if(l1 >= segLengths.length)
                        throw new IOException("bad segment index");
                    k1 = 0;
                }
                if(i2 < 0 || i2 > Integer.MAX_VALUE - 20)
                    throw new IOException("bad element index");
                ImList imlist = createElement(i2);
                int j2 = fileIn.read();
                readPos++;
                // Type-1 elements are listed in imageRefs; types 1 and 10 both count toward
                // imageCount.
                if(j2 == 1) {
                    imageRefs.add(i2 - 7);
                    imageCount++;
                } else if(j2 == 10)
                    imageCount++;
                imlist.ints[9] = j2; // element type
                i = readVarInt();
                if(i < 0 || k1 + i < 0)
                    throw new IOException("bad element length");
                imlist.ints[7] = i; // element length
                imlist.ints[10] = l1;
                imlist.ints[11] = k1;
                // Elements lie back to back within their segment.
                k1 += i;
            } while(true);
            // Only segment 0 is allocated now; its bytes arrive later through ensureData.
            segments[0] = new byte[segLengths[0]];
            started = false;
            isJarFile = flag;
            return true;
        }
        catch(IOException _ex) {
            if(inputstream != null)
                try {
                    inputstream.close();
                } catch(IOException _ex2) { }
            return false;
        }
    }

    /**
     * Makes bytes [0, j) of segment i available, reading from fileIn under its lock. To switch
     * segments it first reads the current one to its end, then opens its own file. With flag set
     * it reads whatever the stream has ready, up to the segment's end, not just the bytes needed.
     */
    final void ensureData(int i, int j, boolean flag)
    {
        while(j > segFill[i]) {
            try {
                synchronized(fileIn) {
                    if(loadedSeg != i) {
                        // The segment being left is finished first, so its stream can be closed.
                        ensureData(loadedSeg, segLengths[loadedSeg], true);
                        fileIn.close();
                        segments[i] = new byte[segLengths[i]];
                        // Segment i lives in its own file, baseFile + '.' + i relative to baseUrl,
                        // e.g. 'show.imp.2'.
                        fileIn = (new URL(baseUrl, baseFile + "." + String.valueOf(i))).openStream();
                        loadedSeg = i;
                    }
                    int k = j - segFill[i];
                    if(k < 0)
                        return;
                    if(flag) {
                        int avail = fileIn.available();
                        if(avail > k) {
                            k = avail;
                            if(segFill[i] + k > segLengths[i])
                                k = segLengths[i] - segFill[i];
                        }
                    }
                    // A short read is fine: the loop repeats until segFill reaches j.
                    int l = fileIn.read(segments[i], segFill[i], k);
                    if(l < 0)
                        throw new IOException("eof");
                    segFill[i] += l;
                }
            } catch(IOException ioexception) {
                String s = ioexception.getMessage();
                if(s == null)
                    s = ioexception.toString();
                // A message containing '20', or the 'eof' thrown above, triggers a reconnect
                // without caching. The new stream skips the header bytes (readPos, segment 0 only)
                // plus what was already read. If the server reports a shorter length, an error is
                // shown, and reading stops when that length is known.
                if(s.indexOf("20") != -1 || s.equals("eof")) {
                    try {
                        fileIn.close();
                        fileUrl = new URL(fileUrl.toString());
                        int k1 = i == 0 ? readPos : 0;
                        URLConnection urlconnection = (i == 0 ? fileUrl : new URL(baseUrl, baseFile + "." + String.valueOf(i))).openConnection();
                        urlconnection.setUseCaches(false);
                        if(urlconnection.getContentLength() < k1 + segLengths[i]) {
                            reportError("Web site dropped connection");
                            if(urlconnection.getContentLength() >= 0)
                                return;
                        }
                        fileIn = urlconnection.getInputStream();
                        for(long l1 = k1 + segFill[i]; l1 > 0L; l1 -= fileIn.skip(l1)) { }
                    }
                    catch(IOException ioexception1) {
                        reportException("libStreamNeed", ioexception1);
                        return;
                    }
                } else {
                    reportError(s);
                    return;
                }
            }
        }
    }

    final void fillFirstSegment()
    {
        // Loads all of segment 0, taking available bytes eagerly.
        ensureData(0, segLengths[0], true);
    }

    final void ensureElementData(int l)
    {
        int ai[] = elements[l].ints;
        // Loads every byte of element l.
        ensureData(ai[10], ai[11] + ai[7], streaming);
    }

    final void loadLms(String s)
    {
        if(s != null)
            try {
                // Instantiates the class by name with its no-argument constructor; any failure is
                // reported in a dialog.
                lms = (ImLmsInterface)Class.forName(s).newInstance();
            }
            catch(Throwable throwable) {
                reportError("Cannot load " + s + " " + throwable);
            }
    }

    /**
     * Bounds-checked table lookup: index 0 and indices outside the table give null.
     */
    final ImList elementAt(int i)
    {
        if(i > 0 && i < elementCount)
            return elements[i];
        else
            return null;
    }

    /**
     * Creates the table entry at index i, growing the table to i + 20 slots when needed. ints[6]
     * records the element id, i - 7.
     */
    final ImList createElement(int i)
    {
        ImList imlist = new ImList(13, layoutTemplate, 16);
        if(i >= elementCount) {
            ImList grown[] = new ImList[i + 20];
            System.arraycopy(elements, 0, grown, 0, elementCount);
            elements = grown;
            elementCount = i + 20;
        }
        elements[i] = imlist;
        imlist.ints[6] = i - 7;
        return imlist;
    }

    public final Dimension minimumSize()
    {
        return size;
    }

    /**
     * Loads a file and prepares to play it from the start of element 1, which holds the op stream.
     * Element 4's strings are attached to their elements, and the frame rate starts at 15.
     */
    public boolean openFile(URL url, String s)
    {
        if(loadFile(url, s)) {
            defaultAction = null;
            clearCallStack();
            // Nothing is saved here because curElement was just cleared, so element 1 stays
            // current after any matching popState.
            pushElement(1);
            loadStrings();
            setFrameRate(15);
            frameTicks = frameRate;
            frameBudget = 0;
            return true;
        } else {
            return false;
        }
    }

    public void paint(Graphics g)
    {
        paintFrame(g, false);
    }

    /**
     * Header of an element's data: width u16 at 0, height u16 at 2, type byte at 4, opaque byte at
     * 5, anchor x and y as s16 at 6 and 8, handle u16 at 10. These accessors each read one field.
     */
    final int elemHeight(int l)
    {
        return readShortAt(l, 2);
    }

    final boolean isOpaque(int l)
    {
        return readByte(l, 5) != 0;
    }

    /**
     * Handle sent to notifyHost for objects without their own ints[19] handler; 0 means none.
     */
    final int elemHandle(int l)
    {
        return readShortAt(l, 10);
    }

    final int elemWidth(int l)
    {
        return readShortAt(l, 0);
    }

    /**
     * Cache size estimate: 4 bytes per pixel for type 2, else one byte per pixel plus 768; e.g.
     * 100x50 of type 1 gives 5768.
     */
    private final int imageBytes(int i)
    {
        int j = elemWidth(i) * elemHeight(i);
        int k;
        if(elemType(i) == 2)
            k = j * 4;
        else
            k = j + 768;
        return k;
    }

    final int elemType(int l)
    {
        return readByte(l, 4);
    }

    public Dimension preferredSize()
    {
        // Uses the stage size once known, else the component's current size.
        return size != null ? size : getSize();
    }

    /**
     * Ints from l to k inclusive, e.g. (11, 12) gives {11, 12}.
     */
    final int[] rangeArray(int l, int k)
    {
        int ai[] = new int[k - l + 1];
        for(int i1 = l; i1 <= k; i1++)
            ai[i1 - l] = i1;

        return ai;
    }

    /**
     * Passes event k for handler l to a handler class loaded by reflection on first use. It does
     * nothing while imageCount is 0, and a load failure sets imageCount to 0 so loading is not
     * retried. hitTest treats a true result as the event being consumed.
     */
    final boolean notifyHost(int l, int k)
    {
        if(imageCount != 0) {
            if(rantoImpl == null)
                try {
                    rantoImpl = (ImRanto)Class.forName("com.melrolin.v301.ImRanto2").newInstance();
                }
                catch(Throwable throwable) {
                    showErrorWith("could not load ImRanto2", throwable);
                    imageCount = 0;
                    return false;
                }
            return rantoImpl.runEvent(this, l, k);
        } else {
            return false;
        }
    }

    /**
     * Restores the element and position saved by the matching pushElement. With an empty stack the
     * current element stays.
     */
    final void popState()
    {
        if(stackDepth == 0)
            return;
        pos = stack[--stackDepth];
        curElement = stack[--stackDepth];
        int ai[] = elements[curElement].ints;
        segStart = ai[11];
        pos += segStart;
        curSeg = ai[10];
        segLength = ai[7];
    }

    protected final boolean atEnd()
    {
        return pos >= segStart + segLength;
    }

    /**
     * Sign in the low bit: 4 gives 2, 5 gives -2.
     */
    protected final int readSigned()
    {
        int i = readVar();
        int j;
        if((i & 1) != 0)
            j = -(i >> 1);
        else
            j = i >> 1;
        return j;
    }

    /**
     * Little-endian signed short: the high byte is read as a signed byte, so 0xFE 0xFF gives -2.
     */
    final int readS16()
    {
        int i = readU8();
        return i | segments[curSeg][pos++] << 8;
    }

    /**
     * One varint per character, so i counts characters, not bytes.
     */
    protected final String readString(int i)
    {
        char ac[] = new char[i];
        for(int j = 0; j < i; j++)
            ac[j] = (char)readVar();

        return new String(ac);
    }

    /**
     * Same big-endian base-128 format as readVarInt, read from the loaded segment: a byte with its
     * top bit set means more bytes follow.
     */
    protected final int readVar()
    {
        int i = segments[curSeg][pos++];
        if(i < 0) {
            i &= 0x7f;
            byte b;
            do {
                b = segments[curSeg][pos++];
                i = i << 7 | b & 0x7f;
            } while(b < 0);
        }
        return i;
    }

    protected final int readU8()
    {
        return segments[curSeg][pos++] & 0xff;
    }

    final int readU16()
    {
        int i = readU8();
        return i | readU8() << 8;
    }

    /**
     * Little-endian 32-bit int at the cursor.
     */
    final int readI32()
    {
        byte bytes[] = segments[curSeg];
        int i = bytes[pos++] & 0xff;
        i += (bytes[pos++] & 0xff) << 8;
        i += (bytes[pos++] & 0xff) << 16;
        i += (bytes[pos++] & 0xff) << 24;
        return i;
    }

    /**
     * Forgets all saved cursor positions, so the next pushElement saves nothing.
     */
    final void clearCallStack()
    {
        curElement = 0;
        stackDepth = 0;
    }

    /**
     * Makes element l current and loads all its bytes, saving the previous element first if there
     * was one. A missing element gets length 0, so atEnd reports the end at once.
     */
    final void pushElement(int l)
    {
        if(curElement != 0) {
            stack[stackDepth++] = curElement;
            stack[stackDepth++] = pos - segStart;
        }

        curElement = l;
        ImList imlist = elements[l];
        if(imlist == null) {
            segLength = 0;
        } else {
            int ai[] = imlist.ints;
            pos = ai[11];
            segStart = pos;
            curSeg = ai[10];
            segLength = ai[7];
            ensureData(curSeg, pos + segLength, streaming);
        }
    }

    /**
     * Offset of the cursor within the current element, not within the segment.
     */
    protected final int offsetInSeg()
    {
        return pos - segStart;
    }

    /**
     * Writes into the loaded segment bytes, so later reads of the element see the change.
     */
    final void writeByte(int i)
    {
        segments[curSeg][pos] = (byte)i;
        pos++;
    }

    final void writeShort(int i)
    {
        writeByte(i & 0xff);
        writeByte(i >> 8 & 0xff);
    }

    /**
     * Puts the cursor i bytes into the current element.
     */
    protected final void seekRel(int i)
    {
        pos = segStart + i;
    }

    final int segmentLength()
    {
        return segLength;
    }

    final void skipBytes(int i)
    {
        pos += i;
    }

    final boolean sameRect(ImList im1, ImList im2)
    {
        return im1.sameRect(im2);
    }

    /**
     * Half-open test: right and bottom edges are outside.
     */
    final boolean contains(ImList imlist, int l, int i1)
    {
        int ai[] = imlist.ints;
        return l >= ai[0] && l < ai[2] && i1 >= ai[1] && i1 < ai[3];
    }

    /**
     * Stores the intersection of two rectangles (left, top, right, bottom in ints 0-3) in the
     * first and returns whether it is non-empty. When the x range is empty, y is left unwritten.
     */
    final boolean intersect(ImList imlist, ImList imlist1, ImList imlist2)
    {
        int ai[] = imlist.ints;
        int ai1[] = imlist1.ints;
        int ai2[] = imlist2.ints;
        int i = ai1[0];
        int j = ai2[0];
        ai[0] = i < j ? j : i;
        i = ai1[2];
        j = ai2[2];
        ai[2] = i < j ? i : j;
        if(ai[0] < ai[2]) {
            i = ai1[1];
            j = ai2[1];
            ai[1] = i < j ? j : i;
            i = ai1[3];
            j = ai2[3];
            ai[3] = i < j ? i : j;
            return ai[1] < ai[3];
        } else {
            return false;
        }
    }

    final ImList newCoordList()
    {
        return new ImList(18, rectIndexes);
    }

    /**
     * Copies rectangle im2 into im1.
     */
    final void copyRect(ImList im1, ImList im2)
    {
        System.arraycopy(im2.ints, 0, im1.ints, 0, 4);
    }

    final void setRect(ImList im, int a, int b, int c, int d)
    {
        int rect[] = im.ints;
        rect[0] = a;
        rect[1] = b;
        rect[2] = c;
        rect[3] = d;
    }

    /**
     * Union of two rectangles into the first; an empty operand gives a copy of the other. E.g.
     * (0,0,10,10) and (5,5,20,8) give (0,0,20,10).
     */
    final void unionRect(ImList imlist, ImList imlist1, ImList imlist2)
    {
        int ai[] = imlist.ints;
        int ai1[] = imlist1.ints;
        int ai2[] = imlist2.ints;
        int i = ai1[0];
        int j = ai2[0];
        if(i >= ai1[2] || ai1[1] >= ai1[3])
            copyRect(imlist, imlist2);
        else
        if(j >= ai2[2] || ai2[1] >= ai2[3])
            copyRect(imlist, imlist1);
        else {
            ai[0] = i < j ? i : j;
            i = ai1[2];
            j = ai2[2];
            ai[2] = i >= j ? i : j;
            i = ai1[1];
            j = ai2[1];
            ai[1] = i < j ? i : j;
            i = ai1[3];
            j = ai2[3];
            ai[3] = i >= j ? i : j;
        }
    }

    /**
     * Adds the on-stage part of a rectangle to clipArea, the area redraw repaints.
     */
    final void expandDirty(ImList imlist)
    {
        if(intersect(dirtyRect, imlist, screenRect))
            unionRect(clipArea, clipArea, dirtyRect);
    }

    /**
     * Paints a loading spinner until the first frame is drawn. After that it copies offscreen to
     * the screen, through paintTransition during a transition, and overlays the title when one is
     * set. Clearing rendering at the end lets the player thread go on.
     */
    private final void paintFrame(Graphics g, boolean flag)
    {
        if (bgColor != null) {
            if (size == null)
                return;
            int width = size.width;
            int height = size.height;
            // A real frame exists: leave spinner mode and repaint everything.
            if (drawnOnce) {
                bgColor = null;
                repaint(0, 0, width, height);
                return;
            }
            // The background is filled only on the first spinner frames; later ones repaint just
            // the spinner square.
            if (spinFrame <= 1) {
                repaint(0, 0, width, height);
                g.setColor(bgColor);
                g.fillRect(0, 0, width, height);
            }
            int midX = width >> 1;
            int midY = height >> 1;
            int dotSize = 2;
            int half = dotSize >> 1;
            g.fillOval(midX - half, midY - half, dotSize, dotSize);
            int radius = 30;
            int[] xs = new int[3];
            int[] ys = new int[3];
            int r = (bgRgb >> 16) & 0xff;
            int grnBase = (bgRgb >> 8) & 0xff;
            int bluBase = bgRgb & 0xff;
            // Each paint turns the spinner by π/6, one of 12 positions, and each of the 12 dots
            // sits another π/6 further round.
            double angle = spinFrame++ * 0.5235987755982988;
            // Angular half-width of each triangle: with half = 1 and radius 30 it is 2 / 30 = 1/15
            // radian.
            double arc = 6.283185307179586 * ((half + 1) / (6.283185307179586 * radius));
            for (int i = 0; i < 12; i++) {
                g.setColor(new Color(r, grnBase, bluBase));
                // Green and blue fall by 14 per dot, wrapping below zero by adding 255.
                grnBase -= 14;
                if (grnBase < 0) grnBase = grnBase + 255;
                bluBase -= 14;
                if (bluBase < 0) bluBase = bluBase + 255;
                double cosA = Math.cos(angle);
                double sinA = Math.sin(angle);
                int dotX = (int) (midX + (radius * cosA) + 0.5) - half;
                int dotY = (int) (midY + (radius * sinA) + 0.5) - half;
                g.fillOval(dotX, dotY, dotSize, dotSize);
                int tail = 6;
                xs[0] = (int) (midX + (tail * cosA) + 0.5);
                ys[0] = (int) (midY + (tail * sinA) + 0.5);
                double cosL = Math.cos(angle - arc);
                double sinL = Math.sin(angle - arc);
                xs[1] = (int) (midX + (radius * cosL) + 0.5);
                ys[1] = (int) (midY + (radius * sinL) + 0.5);
                double cosR = Math.cos(angle + arc);
                double sinR = Math.sin(angle + arc);
                xs[2] = (int) (midX + (radius * cosR) + 0.5);
                ys[2] = (int) (midY + (radius * sinR) + 0.5);
                g.fillPolygon(new Polygon(xs, ys, 3));
                angle += 0.5235987755982988;
            }
            // Throttles the spinner to about 8 frames a second.
            sleep(125);
            repaint(midX - radius - 1, midY - radius - 1, radius + radius + 4, radius + radius + 4);
            return;
        }
        if(offscreen != null)
            synchronized(offscreen) {
                g.clipRect(0, 0, size.width, size.height);
                if(flag)
                    paintTransition(g);
                else
                    g.drawImage(offscreen, 0, 0, null);
                if(title != null) {
                    g.setColor(Color.black);
                    // After 1.0 runtimes the title is drawn in XOR mode, so it stands out on any
                    // colour.
                    if(javaVersion > 100)
                      g.setXORMode(Color.white);
                    g.setFont(labelFont);
                    // Centred with fixed offsets of 307 and 14 rather than measured text size.
                    g.drawString(title, (size.width - 307) / 2, (size.height - 14) / 2);
                }
                // Releases redraw and runTransition, which wait on this flag.
                rendering = false;
            }
    }

    /**
     * Composes the next frame in two passes. First, every object whose layer, position, size,
     * visibility or effect differs from its cached values is laid out again, and its old and new
     * bounds join clipArea. Then, unless clipArea is empty, the objects overlapping it are drawn
     * in index order into backBuffer. The changed pixels are published and shown directly or
     * through a transition.
     */
    protected final void redraw()
    {
        if(offscreen == null) {
            if(size == null)
                return;
            int i = size.width;
            int j = size.height;
            // Built at stage size on first use, or after setStageSize dropped offscreen.
            colorModel = new DirectColorModel(24, 0xff0000, 65280, 255);
            backBuffer = new ImRgb(this, i, j);
            imageSource = new MemoryImageSource(i, j, colorModel, backBuffer.pixels, 0, i);
            imageSource.setAnimated(true);
            offscreen = createImage(imageSource);
            snapshot = null;
            if(offscreen == null)
                return;
            resetClip();
        }
        for (int l = 1; l < objCount; l++) {
            ImList imlist = objects[l];
            if (imlist == null)
                continue;
            int ai1[] = imlist.ints;
            int l1 = ai1[14];
            // Cached copies: ints[25] layer, 26 and 27 position, 32 visibility, 37 and 38 size;
            // ints[47] is a running effect. Any difference triggers relayout.
            if(ai1[25] != l1 || ai1[11] != ai1[26]
                || ai1[12] != ai1[27] || ai1[32] != ai1[23]
                || ai1[37] != ai1[22] || ai1[38] != ai1[8]
                || ai1[47] != 0)
            {
                // Children are laid out relative to this object, so each of them is forced to
                // relayout too.
                for (int i2 = ai1[41]; i2 != 0; ) {
                    int child[] = objects[i2].ints;
                    child[25] = -1;
                    i2 = child[42];
                }

                ImList bounds = imlist.listAt(18);
                // The old bounds are dirty if the object was visible.
                if(ai1[32] != 0) {
                    expandDirty(bounds);
                    // A component from the old layer, video or scrollbar, is removed when the
                    // layer changes.
                    if(ai1[25] != l1 && ai1[25] != -1 && imlist.objs[39] != null)
                        disposeComponent(imlist);
                }
                int j2 = l1 + 7;
                int k2;
                if(l1 == 0)
                    k2 = 0;
                else
                    k2 = getElemType(j2);
                // No element: the object gets zero size and its effect stops.
                if(k2 == 0) {
                    ai1[22] = 0;
                    ai1[8] = 0;
                    ai1[47] = 0;
                } else
                if(l1 != ai1[25] || ai1[20] != 0) {
                    if(k2 == 8) {
                        // Parses text and, when nothing has focus, gives it to the first editable
                        // text shown.
                        readTextElement(j2);
                        if(focusId == 0) {
                            ImList text = elementAt(j2);
                            if(text != null && text.intAt(0) != 0)
                                setFocus(l);
                        }
                    }
                    // The header is re-read only on a layer change or with an explicit size.
                    pushElement(j2);
                    int i3 = readU16();
                    int k3 = readU16();
                    k2 = readU8();
                    skipBytes(1);
                    int l3 = readS16();
                    int i4 = readS16();
                    popState();
                    // Explicit size: the anchor scales in proportion, e.g. header width 200 with
                    // anchor 50 shown at width 100 gives 25.
                    if(ai1[20] != 0) {
                        if(i3 != 0)
                            ai1[29] = ai1[22] * l3 / i3;

                        if(k3 != 0) {
                            // For lines (type 5) the y field is kept raw; drawing uses it only to
                            // choose the line's direction.
                            if(k2 == 5)
                                ai1[30] = i4;
                            else if(k3 != 0)
                                ai1[30] = ai1[8] * i4 / k3;
                        }
                    } else {
                        ai1[22] = i3;
                        ai1[8] = k3;
                        ai1[29] = l3;
                        ai1[30] = i4;
                    }
                }
                layoutElement(l, k2);
                ImList origin = imlist.listAt(10);
                origin.ints[0] = ai1[11];
                origin.ints[1] = ai1[12];
                // Records the state just laid out, so the next redraw only redoes changed objects.
                ai1[25] = l1;
                ai1[26] = ai1[11];
                ai1[27] = ai1[12];
                ai1[32] = ai1[23];
                ai1[37] = ai1[22];
                ai1[38] = ai1[8];
            }
        }

        int ai[] = clipArea.ints;
        int j1 = ai[0];
        int k1 = ai[1];
        int i1 = ai[2] - j1;
        int j3 = ai[3] - k1;
        needsRepaint = false;
        // Nothing dirty: no drawing and no repaint.
        if(i1 <= 0 || j3 <= 0)
            return;
        // Waits for the previous frame to reach the screen and for any transition to finish, since
        // both read offscreen and backBuffer.
        while(rendering || transitionId != 0)
            sleep(12);
        synchronized(offscreen) {
            rendering = true;
            backBuffer.setClip(j1, k1, j1 + i1, k1 + j3);
            // Saves the frame on screen for the transition. Push and slide ids use an AWT image;
            // the others copy backBuffer into snapshot clipped to the dirty area.
            int j4 = transitionType;
            if(j4 != 0)
                if(j4 == 67 || j4 == 68 || j4 == 11 || j4 == 12
                        || j4 == 13 || j4 == 14 || j4 >= 15 && j4 <= 22)
                {
                    if(tempImage != null)
                        tempImage.flush();
                    tempImage = createImage(size.width, size.height);
                    Graphics g = tempImage.getGraphics();
                    g.clipRect(j1, k1, i1, j3);
                    g.drawImage(offscreen, 0, 0, null);
                    g.dispose();
                } else {
                    if(snapshot == null)
                        snapshot = new ImRgb(this, size.width, size.height);
                    snapshot.setClip(j1, k1, j1 + i1, k1 + j3);
                    snapshot.copy(backBuffer, 0, 0);
                }
            Graphics g = null;
            int l4 = j1 + i1 - 1;
            int j5 = k1 + j3 - 1;
            usedSnapshot = false;
            // True until the first object is drawn; the background is filled then, or at the end
            // if nothing is drawn.
            boolean flag = true;
            for (int k5 = 1; k5 < objCount; k5++) {
                ImList imlist5 = objects[k5];
                if (imlist5 == null)
                    continue;
                int ai3[] = imlist5.ints;
                int i6 = ai3[14];
                // Skips objects without a layer, hidden ones, and those outside the dirty area;
                // otherwise dirtyRect becomes the overlap to draw.
                if(i6 == 0 || ai3[23] == 0 || !intersect(dirtyRect, clipArea, imlist5.listAt(18)))
                    continue;
                int l5 = ai3[0];
                int i7 = ai3[1];
                int k9 = ai3[47];
                // Effect objects always get a background fill first. applyEffect advances the
                // effect, narrows dirtyRect and may move the origin.
                if (k9 != 0) {
                    if (flag) {
                        flag = false;
                        backBuffer.opacity = 256;
                        backBuffer.fillRect(j1, k1, i1, j3, background.getRGB());
                    }
                    if (!applyEffect(k5, ai3, k9))
                        continue;
                    if (l5 != baseX || i7 != baseY) {
                        l5 = baseX;
                        i7 = baseY;
                        int ai10[] = dirtyRect.ints;
                        ai10[2] = l5 + (ai3[2] - ai3[0]);
                        ai10[3] = i7 + (ai3[3] - ai3[1]);
                        ai10[0] = l5;
                        ai10[1] = i7;
                        if (!intersect(dirtyRect, clipArea, dirtyRect))
                            continue;
                    }
                }
                // Opacity: ints[46] 0-255 maps to 1-256 (0 stays 0) and is multiplied with each
                // ancestor's through >> 8; e.g. 127 under 255 gives 128 * 256 >> 8 = 128. Rotation
                // adds up along the same chain.
                int i10 = ai3[46];
                if(i10 != 0)
                    i10++;
                int i5 = ai3[45];
                for (int l6 = ai3[40]; l6 != 0; ) {
                    int ai6[] = objects[l6].ints;
                    i5 += ai6[45];
                    int j10 = ai6[46];
                    if(j10 != 0) j10++;
                    i10 = i10 * j10 >> 8;
                    l6 = ai6[40];
                }
                int k6 = i6 + 7;
                if(flag) {
                    flag = false;
                    // The background fill is skipped only when the first object is fully opaque,
                    // its element flags itself opaque and it covers the whole dirty area.
                    if(i10 != 256 || !isOpaque(k6) || !sameRect(clipArea, dirtyRect)) {
                        backBuffer.opacity = 256;
                        backBuffer.fillRect(j1, k1, i1, j3, background.getRGB());
                    }
                }
                backBuffer.opacity = i10;
                int ai9[] = dirtyRect.ints;
                backBuffer.setClip(ai9[0], ai9[1], ai9[2], ai9[3]);
                int k10 = ai3[2] - ai3[0];
                int i2 = ai3[3] - ai3[1];
                Object fill = null;
                // A parent's colour takes precedence over the object's own.
                int l2 = ai3[40];
                if(l2 != 0)
                    fill = objects[l2].objAt(4);
                if(fill == null)
                    fill = imlist5.objAt(4);
                int l9 = 0;
                if(fill != null && (fill instanceof Color))
                    l9 = ((Color)fill).getRGB();
                // Type byte from the element's data header, not the table type.
                int type = elemType(k6);
                switch(type) {
                case 1:
                case 2: {
                    int j7 = l5;
                    int j8 = i7;
                    int i9 = k10;
                    int k7 = i2;
                    // Cropped image: offsets and sizes in 1/1024 of the box, e.g. ints[33] of 512
                    // shifts left by half the width, and ints[35] of 2048 draws at double width.
                    if(ai3[20] != 0) {
                        if(ai3[35] != 0) {
                            j7 = l5 - (int)(k10 * (ai3[33] / 1024.0));
                            i9 = (int)(k10 * (ai3[35] / 1024.0));
                        }
                        if(ai3[36] != 0) {
                            j8 = i7 - (int)(i2 * (ai3[34] / 1024.0));
                            k7 = (int)(i2 * (ai3[36] / 1024.0));
                        }
                    }
                    backBuffer.drawImage(k6, j7, j8, i9, k7);
                    break;
                }

                // Type-16 text gets a vertical scrollbar 16 pixels wide at its right edge, created
                // once and kept in objs[39].
                case 16: {
                    Object bar = imlist5.objs[39];
                    if(!(bar instanceof Scrollbar))
                        bar = null;
                    if(bar == null) {
                        Component component = new Scrollbar(Scrollbar.VERTICAL, 0, 0, 0, 0);
                        component.move(l5 + k10, i7);
                        component.resize(16, i2);
                        add(component);
                        imlist5.objs[39] = component;
                    }
                }
                    // fall through
                case 3:
                    // Types 16 and 3 drop focus here, so only type 4 ever shows a caret.
                    if(k5 == focusId)
                        focusId = 0;
                    // fall through
                case 4: {
                    int caret;
                    if(k5 == focusId)
                        caret = caretPos;
                    else
                        caret = -1;
                    Object bar = imlist5.objs[39];
                    if(!(bar instanceof Scrollbar))
                        bar = null;
                    drawTextElement(g, k6, l5, i7, true, caret, (Scrollbar)bar);
                    break;
                }

                // Line: with ints[30] zero it runs from top-left to bottom-right, otherwise from
                // bottom-left to top-right.
                case 5:
                    if(ai3[30] == 0)
                        backBuffer.drawLine(l5, i7, l5 + k10 - 1, i7 + i2 - 1, l9);
                    else
                        backBuffer.drawLine(l5, i7 + i2 - 1, l5 + k10 - 1, i7, l9);
                    break;

                case 6:
                    backBuffer.drawRect(l5, i7, k10, i2, l9, false, 0, 0, 0, -1, -1);
                    break;

                case 7:
                    backBuffer.drawRect(l5, i7, k10, i2, l9, true, ai3[51], ai3[33], ai3[34], ai3[35],
                        ai3[36]);
                    break;

                case 8:
                    backBuffer.drawOval(l5, i7, k10, i2, l9);
                    break;

                case 9:
                    backBuffer.fillOval(l5, i7, k10, i2, l9, ai3[51], ai3[33], ai3[34], ai3[35],
                        ai3[36]);
                    break;

                case 10:
                    backBuffer.drawOval(l5, i7, k10, i2, l9);
                    break;

                case 11:
                    backBuffer.fillOval(l5, i7, k10, i2, l9, ai3[51], ai3[33], ai3[34], ai3[35],
                        ai3[36]);
                    break;

                // Polygon types share drawPolygon with fill flag, style and a flag for 17 and 18;
                // i5 is the rotation summed along the parent chain.
                case 12:
                case 17:
                    backBuffer.drawPolygon(k6, l5, i7, k10, i2, l9, false, 0, type == 17, i5, ai3[51],
                        ai3[33], ai3[34], ai3[35], ai3[36]);
                    break;

                case 13:
                case 18:
                    backBuffer.drawPolygon(k6, l5, i7, k10, i2, l9, true, 0, type == 18, i5, ai3[51],
                        ai3[33], ai3[34], ai3[35], ai3[36]);
                    break;

                case 14:
                    backBuffer.drawPolygon(k6, l5, i7, k10, i2, l9, false, 1, false, i5, ai3[51],
                        ai3[33], ai3[34], ai3[35], ai3[36]);
                    break;

                default:
                    break;
                }
                // The effect is drawn after the object, so it can restore parts from snapshot.
                if (k9 != 0)
                    drawEffect(k5, ai3, k9);
            }

            // No object was drawn: the dirty area is cleared to the background.
            if(flag) {
                backBuffer.fillRect(j1, k1, i1, j3, background.getRGB());
            }
            // Publishes only the dirty rectangle to offscreen.
            imageSource.newPixels(j1, k1, i1, j3);
        }
        drawnOnce = true;
        // The transition takes effect only after drawing, and runTransition blocks until all 16
        // frames are shown.
        transitionId = transitionType;
        transitionType = 0;
        if(transitionId != 0)
            runTransition(j1, k1, i1, j3);
        else
            repaint(j1, k1, i1, j3);
        setRect(clipArea, 0, 0, 0, 0);
    }

    /**
     * Advances object i's effect j by one step and clips dirtyRect to the part shown at this step;
     * returns false when none of it shows. A negative j plays the effect in reverse. Slides
     * (29-36) also move baseX and baseY, where the object is drawn. 47 and 48 change the scale, 53
     * the opacity, and 54 steps through layers.
     */
    private boolean applyEffect(int i, int ai[], int j)
    {
        int ai1[] = clipArea.ints;
        int k = ai1[0];
        int l = ai1[1];
        int i1 = ai1[2];
        int j1 = ai1[3];
        int k1 = i1 - k;
        int l1 = j1 - l;
        int i2 = k + i1 >> 1;
        int j2 = l + j1 >> 1;
        baseX = ai[0];
        baseY = ai[1];
        boolean flag = j < 0;
        if(flag)
            j = -j;
        // At the last step the effect ends, except 54, which drops back to its first layer and
        // starts over.
        int k2 = ai[48] + 1;
        int l2 = ai[49];
        if(k2 == l2)
            if(j == 54) {
                // Example from op 39: 4 frames held 3 steps each is 12 steps. The layer rises at
                // steps 3, 6 and 9, and at step 12 falls by 12 / 3 = 4 before the step-0 rise,
                // ending where it started.
                ai[14] -= l2 / ai[50];
                k2 = 0;
            } else {
                ai[47] = 0;
            }
        ai[48] = k2;
        if(flag)
            k2 = l2 - k2;
        // Visible part of the clip area, e.g. width 200 at step 5 of 20 gives 50, so effect 1
        // shows the left 50 pixels.
        int i3 = k1 * k2 / l2;
        int j3 = l1 * k2 / l2;
        int k3 = i3 >> 1;
        int l3 = j3 >> 1;
        switch(j) {

        case 1:
            i1 = k + i3;
            break;

        case 2:
            k = i1 - i3;
            break;

        case 3:
            j1 = l + j3;
            break;

        case 4:
            l = j1 - j3;
            break;

        case 5:
            k = i2 - k3;
            i1 = i2 + k3;
            break;

        case 7:
            l = j2 - l3;
            j1 = j2 + l3;
            break;

        case 9:
            k = i2 - k3;
            i1 = i2 + k3;
            l = j2 - l3;
            j1 = j2 + l3;
            break;

        // 29-36 slide the object in from a side or corner by the hidden amount, while showing a
        // growing part of it.
        case 29:
            baseY -= l1 - j3;
            j1 = l + j3;
            break;

        case 30:
            baseY -= l1 - j3;
            j1 = l + j3;
            baseX += k1 - i3;
            k = i1 - i3;
            break;

        case 31:
            baseY -= l1 - j3;
            j1 = l + j3;
            baseX -= k1 - i3;
            i1 = k + i3;
            break;

        case 32:
            baseX += k1 - i3;
            k = i1 - i3;
            break;

        case 33:
            baseX -= k1 - i3;
            i1 = k + i3;
            break;

        case 34:
            baseY += l1 - j3;
            l = j1 - j3;
            break;

        case 35:
            baseY += l1 - j3;
            l = j1 - j3;
            baseX += k1 - i3;
            k = i1 - i3;
            break;

        case 36:
            baseY += l1 - j3;
            l = j1 - j3;
            baseX -= k1 - i3;
            i1 = k + i3;
            break;

        // 47 grows the scale from 0 to 1.0 in 16.16, 48 shrinks it; both force relayout.
        case 47: {
            int scale = k2 * 65536 / l2;
            ai[43] = scale;
            ai[44] = scale;
            ai[25] = -1;
            break;
        }

        case 48: {
            int scale = (l2 - k2 + 1) * 65536 / l2;
            ai[43] = scale;
            ai[44] = scale;
            ai[25] = -1;
            break;
        }

        // 53 fades opacity from -1 up to 255 over the steps.
        case 53:
            ai[46] = k2 * 256 / l2 - 1;
            break;

        case 54:
            if(k2 % ai[50] == 0)
                ai[14]++;
            needsRepaint = true;
            break;

        // Other effects are masks drawn by drawEffect; the background under the clip area is saved
        // once per redraw.
        default:
            if(!usedSnapshot) {
                usedSnapshot = true;
                if(snapshot == null)
                    snapshot = new ImRgb(this, size.width, size.height);
                snapshot.setClip(k, l, i1, j1);
                snapshot.copy(backBuffer, 0, 0);
            }
            break;
        }
        // Narrows dirtyRect to this step's visible area.
        ai1 = dirtyRect.ints;
        if(k > ai1[0])
            ai1[0] = k;
        if(i1 < ai1[2])
            ai1[2] = i1;
        if(l > ai1[1])
            ai1[1] = l;
        if(j1 < ai1[3])
            ai1[3] = j1;
        return ai1[0] < ai1[2] && ai1[1] < ai1[3];
    }

    /**
     * Applies a mask effect after the object was drawn, copying saved background pixels from
     * snapshot back over the hidden part. Reversed effects swap each shape with its inverse
     * (55/56, 57/58, 59/60) and count steps down. At the final step nothing is restored.
     */
    private void drawEffect(int i, int ai[], int j)
    {
        int k = ai[48];
        int l = ai[49];
        ImRgb target = backBuffer;
        ImRgb source = snapshot;
        int i1 = target.clipLeft;
        int j1 = target.clipTop;
        int k1 = target.clipRight;
        int l1 = target.clipBottom;
        boolean flag = j < 0;
        if(flag) {
            j = -j;
            k = l - k;
            switch(j) {

            case 55:
                j = 56;
                break;

            case 56:
                j = 55;
                break;

            case 57:
                j = 58;
                break;

            case 58:
                j = 57;
                break;

            case 59:
                j = 60;
                break;

            case 60:
                j = 59;
                break;

            default:
                break;
            }
        }
        if(k == l)
            return;
        int clip[] = clipArea.ints;
        int j3 = clip[2] - clip[0];
        int k3 = clip[3] - clip[1];
        renderEffect(j, k, l, source, target, i1, j1, k1, l1, clip[0] + clip[2] >> 1, clip[1] + clip[3] >> 1,
                j3, k3);
    }

    /**
     * Copies src pixels into dst inside [x0, x1) x [y0, y1) wherever this step's shape says the
     * old image still shows. Coordinates are normalised so the clip area's half width and half
     * height map to 1 around (cx, cy). Used both for object effects and for screen transitions
     * 55-66.
     */
    private final void renderEffect(int effect, int step, int steps, ImRgb src, ImRgb dst, int x0, int y0,
            int x1, int y1, int cx, int cy, int w, int h)
    {
        int[] order = rowOrder;
        int[] dstPix = dst.pixels;
        int stride = dst.width;
        int[] srcPix;
        if(src != null)
            srcPix = src.pixels;
        else
            srcPix = null;
        int spanX = x1 - x0;
        int spanY = y1 - y0;
        double sx = 1.0 / (w >> 1);
        double sy = 1.0 / (h >> 1);
        double progress = (double)step / steps;
        // Level 0..16 for the dither cases, e.g. step 4 of 16 gives 4.
        int level = step * 16 / steps;
        double sectors = 0.0;
        switch(effect) {

        // 6, 8 and 10 keep old pixels in a centred band or box that shrinks to nothing.
        case 6: {
            int half = w * (steps - step) / steps / 2;
            dst.narrowClip(cx - half, y0, cx + half, y1);
            dst.copy(src, 0, 0);
            break;
        }

        case 8: {
            int half = h * (steps - step) / steps / 2;
            dst.setClip(x0, cy - half, x1, cy + half);
            dst.copy(src, 0, 0);
            break;
        }

        case 10: {
            int left = steps - step;
            int halfW = w * left / steps / 2;
            int halfH = h * left / steps / 2;
            dst.narrowClip(cx - halfW, cy - halfH, cx + halfW, cy + halfH);
            dst.copy(src, 0, 0);
            break;
        }

        // Dither: a pixel keeps the old image while level is at most its threshold, so at level 4
        // twelve of every sixteen remain.
        case 23:
        case 25:
        case 51: {
            int row = y0 * stride;
            for(int y = y0; y < y1; y++) {
                int base = (y & 3) << 2;
                for(int x = x0; x < x1; x++) {
                    if(level <= ditherMatrix[base + (x & 3)])
                        dstPix[row + x] = srcPix[row + x];
                }
                row += stride;
            }
            break;
        }

        // Rows (27, 37) or columns (28, 49) keep the old image while level is at most their order
        // entry; 27 and 28 use the dither order, the others plain order.
        case 27:
            order = ditherMatrix;
            // fall through
        case 37:
            for(int y = y0; y < y1; y++) {
                if(level <= order[y & 0xf]) {
                    int p = y * stride + x0;
                    for(int x = x0; x < x1; x++) {
                        dstPix[p] = srcPix[p];
                        p++;
                    }
                }
            }
            break;

        case 28:
            order = ditherMatrix;
            // fall through
        case 49:
            for(int x = x0; x < x1; x++) {
                if(level <= order[x & 0xf]) {
                    int p = y0 * stride + x;
                    for(int y = y0; y < y1; y++) {
                        dstPix[p] = srcPix[p];
                        p += stride;
                    }
                }
            }
            break;

        // Circle: old pixels inside a shrinking radius. The limit of 2 at step 0 reaches the
        // corners, where nx² + ny² is 2.
        case 55: {
            int row = y0 * stride;
            progress = 1.0 - progress;
            double limit = 2.0 * progress * progress;
            for(int y = y0; y < y1; y++) {
                double ny = (y - cy) * sy;
                double ny2 = ny * ny;
                for(int x = x0; x < x1; x++) {
                    double nx = (x - cx) * sx;
                    if(nx * nx + ny2 <= limit)
                        dstPix[row + x] = srcPix[row + x];
                }
                row += stride;
            }
            break;
        }

        // Inverse of 55: old pixels outside a growing circle.
        case 56: {
            int row = y0 * stride;
            double limit = 2.0 * progress * progress;
            for(int y = y0; y < y1; y++) {
                double ny = (y - cy) * sy;
                double ny2 = ny * ny;
                for(int x = x0; x < x1; x++) {
                    double nx = (x - cx) * sx;
                    if(nx * nx + ny2 > limit)
                        dstPix[row + x] = srcPix[row + x];
                }
                row += stride;
            }
            break;
        }

        // Diamond on |nx| + |ny|. The corners sit at 2, and the 2.01 limit makes sure they are
        // covered at step 0.
        case 57: {
            int row = y0 * stride;
            progress = 1.0 - progress;
            double limit = 2.01 * progress;
            for(int y = y0; y < y1; y++) {
                double ny = (y - cy) * sy;
                if(ny < 0.0)
                    ny = -ny;
                for(int x = x0; x < x1; x++) {
                    double nx = (x - cx) * sx;
                    double dist;
                    if(nx < 0.0)
                        dist = ny - nx;
                    else
                        dist = ny + nx;
                    if(dist < limit)
                        dstPix[row + x] = srcPix[row + x];
                }
                row += stride;
            }
            break;
        }

        case 58: {
            int row = y0 * stride;
            double limit = 2.01 * progress;
            for(int y = y0; y < y1; y++) {
                double ny = (y - cy) * sy;
                if(ny < 0.0)
                    ny = -ny;
                for(int x = x0; x < x1; x++) {
                    double nx = (x - cx) * sx;
                    double dist;
                    if(nx < 0.0)
                        dist = ny - nx;
                    else
                        dist = ny + nx;
                    if(dist >= limit)
                        dstPix[row + x] = srcPix[row + x];
                }
                row += stride;
            }
            break;
        }

        // Box: 59 keeps old pixels inside a shrinking centred box, 60 outside a growing one.
        case 59:
            step = steps - step;
            // fall through
        case 60: {
            int halfW = w * step / steps / 2;
            int halfH = h * step / steps / 2;
            int left = cx - halfW;
            int right = cx + halfW;
            int top = cy - halfH;
            int bottom = cy + halfH;
            int row = y0 * stride;
            for(int y = y0; y < y1; y++) {
                boolean inRows = y >= top && y < bottom;
                for(int x = x0; x < x1; x++) {
                    if(!inRows && (x < left || x >= right)) {
                        if(effect == 60)
                            dstPix[row + x] = srcPix[row + x];
                    } else if(effect == 59) {
                        dstPix[row + x] = srcPix[row + x];
                    }
                }
                row += stride;
            }
            break;
        }

        // 61 keeps old pixels within a wedge around angle 0 that narrows from the full circle to
        // nothing.
        case 61: {
            int row = y0 * stride;
            double limit = 1.0 * progress * Math.PI - Math.PI;
            for(int y = y0; y < y1; y++) {
                double ny = (y - cy) * sy;
                for(int x = x0; x < x1; x++) {
                    double a = angleOf(-((x - cx) * sx), ny);
                    if(a >= limit && a <= -limit) {
                        int p = row + x;
                        dstPix[p] = srcPix[p];
                    }
                }
                row += stride;
            }
            break;
        }

        // 62-66 set how many half-turns each sweep sector spans: 2 is one full sweep, 0.5 gives
        // four quarter sweeps side by side.
        case 62:
            sectors = 2.0;
            break;

        case 63:
            sectors = 1.0;
            break;

        case 64:
            sectors = 0.6666666666666666;
            break;

        case 65:
            sectors = 0.5;
            break;

        case 66:
            sectors = 0.25;
            break;

        default:
            break;
        }
        if(sectors != 0.0) {
            // clock wipe repeated over several sectors
            double span = sectors * Math.PI;
            double limit = progress * span - Math.PI;
            int row = y0 * stride;
            for(int y = y0; y < y1; y++) {
                double ny = (y - cy) * sy;
                for(int x = x0; x < x1; x++) {
                    double a;
                    for(a = angleOf(-((x - cx) * sx), ny); a > span - Math.PI; a -= span) { }
                    if(a >= limit)
                        dstPix[row + x] = srcPix[row + x];
                }
                row += stride;
            }
        }
    }

    /**
     * Approximates the angle of (d, d1) from the positive d1 axis without trigonometry. It gives 0
     * along +d1, ±π/2 along the d axis and ±π along -d1, linear in the ratio in between, with the
     * sign of d.
     */
    private final double angleOf(double d, double d1)
    {
        double d2 = d;
        if(d2 < 0.0D)
            d2 = -d2;
        double d3;
        if(d1 >= 0.0D)
            d3 = 0.78539816339744828D - 0.78539816339744828D * ((d1 - d2) / (d1 + d2));
        else
            d3 = 2.3561944901923448D - 0.78539816339744828D * ((d1 + d2) / (d2 - d1));
        if(d < 0.0D)
            return -d3;
        else
            return d3;
    }

    /**
     * Player thread body: plays frames until the stream ends or stop replaces thread, seeking to
     * frame 1 when even the first step finds no ops. Afterwards it keeps reading the raw stream
     * while streaming, silences audio and video, and clears thread.
     */
    public void run()
    {
        if(!step())
            seekTo(1);
        while(Thread.currentThread() == thread) {
            if(!step()) {
                finished = true;
                break;
            }
        }
        if(streaming)
            while(Thread.currentThread() == thread && rawIn != null)
                readAhead();
        resetAudio();
        stopVideos();
        thread = null;
    }

    final boolean isRunning()
    {
        return running;
    }

    /**
     * Changes the background used by redraw's fills; a different colour also marks the whole stage
     * for redraw.
     */
    public final void setBackground(Color color)
    {
        if(!color.equals(background)) {
            background = color;
            // the peer clears to the new colour; on the event thread it repaints in place the frame shown,
            // once its own repaint is done and before the next frame is drawn for its transition
            if(EventQueue.isDispatchThread())
                super.setBackground(color);
            else {
                // Waits for a paint in progress before handing the change to the event thread.
                while(rendering)
                    sleep(12);
                try {
                    EventQueue.invokeAndWait(() -> super.setBackground(color));
                } catch(Exception _ex) { }
            }
            resetClip();
        }
    }

    final void resetClip()
    {
        if(size != null)
            setRect(clipArea, 0, 0, size.width, size.height);
    }

    /**
     * 0 is treated as 1; frameDelay is in whole milliseconds, e.g. 15 gives 66.
     */
    final void setFrameRate(int i)
    {
        if(i == 0)
            i = 1;
        frameRate = i;
        frameDelay = 1000 / i;
    }

    /**
     * True while channel i has an element. Once the stream has drained and played at least the
     * element's sample count (ints[8]), the stream is paused and the channel cleared.
     */
    final boolean isPlayingAudio(int i)
    {
        if(audioDisabled)
            return false;
        boolean flag = false;
        int ai[] = channels[i].ints;
        if(ai[3] != 0) {
            flag = true;
            ImVa audiostream = audioFor(i);
            if(audiostream.isDrained() && audiostream.played() >= ai[8]) {
                audiostream.pause();
                ai[3] = 0;
                flag = false;
            }
        }
        return flag;
    }

    /**
     * Closes whichever channel streams were created.
     */
    private final void disposeAudio()
    {
        for(int i = 0; i < 2; i++) {
            ImVa audiostream = (ImVa)channels[i].objs[1];
            if(audiostream != null)
                audiostream.close();
        }
    }

    /**
     * Returns channel i's stream, creating it by reflection on first use: ImVa1 for javaVersion up
     * to 102, ImVa2 above. If ImVa2 cannot load, javaVersion drops to 101 and ImVa1 is tried. Any
     * other failure disables audio and returns null.
     */
    private final ImVa audioFor(int i)
    {
        if(audioDisabled)
            return null;
        ImVa audiostream = (ImVa)channels[i].objs[1];
        if(audiostream == null) {
            String s;
            if(javaVersion <= 102)
                s = "com.melrolin.v301.ImVa1";
            else
                s = "com.melrolin.v301.ImVa2";
            try {
                audiostream = (ImVa)Class.forName(s).newInstance();
                if(volume != 255)
                    audiostream.setVolume(volume);
                channels[i].objs[1] = audiostream;
            }
            catch(Throwable throwable) {
                if(s == "com.melrolin.v301.ImVa2") {
                    javaVersion = 101;
                    return audioFor(i);
                }
                audioDisabled = true;
                showError("Cannot start audio " + s);
            }
        }
        return audiostream;
    }

    /**
     * Feeds each playing channel from its element while the stream has room for at least 320
     * bytes. Chunk size depends on format: 65 bytes for 1, 320 for 8, 640 for 16. At the data end
     * a looping channel moves back to its data start (ints[5]); otherwise the stream is flushed
     * while it still plays.
     */
    private final void pumpAudio()
    {
        if(audioDisabled)
            return;
        for(int i = 0; i < 2; i++) {
            int ai[] = channels[i].ints;
            int j = ai[3];
            if(j != 0) {
                int ai1[] = elements[j].ints;
                int l1 = ai1[7];
                int k = ai[4];
                int j1 = l1 - k;
                if(j1 > 0) {
                    int l = ai1[10];
                    int i1 = ai1[11];
                    int k1 = ai[2];
                    ImVa audiostream = audioFor(i);
                    if(audiostream != null) {
                        // ensureData runs before each chunk, since the element may still be
                        // streaming in.
                        while(audiostream.room() >= 320 && j1 > 0) {
                            int i2 = j1;
                            switch(k1) {
                            case 1:
                                if(i2 > 65)
                                    i2 = 65;
                                ensureData(l, i1 + k + i2, streaming);
                                audiostream.writeGsm(segments[l], i1 + k, i2);
                                break;

                            case 8:
                                if(i2 > 320)
                                    i2 = 320;
                                ensureData(l, i1 + k + i2, streaming);
                                audiostream.write8(segments[l], i1 + k, i2);
                                break;

                            case 16:
                                if(i2 > 640)
                                    i2 = 640;
                                ensureData(l, i1 + k + i2, streaming);
                                audiostream.write16(segments[l], i1 + k, i2);
                                break;

                            default:
                                break;
                            }
                            k += i2;
                            j1 -= i2;
                        }
                        audiostream.flush();
                        ai[4] = k;
                    }
                } else
                if(ai[7] != 0)
                    ai[4] = ai[5];
                else
                if(isPlayingAudio(i)) {
                    ImVa audiostream1 = audioFor(i);
                    if(audiostream1 != null)
                        audiostream1.flush();
                }
            }
        }
    }

    private final int channelField(int i, int j)
    {
        return channels[i].ints[j];
    }

    /**
     * Creates both channel lists and sets volume to 255.
     */
    private final void initChannels()
    {
        int ai[] = rangeArray(36, 36);
        for(int i = 0; i < 2; i++)
            channels[i] = new ImList(35, ai, 9);
        volume = 255;
    }

    /**
     * Pauses or resumes only the channels still playing.
     */
    private final void setChannelsPaused(boolean flag)
    {
        for(int i = 0; i < 2; i++)
            if(isPlayingAudio(i)) {
                ImVa audiostream = audioFor(i);
                if(flag)
                    audiostream.pause();
                else
                    audiostream.play();
            }
    }

    private final void setChannelField(int i, int j, int k)
    {
        channels[i].ints[j] = k;
    }

    /**
     * Records element j to start on channel i at the next updateChannels, with flag as loop.
     * Elements of length 0, including id 0, are ignored.
     */
    final void queueChannel(int i, int j, boolean flag)
    {
        if(audioDisabled)
            return;
        if(elemLength(j) != 0) {
            setChannelField(i, 6, j);
            setChannelField(i, 7, flag ? 1 : 0);
        }
    }

    private final void clearChannelFlags()
    {
        for(int i = 0; i < 2; i++)
            setChannelField(i, 6, 0);
    }

    /**
     * Stops both channels and forgets queued sounds.
     */
    private final void resetAudio()
    {
        for(int i = 0; i < 2; i++)
            stopChannel(i);
        clearChannelFlags();
    }

    /**
     * Pauses the stream and discards its buffered data, so a restart begins clean.
     */
    final void stopChannel(int i)
    {
        if(channelField(i, 3) != 0) {
            setChannelField(i, 3, 0);
            ImVa audiostream = audioFor(i);
            if(audiostream != null) {
                audiostream.pause();
                audiostream.discard();
            }
        }
    }

    /**
     * Starts queued sounds. For each channel with a queued element (ints[6]) it reads the
     * element's format byte and the big-endian base-128 sample count after it, then starts playing
     * from just past that header. A queued element equal to the one playing is left alone, unless
     * it has finished and does not loop.
     */
    final void updateChannels()
    {
        if(audioDisabled)
            return;
        for(int i = 0; i < 2; i++) {
            int j = channelField(i, 6);
            if(j != 0) {
                int ai[] = channels[i].ints;
                if(j == ai[3] && ai[7] == 0 && !isPlayingAudio(i)) {
                    ai[3] = 0;
                }
                if(j != ai[3]) {
                    int k = readByte(j, 0);
                    int k1 = 0;
                    int j1 = 1;
                    int i1;
                    do {
                        i1 = readByte(j, j1++);
                        k1 = k1 << 7 | i1 & 0x7f;
                    } while(i1 >= 128);
                    if(transitionId == 0) {
                        // Gives a paint in progress up to about 200 ms to finish before audio
                        // starts, unless a transition is running.
                        for (int n = 200; n != 0 && rendering; n--)
                            sleep(1);
                    }
                    if(ai[3] != 0)
                        stopChannel(i);
                    // Needs data after the header and a non-zero count; e.g. header bytes 8, 0x81,
                    // 0x00 give format 8, count 128 and data at offset 3.
                    if(elemLength(j) > j1 && k1 != 0) {
                        ai[2] = k;
                        ai[3] = j;
                        ai[8] = k1;
                        ai[4] = j1;
                        ai[5] = j1;
                        pumpAudio();
                        ImVa audiostream = audioFor(i);
                        if(audiostream != null) {
                            audiostream.resetPlayed();
                            audiostream.play();
                        }
                    } else {
                        ai[3] = 0;
                    }
                }
                ai[6] = 0;
            }
        }
    }

    /**
     * Applies to both channel streams and, when any video exists, to every video component.
     */
    final void setVolume(int i)
    {
        if(i == volume) return;
        volume = i;
        for(int j = 0; j < 2; j++) {
            ImVa audiostream = (ImVa)channels[j].objs[1];
            if(audiostream != null)
                audiostream.setVolume(i);
        }

        if(!hasVideo) return;
        for(int k = 1; k < objCount; k++) {
            ImVi imvideo = getVideo(k);
            if(imvideo != null)
                imvideo.setVolume(i);
        }

    }

    /**
     * Sends event i for object l to its handler: ints[19] when set, else the handle in the
     * element's header. pendingEl names the object during the call.
     */
    final void notifyElement(int l, int i)
    {
        ImList imlist = objects[l];
        int j = imlist.ints[19];
        if(j == 0)
            j = elemHandle(imlist.ints[14] + 7);
        if(j != 0) {
            pendingEl = l;
            notifyHost(j, i);
            pendingEl = 0;
        }
    }

    /**
     * Creates the object if needed and forces its relayout by setting entry 25 to -1.
     */
    final void markDirtyElem(int l)
    {
        ImList imlist = elementOrCreate(l);
        imlist.set(25, -1);
    }

    final int layerOf(int i)
    {
        return getField(i, 14);
    }

    /**
     * Returns object l to defaults and detaches it from its parent's child list, unless ints[16]
     * or ints[24] is set. Its children are reset first.
     */
    final void resetElement(int l)
    {
        if(l >= objects.length)
            return;
        ImList imlist = objects[l];
        if(imlist == null)
            return;
        int ai[] = imlist.ints;
        if(ai[16] != 0 || ai[24] != 0) {
            return;
        } else {
            ai[11] = 0;
            ai[12] = 0;
            ai[43] = 65536;
            ai[44] = 65536;
            ai[46] = 255;
            ai[45] = 0;
            ai[47] = 0;
            ai[51] = 0;
            ai[52] = 0;
            if(ai[14] != 0) {
                if(imlist.objs[39] != null)
                    disposeComponent(imlist);
                ai[14] = 0;
            }
            ai[19] = 0;
            imlist.objs[13] = null;
            imlist.objs[31] = null;
            imlist.objs[4] = null;
            if(ai[20] != 0) {
                ai[20] = 0;
                ai[25] = -1;
            }
            while(ai[41] != 0)
                resetElement(ai[41]);
            // Unlinks from the parent's list, which starts at the parent's ints[41] and continues
            // through each child's ints[42].
            if(ai[40] != 0) {
                ImList imlist1 = objects[ai[40]];
                int j1 = imlist1.intAt(41);
                if(j1 == l) {
                    imlist1.set(41, ai[42]);
                } else {
                    do {
                        if(j1 == 0)
                            break;
                        ImList imlist2 = objects[j1];
                        int i1 = imlist2.intAt(42);
                        if(i1 == l) {
                            imlist2.set(42, ai[42]);
                            break;
                        }
                        j1 = i1;
                    } while(true);
                }
                ai[40] = 0;
                ai[42] = 0;
            }
            return;
        }
    }

    /**
     * Removes an object's component. A video is stopped, moved off stage, removed and destroyed,
     * and its cache estimate deducted; a scrollbar is removed and the object marked for relayout.
     */
    private void disposeComponent(ImList imlist)
    {
        Object obj = imlist.objs[39];
        if(obj != null) {
            if(obj instanceof ImVi) {
                ImVi imvideo = (ImVi)obj;
                imvideo.stop();
                imvideo.move(-9999, -9999);
                remove(imvideo);
                imvideo.destroy();

                int i = imlist.ints[25] + 7;
                cacheBytes -= 80 * elemWidth(i) * elemHeight(i);
            } else if(obj instanceof Scrollbar) {
                remove((Scrollbar)obj);
                imlist.ints[25] = -1;
            }
            imlist.objs[39] = null;
        }
    }

    final void resetElements()
    {
        for(int i = 1; i < objCount; i++)
            resetElement(i);

    }

    /**
     * Clears the bits of k in object l's ints[24].
     */
    final void clearFlag(int l, int k)
    {
        ImList imlist = elementOrCreate(l);
        int ai[] = imlist.ints;
        ai[24] &= ~k;
    }

    /**
     * Moves keyboard focus to object l, with the caret at the end of its text, and marks the old
     * and new objects for redraw.
     */
    final void setFocus(int l)
    {
        requestFocus();
        if(focusId == l)
            return;
        if(focusId != 0)
            markDirtyElem(focusId);
        focusId = l;
        String s = readTextElement(elementIdOf(l));
        caretPos = s.length();
        if(l != 0)
            markDirtyElem(l);
    }

    /**
     * Returns object l, creating it visible with 1.0 scale and opacity 255. The array grows to l +
     * 10 when needed.
     */
    final ImList elementOrCreate(int l)
    {
        if(l >= objCount) {
            int i1 = l + 10;
            ImList grown[] = new ImList[i1];
            System.arraycopy(objects, 0, grown, 0, objCount);
            objects = grown;
            objCount = i1;
        }
        ImList imlist = objects[l];
        if(imlist == null) {
            imlist = new ImList(24, styleTemplate, 53);
            objects[l] = imlist;
            int ai[] = imlist.ints;
            ai[23] = 1;
            ai[43] = 65536;
            ai[44] = 65536;
            ai[46] = 255;
            imlist.set(18, newCoordList());
            imlist.set(10, new ImList(125, defaultCoords));
        }
        return imlist;
    }

    /**
     * Int field i1 of object l, or 0 when the object does not exist.
     */
    final int getField(int l, int i1)
    {
        if(l < objCount) {
            ImList imlist = objects[l];
            if(imlist != null)
                return imlist.ints[i1];
        }
        return 0;
    }

    /**
     * Table index of object l's element, or 0 when it has no layer.
     */
    final int elementIdOf(int l)
    {
        int i1 = getField(l, 14);
        if(i1 != 0)
            i1 += 7;
        return i1;
    }

    /**
     * Edits the focused object's text. LEFT and BACK_SPACE move the caret left, RIGHT moves it
     * right, BACK_SPACE and DELETE remove the character at the caret, and ENTER or codes 32..255
     * are inserted. Example: 'abc' with the caret at 3 and BACK_SPACE moves the caret to 2 and
     * removes 'c', giving 'ab'.
     */
    final void handleKey(int k)
    {
        if(focusId == 0)
            return;
        int l = elementIdOf(focusId);
        if(l == 0)
            return;
        String s = (String)elementAt(l).objAt(8);
        if(s == null)
            s = "";
        int i1 = s.length();
        if(k != Event.BACK_SPACE && k != Event.LEFT) {
            if(k == Event.RIGHT && caretPos < i1) {
                markDirtyElem(focusId);
                caretPos++;
            }
        } else if(caretPos != 0) {
            caretPos--;
            markDirtyElem(focusId);
        } else {
            // At the start of the text, BACK_SPACE and LEFT do nothing.
            k = 0;
        }
        if(k != Event.BACK_SPACE && k != Event.DELETE) {
            if(k == Event.ENTER || k >= 32 && k < 256) {
                s = s.substring(0, caretPos) + (char)k
                    + s.substring(caretPos, i1);
                caretPos++;
            }
        } else if(caretPos < i1) {
            String head;
            if(caretPos != 0)
                head = s.substring(0, caretPos);
            else
                head = "";
            s = head + s.substring(caretPos + 1, i1);
        }
        setText(l - 7, s);
    }


    /**
     * Makes the l objects from index j up children of i. Each one is pushed on the front of i's
     * child list, so the last becomes the first child and any earlier children follow. Missing
     * objects are skipped.
     */
    private final void linkChildren(int i, int j, int l)
    {
        ImList imlist = elementOrCreate(i);
        int ai[] = imlist.ints;
        int x = ai[11];
        int y = ai[12];
        int j1 = ai[41];
        for(; l-- != 0; j++) {
            ImList imlist2 = objects[j];
            if(imlist2 != null) {
                int ai1[] = imlist2.ints;
                ai1[42] = j1;
                ai1[40] = i;
                j1 = j;
            }
        }

        imlist.set(41, j1);
    }

    /**
     * Finds the topmost object at (l, i1), scanning from the highest index since later objects are
     * drawn on top, and delivers event j1. Event 0 only returns the index. With a handler the
     * event goes to notifyHost, and the scan stops if the handler consumes it. A release (43) also
     * looks up links and click sounds along the parent chain. Returns the object index, or -1 when
     * no object took the event.
     */
    final int hitTest(int l, int i1, int j1)
    {
        for(int l2 = objCount - 1; l2 > 0; l2--) {
            ImList imlist = objects[l2];
            if(imlist == null || imlist.ints[23] == 0)
                continue;
            int ai[] = imlist.ints;
            int i3 = ai[14];
            if(i3 == 0 || !contains(imlist.listAt(18), l, i1))
                continue;
            i3 += 7;
            int k2 = elemType(i3);
            // These types are hit anywhere in their bounds.
            switch(k2) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 7:
            case 9:
            case 11:
            case 16:
                break;

            // Type 14 without border and fill counts as hit when it or an ancestor has a link;
            // otherwise it gets the colour test below.
            case 14: {
                pushElement(i3);
                seekRel(12);
                int border = readVar();
                readI32();
                boolean filled = readU8() == 1;
                popState();
                if(border == 0 && !filled) {
                    Object link = imlist.objs[31];
                    for(int j5 = ai[40]; link == null && j5 != 0; ) {
                        ImList parent = objects[j5];
                        j5 = parent.ints[40];
                        link = parent.objs[31];
                    }
                    if(link != null)
                        break;
                }
            }
                // fall through
            case 13:
            case 18:
                // Shapes larger than 16 pixels each way with no fill style are hit only where the
                // pixel under the point has the shape's colour.
                if(ai[22] > 16 && ai[8] > 16 && ai[51] == 0) {
                    Object obj = null;
                    int j4 = ai[40];
                    if(j4 != 0)
                        obj = objects[j4].objAt(4);
                    if(obj == null)
                        obj = imlist.objAt(4);
                    if(obj != null && (obj instanceof Color)) {
                        int k4 = ((Color)obj).getRGB() & 0xffffff;
                        if(l < backBuffer.width && i1 < backBuffer.height && k4 != (backBuffer.getPixel(l, i1) & 0xffffff))
                            k2 = 0;
                    }
                }
                break;

            default:
                k2 = 0;
                break;
            }
            if(k2 == 0)
                continue;
            int k3 = ai[19];
            if(k3 == 0)
                k3 = elemHandle(i3);
            ImList imlist3 = elementAt(i3);
            if(imlist3 != null && imlist3.intAt(0) != 0)
                setFocus(l2);
            // Hover probes and a stopped player only identify the object.
            if(j1 == 0 || !running)
                return l2;
            if(k3 != 0) {
                dragIndex = l2;
                pendingEl = l2;
                if(notifyHost(k3, j1)) {
                    pendingEl = 0;
                    return l2;
                }
            }
            // Release: finds the nearest link and sound action up the parent chain.
            if(j1 == 43) {
                String s = (String)imlist.objs[31];
                int l4 = ai[52];
                while(s == null) {
                    int l5 = imlist.ints[40];
                    if(l5 == 0)
                        break;
                    imlist = objects[l5];
                    s = (String)imlist.objs[31];
                    if(l4 == 0)
                        l4 = imlist.ints[52];
                }
                // Sound action ints[52]: -1 stops channel 0 and -2 stops channel 1. A positive id
                // plays on channel 0, any other negative plays its negation on channel 1.
                if(l4 != 0) {
                    int i6 = 0;
                    if(l4 < -1)
                        i6 = 1;
                    stopChannel(i6);
                    if(l4 != -1 && l4 != -2) {
                        if(l4 < 0) {
                            l4 = -l4;
                            i6 = 1;
                        }
                        queueChannel(i6, l4, false);
                        updateChannels();
                    }
                }
                if(s != null) {
                    runCommand(s);
                    mouseUp = false;
                    return l2;
                }
                // A sound without a link still consumes the click.
                if(l4 != 0)
                    return -1;
                // Other releases end the scan here.
                break;
            }
        }

        // An unclaimed press (115) or release (43) goes to the stage handler, and a release also
        // runs the default action.
        if(j1 == 43 || j1 == 115) {
            notifyHost(0, j1);
            if(j1 == 43 && defaultAction != null)
                runCommand(defaultAction);
        }
        dragIndex = 0;
        return -1;
    }

    /**
     * Updates the 16.16 x and y scale, forcing relayout only on a change.
     */
    final void setScale(int l, int i1, int j1)
    {
        ImList imlist = elementOrCreate(l);
        int ai[] = imlist.ints;
        if(i1 != ai[43]) {
            ai[43] = i1;
            ai[25] = -1;
        }
        if(j1 != ai[44]) {
            ai[44] = j1;
            ai[25] = -1;
        }
    }

    /**
     * E.g. 3 over 2 becomes 98304, which is 1.5 in 16.16.
     */
    final void setScaleRatio(int l, int i1, int j1, int k1, int l1)
    {
        int i2 = (i1 << 16) / j1;
        int j2 = (k1 << 16) / l1;
        setScale(l, i2, j2);
    }

    final void setField(int l, int i1, int j1)
    {
        ImList imlist = elementOrCreate(l);
        imlist.ints[i1] = j1;
    }

    /**
     * Seeks to the frame an LMS returns (ignored if it is not a number) and starts the player
     * thread once a file is loaded.
     */
    public void start()
    {
        if(lms != null) {
            String s = lms.start(this);
            try {
                seekTo(Integer.parseInt(s));
            }
            catch(Exception _ex) { }
        }
        if(thread == null && elements != null) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Stops playback and waits for the worker to end. rendering is cleared on every wait pass, so
     * a worker blocked on paint can finish.
     */
    public void stop()
    {
        if(!running)
            return;
        if(lms != null) {
            // Reports whether play finished and the current frame before stopping.
            lms.checkpoint(finished, Integer.toString(curTime));
            lms.stop();
        }
        running = false;
        Thread worker = thread;
        if(worker == null)
            return;
        thread = null;
        try {
            worker.interrupt();
        }
        catch(Throwable _ex) { }
        try {
            while(worker.isAlive()) {
                rendering = false;
                worker.join(100L);
            }
        }
        catch(InterruptedException _ex) { }
        rendering = false;
        playState = 0;
        playArg = 0;
        wasPaused = false;
        frameBudget = 0;
        transitionType = 0;
    }

    /**
     * Attaches strings from element 4 to elements. The element holds a count, then 8-byte entries
     * of start offset and target element id. Each string runs to the next entry's start and is
     * stored in the target's objs[5].
     */
    private final void loadStrings()
    {
        pushElement(4);
        if(segmentLength() != 0) {
            int i = readI32();
            for(int j = 0; j < i; j++) {
                seekRel(4 + j * 8);
                int l = readI32();
                int i1 = readI32() + 7;
                int j1 = readI32() - l;
                if(i1 < elements.length) {
                    ImList imlist = elements[i1];
                    if(imlist != null) {
                        seekRel(l);
                        imlist.objs[5] = readString(j1);
                    }
                }
            }

        }
        popState();
    }

    /**
     * Case-insensitive comparison of s with name i of the current table; the name spans from its
     * start offset to the next entry's start.
     */
    final boolean nameMatches(int i, String s) {
        seekRel(4 + i * 8);
        int start = readI32();
        skipBytes(4);
        int end = readI32();
        int len = end - start;
        if (len == s.length()) {
            seekRel(start);
            int j = 0;
            while (j < len && Character.toLowerCase(s.charAt(j)) == Character.toLowerCase((char) readU8())) {
                j++;
            }

            if (j == len) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Searches the name table in element i and returns the value stored with the first match, or
     * -1.
     */
    final int findName(int i, String s)
    {
        int i2 = -1;
        pushElement(i);
        if (segmentLength() != 0) {
            int j1 = readI32();
            for (int k2 = 0; k2 < j1; k2++) {
                if (nameMatches(k2, s)) {
                    i2 = nameIndex(k2);
                    break;
                }
            }
        }
        popState();
        return i2;
    }


    /**
     * Second int of entry i in the current table.
     */
    final int nameIndex(int i)
    {
        seekRel(4 + i * 8 + 4);
        return readI32();
    }

    /**
     * Lays out text element l at (i1, j1). With flag set it draws into backBuffer with caret index
     * k1; otherwise it only measures. Measuring text that does not scroll stores a grown width and
     * height back into its header, and scrolling text (mode 16) stores its content height in entry
     * 13 for the scrollbar. k1 = -2 asks layoutText for the character at caretX, caretY.
     */
    final void drawTextElement(Graphics g, int l, int i1, int j1, boolean flag, int k1, Scrollbar scrollbar)
    {
        pushElement(l);
        int l1 = readU16();
        int i2 = readU16();
        int j2 = readU8();
        boolean flag1 = readU8() != 0;
        skipBytes(6);
        Color color = new Color(readU8(), readU8(), readU8());
        if(flag && flag1) {
            backBuffer.fillRect(i1, j1, l1, i2, color.getRGB());
        }
        // Only scrolling text (mode 16), when drawn or probed, keeps a fixed box; other passes let
        // the box grow.
        autoSize = j2 != 16 || !flag && k1 != -2;
        contentHeight = i2;
        maxLineWidth = l1;
        paraIndent = 0;
        wrapIndent = 0;
        alignMode = 0;
        textTop = j1;
        ImList imlist = elements[l];
        if(imlist == null)
            return;
        // Text without runs uses a list whose first position, -1, never triggers an op.
        textList = (ImList)imlist.objAt(15);
        if(textList == null) {
            textList = new ImList();
            textList.add(-1);
        }
        textList.cursor = 0;
        String s = (String)imlist.objAt(8);
        if(s == null)
            s = "";
        int k2 = textList.intAt(textList.cursor++);
        int l2 = 0;
        if(scrollbar != null) {
            int i3 = imlist.intAt(13);
            if(i3 != scrollbar.getMaximum())
                scrollbar.setValues(0, i2, 0, i3);
            // Scrolled text is drawn shifted up by the scrollbar value and clipped to its box.
            l2 = -scrollbar.getValue();
            backBuffer.setClip(i1, j1, i1 + l1, j1 + i2);
        }
        if(font == null)
            font = ImFont.create(this, "Dialog", Font.PLAIN, 12, 0xff000000, false, null);
        layoutText(g, s, 0, k2, i1, l2, 0, 0, 0, l1, 0, flag, k1, false);
        if(!flag && autoSize) {
            if(j2 == 16) {
                imlist.set(13, contentHeight);
            } else {
                if(maxLineWidth > l1) {
                    seekRel(0);
                    writeShort(maxLineWidth);
                }
                if(contentHeight > i2) {
                    seekRel(2);
                    writeShort(contentHeight);
                }
            }
        }
        popState();
    }

    /**
     * Lays out s from index start, applying style ops at nextOp and wrapping at the last
     * whitespace before width, either drawing or measuring. While drawing, later lines are handled
     * by a recursive call; while measuring, by looping. Style runs (op 2) recurse with their own
     * font. Returns the line's ascent in the high 16 bits and its end x in the low 16.
     */
    private final int layoutText(Graphics g, String s, int start, int nextOp, int left, int lineY, int x,
            int ascent, int descent, int width, int align, boolean draw, int caret, boolean underline)
    {
        int caretHeight = 0;
        int caretOffset = -1;
        int fontDescent = font.descent();
        int fontAscent = font.ascent();
        if(fontAscent > ascent)
            ascent = fontAscent;
        if(fontDescent > descent)
            descent = fontDescent;
        int startX = x;
        int drawX = left + x;
        int curX = x;
        int breakIndex = start;
        int breakX = curX;
        int length = s.length();
        int idx;
        for(idx = start; idx < length; idx++) {
            // Caret probe: records the index whose 8-pixel cell on this line contains caretX,
            // caretY.
            if(caret == -2) {
                if(lineY <= caretY && caretY < lineY + fontAscent + descent && curX <= caretX && caretX < curX + 8)
                    caretIndex = idx;
            } else if(idx == caret) {
                caretX = curX;
                caretY = lineY;
                caretOffset = curX;
                caretHeight = fontAscent;
            }
            if(idx == nextOp) {
                int op = textList.intAt(textList.cursor++);
                switch(op) {
                case 2: {
                    ImFont saved = font;
                    font = (ImFont)textList.objAt(textList.cursor++);
                    Color color = (Color)textList.objAt(textList.cursor++);
                    if(font == null)
                        font = ImFont.create(this, saved.name, saved.style, saved.size, color.getRGB(), false, null);
                    int style = textList.intAt(textList.cursor++);
                    int result = layoutText(g, s, idx, textList.intAt(textList.cursor++), left, lineY, curX, ascent,
                            descent, width, style >>> 4, draw, caret, (style & 4) != 0);
                    x = result & 0xffff;
                    ascent = result >>> 16;
                    font = saved;
                    break;
                }

                case 4:
                    paraIndent = textList.intAt(textList.cursor++);
                    wrapIndent = textList.intAt(textList.cursor++);
                    curX += paraIndent;
                    break;

                case 5:
                    ascent += fontAscent >> 1;
                    break;

                case 6:
                    ascent -= fontAscent >> 1;
                    break;

                case 7:
                    alignMode = 2;
                    break;

                case 8:
                    alignMode = 1;
                    break;

                case 10:
                    curX += textList.intAt(textList.cursor++);
                    break;

                default:
                    reportError("text op");
                    break;
                }
                // a style run is laid out by the nested call
                if(op == 2)
                    break;
                nextOp = textList.intAt(textList.cursor++);
            }
            char c = s.charAt(idx);
            if(c <= ' ') {
                breakIndex = idx;
                breakX = curX;
            }
            curX += font.charWidth(c);
            // Wrap point: the break goes at the last space. A word with no space before it is
            // split at the current character, or after it when it is the first character.
            if(curX > width || c == '\r' || c == '\n') {
                if(breakX == 0 && c > ' ') {
                    if(idx == start) {
                        breakX = curX;
                        breakIndex = idx + 1;
                    } else {
                        breakX = curX - font.charWidth(c);
                        breakIndex = idx;
                    }
                }
                idx = breakIndex;
                if(s.charAt(idx) <= ' ')
                    breakIndex++;
                x = breakX;
                // Auto-size text widens the box instead of keeping the narrower width.
                if(autoSize && x > width)
                    width = x;
                if(breakIndex >= length)
                    break;
                int indent;
                // Aligned lines get no indent; wrapped lines get the wrap indent and new
                // paragraphs the paragraph indent.
                if(align != 0) {
                    indent = 0;
                } else if(c != '\r' && c != '\n') {
                    indent = wrapIndent;
                } else {
                    indent = paraIndent;
                }
                int nextY = lineY + ascent + descent;
                if(!autoSize && nextY >= contentHeight)
                    break;
                // While drawing, the rest of the text is laid out by a recursive call, and this
                // line is drawn after the loop.
                if(draw && nextY > -100) {
                    layoutText(g, s, breakIndex, nextOp, left, nextY, indent, 0, 0, width, align, draw, caret,
                            underline);
                    break;
                }
                idx = breakIndex - 1;
                lineY = nextY;
                x = indent;
                ascent = fontAscent;
                descent = fontDescent;
                curX = x;
                breakX = x;
                if(!draw) {
                    if(width > maxLineWidth)
                        maxLineWidth = width;
                    int bottom = lineY + ascent + descent;
                    if(bottom > contentHeight)
                        contentHeight = bottom;
                }
            }
        }

        if(draw) {
            if(idx == length) {
                x = curX;
                // Vertical alignment on the last line moves the block down by the spare height,
                // halved for mode 1.
                if(alignMode != 0) {
                    int spare = contentHeight - (lineY + ascent + descent);
                    if(spare > 0) {
                        if(alignMode == 1)
                            spare >>= 1;
                        textTop += spare;
                    }
                }
            }
            // Horizontal alignment from the run style (style >>> 4): 1 centres, 2 right-aligns.
            if(align == 1)
                drawX += (width - x) / 2;
            else if(align == 2)
                drawX += width - x;
            if(start != idx) {
                // Lines wholly above the box are not drawn.
                int baseline = textTop + lineY + ascent;
                if(baseline > -descent) {
                    font.drawString(backBuffer, s.substring(start, idx), drawX, baseline);
                    if(underline) {
                        baseline += 2;
                        backBuffer.drawLine(drawX, baseline, drawX + x - startX, baseline, font.color);
                    }
                }
            }
            if(start <= caret && caret <= idx) {
                int cx;
                if(caretOffset == -1) {
                    caretHeight = fontAscent;
                    cx = drawX + x;
                } else {
                    cx = caretOffset + drawX;
                }
                if(cx == width)
                    cx--;
                backBuffer.drawLine(cx, textTop + lineY + ascent - caretHeight + 1, cx, textTop + lineY + ascent + 1,
                        font.color);
            }
        } else {
            if(width > maxLineWidth)
                maxLineWidth = width;
            int bottom = lineY + ascent + descent;
            if(bottom > contentHeight)
                contentHeight = bottom;
        }
        // Example: ascent 12 and end x 150 give 0xC0096.
        return ascent << 16 | x;
    }

    /**
     * Character index at point (i1, j1) inside object l's text, found by a probing layout pass.
     * Returns -1 without an object, layer or offscreen image, and -2 when no character matched.
     */
    final int hitTestText(int l, int i1, int j1)
    {
        ImList imlist = null;
        int k = -1;
        if(l < objCount)
            imlist = objects[l];
        if(imlist == null || offscreen == null) {
            return k;
        } else {
            int ai[] = imlist.ints;
            int k1 = ai[14];
            if(k1 == 0)
                return k;
            k1 += 7;
            caretX = i1 - imlist.ints[11];
            caretY = j1 - imlist.ints[12];
            caretIndex = -2;
            drawTextElement(null, k1, 0, 0, false, -2, (Scrollbar)imlist.objs[39]);
            return caretIndex;
        }
    }

    /**
     * Forces relayout of every object that carries a scrollbar.
     */
    public final void invalidateScrollbars()
    {
        for(int l = 1; l < objCount; l++) {
            ImList imlist = objects[l];
            if(imlist == null || !(imlist.objs[39] instanceof Scrollbar))
                continue;
            imlist.ints[25] = -1;
        }

    }

    /**
     * Scrolls object l's text so character i1 is at the top: a measuring pass records the caret's
     * y, which becomes the scrollbar value.
     */
    public final void scrollTo(int l, int i1)
    {
        ImList imlist = null;
        if(l < objCount)
            imlist = objects[l];
        if(imlist == null)
            return;
        Object obj = imlist.objs[39];
        if(obj == null || !(obj instanceof Scrollbar))
            return;
        Scrollbar scrollbar = (Scrollbar)obj;
        int j1 = imlist.ints[14] + 7;
        if(offscreen == null || j1 == 7)
            return;
        drawTextElement(null, j1, 0, 0, false, i1, null);
        scrollbar.setValue(caretY);
        imlist.ints[25] = -1;
    }

    /**
     * Resizes the stage, unless the size is unchanged. The offscreen image is dropped so redraw
     * rebuilds every buffer, and the whole stage is marked dirty.
     */
    public final void setStageSize(int l, int i1)
    {
        if(size != null && l == size.width && i1 == size.height)
            return;
        size = new Dimension(l, i1);
        setRect(screenRect, 0, 0, l, i1);
        if(offscreen != null) {
            offscreen.flush();
            offscreen = null;
        }
        resetClip();
        resize(l, i1);
    }

    /**
     * Video component of object i, or null when there is none.
     */
    final ImVi getVideo(int i)
    {
        ImVi imvideo = null;
        if(i > 0 && i < objCount) {
            ImList imlist = objects[i];
            if(imlist != null) {
                Object obj = imlist.objs[39];
                if(obj != null && (obj instanceof ImVi))
                    imvideo = (ImVi)obj;
            }
        }
        return imvideo;
    }

    private final void startVideos()
    {
        if(!hasVideo)
            return;
        for(int i = 1; i < objCount; i++) {
            Applet applet = getVideo(i);
            if(applet != null)
                applet.start();
        }
    }

    private final void stopVideos()
    {
        if(!hasVideo)
            return;
        for(int i = 1; i < objCount; i++) {
            Applet applet = getVideo(i);
            if(applet != null)
                applet.stop();
        }
    }

    /**
     * Computes object l's screen bounds for element type i1. Positions and sizes are 16.16 values:
     * the offsets of the object and its ancestors are scaled and rotated along the parent chain,
     * the anchor (ints[29], ints[30]) is subtracted, and the result is shifted to pixels. The
     * exact box goes to ints[0..3]. List 18, used for dirt and hit tests, gets a one-pixel margin
     * for shape types, and for rotated shapes it bounds all four corners. Type 15 also creates or
     * moves a video component.
     */
    private void layoutElement(int l, int i1)
    {
        ImList imlist = objects[l];
        int ai[] = imlist.ints;
        boolean flag = ai[23] != 0;
        ImList imlist1 = imlist.listAt(18);
        // Hidden or without a layer: empty bounds.
        if(!flag || ai[14] == 0) {
            setRect(imlist1, 0, 0, 0, 0);
            return;
        }
        int i = 0;
        int j = 0;
        int l2 = 65536;
        int i3 = 65536;
        int k3 = 0;
        for(int i4 = ai[40]; i4 != 0; ) {
            int ai1[] = objects[i4].ints;
            int l3 = ai1[11] * l2;
            int j4 = ai1[12] * i3;
            if(k3 != 0) {
                l3 = rotate(k3, l3, j4);
                j4 = baseY;
            }
            i += l3;
            j += j4;
            l2 = scaleValue(l2, ai1[43]);
            i3 = scaleValue(i3, ai1[44]);
            k3 += ai1[45];
            i4 = ai1[40];
        }

        // Example: x 10, width 100, no parent, scale 1.0, anchor 0: left 655360 >> 16 = 10, right
        // (655360 + 6553600) >> 16 = 110.
        int i5 = ai[11] * l2;
        int j5 = ai[12] * i3;
        int k5 = scaleValue(l2, ai[43]);
        int l5 = scaleValue(i3, ai[44]);
        int i6 = ai[22] * k5;
        int j6 = ai[8] * l5;
        int k6;
        int l6;
        // Lines (type 5) have no anchor.
        if(i1 == 5) {
            k6 = 0;
            l6 = 0;
        } else {
            k6 = ai[29] * k5;
            l6 = ai[30] * l5;
        }
        // Only polygon types rotate their own offset and outline.
        boolean flag1 = i1 == 17 || i1 == 18 || i1 == 12 || i1 == 13 || i1 == 14;
        if(flag1 && k3 != 0) {
            i5 = rotate(k3, i5, j5);
            j5 = baseY;
        }
        int px = i + i5;
        int py = j + j5;
        int rot = k3 + ai[45];
        boolean flag2 = flag1 && rot != 0;
        int ax = k6;
        int ay = l6;
        if(flag2) {
            k6 = -rotate(rot, -k6, -l6);
            l6 = -baseY;
        }
        int left = px - k6;
        int top = py - l6;
        int j7 = left >> 16;
        int k7 = top >> 16;
        int l7 = left + i6 >> 16;
        int i8 = top + j6 >> 16;
        // Zero-size boxes get one pixel, so they still produce dirty and hit areas.
        if(j7 == l7)
            l7++;
        if(k7 == i8)
            i8++;
        ai[0] = j7;
        ai[1] = k7;
        ai[2] = l7;
        ai[3] = i8;
        // Shape types get a one-pixel margin in list 18 only; ints[0..3] were set before it.
        if(i1 >= 5 && i1 <= 14 || i1 == 17 || i1 == 18) {
            j7--;
            k7--;
            l7++;
            i8++;
        }
        // Bounding box of the four corners rotated about the anchor.
        if(flag2) {
            int j8 = rotate(rot, -ax, -ay);
            int k8 = baseY;
            int l8 = rotate(rot, -ax, -ay + j6);
            int i9 = baseY;
            int j9 = rotate(rot, -ax + i6, -ay);
            int k9 = baseY;
            int l9 = rotate(rot, -ax + i6, -ay + j6);
            int i10 = baseY;
            int j10 = j8 >= l8 ? l8 : j8;
            int l10 = j9 >= j10 ? j10 : j9;
            int j11 = l9 >= l10 ? l10 : l9;
            int k10 = j8 <= l8 ? l8 : j8;
            int i11 = j9 <= k10 ? k10 : j9;
            int l11 = l9 <= i11 ? i11 : l9;
            int k11 = k8 >= i9 ? i9 : k8;
            int i12 = k9 >= k11 ? k11 : k9;
            int j12 = i10 >= i12 ? i12 : i10;
            int l12 = k8 <= i9 ? i9 : k8;
            int i13 = k9 <= l12 ? l12 : k9;
            int j13 = i10 <= i13 ? i13 : i10;
            j7 = (px + j11) >> 16;
            k7 = (py + j12) >> 16;
            l7 = (px + l11) >> 16;
            i8 = (py + j13) >> 16;
            l7++;
            i8++;
        }
        setRect(imlist1, j7, k7, l7, i8);
        if (i1 != 15) {
            expandDirty(imlist1);
            return;
        }
        // Video: the source name is read from the element (after 12 header bytes, a length byte,
        // then characters) and cached in entry 1.
        int k13 = ai[14] + 7;
        ImList imlist2 = elements[k13];
        String s = (String)imlist2.objAt(1);
        if(s == null) {
            pushElement(k13);
            seekRel(12);
            s = readString(readU8());
            popState();
            // Without a base URL the name is taken relative to baseFile's directory.
            if(baseUrl == null) {
                String s1 = baseFile;
                String s2 = s1.substring(0, s1.lastIndexOf('/') + 1);
                s = s2 + s;
            }
            imlist2.set(1, s);
        }
        ImVi imvideo = (ImVi)imlist.objAt(39);
        boolean flag3 = running;
        int l13 = l7 - j7;
        int i14 = i8 - k7;
        int vx = j7;
        int vy = k7;
        if(imvideo == null) {
            try {
                imvideo = (ImVi)Class.forName("com.melrolin.v301.ImVideo").newInstance();
                add(imvideo);
                imvideo.move(vx, vy);
                imlist.set(39, imvideo);
                // The video is opened only during live play, and its cache estimate is 80 bytes
                // per pixel of its box.
                if(flag3) {
                    if(imvideo.open(baseUrl, resolveUrl(s))) {
                        if(volume != 255)
                            imvideo.setVolume(volume);
                        cacheBytes += 80 * l13 * i14;
                        while((cacheBytes > 8000000 || cachedImages > 100) && disposeOne()) { }
                    } else {
                        remove(imvideo);
                        imvideo = null;
                        flag3 = false;
                    }
                }
                hasVideo = true;
            }
            catch(Exception _ex) {
                imvideo = null;
                flag3 = false;
            }
        } else {
            // An existing component is started again only if it is not already playing.
            flag3 &= !imvideo.isPlaying();
            imvideo.move(vx, vy);
        }
        if(imvideo != null) {
            Dimension dimension = imvideo.preferredSize();
            if((dimension.width != l13 || dimension.height != i14) && l13 != 0 && i14 != 0)
                imvideo.resize(l13, i14);
        }
        if(flag3)
            imvideo.start();
    }

    /**
     * Rotates (i1, j1) by l degrees: returns x cos - y sin and leaves x sin + y cos in baseY. The
     * cosine and sine of the last angle are cached. E.g. 90 degrees turns (1000, 0) into (0,
     * 1000).
     */
    final int rotate(int l, int i1, int j1) {
        if(l != cachedRot) {
            cachedRot = l;
            double d = l * 0.017453292519943295D;
            cosCache = Math.cos(d);
            sinCache = Math.sin(d);
        }
        int ny = -j1;
        int rx = (int) (i1 * cosCache + ny * sinCache);
        baseY = (int) -(-i1 * sinCache + ny * cosCache);
        return rx;
    }

    /**
     * Overrides update so the screen is not cleared before painting; transitions are painted while
     * transitionId is set.
     */
    public void update(Graphics g)
    {
        paintFrame(g, transitionId != 0);
    }

    /**
     * Interrupts are swallowed here; the run loop ends because stop replaces thread, not because
     * of the interrupt.
     */
    public final void sleep(int i)
    {
        try {
            Thread.sleep(i);
        }
        catch(InterruptedException _ex) { }
    }

    /**
     * Shows the message in an ImDialog owned by the nearest enclosing Frame, or by a new Frame
     * when there is none.
     */
    final void showError(String s)
    {
        Component component;
        for(component = getParent(); component != null && !(component instanceof Frame); component = component.getParent()) { }
        Frame frame;
        if(component == null)
            frame = new Frame();
        else
            frame = (Frame)component;
        ImDialog imdlg = new ImDialog(frame, "Error");
        imdlg.setMessage(s);
        imdlg.arrange();
        imdlg.showDialog();
    }

    final void showErrorWith(String s, Throwable throwable)
    {
        String s1 = throwable.getMessage();
        if(s1 == null)
            s1 = throwable.toString();
        showError(s + " " + s1);
    }

    /**
     * Draws offscreen at (l1, i2), clipped to the rectangle at (l, i1) of size j1 by k1.
     */
    private final void blit(Graphics g, int l, int i1, int j1, int k1, int l1, int i2)
    {
        g.setClip(l, i1, j1, k1);
        g.drawImage(offscreen, l1, i2, null);
    }

    /**
     * Plays the transition over the dirty rectangle in 16 paint frames spread over
     * transitionDuration ms, or 250 ms when it is 0. Each frame requests a paint, feeds audio,
     * sleeps until (frame + 1) / 16 of the duration has passed, and waits for paint to clear
     * rendering. A final repaint shows the finished frame.
     */
    private final void runTransition(int l, int i1, int j1, int k1)
    {
        int l1 = transitionDuration;
        if(l1 == 0)
            l1 = 250;
        long l2 = System.currentTimeMillis();
        for(transitionFrame = 0; transitionFrame < 16; transitionFrame++) {
            rendering = true;
            repaint(l, i1, j1, k1);
            pumpAudio();
            int i2 = (int)(System.currentTimeMillis() - l2);
            // E.g. 400 ms: frame 0 is due at 25 ms and frame 15 at 400 ms.
            int j2 = ((transitionFrame + 1) * l1) / 16 - i2;
            if(j2 > 0)
                sleep(j2);
            while(rendering && running)
                sleep(10);
        }

        transitionId = 0;
        rendering = true;
        repaint(l, i1, j1, k1);
        tempSource = null;
    }

    /**
     * Paints one frame of a wipe, push or slide in direction (dirX, dirY). visW and visH grow by
     * one sixteenth per frame. With reveal the new frame is drawn in place; otherwise it slides in
     * at the leading edge. moveOld also slides the previous frame (tempImage) out ahead of it.
     */
    private final void drawTransition(Graphics g, int x, int y, int w, int h, int dirX, int dirY,
                                      boolean reveal, boolean moveOld)
    {
        int visW;
        int drawX;
        int offX;
        if(dirX == 0) {
            visW = w;
            drawX = x;
            offX = 0;
        } else {
            // E.g. w 160 at frame 3: 4 * 160 / 16 = 64 pixels visible.
            visW = (transitionFrame + 1) * w / 16;
            if(dirX > 0) {
                drawX = x;
                offX = visW - w;
            } else {
                drawX = x + w - visW;
                offX = w - visW;
            }
        }
        int visH;
        int drawY;
        int offY;
        if(dirY == 0) {
            visH = h;
            drawY = y;
            offY = 0;
        } else {
            visH = (transitionFrame + 1) * h / 16;
            if(dirY > 0) {
                drawY = y;
                offY = visH - h;
            } else {
                drawY = y + h - visH;
                offY = h - visH;
            }
        }
        if(moveOld) {
            boolean diagonal = reveal && dirX != 0 && dirY != 0;
            // Diagonal reveals show the new frame as an L shape: a full-height strip plus a
            // full-width strip.
            if(diagonal) {
                if(dirX > 0)
                    blit(g, x, y, visW, h, 0, 0);
                else
                    blit(g, drawX, y, visW, h, 0, 0);
                if(dirY > 0)
                    blit(g, x, y, w, visH, 0, 0);
                else
                    blit(g, x, drawY, w, visH, 0, 0);
            }
            int width = size.width;
            if(x + w > width)
                w = width - x;
            int height = size.height;
            if(y + h > height)
                h = height - y;
            g.setClip(x, y, w, h);
            // The old frame is shifted a full width or height past the new one's offset, so it
            // leaves as the new one enters.
            g.drawImage(tempImage, offX + dirX * w, offY + dirY * h, null);
            if(diagonal)
                return;
        }
        if(reveal) {
            offX = 0;
            offY = 0;
        }
        blit(g, drawX, drawY, visW, visH, offX, offY);
    }

    /**
     * Cross-fades the saved area from snapshot (old) to backBuffer (new). Frame f weights new by f
     * + 1 and old by 15 - f out of 16, per channel, in one packed multiply. The last colour pair
     * is reused, so runs of equal pixels are mixed once.
     */
    private void blendTransition(Graphics g)
    {
        int i = snapshot.width;
        int j = snapshot.clipLeft;
        int k = snapshot.clipTop;
        int l = snapshot.clipRight - j;
        int i1 = snapshot.clipBottom - k;
        int ai[] = snapshot.pixels;
        int[] ai1 = backBuffer.pixels;
        if(tempBuffer == null) {
            tempBuffer = new ImRgb(this, l, i1);
        }
        int[] ai2 = tempBuffer.pixels;
        int j2 = transitionFrame + 1;
        int k2 = 16 - j2;
        int j3 = 0;
        int k3 = 0;
        int l3 = 0;
        int out = 0;
        for(int j1 = 0; j1 < i1; j1++) {
            int p = (k + j1) * i + j;
            for(int k1 = 0; k1 < l; k1++) {
                if(j3 != ai[p] || k3 != ai1[p]) {
                    j3 = ai[p];
                    k3 = ai1[p];
                    // Each channel's sum fits its masked field before >> 4, e.g. red at most
                    // 0xff0000 * 16 = 0xff00000; frame 7 mixes 8 parts of each.
                    l3 = ((j3 & 0xff0000) * k2 + (k3 & 0xff0000) * j2 & 0xff00000
                            | (j3 & 0xff00) * k2 + (k3 & 0xff00) * j2 & 0xff000 | (j3 & 0xff) * k2 + (k3 & 0xff) * j2)
                            >> 4;
                }
                ai2[out] = l3;
                out++;
                p++;
            }
        }

        showBlend(g, j, k, l, i1, 0, l);
    }

    /**
     * Paints frame transitionFrame of transitionId inside g's clip rectangle. Push and slide ids
     * use drawTransition, split and box ids draw growing bands from offscreen, and zooms scale
     * offscreen. Pixel ids update snapshot or tempBuffer and show the result through showBlend.
     */
    private final void paintTransition(Graphics g)
    {
        Rectangle rectangle = g.getClipRect();
        int k = rectangle.x;
        int l = rectangle.y;
        int i1 = rectangle.width;
        int j1 = rectangle.height;
        int[] ai = rowOrder;
        int k1 = size.height;
        int l1 = transitionFrame;
        boolean flag = false;
        switch(transitionId) {

        case 1:
            drawTransition(g, k, l, i1, j1, 1, 0, true, false);
            break;

        case 2:
            drawTransition(g, k, l, i1, j1, -1, 0, true, false);
            break;

        case 3:
            drawTransition(g, k, l, i1, j1, 0, 1, true, false);
            break;

        case 4:
            drawTransition(g, k, l, i1, j1, 0, -1, true, false);
            break;

        // 5 moves two bands outward from the centre, band width half / 16 rounded up; 6 moves them
        // inward from the edges; 7 and 8 do the same vertically.
        case 5: {
            int half = i1 / 2;
            int band = (half + 16 - 1) / 16;
            int off = band * transitionFrame;
            blit(g, k + half - off, l, band, j1, 0, 0);
            blit(g, k + half + off + 1, l, band, j1, 0, 0);
            break;
        }

        case 6: {
            int band = (i1 / 2 + 16 - 1) / 16;
            int off = band * transitionFrame;
            blit(g, k + off, l, band, j1, 0, 0);
            blit(g, k + i1 - off, l, band, j1, 0, 0);
            break;
        }

        case 7: {
            int half = j1 / 2;
            int band = (half + 16 - 1) / 16;
            int off = band * transitionFrame;
            blit(g, k, l + half - off, i1, band, 0, 0);
            blit(g, k, l + half + off + 1, i1, band, 0, 0);
            break;
        }

        case 8: {
            int band = (j1 / 2 + 16 - 1) / 16;
            int off = band * transitionFrame;
            blit(g, k, l + off, i1, band, 0, 0);
            blit(g, k, l + j1 - off, i1, band, 0, 0);
            break;
        }

        // 47 zooms the new frame out from the centre with a scaled drawImage on runtimes from 102
        // up; older ones fall back to the growing box of 9.
        case 47:
            if (javaVersion >= 102) {
                int n = l1 + 1;
                int dw = i1 * n / 16;
                int dh = j1 * n / 16;
                int dx = k + (i1 - dw) / 2;
                int dy = l + (j1 - dh) / 2;
                g.drawImage(offscreen, dx, dy, dx + dw, dy + dh, k, l, k + i1, l + j1, null);
                break;
            }
            // fall through
        case 9: {
            int dw = i1 * (l1 + 1) / 16;
            int dh = j1 * (l1 + 1) / 16;
            blit(g, k + (i1 - dw) / 2, l + (j1 - dh) / 2, dw, dh, 0, 0);
            break;
        }

        // 10 moves four bars, width / 32 wide, inward from the edges.
        case 10: {
            int div = 32;
            int bw = i1 / div + 1;
            int bh = j1 / div + 1;
            int ox = i1 * l1 / div;
            int oy = j1 * l1 / div;
            blit(g, k + ox, l, bw, j1, 0, 0);
            blit(g, k + i1 - ox, l, bw, j1, 0, 0);
            blit(g, k, l + oy, i1, bh, 0, 0);
            blit(g, k, l + j1 - oy, i1, bh, 0, 0);
            break;
        }

        case 11:
            drawTransition(g, k, l, i1, j1, -1, 0, false, true);
            break;

        case 12:
            drawTransition(g, k, l, i1, j1, 1, 0, false, true);
            break;

        case 13:
            drawTransition(g, k, l, i1, j1, 0, 1, false, true);
            break;

        case 14:
            drawTransition(g, k, l, i1, j1, 0, -1, false, true);
            break;

        case 15:
            drawTransition(g, k, l, i1, j1, 0, -1, true, true);
            break;

        case 16:
            drawTransition(g, k, l, i1, j1, 1, -1, true, true);
            break;

        case 17:
            drawTransition(g, k, l, i1, j1, 1, 0, true, true);
            break;

        case 18:
            drawTransition(g, k, l, i1, j1, 1, 1, true, true);
            break;

        case 19:
            drawTransition(g, k, l, i1, j1, 0, 1, true, true);
            break;

        case 20:
            drawTransition(g, k, l, i1, j1, -1, 1, true, true);
            break;

        case 21:
            drawTransition(g, k, l, i1, j1, -1, 0, true, true);
            break;

        case 22:
            drawTransition(g, k, l, i1, j1, -1, -1, true, true);
            break;

        // Dither reveal: in each 16x16 tile, the 4x4 block named by ditherMatrix is copied from
        // the new frame. The index advances per tile, so neighbouring tiles change different
        // blocks.
        case 23:
            transitionDuration = 13;
            // fall through
        case 25:
        case 51: {
            k = snapshot.clipLeft;
            l = snapshot.clipTop;
            i1 = snapshot.clipRight - k;
            j1 = snapshot.clipBottom - l;
            int i5 = l1;
            int bottom = l + j1;
            int right = k + i1;
            for(int i7 = l; i7 < bottom; i7 += 16) {
                for(int k8 = k; k8 < right; k8 += 16) {
                    int l8 = ditherMatrix[i5];
                    i5 = (i5 + 1) % 16;
                    int cx = k8 + ((l8 & 3) << 2);
                    int cy = i7 + (l8 & 0xc);
                    snapshot.setClip(cx, cy, cx + 4, cy + 4);
                    snapshot.copy(backBuffer, 0, 0);
                }
            }

            // Pixel cases build up in snapshot, which is shown below.
            flag = true;
            break;
        }

        // Rows at offset ai[frame] within each group of 16 are copied: 37 in plain order, 27 in
        // dither order.
        case 27:
            ai = ditherMatrix;
            // fall through
        case 37:
            flag = true;
            k = snapshot.clipLeft;
            l = snapshot.clipTop;
            i1 = snapshot.clipRight - k;
            j1 = snapshot.clipBottom - l;
            for(int l7 = ai[l1]; l7 < j1; l7 += 16) {
                snapshot.setClip(k, l + l7, k + i1, l + l7 + 1);
                snapshot.copy(backBuffer, 0, 0);
            }
            break;

        case 29:
            drawTransition(g, k, l, i1, j1, 0, 1, false, false);
            break;

        case 30:
            drawTransition(g, k, l, i1, j1, -1, 1, false, false);
            break;

        case 31:
            drawTransition(g, k, l, i1, j1, 1, 1, false, false);
            break;

        case 32:
            drawTransition(g, k, l, i1, j1, -1, 0, false, false);
            break;

        case 33:
            drawTransition(g, k, l, i1, j1, 1, 0, false, false);
            break;

        case 34:
            drawTransition(g, k, l, i1, j1, 0, -1, false, false);
            break;

        case 35:
            drawTransition(g, k, l, i1, j1, -1, -1, false, false);
            break;

        case 36:
            drawTransition(g, k, l, i1, j1, 1, -1, false, false);
            break;

        // 48 draws the new frame scaled down toward the centre, with n = 15 - frame.
        case 48: {
            int n = 16 - l1 - 1;
            int dw = i1 * n / 16;
            int dh = j1 * n / 16;
            int dx = k + (i1 - dw) / 2;
            int dy = l + (j1 - dh) / 2;
            g.drawImage(offscreen, dx, dy, dx + dw, dy + dh, k, l, k + i1, l + j1, null);
            break;
        }

        // Unknown ids use the dither order for columns; 49 reveals columns in plain order.
        default:
            ai = ditherMatrix;
            // fall through
        case 49:
            flag = true;
            k = snapshot.clipLeft;
            l = snapshot.clipTop;
            i1 = snapshot.clipRight - k;
            j1 = snapshot.clipBottom - l;
            for(int i8 = ai[l1]; i8 < i1; i8 += 16) {
                snapshot.setClip(k + i8, l, k + i8 + 1, l + j1);
                snapshot.copy(backBuffer, 0, 0);
            }
            break;

        case 53:
            blendTransition(g);
            break;

        // Shape masks: tempBuffer takes the new pixels, renderEffect restores old ones from
        // snapshot where the shape says, and the result is shown.
        case 55:
        case 56:
        case 57:
        case 58:
        case 59:
        case 60:
        case 61:
        case 62:
        case 63:
        case 64:
        case 65:
        case 66: {
            int i8 = backBuffer.width;
            if(tempBuffer == null)
                tempBuffer = new ImRgb(this, i8, backBuffer.height);
            tempBuffer.setClip(k, l, k + i1, l + j1);
            tempBuffer.copy(backBuffer, 0, 0);
            renderEffect(transitionId, l1, 16, snapshot, tempBuffer, k, l, k + i1, l + j1, k + (i1 >> 1),
                         l + (j1 >> 1), i1, j1);
            showBlend(g, k, l, i1, j1, l * i8 + k, i8);
            break;
        }

        // 67 slides 24-pixel horizontal strips in alternating directions; 68 does the same with
        // vertical strips.
        case 67: {
            int dir = -1;
            for(int row = l; row < l + j1; row += 24) {
                drawTransition(g, k, row, i1, 24, dir, 0, false, true);
                dir = -dir;
            }
            break;
        }

        case 68: {
            int dir = -1;
            for(int col = k; col < k + i1; col += 24) {
                drawTransition(g, col, l, 24, j1, 0, dir, false, true);
                dir = -dir;
            }
            break;
        }
        }
        // snapshot now holds the mixed frame and is shown through the tempBuffer image.
        if(flag) {
            tempBuffer = snapshot;
            showBlend(g, k, l, i1, j1, l * snapshot.width + k, snapshot.width);
            snapshot.setClip(0, l, k + i1, l + j1);
        }
        // Flushes drawing to the display so each transition frame appears at once.
        Toolkit.getDefaultToolkit().sync();
    }


    /**
     * Builds an animated image over tempBuffer's pixels, k by l, starting at offset i1 with row
     * length j1.
     */
    private final void startBlend(int i, int j, int k, int l, int i1, int j1)
    {
        tempSource = new MemoryImageSource(k, l, colorModel, tempBuffer.pixels, i1, j1);
        tempSource.setAnimated(true);
        if(tempImage != null)
            tempImage.flush();
        tempImage = createImage(tempSource);
    }

    /**
     * Draws tempBuffer's pixels at (i, j), creating the image source on first use and refreshing
     * it afterwards. After frame 15 the scratch image, source and buffer are released.
     */
    private final void showBlend(Graphics g, int i, int j, int k, int l, int i1, int j1)
    {
        if(tempSource == null)
            startBlend(i, j, k, l, i1, j1);
        else
            tempSource.newPixels(0, 0, k, l);
        g.drawImage(tempImage, i, j, null);
        if(transitionFrame == 15) {
            tempImage.flush();
            tempImage = null;
            tempSource = null;
            tempBuffer = null;
        }
    }
}
