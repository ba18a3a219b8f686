package com.zenrenor.codingcontest.cc20140307.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BuildUploadArchive {

	public static void main(String... args) throws Exception {
		Properties prop = new Properties();
		prop.load(new FileInputStream("cc20140307.properties"));
		// A system property wins over the properties file, which wins over the current directory.
		String basedir = System.getProperty("basedir", prop.getProperty("basedir", "."));
		String participant = System.getProperty("participant", prop.getProperty("participant"));
		// If participant is set nowhere, untaint fails on null before any file is created.
		String archiveName = basedir + File.separator + "upload-" + untaint(participant) + ".zip";
		FileOutputStream fos = new FileOutputStream(archiveName);
		ZipOutputStream zos = new ZipOutputStream(fos);
		add(new File(basedir), new File(basedir), zos);
		zos.close();
	}

	private static void add(File basedir, File file, ZipOutputStream zos) throws IOException {
		if (file.isDirectory()) {
			if (shouldAddDirectory(basedir, file)) {
				addDirectory(basedir, file, zos);
			}
		} else {
			if (shouldAddFile(basedir, file)) {
				addFile(basedir, file, zos);
			}
		}
	}

	private static boolean shouldAddDirectory(File basedir, File file) {
		boolean result = true; 
		result = result && !"META-INF".equals(file.getName());
		return result;
	}

	private static boolean shouldAddFile(File basedir, File file) {
		boolean result = true; 
		// Skips earlier archives, including the one being written, so the zip never packs itself
		// or stale uploads.
		result = result && !file.getName().matches("upload-.*\\.zip");
		result = result && !"build-upload-archive.jar".equals(file.getName());
		return result;
	}

	private static void addDirectory(File basedir, File file, ZipOutputStream zos) throws IOException {
		// The root itself gets no entry, so archive names never start with the basedir name.
		if (!basedir.equals(file)) {
			String name = file.getAbsolutePath().replace("\\", "/");
			if (!name.isEmpty()) {
				if (!name.endsWith("/")) {
					name += "/";
				}
				// The entry name is the path relative to basedir, so "+ 1" drops the separator
				// after it; e.g. basedir "/w" and "/w/src" give "src/". A trailing "/" marks the
				// entry as a directory.
				ZipEntry entry = new ZipEntry(name.substring(basedir.getAbsolutePath().length() + 1));
				entry.setTime(file.lastModified());
				zos.putNextEntry(entry);
				zos.closeEntry();
			}
		}
		// listFiles returns null if the directory cannot be read, which fails this loop.
		for (File nestedFile : file.listFiles()) {
			add(basedir, nestedFile, zos);
		}
	}

	private static void addFile(File basedir, File file, ZipOutputStream zos) throws IOException, FileNotFoundException {
		BufferedInputStream in = null; 
		try {
			ZipEntry entry = new ZipEntry(file.getAbsolutePath().replace("\\", "/").substring(basedir.getAbsolutePath().length() + 1));
			entry.setTime(file.lastModified());
			zos.putNextEntry(entry);
			in = new BufferedInputStream(new FileInputStream(file));
			copyContent(in, zos);
			zos.closeEntry();
		} finally {
			if (in != null) {
				in.close(); 
			}
		}
	}

	private static void copyContent(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192]; 
		int count = in.read(buffer);
		// read returns -1 only at end of stream; a count of 0 writes nothing and the loop reads
		// again.
		while (count >= 0) {
			out.write(buffer, 0, count);
			count = in.read(buffer); 
		}
	}
	
	// Transliterates umlauts and replaces any remaining characters unsafe for file names with '_'
	private static String untaint(String value) {
		value = value.replaceAll("\u00f6", "oe");
		value = value.replaceAll("\u00e4", "ae");
		value = value.replaceAll("\u00fc", "ue");
		value = value.replaceAll("\u00d6", "Oe");
		value = value.replaceAll("\u00c4", "Ae");
		value = value.replaceAll("\u00dc", "Ue");
		value = value.replaceAll("\u00df", "sz");
		// Runs after transliteration so umlauts keep a readable form; each run of other characters
		// becomes one '_'.
		value = value.replaceAll("[^0-9a-zA-Z_-]+", "_");
		return value;
	}
	
}
