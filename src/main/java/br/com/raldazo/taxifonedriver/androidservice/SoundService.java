package br.com.raldazo.taxifonedriver.androidservice;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

/**
 * Plays the app's short raw sounds (beep, beep3, beep_cash_register, corrida_cancelada_wave).
 */
public class SoundService {

    private static final String TAG = "SoundService";

    /**
     * Plays the raw resource once and releases the player when it ends. A sound that cannot be
     * played is only logged, so the caller's flow goes on without it.
     */
    public static void play(int rawResId, Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            Uri uri = new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                    .authority(appContext.getPackageName())
                    .appendPath(Integer.toString(rawResId))
                    .build();
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            mediaPlayer.setDataSource(appContext, uri);
            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                mp.release();
                return true;
            });
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            Log.d(TAG, "não foi possível tocar o som " + rawResId, e);
            mediaPlayer.release();
        }
    }
}
