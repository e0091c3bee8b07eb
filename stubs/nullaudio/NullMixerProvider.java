// Stand-in for a sound card, which this machine lacks: a Java Sound mixer whose clips play into
// nothing but keep real time. MicroEmulator's players open their clips through it, so they start,
// loop, report their position, stop and reach the end of their media as on a phone; nobody hears them.
package nullaudio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class NullMixerProvider extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Null audio", "stand-in", "A mixer that plays into nothing", "1.0") {
    };
    static final Line.Info CLIP = new Line.Info(Clip.class);
    static final Timer TIMER = new Timer("null audio", true);

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    /**
     * The info argument is ignored and each call builds a new mixer, whereas Java Sound's
     * MixerProvider.getMixer throws IllegalArgumentException for an info object it doesn't supply.
     */
    public Mixer getMixer(Mixer.Info info) {
        return new NullMixer();
    }

    /** Hands out clips of any format. */
    static class NullMixer extends NullLine implements Mixer {
        NullMixer() {
            super(new Line.Info(Mixer.class));
        }

        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] {CLIP};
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
            return info.getLineClass().isAssignableFrom(Clip.class);
        }

        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) {
                throw new LineUnavailableException(info.toString());
            }
            return new NullClip();
        }

        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        public Line[] getSourceLines() {
            return new Line[0];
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
    }

    /** A clip that keeps its position by the clock while it runs. */
    static class NullClip extends NullLine implements Clip {
        private AudioFormat format;
        private long frames;
        private long startFrame;
        private long startTime;
        private int loopsLeft;
        private boolean running;
        private TimerTask end;

        NullClip() {
            super(new DataLine.Info(Clip.class, null));
        }

        /**
         * Any format is accepted and the bytes are never read, only counted into frames; Java
         * Sound's Clip.open throws IllegalArgumentException for an invalid or not fully specified
         * format.
         */
        public void open(AudioFormat audioFormat, byte[] data, int offset, int bufferSize) {
            format = audioFormat;
            frames = bufferSize / Math.max(1, audioFormat.getFrameSize());
            open();
        }

        public void open(AudioInputStream stream) throws IOException {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0;) {
                data.write(buffer, 0, n);
            }
            open(stream.getFormat(), data.toByteArray(), 0, data.size());
        }

        public synchronized void start() {
            loop(0);
        }

        public synchronized void loop(int count) {
            if (running) {
                return;
            }
            loopsLeft = count;
            running = true;
            startTime = System.currentTimeMillis();
            fire(LineEvent.Type.START);
            if (count != LOOP_CONTINUOUSLY) {
                long left = (frames * (count + 1) - startFrame) * 1000 / (long) Math.max(1f, format.getFrameRate());
                end = new TimerTask() {
                    public void run() {
                        synchronized (NullClip.this) {
                            if (running && end == this) {
                                startFrame = frames;
                                running = false;
                                fire(LineEvent.Type.STOP);
                            }
                        }
                    }
                };
                TIMER.schedule(end, Math.max(1, left));
            }
        }

        public synchronized void stop() {
            if (running) {
                startFrame = getLongFramePosition();
                running = false;
                end = null;
                fire(LineEvent.Type.STOP);
            }
        }

        public synchronized void close() {
            running = false;
            end = null;
            super.close();
        }

        public synchronized long getLongFramePosition() {
            if (!running) {
                return startFrame;
            }
            long played = startFrame + (System.currentTimeMillis() - startTime) * (long) format.getFrameRate() / 1000;
            return loopsLeft == LOOP_CONTINUOUSLY && frames > 0 ? played % frames : Math.min(played, frames);
        }

        public int getFramePosition() {
            return (int) getLongFramePosition();
        }

        public long getMicrosecondPosition() {
            return getLongFramePosition() * 1000000L / (long) Math.max(1f, format.getFrameRate());
        }

        public synchronized void setFramePosition(int position) {
            startFrame = Math.max(0, Math.min(position, frames));
            startTime = System.currentTimeMillis();
        }

        public void setMicrosecondPosition(long microseconds) {
            setFramePosition((int) (microseconds * (long) format.getFrameRate() / 1000000L));
        }

        public int getFrameLength() {
            return (int) frames;
        }

        public long getMicrosecondLength() {
            return frames * 1000000L / (long) Math.max(1f, format.getFrameRate());
        }

        /**
         * Loop points are ignored, so every loop spans the whole clip, unlike Java Sound, where
         * they bound the repeated part.
         */
        public void setLoopPoints(int start, int finish) {
        }

        /**
         * Returns at once, whereas Java Sound's drain blocks until the queued data has played.
         */
        public void drain() {
        }

        public void flush() {
        }

        public synchronized boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            return isRunning();
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return (int) frames * format.getFrameSize();
        }

        public int available() {
            return 0;
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }
    }

    /** What every line has: open or closed, no controls, and listeners told of its events. */
    abstract static class NullLine implements Line {
        private final Line.Info info;
        private final List<LineListener> listeners = new ArrayList<LineListener>();
        private boolean open;

        NullLine(Line.Info info) {
            this.info = info;
        }

        public Line.Info getLineInfo() {
            return info;
        }

        public void open() {
            if (!open) {
                open = true;
                fire(LineEvent.Type.OPEN);
            }
        }

        public void close() {
            if (open) {
                open = false;
                fire(LineEvent.Type.CLOSE);
            }
        }

        public boolean isOpen() {
            return open;
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("no controls");
        }

        public void addLineListener(LineListener listener) {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }

        public void removeLineListener(LineListener listener) {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }

        void fire(LineEvent.Type type) {
            Object[] targets;
            synchronized (listeners) {
                targets = listeners.toArray();
            }
            LineEvent event = new LineEvent(this, type, this instanceof Clip ? ((Clip) this).getLongFramePosition() : 0);
            for (int i = 0; i < targets.length; i++) {
                ((LineListener) targets[i]).update(event);
            }
        }
    }
}
