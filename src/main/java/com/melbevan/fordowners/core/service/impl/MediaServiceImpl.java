/*
 * Plays audio files through one reused MediaPlayer and does work on image files: reading size and
 * dates, base64 encoding, and writing resized, cropped, rotated or masked copies as PNG. Playback
 * state lives in current, and each player call checks it first so the player is only touched while
 * a track is loaded; the player's completion and error callbacks update it too. Every listener
 * call is posted to the main thread through mHandler. The image methods do not touch the player
 * and report failure by returning null.
 */
package com.melbevan.fordowners.core.service.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.melbevan.fordowners.core.config.ErrorCodeConfig;
import com.melbevan.fordowners.core.domain.ImageMeta;
import com.melbevan.fordowners.core.service.MediaService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class MediaServiceImpl extends MediaService {
	
	/**
	 * One player for all tracks; play resets it instead of making a new one.
	 */
	private MediaPlayer mp = null;
	private Handler mHandler = null;
	/**
	 * getPlayerStatus returns the ordinal of this value, so the order of A_STATE's constants sets
	 * the numbers callers see.
	 */
	private A_STATE current = A_STATE.none;
	
	public MediaServiceImpl(Context context) {
		super(context);
		// A main-looper handler, so listener calls land on the UI thread whatever thread play runs
		// on.
		mHandler = new Handler(Looper.getMainLooper());
		mp = new MediaPlayer();
	}
	
	/**
	 * A non-null path loads and starts a new track; a null path resumes the loaded one. An empty
	 * path fails with CODE_FILE_NOT_EXIST when there is a listener to tell.
	 */
	@Override
	public void play(String path,final MediaService.MediaPlayListener listener) {
		if(path!=null){
			if(TextUtils.isEmpty(path)&&listener!=null){
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onStartFail(ErrorCodeConfig.CODE_FILE_NOT_EXIST);
					}
				});
				return;
			}
			// Stop then reset brings the player back to idle, the only state in which
			// setDataSource is allowed.
			mp.stop();
			mp.reset();
			// Nothing is loaded until the new track starts.
			current = A_STATE.none;
			try {
				// The player keeps its own copy of the descriptor, so the stream is closed at once.
				FileInputStream in = new FileInputStream(new File(path));
				try {
					mp.setDataSource(in.getFD());
				} finally {
					in.close();
				}
				// prepare is synchronous, so play blocks until the file is ready to start.
				mp.prepare();
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						current = A_STATE.ended;
						if(listener!=null){
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									listener.onCompletion();
								}
							});
						}
					}
				});
				mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						// Only two error codes get a name; any other gives an empty string.
						// Returning true marks the error as handled, so the completion listener is
						// not called for it.
						current = A_STATE.none;
						String err = "";
						switch(what){
						case MediaPlayer.MEDIA_ERROR_UNKNOWN:
							err = "MEDIA_ERROR_UNKNOWN ";
							break;
						case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
							err = "MEDIA_ERROR_SERVER_DIED ";
							break;
						}
						final String error = err;
						if(listener!=null){
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									listener.onError(error);
								}
							});
						}
						return true;
					}
				});
				mp.start();
				current = A_STATE.playing;
				if(listener!=null){
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onStartSuccess();
						}
					});
				}
			} catch (IllegalStateException e) {
				// A failure while opening, preparing or starting leaves current at none, so a
				// later play(null) reports CODE_MEDIA_NORUNNING.
				e.printStackTrace();
				if(listener!=null){
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onStartFail(ErrorCodeConfig.CODE_MEDIA_ERROR);
						}
					});
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				if(listener!=null){
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onStartFail(ErrorCodeConfig.CODE_MEDIA_ERROR);
						}
					});
				}
			} catch (SecurityException e) {
				e.printStackTrace();
				if(listener!=null){
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onStartFail(ErrorCodeConfig.CODE_MEDIA_ERROR);
						}
					});
				}
			} catch (IOException e) {
				e.printStackTrace();
				if(listener!=null){
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onStartFail(ErrorCodeConfig.CODE_MEDIA_ERROR);
						}
					});
				}
			}
		}else{
			//resume
			if(current == A_STATE.paused||current == A_STATE.ended){
				// From ended, start replays the track from its beginning.
				mp.start();
				current = A_STATE.playing;
				if(listener!=null){
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onStartSuccess();
						}
					});
				}
			}else if(current == A_STATE.none){
				if(listener!=null){
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onStartFail(ErrorCodeConfig.CODE_MEDIA_NORUNNING);
						}
					});
				}
			}else if(current == A_STATE.playing){
				// Already playing counts as success, so repeated play(null) calls are harmless.
				if(listener!=null){
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onStartSuccess();
						}
					});
				}
			}
		}
		
	}

	@Override
	public void stop() {
		try{
			// The player is stopped only while a track is loaded. Afterwards current is none, so
			// resuming fails and duration and position read 0 until a new path is played.
			if(current == A_STATE.playing||current == A_STATE.paused
					||current == A_STATE.ended){
				mp.stop();
			}
			current = A_STATE.none;
		}catch(IllegalStateException e){
			e.printStackTrace();
		}
	}

	@Override
	public void pause() {
		if(current != A_STATE.none){
			// A finished track has no playback to pause, so only the state changes; play(null)
			// then restarts it.
			if(current == A_STATE.ended){
				current = A_STATE.paused;
			}else{
				current = A_STATE.paused;
				mp.pause();
			}
		}
	}

	@Override
	public int getDuration() {
		if(current == A_STATE.playing||current == A_STATE.paused
				||current == A_STATE.ended){
			return mp.getDuration();
		}else{
			return 0;
		}
	}

	@Override
	public void seekTo(int pos) {
		if(current == A_STATE.playing||current == A_STATE.paused
				||current == A_STATE.ended){
			mp.seekTo(pos);
		}
	}

	/**
	 * For example, v = 50 sets both channels to 0.5f.
	 */
	@Override
	public void setVolume(int v) {
		// The page's volume is 0-100, the player's 0.0-1.0.
		mp.setVolume(v / 100f, v / 100f);
	}

	@Override
	public int getPlayerStatus() {
		return current.ordinal();
	}

	@Override
	public int getCurrentPosition() {
		if(current == A_STATE.playing||current == A_STATE.paused){
			return mp.getCurrentPosition();
		}else if(current == A_STATE.ended){
			return mp.getDuration();
		}else{
			return 0;
		}
	}

	@Override
	public ImageMeta getImageMeta(File file){
		// Null for a null, missing or non-regular file. The bounds-only decode reads the header
		// size without loading pixels; a file that cannot be decoded leaves width and height at
		// -1.
		ImageMeta meta = null;
		if(file != null && file.exists() && file.isFile()){
			meta = new ImageMeta();
			meta.setLastModifiedTime(file.lastModified());
			meta.setSize(file.length());
			BitmapFactory.Options ops = new BitmapFactory.Options();  
            ops.inJustDecodeBounds = true;  
            BitmapFactory.decodeFile(file.getAbsolutePath(), ops);
            meta.setWidth(ops.outWidth);
            meta.setHeight(ops.outHeight);
		}
		return meta;
	}
	
	@Override
	public String base64OfImageFile(File file) {
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try{
			// The image is fully decoded and re-encoded as JPEG at quality 100, so the text is
			// always JPEG data whatever the source format. Base64.DEFAULT wraps lines. A file that
			// cannot be decoded gives a null bitmap, whose exception is caught and null returned.
			Bitmap bmSrc = BitmapFactory.decodeFile(file.getAbsolutePath());
			boolean compress = bmSrc.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			if(compress){
				byte[] data = baos.toByteArray();
				byte[] dataEncoded = Base64.encode(data, Base64.DEFAULT);
				return new String(dataEncoded);
			}else{
				return null;
			}
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	@Override
	public File resizeImageFile(File file, int width, int height) {
		if(file.isFile()){
			boolean compressSuccess = false;
			FileOutputStream fos = null;
			File fileResult = null;
			try{
				Bitmap bmSrc = BitmapFactory.decodeFile(file.getAbsolutePath());
				// Stretches to exactly width by height without keeping the aspect ratio; false
				// turns off filtering.
				Bitmap bmDst = Bitmap.createScaledBitmap(bmSrc, width, height, false);
				// For example, photo.jpg at 200 by 100 becomes photo.jpg_200_100.png beside it,
				// and the same size asked again writes over that file.
				fileResult = new File(file.getParentFile(),file.getName()+"_"+width+"_"+height+".png");
				fos = new FileOutputStream(fileResult);
				compressSuccess = bmDst.compress(Bitmap.CompressFormat.PNG, 100, fos);
			}catch(Exception e){
				e.printStackTrace();
				return null;
			}finally{
				if(fos!=null){
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			if(compressSuccess){
				if(fos!=null){
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return fileResult;
			}else{
				if(fos!=null){
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return null;
			}
		}else{
			return null;
		}
	}

	@Override
	public File trimImageFile(File file, int x, int y, int width, int height) {
		if(file.isFile()){
			boolean compressSuccess = false;
			FileOutputStream fos = null;
			File fileResult = null;
			try{
				Bitmap bmSrc = BitmapFactory.decodeFile(file.getAbsolutePath());
				// The crop rectangle must lie inside the source, or createBitmap throws, which
				// ends in null.
				Bitmap bmDst = Bitmap.createBitmap(bmSrc,x,y,width,height);
				fileResult = new File(file.getParentFile(),file.getName()+"_"+System.currentTimeMillis()+".png");
				fos = new FileOutputStream(fileResult);
				compressSuccess = bmDst.compress(Bitmap.CompressFormat.PNG, 100, fos);
			}catch(Exception e){
				e.printStackTrace();
				return null;
			}finally{
				if(fos!=null){
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			if(compressSuccess){
				if(fos!=null){
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return fileResult;
			}else{
				if(fos!=null){
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return null;
			}
		}else{
			return null;
		}
	}

	@Override
	public File rotateImageFile(File file, float degrees) {
		if(file.isFile()){
			boolean compressSuccess = false;
			FileOutputStream fos = null;
			File fileResult = null;
			try{
				Bitmap bmSrc = BitmapFactory.decodeFile(file.getAbsolutePath());
				Matrix matrix = new Matrix();
				matrix.postRotate(degrees);
				// The matrix bitmap is sized to the rotated bounds, e.g. 90 degrees turns 400x300
				// into 300x400.
				Bitmap bmDst = Bitmap.createBitmap(bmSrc,0,0,bmSrc.getWidth(),bmSrc.getHeight(),matrix,false);
				fileResult = new File(file.getParentFile(),file.getName()+"_"+System.currentTimeMillis()+".png");
				fos = new FileOutputStream(fileResult);
				compressSuccess = bmDst.compress(Bitmap.CompressFormat.PNG, 100, fos);
			}catch(Exception e){
				e.printStackTrace();
				return null;
			}finally{
				if(fos!=null){
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			if(compressSuccess){
				if(fos!=null){
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return fileResult;
			}else{
				if(fos!=null){
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return null;
			}
		}else{
			return null;
		}
	}

	@Override
	public File maskImageFile(File file, File mask, int x, int y, int width,
			int height) {
		// At least one of width and height must be positive; a zero one takes its scale from the
		// other.
		if(file.isFile()&&mask.isFile()&&(width>0||height>0)){
			boolean compressSuccess = false;
			FileOutputStream fos = null;
			File fileResult = null;
			try{
				BitmapFactory.Options ops = new BitmapFactory.Options();
				ops.inJustDecodeBounds = true;
				// The mask's size, read from its header alone, becomes the size of the output
				// canvas.
				BitmapFactory.decodeFile(mask.getAbsolutePath(),ops);
				
				Bitmap bmDst = Bitmap.createBitmap(ops.outWidth,ops.outHeight,Bitmap.Config.ARGB_8888);
				
				ops.inJustDecodeBounds = true;
				// Bounds-only again, so this reuses ops for the source's size and bmSrc stays null
				// until the full decode below.
				Bitmap bmSrc = BitmapFactory.decodeFile(file.getAbsolutePath(),ops);
				
				Canvas cas = new Canvas(bmDst);
				Matrix mat = new Matrix();
				
				float sx = 1.0f,sy=1.0f;
				// Both sizes stretch the source; one size keeps its aspect. For example, an
				// 800x600 source with width 400 and height 0 gives sx = sy = 0.5, drawn 400x300.
				if(width>0&&height>0){
					sx = (float)width/ops.outWidth;
					sy = (float)height/ops.outHeight;
				}else if(width>0){
					sx = sy = (float)width/ops.outWidth;
				}else if(height>0){
					sx = sy = (float)height/ops.outHeight;
				}
				mat.postScale(sx, sy);
				// Translating after scaling keeps x and y in canvas pixels instead of scaled ones.
				mat.postTranslate(x, y);
				bmSrc = BitmapFactory.decodeFile(file.getAbsolutePath());
				cas.drawBitmap(bmSrc, mat, null);
				// The pixels are already copied onto bmDst, so the source bitmap is freed at once.
				bmSrc.recycle();
				
				// The mask is drawn last, on top at the origin: its opaque pixels cover the photo
				// and its transparent ones let it show through.
				bmSrc = BitmapFactory.decodeFile(mask.getAbsolutePath());
				cas.drawBitmap(bmSrc, 0, 0, null);
				bmSrc.recycle();
				
				fileResult = new File(file.getParentFile(),file.getName()+"_"+System.currentTimeMillis()+".png");
				fos = new FileOutputStream(fileResult);
				compressSuccess = bmDst.compress(Bitmap.CompressFormat.PNG, 100, fos);
			}catch(Exception e){
				e.printStackTrace();
				return null;
			}finally{
				if(fos!=null){
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			if(compressSuccess){
				if(fos!=null){
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return fileResult;
			}else{
				if(fos!=null){
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return null;
			}
		}else{
			return null;
		}
	}
}
