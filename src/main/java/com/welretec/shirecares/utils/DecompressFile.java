package com.welretec.shirecares.utils;

import com.welretec.shirecares.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip archive into a folder.
 */
public class DecompressFile {

	/**
	 * Writes every entry of zipStream under folder, creating folders as the entries name them, and
	 * closes the stream.
	 */
	public void unzip(ZipInputStream zipStream, String folder) throws IOException {
		File root = new File(folder);
		byte[] buffer = new byte[Constants.BUFFER_SIZE];
		try {
			ZipEntry entry;
			while ((entry = zipStream.getNextEntry()) != null) {
				File target = new File(root, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(target);
				try {
					int read;
					while ((read = zipStream.read(buffer)) != -1)
						out.write(buffer, 0, read);
				} finally {
					out.close();
				}
				zipStream.closeEntry();
			}
		} finally {
			zipStream.close();
		}
	}
}
