package com.melrolin.v301;

/** The event script runtime; the player loads ImRanto2 by name. */
public abstract class ImRanto
{
    /** Hands an event (code) of the object or frame with this handle to its scripts; true when handled. */
    public abstract boolean runEvent(ImPlayer player, int handle, int event);

    /** A command from the player; command 1 opens the file. */
    public abstract void doCommand(int command, Object obj, String s);
}
