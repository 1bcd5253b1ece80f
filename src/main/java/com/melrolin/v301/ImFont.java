package com.melrolin.v301;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

/** A font in one colour, drawing into the back buffer. */
public class ImFont
{
    public String I;
    public int B;
    public int C;
    public int D;
    private Font font;
    private FontMetrics metrics;

    public static ImFont I(ImPlayer player, String name, int style, int size, int rgb, boolean flag, Object obj)
    {
        ImFont imfont = new ImFont();
        imfont.I = name;
        imfont.B = style;
        imfont.C = size;
        imfont.D = rgb;
        imfont.font = new Font(name, style, size);
        imfont.metrics = player.getFontMetrics(imfont.font);
        return imfont;
    }

    public final int I()
    {
        return metrics.getAscent();
    }

    public final int Z()
    {
        return metrics.getDescent();
    }

    public final int I(char c)
    {
        return metrics.charWidth(c);
    }

    public final void I(ImRgb rgb, String s, int x, int y)
    {
        Graphics2D g = rgb.graphics();
        g.setFont(font);
        g.setColor(new Color(D));
        g.drawString(s, x, y);
        g.dispose();
    }
}
