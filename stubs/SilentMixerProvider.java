/*
 * Offers one mixer whose getLine makes a silent Clip or SourceDataLine for signed PCM formats, and
 * which holds no device state.
 */
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for the sound device, which these machines do not have: a Java
 * Sound mixer whose Clip and SourceDataLine take the audio and play it
 * silently in real time, so that MicroEmulator's players (a Clip for
 * sampled sounds, the software synthesizer's SourceDataLine for MIDI) run.
 * Registered in META-INF/services; on the classpath of the tests and of the
 * start command only, never in the MIDlet jar.
 */
public class SilentMixerProvider extends MixerProvider {
    static final Mixer MIXER = new SilentMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {MIXER.getMixerInfo()};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != null && !info.equals(MIXER.getMixerInfo())) {
            throw new IllegalArgumentException(info.toString());
        }
        return MIXER;
    }

    /** The silent mixer: it makes the lines and keeps those that are open. */
    static class SilentMixer implements Mixer {
        private static final Mixer.Info INFO = new Mixer.Info("Silent mixer", "CGame stubs", "plays silently in real time", "1") {
        };
        private static final int ANY = AudioSystem.NOT_SPECIFIED;
        private static final AudioFormat[] FORMATS = {
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, ANY, ANY, ANY, ANY, false),
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, ANY, ANY, ANY, ANY, true),
        };
        private static final Line.Info[] SOURCES = {
            new DataLine.Info(Clip.class, FORMATS, ANY, ANY),
            new DataLine.Info(SourceDataLine.class, FORMATS, ANY, ANY),
        };
        final Vector<Line> openLines = new Vector<>();

        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return SOURCES.clone();
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info) {
            return info.matches(SOURCES[0]) || info.matches(SOURCES[1]);
        }

        public Line getLine(Line.Info info) {
            if (info.matches(SOURCES[0])) {
                return new SilentClip(this, SOURCES[0]);
            }
            if (info.matches(SOURCES[1])) {
                return new SilentSourceLine(this, SOURCES[1]);
            }
            throw new IllegalArgumentException(info.toString());
        }

        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? ANY : 0;
        }

        public Line[] getSourceLines() {
            return openLines.toArray(new Line[0]);
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("no synchronization");
        }

        public void unsynchronize(Line[] lines) {
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        /**
         * Unlike a Java Sound mixer, which reports isOpen false until it is opened, open and close
         * do nothing here and isOpen always gives true.
         */
        public void open() {
        }

        public void close() {
        }

        public boolean isOpen() {
            return true;
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException(control.toString());
        }

        /**
         * Listeners are ignored, so no OPEN or CLOSE LineEvents ever reach them, unlike with a
         * Java Sound line.
         */
        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }
}
