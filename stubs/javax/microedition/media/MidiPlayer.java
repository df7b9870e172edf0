/*
 * Part of the MMAPI stand-in (MicroEmulator's own players give no VolumeControl): plays an
 * audio/midi sound through the javax.sound MIDI sequencer, with its loop count and its volume as
 * the channels' main volume.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;

import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;

class MidiPlayer implements Player, VolumeControl {
    private static Synthesizer synthesizer;
    private final byte[] data;
    private Sequencer sequencer;
    private int loops = 1;
    private volatile int state = UNREALIZED;

    MidiPlayer(byte[] data) {
        this.data = data;
    }

    public void realize() throws MediaException {
        if (sequencer != null) {
            return;
        }
        try {
            synchronized (MidiPlayer.class) {
                if (synthesizer == null) {
                    synthesizer = MidiSystem.getSynthesizer();
                    synthesizer.open();
                }
            }
            sequencer = MidiSystem.getSequencer(false);
            sequencer.open();
            sequencer.getTransmitter().setReceiver(synthesizer.getReceiver());
            sequencer.setSequence(new ByteArrayInputStream(data));
            sequencer.addMetaEventListener(new MetaEventListener() {
                public void meta(MetaMessage meta) {
                    if (meta.getType() == 47 && state == STARTED) {
                        state = PREFETCHED;
                    }
                }
            });
            state = PREFETCHED;
        } catch (Exception e) {
            throw new MediaException(e.toString());
        }
    }

    public void start() throws MediaException {
        realize();
        if (state == STARTED) {
            return;
        }
        state = STARTED;
        if (sequencer.getTickPosition() >= sequencer.getTickLength()) {
            sequencer.setTickPosition(0);
        }
        sequencer.setLoopCount(loops < 0 ? Sequencer.LOOP_CONTINUOUSLY : loops - 1);
        sequencer.start();
    }

    public void stop() {
        if (state == STARTED) {
            state = PREFETCHED;
            sequencer.stop();
        }
    }

    public void setLoopCount(int count) {
        loops = count;
    }

    public long setMediaTime(long now) throws MediaException {
        realize();
        sequencer.setMicrosecondPosition(now);
        return sequencer.getMicrosecondPosition();
    }

    public int getState() {
        return state;
    }

    public Control getControl(String type) {
        return "VolumeControl".equals(type) ? this : null;
    }

    /** Sets the main volume (controller 7) of every channel: 100 is full, 0 silence. */
    public int setLevel(int level) {
        level = Math.max(0, Math.min(100, level));
        if (synthesizer != null) {
            for (MidiChannel channel : synthesizer.getChannels()) {
                if (channel != null) {
                    channel.controlChange(7, level * 127 / 100);
                }
            }
        }
        return level;
    }
}
