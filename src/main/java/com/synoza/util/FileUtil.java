package com.synoza.util;

import android.content.Context;

import com.synoza.appdialog.ServerCallTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The app's folders below its files folder (app: the unpacked web app; download: packages not yet
 * applied; sync: files the page syncs; upload: files the page sends) and the file helpers the app
 * uses on them.
 */
public class FileUtil {
    public static final String LAZY_LOAD_LIST = "lazyload.txt";

    private final Context context;
    private List<String> lazyLoadQueue;

    public FileUtil(Context context) {
        this.context = context;
    }

    public File getDataDir() {
        return context.getFilesDir();
    }

    public File getAppDir() {
        return new File(getDataDir(), "app");
    }

    public File getDownloadDir() {
        return new File(getDataDir(), "download");
    }

    public File getSyncDir() {
        return new File(getDataDir(), "sync");
    }

    public File getUploadDirectory() {
        return new File(getDataDir(), "upload");
    }

    public void ensureDirs() {
        for (File dir : new File[] {getAppDir(), getDownloadDir(), getSyncDir(), getUploadDirectory()}) {
            dir.mkdirs();
        }
    }

    public long getAvailableSpace() {
        return getDataDir().getUsableSpace();
    }

    /** Deletes the packages in the download folder once they are applied. */
    public void markUnzipped() {
        for (String name : new String[] {"full.zip", "incremental.zip"}) {
            new File(getDownloadDir(), name).delete();
        }
    }

    /** Deletes a file of the sync folder; a name that leads outside of it is refused. */
    public void deleteFile(String name) {
        File file = new File(getSyncDir(), name);
        try {
            if (ServerCallTask.isInsideDirectory(file, getSyncDir())) {
                file.delete();
            }
        } catch (IOException e) {
            // a name that can't be resolved is not deleted
        }
    }

    public void clearSyncFolder() {
        delete(getSyncDir());
        getSyncDir().mkdirs();
    }

    public static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** 0 when both hashes are the same hex string (in any case), else non-zero. */
    public int compareHash(String expected, String actual) {
        return expected == null || actual == null ? -1 : expected.compareToIgnoreCase(actual);
    }

    /**
     * The files the package names in its lazy-load list that are not in the app folder yet; null
     * when the package has no such list.
     */
    public List<String> getLazyLoadQueue() {
        if (lazyLoadQueue == null) {
            prepareLazyLoad();
        }
        return lazyLoadQueue;
    }

    public void prepareLazyLoad() {
        File list = new File(getAppDir(), LAZY_LOAD_LIST);
        if (!list.exists()) {
            lazyLoadQueue = null;
            return;
        }
        List<String> queue = new ArrayList<>();
        for (String line : readFile(list.getPath()).split("\n")) {
            String path = line.trim();
            if (!path.isEmpty() && !new File(getAppDir(), new File(path).getName()).exists()) {
                queue.add(path);
            }
        }
        lazyLoadQueue = queue;
    }

    public String popLazyLoadPath() {
        return lazyLoadQueue == null || lazyLoadQueue.isEmpty() ? null : lazyLoadQueue.remove(0);
    }

    public void clearLazyLoadState() {
        lazyLoadQueue = null;
    }

    /** Unpacks the zip archive asset into targetDir. */
    public static void unpackArchive(Context context, String asset, File targetDir) throws IOException {
        try (InputStream in = context.getAssets().open(asset)) {
            unzip(in, targetDir);
        }
    }

    /** Unpacks zipFile into targetDir and returns the names of the files it wrote. */
    public static List<String> unzip(File zipFile, File targetDir) throws IOException {
        try (InputStream in = new FileInputStream(zipFile)) {
            return unzip(in, targetDir);
        }
    }

    private static List<String> unzip(InputStream in, File targetDir) throws IOException {
        List<String> names = new ArrayList<>();
        ZipInputStream zip = new ZipInputStream(in);
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            File file = new File(targetDir, entry.getName());
            if (!ServerCallTask.isInsideDirectory(file, targetDir)) {
                throw new IOException("Zip entry outside of the target folder: " + entry.getName());
            }
            if (entry.isDirectory()) {
                file.mkdirs();
                continue;
            }
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                copy(zip, out);
            }
            names.add(entry.getName());
        }
        return names;
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
            out.write(buffer, 0, count);
        }
    }

    /** The body of the connection's answer (of its error answer when it failed), as UTF-8. */
    public static String readResponse(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The text of a UTF-8 file; null when it can't be read. */
    public static String readFile(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    public static long getFolderSize(File dir) {
        long size = 0;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                size += child.isDirectory() ? getFolderSize(child) : child.length();
            }
        }
        return size;
    }

    public static void moveFile(String fromDir, String fromName, String toDir, String toName) {
        File target = new File(toDir, toName);
        target.getParentFile().mkdirs();
        new File(fromDir, fromName).renameTo(target);
    }

    /**
     * Sets element key of the config file to value, adding it when missing. Returns 1 when the
     * file changed, 0 when it already held that value or can't be written.
     */
    public static int writeInfoValue(File infoXml, String key, String value) {
        String xml = readFile(infoXml.getPath());
        if (xml == null) {
            return 0;
        }
        String escaped = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        Matcher matcher = Pattern.compile("<" + key + ">(.*?)</" + key + ">", Pattern.DOTALL).matcher(xml);
        String element = "<" + key + ">" + escaped + "</" + key + ">";
        if (matcher.find()) {
            if (matcher.group(1).equals(escaped)) {
                return 0;
            }
            xml = xml.substring(0, matcher.start()) + element + xml.substring(matcher.end());
        } else {
            int end = xml.lastIndexOf("</");
            xml = xml.substring(0, end) + "    " + element + "\n" + xml.substring(end);
        }
        try (OutputStream out = new FileOutputStream(infoXml)) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }
}
