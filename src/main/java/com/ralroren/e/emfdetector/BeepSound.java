/*
 * Beeps on its own thread: each pass plays a 150 ms tone, then sleeps sleepTime ms, until runLoop
 * is cleared and the tone generator is released.
 */
package com.ralroren.e.emfdetector;

import android.media.AudioManager;
import android.media.ToneGenerator;

public class BeepSound extends Thread {
    boolean runLoop;
    int sleepTime = 500;

    private ToneGenerator toneGenerator;

    BeepSound() {this.toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME); }
    private void releaseResources() {
        if (toneGenerator != null) {
            toneGenerator.release();
        }
        toneGenerator = null;
    }

    @Override
    public void run() {
        while (runLoop) {
            this.toneGenerator.startTone(ToneGenerator.TONE_SUP_ERROR, 150);
            try {
                // An interrupt only cuts this sleep short; the loop ends only once runLoop reads
                // false.
                sleep(sleepTime);
            } catch (InterruptedException e) {}
        }
        releaseResources();
    }
}
