package com.melbevan.fordowners;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/**
 * Robolectric's ImageDecoder shadow misses the file-descriptor decoder that Android 14 and later
 * take for ImageDecoder.createSource(File) (it gained a length argument); this reads the file
 * through the stream decoder Robolectric has. Registered in robolectric.properties.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 34)
public class ShadowFileImageDecoder extends ShadowImageDecoder {

	@Implementation(minSdk = 34)
	protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
			ImageDecoder.Source source) throws IOException {
		return nCreate(new FileInputStream(fd), new byte[16 * 1024], preferAnimation, source);
	}
}
