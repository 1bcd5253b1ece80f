package com.melrolin.v301;

import java.applet.Applet;
import java.net.URL;

/** A video player component; the player loads ImVideo by name. */
public abstract class ImVi extends Applet
{
    /** Opens the video; false when it cannot be played. */
    public abstract boolean open(URL base, String name);

    /** True while the video plays. */
    public abstract boolean isPlaying();

    /** Volume 0..255. */
    public abstract void setVolume(int volume);
}
