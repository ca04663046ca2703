/*
 * Beeps and vibrates once per found code: the MediaPlayer is created on the first beep made in
 * normal ringer mode, reused for later beeps from position zero, and freed by close, after which
 * the next beep creates a new one.
 */
package cc.fenlabex.printbai.scanner.client.capture;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import cc.fenlabex.printbai.R;

/**
 * Beeps (when the ringer is on) and vibrates once a code is found.
 */
public final class BeepManager {

    private static final long VIBRATE_DURATION = 200L;

    private final Activity activity;
    private MediaPlayer mediaPlayer;

    public BeepManager(Activity activity) {
        this.activity = activity;
    }

    public synchronized void playBeepSoundAndVibrate() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (audio != null && audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            // MediaPlayer.create returns null when the sound cannot be prepared, so the next check
            // skips the beep instead of failing, and the next call tries to create the player
            // again.
            if (mediaPlayer == null) {
                mediaPlayer = MediaPlayer.create(activity, R.raw.beep);
            }
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(0);
                mediaPlayer.start();
            }
        }
        // The vibration does not depend on the ringer mode, so silent and vibrate modes still
        // vibrate for 200 ms.
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    public synchronized void close() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
