/*
 * Reads one melody record in order: type byte, unsigned two-byte length (0 to 65535) and exactly
 * that many bytes, which data() hands out only until prepare() drops them.
 */
import com.samsung.util.AudioClip;

import java.io.DataInputStream;
import java.io.IOException;

// One melody of /res/sound.bin: its clip type, an unsigned short length and the clip's bytes.
public class Melody {

    public int type;
    public AudioClip clip;
    public int duration;
    public int priority;
    private byte[] bytes;

    public Melody(int index, DataInputStream in) throws IOException {
        type = in.readUnsignedByte();
        bytes = new byte[in.readUnsignedShort()];
        in.readFully(bytes);
    }

    public byte[] data() {
        return bytes;
    }

    // The clip holds the sound now, so the bytes are let go.
    public void prepare() {
        bytes = null;
    }
}
