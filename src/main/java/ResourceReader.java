/*
 * Reads length-prefixed data from an application resource through one DataInputStream. Each read
 * starts with a big-endian int length; readBlock and skipChunk also expect a two-byte field after
 * it, which readBytes and skipBlock do not, so each call must match the format of the next item.
 */
import java.io.DataInputStream;

class ResourceReader {
    private DataInputStream input;
    private byte[] buffer = null;

    ResourceReader() {
    }

    ResourceReader(String name) {
        System.gc();
        open(name);
        System.gc();
    }

    public void open(String name) {
        this.input = new DataInputStream(getClass().getResourceAsStream(name));
    }

    public void close() throws Exception {
        this.input.close();
        if (this.buffer != null) {
            this.buffer = null;
        }
        System.gc();
    }

    /**
     * If the stream ends early, read() returns -1, so the remaining bytes become -1 and no error
     * is raised.
     */
    public byte[] readBytes() throws Exception {
        byte[] data = new byte[this.input.readInt()];
        try {
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) this.input.read();
            }
        } catch (Exception ex) {
        }
        return data;
    }

    public void skipBlock() throws Exception {
        int length = this.input.readInt();
        this.input.skipBytes(length);
    }

    /**
     * data must hold at least length bytes; returns that length.
     */
    public int readBlock(byte[] data) throws Exception {
        int length = this.input.readInt();
        int flags = this.input.readShort() & 0xFFFF;
        int checksum = 0;
        try {
            for (int i = 0; i < length; i++) {
                data[i] = (byte) this.input.read();
                checksum += data[i] & 0xFF;
            }
        } catch (Exception ex) {
        }
        return length;
    }

    public void skipChunk() throws Exception {
        int length = this.input.readInt();
        this.input.skipBytes(length + 2);
    }
}
