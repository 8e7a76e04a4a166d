/*
 * Plays short alarm sounds through one shared SoundPool, looked up by a small integer index. All
 * state is static: initSounds must run before addSound, loadSounds or playSound, so that the pool,
 * the index map and the audio manager exist. playSound records the stream it started under its
 * index so that stopSound can stop it. cleanUp releases the pool and drops the instance, so
 * initSounds must run again before any further use.
 */
package kr.co.syviro.mobi.sospecial.manager;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

import kr.co.syviro.mobi.sospecial.R;

public class SoundManager {
	private static SoundManager instance;
	private static SoundPool mSoundPool;
	private static AudioManager mAudioManager;
	private static Context mContext;

	private static HashMap<Integer, Integer> mSoundPoolMap;
	// the stream each index last played, which stopSound stops
	private static HashMap<Integer, Integer> mStreamMap = new HashMap<Integer, Integer>();

	private SoundManager() {
	}

	public static synchronized SoundManager getInstance() {
		if (instance == null)
			instance = new SoundManager();

		return instance;
	}

	@SuppressWarnings("deprecation")
	public void initSounds(Context theContext) {
		mContext = theContext;
		// At most six streams can play at once.
		mSoundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
		mSoundPoolMap = new HashMap<Integer, Integer>();

		mAudioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
	}

	public void addSound(int index, int soundID) {
		mSoundPoolMap.put(index, mSoundPool.load(mContext, soundID, 1));
	}

	/**
	 * sound IDs must import sound files into res/raw res/raw is the directory
	 * that can handle sound / audio / video files. also. you can make custom
	 * directory under res
	 */
	public void loadSounds() {
		// The indices come in pairs: each even index is a sound's "in" clip and the following odd
		// index is its "out" clip, from 0/1 for sound1 up to 10/11 for sound6.
		mSoundPoolMap.put(0, mSoundPool.load(mContext, R.raw.alarm_sound1_in, 1));
		mSoundPoolMap.put(1, mSoundPool.load(mContext, R.raw.alarm_sound1_out, 1));
		mSoundPoolMap.put(2, mSoundPool.load(mContext, R.raw.alarm_sound2_in, 1));
		mSoundPoolMap.put(3, mSoundPool.load(mContext, R.raw.alarm_sound2_out, 1));
		mSoundPoolMap.put(4, mSoundPool.load(mContext, R.raw.alarm_sound3_in, 1));
		mSoundPoolMap.put(5, mSoundPool.load(mContext, R.raw.alarm_sound3_out, 1));
		mSoundPoolMap.put(6, mSoundPool.load(mContext, R.raw.alarm_sound4_in, 1));
		mSoundPoolMap.put(7, mSoundPool.load(mContext, R.raw.alarm_sound4_out, 1));
		mSoundPoolMap.put(8, mSoundPool.load(mContext, R.raw.alarm_sound5_in, 1));
		mSoundPoolMap.put(9, mSoundPool.load(mContext, R.raw.alarm_sound5_out, 1));
		mSoundPoolMap.put(10, mSoundPool.load(mContext, R.raw.alarm_sound6_in, 1));
		mSoundPoolMap.put(11, mSoundPool.load(mContext, R.raw.alarm_sound6_out, 1));
	}

	/**
	 * The ring stream's current level is used for both the left and right volume, with priority 1,
	 * no loop and speed as the rate. Playing an index again overwrites its recorded stream id, so
	 * stopSound then reaches only the newest stream.
	 */
	public void playSound(int index, float speed) {
		float streamVolume = mAudioManager
				.getStreamVolume(AudioManager.STREAM_RING);

		mStreamMap.put(index, mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume,
				1, 0, speed));
	}

	/**
	 * even index : incoming, odd index : outgoing
	 */
	public void stopSound(int index) {
		// An index that was never played is ignored.
		if (mStreamMap.containsKey(index))
			mSoundPool.stop(mStreamMap.get(index));
	}

	public void cleanUp() {
		mSoundPool.release();
		mSoundPoolMap.clear();
		mAudioManager.unloadSoundEffects();
		mSoundPool = null;
		instance = null;
	}
}
