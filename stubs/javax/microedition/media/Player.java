/*
 * Stand-in for MMAPI's Player (MicroEmulator's own players give no VolumeControl and close
 * themselves when a sound ends): the members the game calls, played through javax.sound by
 * SampledPlayer and MidiPlayer.
 */
package javax.microedition.media;

public interface Player {
    int UNREALIZED = 100;
    int REALIZED = 200;
    int PREFETCHED = 300;
    int STARTED = 400;
    int CLOSED = 0;

    void realize() throws MediaException;

    void start() throws MediaException;

    void stop() throws MediaException;

    void setLoopCount(int count);

    long setMediaTime(long now) throws MediaException;

    int getState();

    Control getControl(String type);
}
