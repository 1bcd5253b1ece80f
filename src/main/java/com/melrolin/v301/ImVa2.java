/*
 * Converts fed samples into 16-bit signed little-endian frames scaled by the volume, and collects
 * them in a pending buffer as large as the line's own buffer. flush hands that buffer to the line
 * only while playing. written counts frames handed over, and start marks the line position at
 * resetPlayed; played() and isDrained() compare the line's frame position with these.
 */
package com.melrolin.v301;

import com.ibm.media.codec.audio.gsm.JavaDecoder_ms;
import javax.media.Buffer;
import javax.media.Format;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Audio through Java Sound: a line of 8000 Hz mono 16-bit samples. MS-GSM blocks are decoded by
 * JMF's decoder; 8-bit samples are unsigned.
 */
public class ImVa2 extends ImVa
{
    private final SourceDataLine line;
    private final byte[] pending;
    private int fill;
    private int volume = 255;
    private boolean playing;
    private long start;
    private long written;
    private JavaDecoder_ms gsm;
    private final Buffer gsmIn = new Buffer();
    private final Buffer gsmOut = new Buffer();

    public ImVa2() throws Exception
    {
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        line = AudioSystem.getSourceDataLine(format);
        // Asks for 8000 bytes, which is 4000 two-byte frames or half a second. pending takes
        // whatever size the line actually granted.
        line.open(format, 8000);
        pending = new byte[line.getBufferSize()];
    }

    private final void put(int sample)
    {
        // Volume 255 leaves a sample unchanged and 128 about halves it. The low byte is stored
        // first, to match the little-endian format.
        sample = sample * volume / 255;
        pending[fill++] = (byte)sample;
        pending[fill++] = (byte)(sample >> 8);
    }

    public int room()
    {
        // Bytes are halved to get samples. While playing, the line's free space also limits the
        // result, so feeding up to room() and then flushing fits what is free. For example, 1000
        // bytes available and fill 200 give 400.
        return ((playing ? Math.min(line.available(), pending.length) : pending.length) - fill) / 2;
    }

    public void writeGsm(byte[] b, int off, int len)
    {
        if(gsm == null) {
            gsm = new JavaDecoder_ms();
            // The decoder is set up on first use, and its first supported output format is taken.
            // Each call decodes the block into gsmOut, which is then fed on as 16-bit input.
            Format format = gsm.setInputFormat(new javax.media.format.AudioFormat("gsm/ms", 8000, Format.NOT_SPECIFIED, 1));
            gsm.setOutputFormat(gsm.getSupportedOutputFormats(format)[0]);
            gsmIn.setFormat(format);
            try {
                gsm.open();
            }
            catch(Exception e) {
                throw new IllegalStateException(e);
            }
        }
        gsmIn.setData(b);
        gsmIn.setOffset(off);
        gsmIn.setLength(len);
        gsm.process(gsmIn, gsmOut);
        write16((byte[])gsmOut.getData(), gsmOut.getOffset(), gsmOut.getLength());
    }

    public void write8(byte[] b, int off, int len)
    {
        // Unsigned 8-bit samples become signed 16-bit: 0 gives -32768, 128 gives 0, and 255 gives
        // 32512.
        for(int i = 0; i < len; i++)
            put(((b[off + i] & 0xff) - 128) << 8);
    }

    public void write16(byte[] b, int off, int len)
    {
        // Each pair forms one sample with the low byte first; an odd last byte is skipped.
        for(int i = 0; i + 1 < len; i += 2)
            put((short)(b[off + i] & 0xff | b[off + i + 1] << 8));
    }

    // a stopped line keeps what was fed until it plays
    public void flush()
    {
        if(playing && fill > 0) {
            line.write(pending, 0, fill);
            written += fill / 2;
            fill = 0;
        }
    }

    public void resetPlayed()
    {
        start = line.getLongFramePosition();
    }

    public void play()
    {
        playing = true;
        line.start();
        flush();
    }

    public void pause()
    {
        playing = false;
        line.stop();
    }

    public void discard()
    {
        line.flush();
        fill = 0;
        // written moves to the current position, so isDrained() is true once fill is 0.
        written = line.getLongFramePosition();
    }

    public void setVolume(int volume)
    {
        this.volume = volume;
    }

    public void close()
    {
        line.close();
    }

    public int played()
    {
        return (int)(line.getLongFramePosition() - start);
    }

    public boolean isDrained()
    {
        return fill == 0 && line.getLongFramePosition() >= written;
    }
}
