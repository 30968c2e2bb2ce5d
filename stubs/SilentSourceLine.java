import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.SourceDataLine;

/**
 * Part of the sound device stand-in (see SilentMixerProvider): a
 * SourceDataLine that takes what is written at the pace a device would play
 * it, with a buffer of the size asked.
 */
class SilentSourceLine extends SilentLine implements SourceDataLine {
    private int bufferFrames;
    private long written;
    /** frames played before the line last started, and when it did */
    private long played;
    private long startNanos;

    SilentSourceLine(SilentMixerProvider.SilentMixer mixer, Line.Info info) {
        super(mixer, info);
    }

    public void open(AudioFormat format, int bufferSize) {
        bufferFrames = bufferSize == AudioSystem.NOT_SPECIFIED
                ? (int) format.getFrameRate() / 2 : bufferSize / format.getFrameSize();
        openLine(format);
    }

    public void open(AudioFormat format) {
        open(format, AudioSystem.NOT_SPECIFIED);
    }

    protected void started() {
        startNanos = System.nanoTime();
    }

    protected void stopping() {
        played = getLongFramePosition();
    }

    public synchronized long getLongFramePosition() {
        if (!isRunning()) {
            return played;
        }
        return Math.min(written, played + frames(System.nanoTime() - startNanos));
    }

    /** Takes the frames, waiting while the buffer holds more than its size. */
    public int write(byte[] data, int offset, int length) {
        int frames = length / format.getFrameSize();
        synchronized (this) {
            written += frames;
        }
        while (isOpen() && written - getLongFramePosition() > bufferFrames) {
            sleep(2);
        }
        return frames * format.getFrameSize();
    }

    public int available() {
        return (int) (bufferFrames - (written - getLongFramePosition())) * format.getFrameSize();
    }

    public void drain() {
        while (isRunning() && getLongFramePosition() < written) {
            sleep(2);
        }
    }

    public synchronized void flush() {
        written = getLongFramePosition();
    }

    public int getBufferSize() {
        return bufferFrames * format.getFrameSize();
    }
}
