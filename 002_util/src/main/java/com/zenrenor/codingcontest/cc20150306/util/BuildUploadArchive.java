package com.zenrenor.codingcontest.cc20150306.util;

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

        Properties properties = new Properties();
        properties.load(new FileInputStream("kcc2015.properties"));

        // System properties take precedence over the values in kcc2015.properties
        String basedir = System.getProperty("basedir", properties.getProperty("basedir", "."));
        String participant = System.getProperty("participant", properties.getProperty("participant"));

        String archiveName = basedir + File.separator + "upload-" + untaint(participant) + ".zip";

        FileOutputStream fos = new FileOutputStream(archiveName);
        ZipOutputStream out = new ZipOutputStream(fos);

        add(new File(basedir), new File(basedir), out);

        out.close();
    }

    private static void add(File basedir, File file, ZipOutputStream out) throws IOException {
        if (file.isDirectory()) {
            if (shouldAddDirectory(basedir, file)) {
                addDirectory(basedir, file, out);
            }
        } else {
            if (shouldAddFile(basedir, file)) {
                addFile(basedir, file, out);
            }
        }
    }

    private static boolean shouldAddDirectory(File basedir, File file) {
        return !"META-INF".equals(file.getName());
    }

    private static boolean shouldAddFile(File basedir, File file) {
        if (file.getName().matches("upload-.*\\.zip")) {
            return false;
        }
        if ("build-upload-archive.jar".equals(file.getName())) {
            return false;
        }
        return true;
    }

    private static void addDirectory(File basedir, File file, ZipOutputStream out) throws IOException {
        if (!basedir.equals(file)) {
            String name = file.getAbsolutePath().replace("\\", "/");
            if (!name.isEmpty()) {
                if (!name.endsWith("/")) {
                    name = name + "/";
                }
                ZipEntry zipEntry = new ZipEntry(name.substring(basedir.getAbsolutePath().length() + 1));
                zipEntry.setTime(file.lastModified());
                out.putNextEntry(zipEntry);
                // kein Directory Inhalt -> kein writeEntry()
                out.closeEntry();
            }
        }

        for (File nestedFile : file.listFiles()) {
            add(basedir, nestedFile, out);
        }
    }

    private static void addFile(File basedir, File file, ZipOutputStream out) throws IOException, FileNotFoundException {
        BufferedInputStream in = null;

        try {
            ZipEntry zipEntry = new ZipEntry(file.getAbsolutePath().replace("\\", "/").substring(basedir.getAbsolutePath().length() + 1));
            zipEntry.setTime(file.lastModified());
            out.putNextEntry(zipEntry);
            in = new BufferedInputStream(new FileInputStream(file));
            copyContent(in, out);
            out.closeEntry();
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    private static void copyContent(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count = in.read(buffer);
        while (count >= 0) {
            out.write(buffer, 0, count);
            count = in.read(buffer);
        }
    }

    private static String untaint(String string) {
        string = string.replaceAll("\u00f6", "oe");
        string = string.replaceAll("\u00e4", "ae");
        string = string.replaceAll("\u00fc", "ue");
        string = string.replaceAll("\u00d6", "Oe");
        string = string.replaceAll("\u00c4", "Ae");
        string = string.replaceAll("\u00dc", "Ue");
        string = string.replaceAll("\u00df", "sz");
        string = string.replaceAll("[^0-9a-zA-Z_-]+", "_");
        return string;
    }


}
