/*
 * Stand-in for MMAPI's Manager (MicroEmulator's own players give no VolumeControl): makes a
 * working Player for audio/x-wav (a javax.sound Clip) and audio/midi (the javax.sound MIDI
 * sequencer).
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Manager {
    private Manager() {
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new IOException("no stream");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = stream.read(chunk)) > 0;) {
            bytes.write(chunk, 0, n);
        }
        if ("audio/x-wav".equals(type)) {
            return new SampledPlayer(bytes.toByteArray());
        }
        if ("audio/midi".equals(type)) {
            return new MidiPlayer(bytes.toByteArray());
        }
        throw new MediaException("unsupported type " + type);
    }
}
