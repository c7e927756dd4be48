/*
 * Loads nine game sound effects into a SoundPool once and plays them by the index constants,
 * honoring a "sound" preference and scaling volume to the music stream's current level. After
 * cleanUp releases the pool, playSound can no longer be called.
 */
package com.sylafen.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.preference.PreferenceManager;

import com.sylafen.R;

public class SoundManager {
	
	Context context;
	private SoundPool soundPool;
	private int[] soundIds;
	/**
	 * These constants index soundIds.
	 */
	public final int 
	applause=0, 
	lose=1, 
	launch=2, 
	destroyGroup=3, 
	rebound=4, 
	stick=5, 
	hurry=6, 
	newrootSolo=7, 
	noh=8,
	spareSound = 9;
	
	public SoundManager(Context context){
		this.context = context;
		
		// At most four sounds play at once, on the music stream so the media volume controls them.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		soundIds = new int[9];
		
		// load returns a sample id right away while decoding continues in the background.
		soundIds[applause] = soundPool.load(this.context, R.raw.applause, 1);
		soundIds[lose] = soundPool.load(this.context, R.raw.lose, 1);
		soundIds[launch] = soundPool.load(this.context, R.raw.launch, 1);
		soundIds[destroyGroup] = soundPool.load(this.context, R.raw.destroy_group, 1);
		soundIds[rebound] = soundPool.load(this.context, R.raw.rebound, 1);
		soundIds[stick] = soundPool.load(this.context, R.raw.stick, 1);
		soundIds[hurry] = soundPool.load(this.context, R.raw.hurry, 1);
		soundIds[newrootSolo] = soundPool.load(this.context, R.raw.newroot_solo, 1);
		soundIds[noh] = soundPool.load(this.context, R.raw.noh, 1);
	}
	
	public final void playSound(int id){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Sound is on by default when the preference has never been set.
		boolean sound = prefs.getBoolean("sound", true);
		
		if(sound){
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		    float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		    float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		    // The music stream's share of its maximum, for example level 6 of 15 plays at 0.4 on
		    // both channels.
		    float volume = actualVolume / maxVolume;
		    
		    // Priority 1, no looping (0) and normal playback rate 1.0.
		    soundPool.play(soundIds[id], volume, volume, 1, 0, 1.0f);
		}
	    
	}
	
	public final void cleanUp(){
		soundIds = null;
		context = null;
		soundPool.release();
		soundPool = null;
	}

}
