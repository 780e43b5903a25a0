package com.zenletia.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers used by the caches.
 */
public class FileUtil {
	private static final int BUFFER_SIZE = 8192;
	
	/**
	 * Copy the bytes of source into target through a buffer.
	 * The source is opened first, so a missing source leaves no target behind.
	 * @param source File to read.
	 * @param target File to write. Replaced if it exists.
	 * @throws IOException
	 */
	public static void customBufferStreamCopy(File source, File target) throws IOException {
		try (InputStream in = new BufferedInputStream(new FileInputStream(source));
				OutputStream out = new BufferedOutputStream(new FileOutputStream(target))) {
			byte[] buffer = new byte[BUFFER_SIZE];
			int read;
			// read() may fill only part of the buffer, so only the first read bytes are written.
			// -1 marks the end of the source.
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		}
	}
	
	/**
	 * Get the total bytes of the files in the folder and its subfolders.
	 * @param folder
	 * @return Total size in bytes. 0 if the folder can't be listed.
	 */
	public static long getFolderSize(File folder) {
		long size = 0;
		File[] files = folder.listFiles();
		// listFiles() also returns null for a plain file, so passing a file here gives 0, not its
		// length.
		if (files == null) {
			return 0;
		}
		for (File file : files) {
			size += file.isDirectory() ? getFolderSize(file) : file.length();
		}
		return size;
	}
}
