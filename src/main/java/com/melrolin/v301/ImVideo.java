/*
 * Shows a JMF video, created and realized in one step from a name resolved against a base URL. Its
 * visual component, if it has one, fills this component. start sets playing and stop clears it;
 * the end-of-media event also clears it and sets ended, so the next start rewinds to time 0. open
 * releases any earlier player first, and destroy stops, closes and removes it.
 */
package com.melrolin.v301;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.net.URL;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.EndOfMediaEvent;
import javax.media.GainControl;
import javax.media.Manager;
import javax.media.Player;
import javax.media.Time;

/** A video object: a JMF player whose picture fills this component. */
public class ImVideo extends ImVi implements ControllerListener
{
    private Player player;
    private boolean playing;
    private boolean ended;

    public ImVideo()
    {
        setLayout(new BorderLayout());
    }

    public boolean open(URL base, String name)
    {
        destroy();
        try {
            // createRealizedPlayer blocks until the player is realized. Any failure, including a
            // malformed URL, returns false and leaves no player.
            player = Manager.createRealizedPlayer(new URL(base, name));
        }
        catch(Exception e) {
            return false;
        }
        player.addControllerListener(this);
        Component visual = player.getVisualComponent();
        if(visual != null)
            add(visual, BorderLayout.CENTER);
        validate();
        return true;
    }

    public void controllerUpdate(ControllerEvent event)
    {
        if(event instanceof EndOfMediaEvent) {
            playing = false;
            ended = true;
        }
    }

    public boolean isPlaying()
    {
        return playing;
    }

    public void setVolume(int volume)
    {
        // With no player or no gain control, this does nothing. 255 maps to level 1.0.
        GainControl gain = player == null ? null : player.getGainControl();
        if(gain != null)
            gain.setLevel(volume / 255f);
    }

    public void start()
    {
        if(player != null) {
            if(ended)
                player.setMediaTime(new Time(0));
            ended = false;
            playing = true;
            player.start();
        }
    }

    public void stop()
    {
        if(player != null) {
            playing = false;
            player.stop();
        }
    }

    public void destroy()
    {
        if(player != null) {
            stop();
            player.close();
            player = null;
            removeAll();
        }
    }

    public Dimension preferredSize()
    {
        Component visual = player == null ? null : player.getVisualComponent();
        // The size is zero until an opened video has a picture.
        return visual == null ? new Dimension(0, 0) : visual.getPreferredSize();
    }

    // the player lays out no components of its own: the picture follows this component's size
    public void reshape(int x, int y, int w, int h)
    {
        super.reshape(x, y, w, h);
        validate();
    }
}
