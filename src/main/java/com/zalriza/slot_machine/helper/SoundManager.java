/*
 * Plays the game's sounds: short win and bet effects through a SoundPool loaded in the
 * constructor, and the spin track through a MediaPlayer recreated on each play. A silent flag,
 * read from and written to the shared preferences under Configuration.PREFS, blocks all playback.
 * Effects are also skipped until the pool reports a load as complete.
 */
package com.zalriza.slot_machine.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.zalriza.slot_machine.util.Configuration;
import com.zalriza.slotto.R;

@SuppressLint("NewApi")
public class SoundManager implements SoundPool.OnLoadCompleteListener {

	private static final int DEFAULT_PRIORITY = 1;
	/**
	 * Becomes true on the first load-complete callback from the pool.
	 */
	private boolean loaded = false;

	private boolean silent = false;

	private final static int MAX_STREAMS = 10;

	private Context context;
	private SoundPool soundPool;

	private int soundWin;
	private int soundBetUp;
	private int soundBetDown;

	private int streamSpin;

	private MediaPlayer mediaPlayer;

	private final static String PREF_SILENT = "silent";

	public SoundManager(Context context) {
		this.context = context;
		soundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
		soundPool.setOnLoadCompleteListener(this);

		// load returns sample ids, not resource ids; playSound expects these sample ids.
		soundWin = soundPool.load(context, R.raw.win, DEFAULT_PRIORITY);
		soundBetUp = soundPool.load(context, R.raw.bet_up, DEFAULT_PRIORITY);
		soundBetDown = soundPool
				.load(context, R.raw.bet_down, DEFAULT_PRIORITY);

		SharedPreferences preferences = context.getSharedPreferences(
				Configuration.PREFS, Context.MODE_PRIVATE);
		silent = preferences.getBoolean(PREF_SILENT, false);
	}

	@Override
	public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		loaded = true;
	}

	/**
	 * Stops the spin music at once and saves the setting under Configuration.PREFS, so a new
	 * SoundManager starts silent too.
	 */
	public void setSilent(boolean silent) {
		this.silent = silent;
		if (silent) {
			stopSpin();
		}
		SharedPreferences preferences = context.getSharedPreferences(
				Configuration.PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(PREF_SILENT, silent);
		editor.commit();
	}

	public boolean isSilent() {
		return silent;
	}

	public void playSpin() {
		playMusic(R.raw.spin);
	}

	public void stopSpin() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
	}

	public void playWin() {
		playSound(soundWin);
	}

	public void playBetUp() {
		playSound(soundBetUp);
	}

	public void playBetDown() {
		playSound(soundBetDown);
	}

	/**
	 * Any previous player is released before a new one is created, so only one spin track plays at
	 * a time.
	 */
	private void playMusic(int id) {
		if (!silent) {
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
			mediaPlayer = MediaPlayer.create(context, id);
			mediaPlayer.start();
		}
	}

	private int playSound(int resId) {
		int streamId = -1;
		if (!silent && loaded) {
			AudioManager mgr = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			float streamVolumeCurrent = mgr
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			float streamVolumeMax = mgr
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Volume is the current music-stream level as a fraction of its maximum, used for both
			// channels; for example, 5 of 15 gives about 0.33.
			float streamVolume = streamVolumeCurrent / streamVolumeMax;

			// Plays at priority 1 with no loop and normal rate. The stream id, or -1 when playback
			// was skipped, is returned to the caller.
			streamId = soundPool.play(resId, streamVolume, streamVolume, DEFAULT_PRIORITY, 0,
					1.0f);
		}
		return streamId;
	}

}
