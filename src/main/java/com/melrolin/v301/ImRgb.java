/*
 * Keeps one int per pixel and draws into it by wrapping that same array in a BufferedImage, so
 * Java2D drawing and direct access through getPixel and copy work on one set of data. Every
 * drawing method goes through graphics(), which applies the current clip and opacity to a new
 * Graphics2D. Shapes are filled with a solid colour or with an image element's pixels as a tiled
 * texture. Those pixels are grabbed once from the player's AWT image and then kept in the
 * element's record.
 */
package com.melrolin.v301;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.PixelGrabber;
import java.awt.image.Raster;

/**
 * A 24-bit pixel buffer (0xRRGGBB, row-major) and the renderer that draws into it,
 * inside its clip and with its opacity (0..256).
 */
public class ImRgb
{
    /**
     * Indexed as y * width + x. The image made by graphics() wraps this very array and is kept, so
     * the array must not be replaced once drawing has begun.
     */
    public int[] pixels;
    public int width;
    public int height;
    /**
     * 256 draws fully opaque: graphics() clamps the value to 0..256 and divides by 256, so 128
     * blends at half alpha.
     */
    public int opacity = 256;
    /**
     * The clip is half-open: it covers columns clipLeft up to clipRight - 1 and rows clipTop up to
     * clipBottom - 1. It starts as the whole buffer.
     */
    public int clipLeft;
    public int clipTop;
    public int clipRight;
    public int clipBottom;
    private final ImPlayer player;
    private BufferedImage image;

    public ImRgb(ImPlayer player, int w, int h)
    {
        this.player = player;
        width = w;
        height = h;
        pixels = new int[w * h];
        clipRight = w;
        clipBottom = h;
    }

    /**
     * Wraps the array without copying, as a packed raster with a row stride of w. With alpha, the
     * top byte is read as ARGB alpha. Without it, only the low 24 bits count and the image is
     * opaque.
     */
    static BufferedImage view(int[] pixels, int w, int h, boolean alpha)
    {
        DirectColorModel model = alpha ? (DirectColorModel)ColorModel.getRGBdefault()
            : new DirectColorModel(24, 0xff0000, 0xff00, 0xff);
        return new BufferedImage(model, Raster.createPackedRaster(new DataBufferInt(pixels, pixels.length),
            w, h, w, model.getMasks(), null), false, null);
    }

    final Graphics2D graphics()
    {
        // The image is made on first use and reused. Each call still returns a new Graphics2D,
        // which the caller must dispose.
        if(image == null)
            image = view(pixels, width, height, false);
        Graphics2D g = image.createGraphics();
        g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0, Math.min(opacity, 256)) / 256f));
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        return g;
    }

    public final void setClip(int x0, int y0, int x1, int y1)
    {
        // Clamps the clip to the buffer: setClip(-5, 0, 200, 50) on a 100x80 buffer gives 0, 0,
        // 100, 50. If x0 ends up past x1 the bounds are kept as they are, and copy() then skips
        // every row.
        clipLeft = Math.max(x0, 0);
        clipTop = Math.max(y0, 0);
        clipRight = Math.min(x1, width);
        clipBottom = Math.min(y1, height);
    }

    public final void narrowClip(int x0, int y0, int x1, int y1)
    {
        // Intersects with the current clip, so nesting can only shrink it; widening it again needs
        // setClip.
        setClip(Math.max(x0, clipLeft), Math.max(y0, clipTop), Math.min(x1, clipRight), Math.min(y1, clipBottom));
    }

    public final void copy(ImRgb src, int dx, int dy)
    {
        // Destination pixel (x, y) inside the clip takes src pixel (x + dx, y + dy). With dx = 2,
        // each row starts reading src at clipLeft + 2. src must cover the shifted rectangle, or
        // arraycopy throws.
        for(int y = clipTop; y < clipBottom && clipLeft < clipRight; y++)
            System.arraycopy(src.pixels, (y + dy) * src.width + clipLeft + dx, pixels, y * width + clipLeft, clipRight - clipLeft);
    }

    public final int getPixel(int x, int y)
    {
        return pixels[y * width + x];
    }

    public final void fillRect(int x, int y, int w, int h, int rgb)
    {
        // tex 0 means no texture, so this is always a solid fill.
        fill(new Rectangle2D.Double(x, y, w, h), rgb, 0, x, y, w, h, 0, 0, 0, 0);
    }

    public final void drawLine(int x0, int y0, int x1, int y1, int rgb)
    {
        Graphics2D g = graphics();
        g.setColor(new Color(rgb));
        g.drawLine(x0, y0, x1, y1);
        g.dispose();
    }

    public final void drawRect(int x, int y, int w, int h, int rgb, boolean filled, int tex, int tx, int ty, int tw, int th)
    {
        if(filled)
            fill(new Rectangle2D.Double(x, y, w, h), rgb, tex, x, y, w, h, tx, ty, tw, th);
        else {
            Graphics2D g = graphics();
            g.setColor(new Color(rgb));
            // Graphics.drawRect covers w + 1 by h + 1 pixels, so passing w - 1 keeps the outline
            // inside the box. For x = 0 and w = 10, the right edge is column 9.
            g.drawRect(x, y, w - 1, h - 1);
            g.dispose();
        }
    }

    public final void drawOval(int x, int y, int w, int h, int rgb)
    {
        Graphics2D g = graphics();
        g.setColor(new Color(rgb));
        g.drawOval(x, y, w - 1, h - 1);
        g.dispose();
    }

    public final void fillOval(int x, int y, int w, int h, int rgb, int tex, int tx, int ty, int tw, int th)
    {
        fill(new Ellipse2D.Double(x, y, w, h), rgb, tex, x, y, w, h, tx, ty, tw, th);
    }

    public final void drawImage(int elem, int x, int y, int w, int h)
    {
        ImRgb src = imagePixels(elem);
        if(src == null)
            return;
        Graphics2D g = graphics();
        // The element image is drawn with its own alpha and scaled to w by h.
        g.drawImage(view(src.pixels, src.width, src.height, true), x, y, w, h, null);
        g.dispose();
    }

    // a polygon of element elem: its points in element units, scaled to the box and rotated by rot degrees
    public final void drawPolygon(int elem, int x, int y, int w, int h, int rgb, boolean filled, int mode, boolean curved,
            int rot, int tex, int tx, int ty, int tw, int th)
    {
        // The element's width and height are the unit space of its points, and each point is
        // scaled into the box in 16.16 fixed point. For example, px = 50, ew = 100 and w = 40 give
        // 50 * 40 * 65536 / 100 = 20 << 16, which is then rotated by rot.
        int ew = player.elemWidth(elem);
        int eh = player.elemHeight(elem);
        player.pushElement(elem);
        // The point data begins 12 bytes into the element. In mode 1, a border width, a border
        // colour and a filled flag come first and override the values passed in.
        player.seekRel(12);
        int border = 1;
        int borderRgb = rgb;
        if(mode == 1) {
            border = player.readVar();
            borderRgb = player.readI32();
            filled = player.readU8() == 1;
        }
        // n points follow as pairs of signed values. The products are taken in long, so px * w *
        // 65536 cannot overflow before the division.
        int n = player.readVar();
        double[] xs = new double[n];
        double[] ys = new double[n];
        for(int i = 0; i < n; i++) {
            long px = player.readSigned();
            long py = player.readSigned();
            xs[i] = x + player.rotate(rot, (int)(px * w * 65536 / ew), (int)(py * h * 65536 / eh)) / 65536.0;
            ys[i] = y + player.baseY / 65536.0;
        }
        // The reader is restored before any drawing and before the n == 0 return.
        player.popState();
        if(n == 0)
            return;
        Path2D.Double path = new Path2D.Double();
        if(curved) {
            // a closed curve through the middles of the sides, each point pulling it
            path.moveTo((xs[n - 1] + xs[0]) / 2, (ys[n - 1] + ys[0]) / 2);
            // For points A, B and C, the path starts at the middle of CA. It bends toward A to
            // reach the middle of AB, toward B to reach the middle of BC, and toward C back to the
            // start. The curve passes through every midpoint and through none of the points.
            for(int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                path.quadTo(xs[i], ys[i], (xs[i] + xs[j]) / 2, (ys[i] + ys[j]) / 2);
            }
        } else {
            path.moveTo(xs[0], ys[0]);
            for(int i = 1; i < n; i++)
                path.lineTo(xs[i], ys[i]);
        }
        path.closePath();
        if(filled)
            fill(path, rgb, tex, x, y, w, h, tx, ty, tw, th);
        // A border is stroked for a mode-1 polygon whose width is positive, and for any unfilled
        // polygon. Outside mode 1 it uses the parameter colour at width 1.
        if(border > 0 && (mode == 1 || !filled))
            draw(path, borderRgb, border);
    }

    private final void draw(Shape shape, int rgb, int lineWidth)
    {
        Graphics2D g = graphics();
        g.setColor(new Color(rgb));
        g.setStroke(new BasicStroke(lineWidth));
        g.draw(shape);
        g.dispose();
    }

    // fills the shape with rgb, or with the image of layer tex placed as a cropped image is
    private final void fill(Shape shape, int rgb, int tex, int x, int y, int w, int h, int tx, int ty, int tw, int th)
    {
        // tex is a layer id, and adding 7 gives its element, as runEvent does for handles. tx, ty,
        // tw and th are in 1/1024 of the box. With tw = 2048 and tx = 512, the tile is 2w wide and
        // starts at x - w/2. A zero tw or th keeps that axis equal to the box. TexturePaint
        // repeats the image from that anchor rectangle.
        Paint paint = new Color(rgb);
        ImRgb texture = tex == 0 ? null : imagePixels(tex + 7);
        if(texture != null) {
            double px = x;
            double py = y;
            double pw = w;
            double ph = h;
            if(tw > 0) {
                px = x - w * (tx / 1024.0);
                pw = w * (tw / 1024.0);
            }
            if(th > 0) {
                py = y - h * (ty / 1024.0);
                ph = h * (th / 1024.0);
            }
            paint = new TexturePaint(view(texture.pixels, texture.width, texture.height, true), new Rectangle2D.Double(px, py, pw, ph));
        }
        Graphics2D g = graphics();
        g.setPaint(paint);
        g.fill(shape);
        g.dispose();
    }

    // the grabbed pixels of an image element, kept in its slot 8 in place of the AWT image
    private final ImRgb imagePixels(int elem)
    {
        ImList imlist = player.elementAt(elem);
        if(imlist == null)
            return null;
        Object obj = imlist.objAt(8);
        if(!(obj instanceof ImRgb)) {
            // Grabs every pixel of the player's AWT image in the default ARGB model. If the grab
            // fails or is interrupted, the method returns null: drawImage then draws nothing and
            // fill uses the solid colour.
            PixelGrabber grabber = new PixelGrabber(player.loadImage(elem), 0, 0, -1, -1, true);
            try {
                if(!grabber.grabPixels())
                    return null;
            }
            catch(InterruptedException _ex) {
                return null;
            }
            ImRgb rgb = new ImRgb(player, grabber.getWidth(), grabber.getHeight());
            rgb.pixels = (int[])grabber.getPixels();
            // After the grab, the AWT image is released and the pixel copy takes slot 8. Its size
            // at 4 bytes a pixel is added to player.cacheBytes, so a 100x50 image adds 20000.
            player.unloadImage(elem);
            imlist.set(8, rgb);
            player.cacheBytes += rgb.width * rgb.height * 4;
            obj = rgb;
        }
        // Slot 12 is set to 1 on every use, whether the pixels were cached or just grabbed.
        imlist.set(12, 1);
        return (ImRgb)obj;
    }
}
