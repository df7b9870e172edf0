/*
 * Part of the MMAPI stand-in (MicroEmulator's own players give no VolumeControl): what the two
 * players share, the Player states, the loop count and the volume control; SampledPlayer and
 * MidiPlayer open, play, halt and seek the sound.
 */
package javax.microedition.media;

import javax.microedition.media.control.VolumeControl;

abstract class SoundPlayer implements Player, VolumeControl {
    protected final byte[] data;
    /** Times to play, -1 for ever. */
    protected int loops = 1;
    protected volatile int state = UNREALIZED;

    SoundPlayer(byte[] data) {
        this.data = data;
    }

    /** Opens the sound once. */
    abstract void open() throws Exception;

    /** Plays from where it stands, or from the start once it has ended. */
    abstract void play();

    abstract void halt();

    abstract long seek(long microseconds);

    /** Marks the end of a sound that plays out. */
    void ended() {
        if (state == STARTED) {
            state = PREFETCHED;
        }
    }

    public void realize() throws MediaException {
        if (state == UNREALIZED) {
            try {
                open();
            } catch (Exception e) {
                throw new MediaException(e.toString());
            }
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        realize();
        if (state != STARTED) {
            state = STARTED;
            play();
        }
    }

    public void stop() {
        if (state == STARTED) {
            state = PREFETCHED;
            halt();
        }
    }

    public void setLoopCount(int count) {
        loops = count;
    }

    public long setMediaTime(long now) throws MediaException {
        realize();
        return seek(now);
    }

    public int getState() {
        return state;
    }

    public Control getControl(String type) {
        return "VolumeControl".equals(type) ? this : null;
    }
}
