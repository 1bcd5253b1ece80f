/*
 * Pairs an AWT font with one fixed 0xRRGGBB colour and with metrics taken from the player
 * component, so text can be measured through ascent, descent and charWidth and drawn straight into
 * an ImRgb pixel buffer. Instances come from create, which sets every field. drawString opens a
 * fresh Graphics2D on the buffer for each string, so that buffer's current clip and opacity apply,
 * and disposes it afterwards.
 */
package com.melrolin.v301;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

/** A font in one colour, drawing into the back buffer. */
public class ImFont
{
    public String name;
    public int style;
    public int size;
    public int color;
    private Font font;
    private FontMetrics metrics;

    public static ImFont create(ImPlayer player, String name, int style, int size, int rgb, boolean flag, Object obj)
    {
        ImFont imfont = new ImFont();
        imfont.name = name;
        imfont.style = style;
        imfont.size = size;
        imfont.color = rgb;
        imfont.font = new Font(name, style, size);
        imfont.metrics = player.getFontMetrics(imfont.font);
        return imfont;
    }

    public final int ascent()
    {
        return metrics.getAscent();
    }

    public final int descent()
    {
        return metrics.getDescent();
    }

    public final int charWidth(char c)
    {
        return metrics.charWidth(c);
    }

    public final void drawString(ImRgb rgb, String s, int x, int y)
    {
        Graphics2D g = rgb.graphics();
        g.setFont(font);
        g.setColor(new Color(color));
        g.drawString(s, x, y);
        g.dispose();
    }
}
