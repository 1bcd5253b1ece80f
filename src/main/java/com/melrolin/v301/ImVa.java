package com.melrolin.v301;

/**
 * An audio stream of 8000 Hz mono samples; the player loads ImVa2 by name.
 * Every feed call carries 320 samples at most.
 */
public abstract class ImVa
{
    /** Room left, in samples. */
    public abstract int room();

    /** One MS-GSM 6.10 block of 65 bytes (320 samples). */
    public abstract void writeGsm(byte[] b, int off, int len);

    /** 8-bit samples. */
    public abstract void write8(byte[] b, int off, int len);

    /** 16-bit little-endian samples. */
    public abstract void write16(byte[] b, int off, int len);

    /** Hands what was fed to the device. */
    public abstract void flush();

    /** Starts counting a new sound. */
    public abstract void resetPlayed();

    /** Plays or resumes. */
    public abstract void play();

    /** Stops or pauses. */
    public abstract void pause();

    /** Drops what is queued. */
    public abstract void discard();

    /** Volume 0..255. */
    public abstract void setVolume(int volume);

    /** Closes the stream. */
    public abstract void close();

    /** Samples played since resetPlayed(). */
    public abstract int played();

    /** True when nothing that was fed is left to play. */
    public abstract boolean isDrained();
}
