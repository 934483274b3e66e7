package com.melbevan.fordowners.core.service;

import android.content.Context;

import com.melbevan.fordowners.core.domain.ImageMeta;

import java.io.File;

/**
 * Audio playback and image file operations. Image methods return a File for the result instead of
 * changing the argument in place.
 */
public abstract class MediaService extends EmapService {

	public MediaService(Context context) {
		super(context);
	}

	/**
	 * Voice Media Data URI and extra properties
	 * also, there are two gravity type indicators, should know which one
	 * is working for the intent
	 * @param url
	 * @param listener call completion  and do your UI update
	 */
	public abstract void play(String url, MediaPlayListener listener);


	/**
	 * Pause the playing action if it's playing
	 * if it's not playing, you may skip this request
	 */
	public abstract void pause();

	/**
	 * Stop the player
	 */
	public abstract void stop();

	/**
	 * Get current playing position of the player
	 * @return the idx of current playing frame
	 */
	public abstract int getCurrentPosition();


	/**
	 * Get the total frame size of current player
	 * @return
	 */
	public abstract int getDuration();

	/**
	 * Check current status 
	 * @return
	 */
	public abstract int getPlayerStatus();
	
	/**
	 * Seek to a specific time
	 * @param timeInMSec
	 */
	public abstract void seekTo(int timeInMSec);
	
	/**
	 * Adjust the play voice volume
	 * @param volume
	 */
	public abstract void setVolume(int volume);
	
	/**
	 * valueOf is case-sensitive, so only the lowercase names resolve, e.g. "Playing" throws.
	 * Declaration order fixes each ordinal; keep it stable if ordinals are stored or compared.
	 */
	public enum A_STATE{
		none,
	    playing,
	    paused,
	    ended
	}
	
	/**
	 * onStartFail covers failures before playback begins, with an int result. onError carries a
	 * text message for problems reported through this interface.
	 */
	public interface MediaPlayListener{
		
		/**
		 * Player start failed
		 * @param result
		 */
		void onStartFail(int result);
		
		/**
		 * Player start success
		 */
		void onStartSuccess();
		
		/**
		 * Player play completion
		 */
		void onCompletion();
		
		/**
		 * Player error notification
		 * @param error
		 */
		void onError(String error);
		
	}
	
	/**
	 * Do Trim on an image file and return the final path
	 * @param imageFile
	 * @return
	 */
	public abstract File trimImageFile(File imageFile, int x, int y, int width, int height);

    /**
     * Do Mask on an image with the converting image
     * @param imageFile
     * @param maskFile
     * @param x
     * @param y
     * @param width
     * @param height
     * @return
     */
    public abstract File maskImageFile(File imageFile, File maskFile, int x, int y,int width, int height);
	
	
	/**
	 * Do Resize on an image file and return the final path
	 * @param imageFile
	 * @param width
	 * @param height
	 * @return 
	 */
	public abstract File resizeImageFile(File imageFile, int width, int height);
	
	/**
	 * Do rotate on an image file and return the rotate file
	 * @param imageFile
	 * @param degree the degree is a value from 0 <= degree < 360
	 * @return
	 */
	public abstract File rotateImageFile(File imageFile, float degree);
	
	/**
	 * Get complete Image information
	 * it should contain latitude/longitude/name/size/accuracy/date/raw format..., altitude
	 * @param imageFile
	 * it's the current system file of an image
	 * @return
	 */
	public abstract ImageMeta getImageMeta(File imageFile);
	
	/**
	 * Do Base 64 encode
	 * @param decodeFile
	 * @return
	 */
	public abstract String base64OfImageFile(File decodeFile);
}
