/*
 * Copies an input stream to an output stream in 4 KB chunks until end of stream and leaves both
 * streams open and unflushed for the caller.
 */
package com.beldarel.andreuccicodrive.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

	public static void copyStream(InputStream input, OutputStream output)
			throws IOException {

		byte[] buffer = new byte[4096];
		int len;
		while ((len = input.read(buffer)) > -1) {
			output.write(buffer, 0, len);
		}
	}

}
