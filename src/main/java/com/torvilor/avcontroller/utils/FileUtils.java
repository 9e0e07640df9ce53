package com.torvilor.avcontroller.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File helpers. Text is read and written as UTF-8. mkdirs, writeText, isExists, minifyString, copy
 * and delete never throw: failures are logged and reported by the return value where there is one.
 */
public class FileUtils {

    private static Logger LOG = LoggerFactory.getLogger(FileUtils.class);

    /** Longest name makeShortenFileName returns. */
    private static final int MAX_FILE_NAME = 100;

    public static boolean mkdirs(String path) {
        File f = new File(path);
        return f.isDirectory() || f.mkdirs();
    }

    /** Writes text to path (appending if append), creating missing parent directories. Returns false on failure. */
    public static boolean writeText(String path, String text, boolean append) {
        File f = new File(path);
        if (f.getParentFile() != null) {
            f.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(f, append)) {
            out.write((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            LOG.error("writeText failed: {}", path, e);
            return false;
        }
    }

    public static boolean isExists(String path) {
        return path != null && !path.isEmpty() && new File(path).exists();
    }

    /** The first 16 bytes of the file as ISO-8859-1 text (fewer for a shorter file), e.g. to see a file's format marker. */
    public static String readHeader(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            return new String(in.readNBytes(16), StandardCharsets.ISO_8859_1);
        }
    }

    /** The first max characters of s; null stays null. */
    public static String minifyString(String s, int max) {
        return s == null || s.length() <= max ? s : s.substring(0, max);
    }

    /** Copies a file, replacing the target and creating its parent directories. Returns false on failure. */
    public static boolean copy(String from, String to) {
        try {
            File target = new File(to);
            if (target.getParentFile() != null) {
                target.getParentFile().mkdirs();
            }
            Files.copy(new File(from).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            LOG.error("copy failed: {} -> {}", from, to, e);
            return false;
        }
    }

    /** Deletes a file, or a directory with its content (links are removed, not followed). False if nothing was deleted. */
    public static boolean delete(String path) {
        return isExists(path) && deleteFile(new File(path));
    }

    private static boolean deleteFile(File f) {
        File[] children = Files.isSymbolicLink(f.toPath()) ? null : f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteFile(c);
            }
        }
        return f.delete();
    }

    /** Zips the given files under their given relative paths (directories with their content); missing files and repeated names are skipped. */
    public static void createZipFile(String zipFile, List<String> files) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (String name : new LinkedHashSet<>(files)) {
                addToZip(zip, new File(name), name.replace('\\', '/'));
            }
        }
    }

    /** Zips the content of a directory, with entry names relative to it. */
    public static void createZipFile(String zipFile, String dir) throws IOException {
        File[] children = new File(dir).listFiles();
        if (children == null) {
            throw new IOException("not a directory: " + dir);
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File c : children) {
                addToZip(zip, c, c.getName());
            }
        }
    }

    private static void addToZip(ZipOutputStream zip, File f, String name) throws IOException {
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            for (File c : children == null ? new File[0] : children) {
                addToZip(zip, c, name.replaceAll("/+$", "") + "/" + c.getName());
            }
        } else if (f.isFile()) {
            zip.putNextEntry(new ZipEntry(name));
            Files.copy(f.toPath(), zip);
            zip.closeEntry();
        } else {
            LOG.warn("createZipFile: skip missing file {}", name);
        }
    }

    /** Deletes the directory if present and creates it empty. */
    public static void createOrReplaceDirectory(String dir) throws IOException {
        delete(dir);
        createNewDirectory(dir);
    }

    /** Extracts a zip into dir; an entry that would land outside dir fails the whole call. */
    public static void unZip(String zipFile, String dir) throws IOException {
        File base = new File(dir).getCanonicalFile();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                File f = new File(base, e.getName()).getCanonicalFile();
                if (!f.toPath().startsWith(base.toPath())) {
                    throw new IOException("zip entry outside target: " + e.getName());
                }
                if (e.isDirectory()) {
                    Files.createDirectories(f.toPath());
                } else {
                    Files.createDirectories(f.getParentFile().toPath());
                    Files.copy(zip, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    public static String readText(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Creates the directory and any missing parents; an existing directory is kept as it is. */
    public static void createNewDirectory(String dir) throws IOException {
        Files.createDirectories(new File(dir).toPath());
    }

    /** Lower-case hex MD5 of the file content. */
    public static String getFileMD5(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                md.update(buf, 0, n);
            }
            return HexFormat.of().formatHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getFileMD5(String path) throws IOException {
        return getFileMD5(new File(path));
    }

    /** Names longer than 100 characters keep their first and last 50, so a trailing timestamp survives. */
    public static String makeShortenFileName(String name) {
        if (name == null || name.length() <= MAX_FILE_NAME) {
            return name;
        }
        return name.substring(0, MAX_FILE_NAME / 2) + name.substring(name.length() - MAX_FILE_NAME / 2);
    }
}
