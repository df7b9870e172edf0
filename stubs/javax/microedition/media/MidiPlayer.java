/*
 * Part of the MMAPI stand-in (MicroEmulator's own players give no VolumeControl): plays an
 * audio/midi sound through the javax.sound MIDI sequencer, with its loop count and its volume as
 * the channels' main volume.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;

import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;

class MidiPlayer extends SoundPlayer {
    private static Synthesizer synthesizer;
    private Sequencer sequencer;

    MidiPlayer(byte[] data) {
        super(data);
    }

    void open() throws Exception {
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
                if (meta.getType() == 47) {
                    ended();
                }
            }
        });
    }

    void play() {
        if (sequencer.getTickPosition() >= sequencer.getTickLength()) {
            sequencer.setTickPosition(0);
        }
        sequencer.setLoopCount(loops < 0 ? Sequencer.LOOP_CONTINUOUSLY : loops - 1);
        sequencer.start();
    }

    void halt() {
        sequencer.stop();
    }

    long seek(long microseconds) {
        sequencer.setMicrosecondPosition(microseconds);
        return sequencer.getMicrosecondPosition();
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
