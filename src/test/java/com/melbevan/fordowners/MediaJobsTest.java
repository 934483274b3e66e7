/*
 * Checks the media service's audio player through the bridge and directly: play, pause, resume,
 * seek, volume, end and stop, and the status and position each leaves. Tracks are silent WAV files
 * of a chosen length. The main looper's clock is moved on with idle, so a track reaches its end
 * without real waiting. The bridge tests read status and results from the page's JSON and reach
 * the player by reflection to check volume. The direct test records, in order, what the service
 * tells a listener.
 */
package com.melbevan.fordowners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.melbevan.fordowners.core.EmapApplication;
import com.melbevan.fordowners.core.service.MediaService;
import com.melbevan.fordowners.core.service.impl.MediaServiceImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** A WAV file of this many ms: 8000 frames of 16-bit mono a second. */
	static File wav(File file, int ms) throws Exception {
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		// For example 2000 ms gives 2000 * 16 = 32000 bytes and 2000 * 8 = 16000 frames, at two
		// bytes for each 16-bit mono frame.
		byte[] data = new byte[ms * 16];
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, ms * 8),
				AudioFileFormat.Type.WAVE, file);
		return file;
	}

	private static Object content(AppDriver.Result r) throws Exception {
		return r.json().get("content");
	}

	private static JSONObject path(String path) throws Exception {
		return new JSONObject().put("path", path);
	}

	private static void idle(int ms) {
		// Moves the main looper's clock on by ms and runs what falls due, which is how playback
		// time passes here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void playPauseSeekVolumeAndEndThroughTheBridge() throws Exception {
		AppDriver app = new AppDriver();
		app.start();
		String tone = wav(new File(app.activity().getMobiApp().getPath(), "tone.wav"), 2000).getPath();
		JSONObject none = new JSONObject();

		// A path that is no file is taken as relative to the running app's folder.
		assertEquals(0, app.call("MediaService", "play", path("tone.wav")).json().getInt("result"));
		// A successful play reports status 1 and the WAV's length of 2000 ms as its duration.
		assertEquals(1, content(app.call("MediaService", "getPlayerStatus", none)));
		assertEquals(2000, content(app.call("MediaService", "getDuration", none)));
		// Volume is given out of 100 and reaches the player as a fraction, so 40 becomes 0.4.
		assertTrue(app.call("MediaService", "setVolume", new JSONObject().put("volume", 40)).ok);
		MediaPlayer player = player(app);
		assertEquals(0.4f, shadowOf(player).getLeftVolume(), 0.001f);
		idle(500);
		assertTrue(app.call("MediaService", "pause", none).ok);
		assertEquals(2, content(app.call("MediaService", "getPlayerStatus", none)));
		// The device clock also runs on while the calls themselves take their time.
		int position = (Integer) content(app.call("MediaService", "getCurrentPosition", none));
		assertTrue(position + "", position >= 500 && position < 1500);
		// Seeking past the 2000 ms length answers 602, while 1500 lies within it and reads back
		// exactly.
		AppDriver.Result beyond = app.call("MediaService", "seekTo", new JSONObject().put("position", 2001));
		assertEquals(602, beyond.json().getInt("result"));
		assertTrue(app.call("MediaService", "seekTo", new JSONObject().put("position", 1500)).ok);
		assertEquals(1500, content(app.call("MediaService", "getCurrentPosition", none)));

		// Playing the full path again runs the track to its end after 2000 ms; the page then
		// receives emap_audioended and the status becomes 3.
		app.call("MediaService", "play", path(tone));
		idle(2000);
		app.settle(50);
		assertTrue(app.pageScripts.get(app.pageScripts.size() - 1).contains("fireDocumentEvent('emap_audioended'"));
		assertEquals(3, content(app.call("MediaService", "getPlayerStatus", none)));

		assertTrue(app.call("MediaService", "stop", none).ok);
		// After stop there is nothing to pause, which answers 704, and an empty path is refused
		// with 504.
		assertEquals(704, app.call("MediaService", "pause", none).json().getInt("result"));
		AppDriver.Result empty = app.call("MediaService", "play", path(""));
		assertFalse(empty.ok);
		assertEquals(504, empty.json().getInt("result"));
	}

	private static MediaPlayer player(AppDriver app) throws Exception {
		Object service = ((EmapApplication) app.activity().getApplication()).getServiceLocator().getMediaService();
		// The service keeps its player in the private field mp, read by reflection so the shadow's
		// volume can be checked.
		Field f = MediaServiceImpl.class.getDeclaredField("mp");
		f.setAccessible(true);
		return (MediaPlayer) f.get(service);
	}

	/** Records what the service tells its listener. */
	static class Listener implements MediaService.MediaPlayListener {
		/**
		 * Entries are kept in call order, so the whole sequence can be compared as one string.
		 */
		final List<String> heard = new ArrayList<String>();

		public void onStartFail(int result) {
			heard.add("fail " + result);
		}

		public void onStartSuccess() {
			heard.add("start");
		}

		public void onCompletion() {
			heard.add("end");
		}

		public void onError(String error) {
			heard.add("error");
		}
	}

	@Test
	public void statusFollowsPlayPauseResumeEndAndStop() throws Exception {
		// setUp must run before the direct service plays, so the shadow player knows the WAV's
		// length.
		Device.setUp(RuntimeEnvironment.getApplication());
		MediaServiceImpl media = new MediaServiceImpl(RuntimeEnvironment.getApplication());
		Listener listener = new Listener();
		String tone = wav(dir.newFile("short.wav"), 300).getPath();

		// With no track loaded, play(null) reports 704 to onStartFail and the status stays none;
		// after a pause, play(null) resumes the track.
		media.play(null, listener);
		assertEquals(MediaService.A_STATE.none.ordinal(), media.getPlayerStatus());
		media.play(tone, listener);
		idle(100);
		media.pause();
		assertEquals(MediaService.A_STATE.paused.ordinal(), media.getPlayerStatus());
		media.play(null, listener);
		assertEquals(MediaService.A_STATE.playing.ordinal(), media.getPlayerStatus());
		// 100 ms were played before the pause, so 300 more pass the end of the 300 ms track, and
		// the position stays at its length.
		idle(300);
		assertEquals(MediaService.A_STATE.ended.ordinal(), media.getPlayerStatus());
		assertEquals(300, media.getCurrentPosition());
		// From ended, pause only marks it paused, so that play resumes the track from its start.
		media.pause();
		media.play(null, listener);
		assertEquals(MediaService.A_STATE.playing.ordinal(), media.getPlayerStatus());
		media.stop();
		assertEquals(MediaService.A_STATE.none.ordinal(), media.getPlayerStatus());
		assertEquals(0, media.getDuration());
		// A missing file reports 705. idle(0) runs what is queued on the main looper before the
		// recorded sequence is checked.
		media.play(dir.getRoot() + "/missing.wav", listener);
		idle(0);
		assertEquals("[fail 704, start, start, end, start, fail 705]", listener.heard.toString());
	}

	@Test
	public void seekNeedsATrackAndAPositionWithinIt() throws Exception {
		AppDriver app = new AppDriver();
		app.start();
		String tone = wav(dir.newFile("tone.wav"), 1000).getPath();
		JSONObject none = new JSONObject();
		// With no track, seeking answers 704, and a negative position answers 602. The track's own
		// 1000 ms length is accepted, so the upper bound is inclusive.
		assertEquals(704, app.call("MediaService", "seekTo", new JSONObject().put("position", 0)).json().getInt("result"));
		app.call("MediaService", "play", path(tone));
		assertEquals(602, app.call("MediaService", "seekTo", new JSONObject().put("position", -1)).json().getInt("result"));
		assertTrue(app.call("MediaService", "seekTo", new JSONObject().put("position", 1000)).ok);
		idle(1000);
		// Seeking an ended track leaves it paused there.
		assertTrue(app.call("MediaService", "seekTo", new JSONObject().put("position", 200)).ok);
		assertEquals(2, content(app.call("MediaService", "getPlayerStatus", none)));
		assertEquals(200, content(app.call("MediaService", "getCurrentPosition", none)));
	}
}
