/*
 * Checks the media service's image work: reading image metadata, resizing, copying a photo into
 * the media store, and trimming, rotating and masking image files. The bridge test goes through a
 * started app and reads result codes and paths from the JSON the page would get. The second test
 * calls MediaServiceImpl directly and measures the files it returns. Inputs are blank RGB images
 * written to a temporary folder, and every output is checked by reading its pixel size back with
 * ImageIO.
 */
package com.melbevan.fordowners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.melbevan.fordowners.core.service.impl.MediaServiceImpl;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class ImageJobsTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private File image(String name, int width, int height) throws Exception {
		File file = dir.newFile(name);
		// The format name is the file name's last three letters, so names must end in a
		// three-letter ImageIO format such as jpg or png.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), name.substring(name.length() - 3), file);
		return file;
	}

	/** Width x height of an image file, as read back from it. */
	private static String size(File file) throws Exception {
		BufferedImage read = ImageIO.read(file);
		return read.getWidth() + "x" + read.getHeight();
	}

	private static File fileOf(AppDriver.Result r) throws Exception {
		return new File(Uri.parse(r.json().getJSONObject("content").getString("path")).getPath());
	}

	@Test
	public void metaTransformsAndAlbumThroughTheBridge() throws Exception {
		AppDriver app = new AppDriver();
		app.start();
		File jpeg = image("car.jpg", 40, 30);

		JSONObject meta = app.call("MediaService", "getImageMeta", new JSONObject().put("path", jpeg.getPath()))
				.json().getJSONObject("content");
		// size and lastModifiedTime must equal the file's own values, while width and height come
		// from the decoded image.
		assertEquals(jpeg.length(), meta.getLong("size"));
		assertEquals(jpeg.lastModified(), meta.getLong("lastModifiedTime"));
		assertEquals(40, meta.getInt("width"));
		assertEquals(30, meta.getInt("height"));
		// A missing file answers 505 from getImageMeta, while the same case in resizeImage answers
		// 503.
		AppDriver.Result missing = app.call("MediaService", "getImageMeta", new JSONObject().put("path", jpeg + ".gone"));
		assertEquals(505, missing.json().getInt("result"));

		AppDriver.Result resized = app.call("MediaService", "resizeImage",
				new JSONObject().put("path", "file://" + jpeg).put("width", 20).put("height", 10));
		assertEquals(0, resized.json().getInt("result"));
		assertEquals("20x10", size(fileOf(resized)));
		assertEquals(503, app.call("MediaService", "resizeImage", new JSONObject().put("path", jpeg + ".gone")
				.put("width", 20).put("height", 10)).json().getInt("result"));

		assertTrue(app.call("MediaService", "photoToAlbum", new JSONObject().put("photoFile", jpeg.getPath())).ok);
		// A successful copy inserts one row under the external images URI, with the file's name as
		// display name, and deletes nothing.
		ShadowContentResolver.InsertStatement insert = shadowOf(app.activity().getContentResolver()).getInsertStatements().get(0);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
		assertEquals("car.jpg", insert.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
		assertTrue(shadowOf(app.activity().getContentResolver()).getDeleteStatements().isEmpty());
		// A missing photo file gives a non-ok status and result 504.
		AppDriver.Result gone = app.call("MediaService", "photoToAlbum", new JSONObject().put("photoFile", jpeg + ".gone"));
		assertFalse(gone.ok);
		assertEquals(504, gone.json().getInt("result"));
		// A folder is there, but the media store cannot open it as an image.
		assertEquals(503, app.call("MediaService", "photoToAlbum", new JSONObject().put("photoFile", dir.getRoot().getPath()))
				.json().getInt("result"));
		// A media store that takes the entry but cannot open it to write the image, as when storage is full.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues values) { return Uri.withAppendedPath(uri, "1"); }
			public int delete(Uri uri, String where, String[] args) { return 1; }
			public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
		});
		assertEquals(503, app.call("MediaService", "photoToAlbum", new JSONObject().put("photoFile", jpeg.getPath()))
				.json().getInt("result"));
	}

	@Test
	public void transformsSizeTheirOutputFromTheInput() throws Exception {
		MediaServiceImpl media = new MediaServiceImpl(RuntimeEnvironment.getApplication());
		File photo = image("photo.png", 40, 30);
		File mask = image("mask.png", 25, 20);

		// The same 10x5 region starting at 35 does not fit in the 40-pixel-wide photo, and then
		// trimImageFile returns null instead of a file.
		assertEquals("10x5", size(media.trimImageFile(photo, 3, 2, 10, 5)));
		assertEquals(null, media.trimImageFile(photo, 35, 0, 10, 5));
		// A 90 degree turn swaps width and height, while 180 degrees keeps them.
		assertEquals("30x40", size(media.rotateImageFile(photo, 90)));
		assertEquals("40x30", size(media.rotateImageFile(photo, 180)));
		// The mask sets the output's size, whatever the photo is scaled to.
		assertEquals("25x20", size(media.maskImageFile(photo, mask, 0, 0, 80, -1)));
		// With -1 in both of the last two arguments no file is made and null comes back.
		assertEquals(null, media.maskImageFile(photo, mask, 0, 0, -1, -1));
	}
}
