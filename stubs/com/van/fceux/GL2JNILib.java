/*
 * Stand-in for the emulator library's Java side: its native engine is not rebuilt here. It keeps
 * what the activity hands to the one emulator of the process (the held buttons, the volume, pause
 * and the save-state slot) in plain state, and does nothing else.
 */
package com.van.fceux;

import java.util.Set;
import java.util.TreeSet;
import java.util.zip.CRC32;

public class GL2JNILib {

    public static final Set<Integer> held = new TreeSet<>();
    public static int volume;
    public static boolean paused;
    public static String slot;

    /**
     * The CRC-32 of the bytes, each taken from an int's low 8 bits.
     */
    public static long crc32(int[] data) {
        CRC32 crc = new CRC32();
        for (int b : data) crc.update(b);
        return crc.getValue();
    }

    public void button1TouchDown() { held.add(1); }
    public void button1TouchUp() { held.remove(1); }
    public void button2TouchDown() { held.add(2); }
    public void button2TouchUp() { held.remove(2); }
    public void button3TouchDown() { held.add(3); }
    public void button3TouchUp() { held.remove(3); }
    public void button5TouchDown() { held.add(5); }
    public void button5TouchUp() { held.remove(5); }
    public void button7TouchDown() { held.add(7); }
    public void button7TouchUp() { held.remove(7); }
    public void button9TouchDown() { held.add(9); }
    public void button9TouchUp() { held.remove(9); }
    public void button11TouchDown() { held.add(11); }
    public void button11TouchUp() { held.remove(11); }
    public void button12TouchDown() { held.add(12); }
    public void button12TouchUp() { held.remove(12); }

    public void changeVolume(int volume) {
        GL2JNILib.volume = volume;
    }

    public void setPause(boolean paused, String slot) {
        GL2JNILib.paused = paused;
        GL2JNILib.slot = slot;
    }
}
