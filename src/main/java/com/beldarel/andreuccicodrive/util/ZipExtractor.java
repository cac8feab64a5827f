/*
 * Unpacks every entry of a zip file into a target directory, in the archive's entry order. Each
 * entry's resolved path must lie inside the target, missing parent folders are created, and file
 * bytes are copied through StreamUtils. The first failure stops extraction and leaves entries
 * already written in place.
 */
package com.beldarel.andreuccicodrive.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipExtractor {
	public static void extractAll(String filePath, String targetDir) throws IOException {

		ZipFile zipFile = new ZipFile(filePath);
		try {
			String name = zipFile.getName();
			name = name.substring(0, name.lastIndexOf("."));

			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				extractEntry(zipFile, entry, targetDir);
			}
		} finally {
			// Closing in finally releases the archive even when an entry throws.
			zipFile.close();
		}
	}

	private static void extractEntry(ZipFile zipFile, ZipEntry e, String targetDir) throws IOException {
		// Reject entries that would resolve outside the target directory
		File tf = new File(targetDir, e.getName());
		// An entry like "../x", or one in a sibling folder whose name begins with targetDir's, fails
		// this test against targetDir's own canonical path and a separator.
		if (!tf.getCanonicalPath().startsWith(new File(targetDir).getCanonicalPath() + File.separator)) {
			throw new IOException("Invalid zip file");
		}
		// With target /data/x, the entry "maps/a.bin" resolves to /data/x/maps/a.bin and passes;
		// an entry that resolves to the target itself fails, because its path lacks the trailing
		// separator.
		if (e.isDirectory()) {
			ensureDirectory(new File(targetDir, e.getName()));
		} else {
			File target = new File(targetDir, e.getName());
			// An archive need not list directory entries before its files, so a missing parent is
			// created here.
			if (!target.getParentFile().exists()) {
				ensureDirectory(target.getParentFile());
			}
			Log.v("ZIP E", "Extracting: " + e);
			InputStream input = zipFile.getInputStream(e);
			input = new BufferedInputStream(input);
			// FileOutputStream truncates any existing file at the target path.
			OutputStream output = new BufferedOutputStream(new FileOutputStream (target));
			try {
				StreamUtils.copyStream(input, output);
			} finally {
				output.close();
				input.close();
			}
		}
	}

	private static void ensureDirectory(File targ) {
		if (targ.exists())
			return;
		Log.v("ZIP E", "Creating dir " + targ.getName());
		if (!targ.mkdirs()) {
			throw new RuntimeException("Can not create dir " + targ);
		}
	}

}
