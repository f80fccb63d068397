// Stand-in for the Samsung handset API's audio clip, so that the game builds and runs off the phone.
// It makes no sound: it only keeps whether the clip was last started or stopped.
package com.samsung.util;

public class AudioClip {

    private boolean playing;

    /**
     * The arguments are ignored here, while the handset API builds its clip from this sound data.
     */
    public AudioClip(int type, byte[] data, int offset, int length) {
    }

    public void play(int loop, int volume) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
