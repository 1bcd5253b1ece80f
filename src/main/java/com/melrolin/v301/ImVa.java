package com.melrolin.v301;

/**
 * An audio stream of 8000 Hz mono samples; the player loads ImVa2 by name.
 * Every feed call carries 320 samples at most.
 */
public abstract class ImVa
{
    /** Room left, in samples. */
    public abstract int I();

    /** One MS-GSM 6.10 block of 65 bytes (320 samples). */
    public abstract void I(byte[] b, int off, int len);

    /** 8-bit samples. */
    public abstract void Z(byte[] b, int off, int len);

    /** 16-bit little-endian samples. */
    public abstract void C(byte[] b, int off, int len);

    /** Hands what was fed to the device. */
    public abstract void A();

    /** Starts counting a new sound. */
    public abstract void E();

    /** Plays or resumes. */
    public abstract void J();

    /** Stops or pauses. */
    public abstract void S();

    /** Drops what is queued. */
    public abstract void B();

    /** Volume 0..255. */
    public abstract void C(int volume);

    /** Closes the stream. */
    public abstract void Z();

    /** Samples played since E(). */
    public abstract int F();

    /** True when nothing that was fed is left to play. */
    public abstract boolean C();
}
