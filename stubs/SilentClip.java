/*
 * Keeps only the frame count and, on each start, moves the position with the clock on a daemon
 * thread until it stops at the end.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;

/**
 * Part of the sound device stand-in (see SilentMixerProvider): a Clip that
 * plays its frames silently in real time, loops as asked and stops at the end.
 */
class SilentClip extends SilentLine implements Clip, Runnable {
    private int length;
    private long position;
    private int loopStart;
    private int loopEnd = -1;
    private int loops;
    /** counts the starts, so that the thread of an earlier one ends */
    private int starts;

    SilentClip(SilentMixerProvider.SilentMixer mixer, Line.Info info) {
        super(mixer, info);
    }

    public void open(AudioInputStream stream) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = stream.read(buffer)) > 0; ) {
            data.write(buffer, 0, n);
        }
        open(stream.getFormat(), data.toByteArray(), 0, data.size());
    }

    public void open(AudioFormat format, byte[] data, int offset, int size) {
        length = size / format.getFrameSize();
        position = 0;
        openLine(format);
    }

    protected void started() {
        Thread thread = new Thread(this, "silent clip");
        thread.setDaemon(true);
        thread.start();
    }

    /** Moves the position with the clock, through the loops, and stops at the end. */
    public void run() {
        int start;
        synchronized (this) {
            start = ++starts;
        }
        long last = System.nanoTime();
        while (true) {
            sleep(5);
            long now = System.nanoTime();
            synchronized (this) {
                if (!isRunning() || start != starts) {
                    return;
                }
                long frames = frames(now - last);
                last += (long) (frames * 1e9 / format.getFrameRate());
                position += frames;
                long end = loopEnd < 0 ? length - 1 : loopEnd;
                while (loops != 0 && position > end) {
                    position -= end + 1 - loopStart;
                    if (loops > 0) {
                        loops--;
                    }
                }
                if (position < length) {
                    continue;
                }
                position = length;
            }
            stop();
            return;
        }
    }

    public void loop(int count) {
        loops = count;
        start();
    }

    public synchronized long getLongFramePosition() {
        return position;
    }

    public synchronized void setFramePosition(int frames) {
        position = frames;
    }

    public void setMicrosecondPosition(long microseconds) {
        setFramePosition((int) frames(microseconds * 1000));
    }

    /**
     * Unlike Java Sound's Clip, which throws IllegalArgumentException for loop points outside the
     * media or an end before the start, any values are taken here.
     */
    public void setLoopPoints(int start, int end) {
        loopStart = start;
        loopEnd = end;
    }

    public int getFrameLength() {
        return length;
    }

    public long getMicrosecondLength() {
        return (long) (length * 1e6 / format.getFrameRate());
    }

    public void drain() {
        while (isRunning()) {
            sleep(5);
        }
    }

    public void flush() {
    }

    public int available() {
        return 0;
    }

    public int getBufferSize() {
        return length * format.getFrameSize();
    }
}
