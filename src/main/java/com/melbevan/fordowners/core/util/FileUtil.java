/*
 * Static helpers built on one private copy routine that streams an InputStream into a file through
 * an 8 KB buffer; asset copy, unzip and directory copy all end in it. compress and decompress work
 * wholly in memory on byte arrays. Methods that write files make the parent directories first, and
 * each stream opened on a file is closed in a finally block.
 */
package com.melbevan.fordowners.core.util;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers for installing apps (asset copy, unzip, directory copy and delete) and the GZIP
 * body format that compressed server requests and answers use.
 */
public class FileUtil {

	public static void copyAssetFile(Context context, String assetName, String destDir, String destName)
			throws IOException {
		new File(destDir).mkdirs();
		InputStream in = context.getAssets().open(assetName);
		try {
			copy(in, new File(destDir, destName));
		} finally {
			in.close();
		}
	}

	/**
	 * Unpacks every entry of the zip file under destDir; an entry that would land outside destDir
	 * fails the whole unzip.
	 */
	public static void unzipFile(String zipFile, String destDir) throws IOException {
		File dest = new File(destDir);
		dest.mkdirs();
		// The trailing separator means a sibling such as destDir2 does not pass the prefix test
		// below.
		String root = dest.getCanonicalPath() + File.separator;
		ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
		try {
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				File target = new File(dest, entry.getName());
				// Canonical form resolves dot-dot parts; for example, entry ../x under /data/app
				// resolves to /data/x, which lacks the /data/app/ prefix and stops the unzip,
				// leaving files already written in place.
				if (!target.getCanonicalPath().startsWith(root)) {
					throw new IOException("zip entry outside the target: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					target.getParentFile().mkdirs();
					// copy reads zin only to the end of the current entry, since ZipInputStream
					// reports end of stream at each entry's end.
					copy(zin, target);
				}
			}
		} finally {
			zin.close();
		}
	}

	/**
	 * Deletes a file, or a directory with all it holds; true when nothing of it is left.
	 */
	public static boolean delFileRecursively(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delFileRecursively(child);
			}
		}
		// The exists check turns a failed delete of an already absent file into success; a child
		// that could not be deleted leaves its directory non-empty, so that delete fails and false
		// is returned.
		return file.delete() || !file.exists();
	}

	/**
	 * Copies the content of src into target, overwriting files of the same name.
	 */
	public static boolean copyOrCoverDirectory(File src, File target) {
		try {
			// An IOException part way leaves the files copied so far in place and returns false.
			copyTree(src, target);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static byte[] compress(byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(bytes);
		gzip.write(data);
		// close writes the GZIP trailer, so the bytes are complete only after it.
		gzip.close();
		return bytes.toByteArray();
	}

	public static byte[] decompress(byte[] data) throws IOException {
		GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = gzip.read(buffer)) > 0) {
			bytes.write(buffer, 0, n);
		}
		gzip.close();
		return bytes.toByteArray();
	}

	/**
	 * The usual extension for a MIME type, without the dot, or null when none is known.
	 */
	public static String getFileExtByMime(String mimeType) {
		// Parameters after a semicolon are dropped; for example, text/html; charset=utf-8 becomes
		// text/html before the lookup.
		int semicolon = mimeType.indexOf(';');
		String type = (semicolon < 0 ? mimeType : mimeType.substring(0, semicolon)).trim();
		return MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
	}

	private static void copyTree(File src, File target) throws IOException {
		if (src.isDirectory()) {
			target.mkdirs();
			String[] names = src.list();
			for (String name : names) {
				copyTree(new File(src, name), new File(target, name));
			}
		} else {
			InputStream in = new FileInputStream(src);
			try {
				copy(in, target);
			} finally {
				in.close();
			}
		}
	}

	private static void copy(InputStream in, File target) throws IOException {
		OutputStream out = new FileOutputStream(target);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
	}
}
