/*
 * Stand-in for the phone maker's Sound, which no registry serves: a plain speaker that keeps
 * whether it is playing; no audio is made.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    private boolean playing;

    public Sound(byte[] data, int type) {
    }

    public void play(int loops) {
        this.playing = true;
    }

    public void stop() {
        this.playing = false;
    }
}
