/*
 * Part of the MMAPI stand-in (MicroEmulator's own players give no VolumeControl): plays an
 * audio/x-wav sound through a javax.sound Clip, with its loop count and its volume on the line.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

class SampledPlayer extends SoundPlayer {
    private Clip clip;

    SampledPlayer(byte[] data) {
        super(data);
    }

    void open() throws Exception {
        clip = AudioSystem.getClip();
        clip.open(AudioSystem.getAudioInputStream(new ByteArrayInputStream(data)));
        clip.addLineListener(new LineListener() {
            public void update(LineEvent event) {
                if (event.getType() == LineEvent.Type.STOP) {
                    ended();
                }
            }
        });
    }

    void play() {
        if (clip.getFramePosition() >= clip.getFrameLength()) {
            clip.setFramePosition(0);
        }
        clip.loop(loops < 0 ? Clip.LOOP_CONTINUOUSLY : loops - 1);
    }

    void halt() {
        clip.stop();
    }

    long seek(long microseconds) {
        clip.setMicrosecondPosition(microseconds);
        return clip.getMicrosecondPosition();
    }

    /** Sets the line's gain: 100 is full volume, 0 silence. */
    public int setLevel(int level) {
        level = Math.max(0, Math.min(100, level));
        if (clip != null && clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
            FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
            float db = level == 0 ? gain.getMinimum() : (float) (20 * Math.log10(level / 100.0));
            gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), db)));
        }
        return level;
    }
}
