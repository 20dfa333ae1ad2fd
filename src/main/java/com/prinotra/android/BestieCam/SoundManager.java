/*
 * Provides static sound control: a SoundPool for short effects and a single MediaPlayer for music.
 * initSounds must run first, because it creates the pool, the id map and the AudioManager that the
 * other methods use. addSound maps an index to a loaded sample, playSound and playSoundLoop store
 * the resulting stream id under the same index, and changeRate and stopSound act on that stream.
 * cleanUp releases the pool, and initSounds is needed again before more effects play.
 */
package com.prinotra.android.BestieCam;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.prinotra.android.BestieCam.libapi.AppUtil;

import java.util.HashMap;

public class SoundManager {
	private static SoundManager instance = null;

	private static Context appContext;
	private static SoundPool soundPool;

	private static AudioManager audioManager;

	private static HashMap soundIds;

	private static MediaPlayer music;
	public static boolean sfxEnabled = true;

	public static boolean musicEnabled = true;

	/**
	 * Indexed by the same number as soundIds. There are 30 slots, matching the pool's 30 streams,
	 * so indexes must fall between 0 and 29.
	 */
	private static int[] streamIds = new int[30];

	// constructor
	private SoundManager() {
		instance = this;
	}

	public static void addSound(int index, int SoundID) {
		// load returns a sample id immediately while decoding continues in the background, so
		// playing it right away can produce no sound.
		soundIds.put(index, soundPool.load(appContext, SoundID, 1));
	}

	public static void changeRate(int index, float fRate) {
		soundPool.setRate(streamIds[index], fRate);
	}

	/**
	 * After cleanUp, soundPool is null: the add and play methods fail until initSounds runs again,
	 * while pause and resume skip the pool.
	 */
	public static void cleanUp() {
		try {
			soundPool.release();
			soundPool = null;
			soundIds.clear();
			audioManager.unloadSoundEffects();
			SoundManager.instance = null;
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
	}

	public static synchronized SoundManager getInstance() {
		if (instance == null) {
			instance = new SoundManager();
		}
		return instance;
	}

	public static void initSounds(Context context, boolean sound, boolean music) {
		appContext = context;
		sfxEnabled = sound;
		musicEnabled = music;
		soundPool = new SoundPool(30, AudioManager.STREAM_MUSIC, 0);
		soundIds = new HashMap();

		audioManager = (AudioManager)appContext.getSystemService(Context.AUDIO_SERVICE);
	}

	public static void pauseSFX() {
		try {
			if (soundPool != null) {
				soundPool.autoPause();
			}

			if (music != null && music.isPlaying()) {
				music.pause();
			}
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
	}

	public static void playMusic(boolean loop) {
		if (music == null || !musicEnabled) {
			return;
		}

		// get stream volume
		float volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
		        / (float)audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		music.setLooping(loop);
		music.setVolume(volume, volume);
		music.start();
	}

	public static void playSound(int index, float speed) {
		if (!sfxEnabled) {
			return;
		}
		try {
			float streamVolumeCurrent = audioManager
			        .getStreamVolume(AudioManager.STREAM_MUSIC);
			float streamVolumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Effects play at half the stream ratio, for example level 10 of 15 gives about 0.33.
			final float streamVolume = (float)(streamVolumeCurrent / streamVolumeMax * 0.5);

			// play sound
			streamIds[index] = soundPool.play(
			        (Integer)SoundManager.soundIds.get(index),
			        streamVolume, streamVolume, 1, 0, speed);
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
	}

	public static void playSoundLoop(int index, float speed) {
		if (!sfxEnabled) {
			return;
		}
		try {
			float streamVolumeCurrent = audioManager
			        .getStreamVolume(AudioManager.STREAM_MUSIC);
			float streamVolumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			final float streamVolume = (float)(streamVolumeCurrent / streamVolumeMax * 0.5);

			// play sound
			streamIds[index] = soundPool.play(
			        (Integer)SoundManager.soundIds.get(index),
			        streamVolume, streamVolume, 1, -1, speed);
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
	}

	public static void resumeSFX() {
		try {
			if (soundPool != null) {
				soundPool.autoResume();
			}

			// Music restarts whenever it is enabled and loaded, even if it was not playing before
			// pauseSFX.
			if (music != null && musicEnabled) {
				music.start();
			}
		} catch (Exception e) {
			AppUtil.handleException(e);
		}
	}

	public static void setMusic(int resId) {
		// The previous player is stopped and released first, so only one MediaPlayer exists at a
		// time.
		stopMusic();
		music = MediaPlayer.create(appContext, resId);
	}

	public static void stopMusic() {
		if (music == null) {
			return;
		}
		try {
			// stop can throw on a player in the wrong state; the error is ignored so that release
			// still runs.
			music.stop();
		} catch (Exception e) {
		}
		music.release();
		music = null;
	}

	public static void stopSound(int index) {
		soundPool.stop(streamIds[index]);
	}
}
