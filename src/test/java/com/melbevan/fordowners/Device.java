/*
 * Sets up what the media and phone tests need from the device through setUp, which must run before
 * a player is handed a file and before the phone ids are read.
 */
package com.melbevan.fordowners;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.BufferedInputStream;
import java.io.FileInputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * What the device has beyond Robolectric's defaults, for the media and phone jobs: its media
 * player plays an audio file it can read (WAV, AU, AIFF) for the length the file's header gives,
 * and fails on anything else, as a device's would; its phone has an IMEI and an IMSI.
 */
final class Device {

	static final String IMEI = "353627070000008";
	static final String IMSI = "310260000000000";

	static void setUp(Context context) {
		// The player is handed a file descriptor: read the length from the file behind it.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			// Each descriptor and offset pair is its own data-source key, and the key is returned
			// even when the file is not audio, leaving that source with no media info.
			String key = fd + "@" + offset;
			try {
				AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(new FileInputStream(fd)));
				// Length in ms is frames times 1000 over frames per second. A 2000 ms WAV holds
				// 16000 frames at 8000 a second: 16000 * 1000 / 8000 = 2000. The product is taken
				// as a long before dividing.
				long ms = audio.getFrameLength() * 1000 / (long) audio.getFormat().getFrameRate();
				// The second MediaInfo value is the preparation delay, 0 so that preparing
				// completes without waiting.
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(key), new ShadowMediaPlayer.MediaInfo((int) ms, 0));
			} catch (Exception e) {
				// not audio the player can read: setDataSource fails
			}
			return key;
		});
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setDeviceId(IMEI);
		shadowOf(telephony).setSubscriberId(IMSI);
	}
}
