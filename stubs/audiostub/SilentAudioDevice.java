/*
 * STAND-IN for the audio output device (a sound card): a Java Sound mixer whose output line
 * takes audio and drops it at the real rate. Run and test classpath only, never in the game jar.
 */
package audiostub;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Why: on a machine without a sound card {@code SoftSynthesizer.open()} fails with "Can not open
 * line" (no {@code SourceDataLine} for 44100 Hz, 16 bit, stereo), so MicroEmulator's MIDI player
 * gets no sequencer: after {@code start()} its state stays 400 (STARTED) and it never ends. With
 * this mixer the JDK's synthesizer opens and renders into the line below, the sequencer plays
 * the file for its real duration, and the player ends (END_OF_MEDIA) as on a phone.
 * Registered in {@code META-INF/services/javax.sound.sampled.spi.MixerProvider}.
 */
public final class SilentAudioDevice extends MixerProvider {

    private static final Mixer.Info INFO = new Mixer.Info("Silent audio device", "stand-in",
            "Drops PCM audio at the real rate (no sound card)", "1") { };

    private static final Mixer MIXER = new SilentMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info == INFO) {
            return MIXER;
        }
        throw new IllegalArgumentException("not this provider's mixer: " + info);
    }

    /** PCM of any rate, size and channel count. */
    private static final DataLine.Info LINE_INFO = new DataLine.Info(SourceDataLine.class,
            new AudioFormat[] {
                new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED,
                        AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
                        AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false),
                new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED,
                        AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
                        AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, true),
                new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, AudioSystem.NOT_SPECIFIED,
                        AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
                        AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false),
            }, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

    static boolean isPcm(AudioFormat f) {
        return AudioFormat.Encoding.PCM_SIGNED.equals(f.getEncoding())
                || AudioFormat.Encoding.PCM_UNSIGNED.equals(f.getEncoding());
    }

    /** Base of the mixer and its lines: the Line bookkeeping that neither needs. */
    private abstract static class BaseLine implements Line {
        volatile boolean open;
        public void open() { open = true; }
        public void close() { open = false; }
        public boolean isOpen() { return open; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type t) { return false; }
        public Control getControl(Control.Type t) {
            throw new IllegalArgumentException("no controls");
        }
        public void addLineListener(LineListener l) { }
        public void removeLineListener(LineListener l) { }
    }

    private static final class SilentMixer extends BaseLine implements Mixer {
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        public Mixer.Info getMixerInfo() { return INFO; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[] {LINE_INFO}; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }

        public boolean isLineSupported(Line.Info info) {
            if (!info.getLineClass().isAssignableFrom(SourceDataLine.class)) {
                return false;
            }
            if (info instanceof DataLine.Info) {
                AudioFormat[] formats = ((DataLine.Info) info).getFormats();
                for (int i = 0; i < formats.length; i++) {
                    if (!isPcm(formats[i])) {
                        return false;
                    }
                }
            }
            return true;
        }

        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("not supported: " + info);
            }
            return new SilentLine();
        }

        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("no synchronization");
        }
        public void unsynchronize(Line[] lines) { }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }
    }

    /**
     * An output line with a clock instead of a speaker: write() blocks while its buffer holds
     * more than it would have played by now, then drops the data.
     */
    static final class SilentLine extends BaseLine implements SourceDataLine {
        private AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);
        private int bufferSize;
        private boolean running;
        private long written;      // frames accepted since open or flush
        private long playedBase;   // frames played when the clock was last set
        private long clockNanos;   // when the clock was last set

        public Line.Info getLineInfo() { return LINE_INFO; }

        public void open() {
            open(format);
        }

        public void open(AudioFormat fmt) {
            open(fmt, AudioSystem.NOT_SPECIFIED);
        }

        public synchronized void open(AudioFormat fmt, int size) {
            if (!isPcm(fmt) || fmt.getFrameSize() <= 0 || fmt.getFrameRate() <= 0) {
                throw new IllegalArgumentException("unsupported format: " + fmt);
            }
            format = fmt;
            int frame = fmt.getFrameSize();
            if (size <= 0) {
                size = (int) (fmt.getFrameRate() / 2) * frame;  // half a second
            }
            bufferSize = Math.max(frame, size - size % frame);
            written = playedBase = 0;
            running = false;
            open = true;
        }

        public synchronized void close() {
            running = false;
            open = false;
            notifyAll();
        }

        /** Frames the device has played by now (never more than it was given). */
        private long played() {
            if (!running) {
                return playedBase;
            }
            long now = System.nanoTime();
            long p = playedBase + (long) ((now - clockNanos) * (double) format.getFrameRate() / 1e9);
            if (p >= written) {
                // Underrun: the device waits, silent, for more data.
                playedBase = written;
                clockNanos = now;
                return written;
            }
            return p;
        }

        public int write(byte[] b, int off, int len) {
            int frame = format.getFrameSize();
            if (len % frame != 0) {
                throw new IllegalArgumentException("not a whole number of frames: " + len);
            }
            if (off < 0 || len < 0 || off + len > b.length) {
                throw new ArrayIndexOutOfBoundsException(off + len);
            }
            int done = 0;
            synchronized (this) {
                while (done < len && open) {
                    long room = bufferSize / frame - (written - played());
                    if (room > 0) {
                        int n = (int) Math.min(room, (len - done) / frame);
                        written += n;
                        done += n * frame;
                        continue;
                    }
                    if (!running) {
                        break;  // a stopped line takes no more than its buffer holds
                    }
                    // Wait until a quarter of the buffer has been played.
                    long waitFrames = Math.max(1, bufferSize / frame / 4);
                    long ms = Math.max(1, (long) (waitFrames * 1000 / format.getFrameRate()));
                    try {
                        wait(ms);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            return done;
        }

        public synchronized void start() {
            if (!running) {
                running = true;
                clockNanos = System.nanoTime();
                notifyAll();
            }
        }

        public synchronized void stop() {
            playedBase = played();
            running = false;
            notifyAll();
        }

        public synchronized void drain() {
            while (open && running && played() < written) {
                long left = written - played();
                try {
                    wait(Math.max(1, (long) (left * 1000 / format.getFrameRate())));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        public synchronized void flush() {
            written = playedBase = played();
            clockNanos = System.nanoTime();
            notifyAll();
        }

        public synchronized boolean isRunning() { return running; }
        public synchronized boolean isActive() { return running && played() < written; }
        public synchronized AudioFormat getFormat() { return format; }
        public synchronized int getBufferSize() { return bufferSize; }

        public synchronized int available() {
            return (int) (bufferSize - (written - played()) * format.getFrameSize());
        }

        public int getFramePosition() { return (int) getLongFramePosition(); }
        public synchronized long getLongFramePosition() { return played(); }

        public synchronized long getMicrosecondPosition() {
            return (long) (played() * 1e6 / format.getFrameRate());
        }

        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
    }
}
