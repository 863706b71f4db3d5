/*
 * Reads an app package's settings from a flat XML file into a string map, either from a folder or
 * from the zip asset bundled with the app. Both loaders feed parse, which stores each element's
 * trimmed text under its tag name; getters return those strings, and the numeric ones convert them
 * to Long. A read or parse failure makes the loader return null instead of a partial config.
 */
package com.synoza.util;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The configuration of an app package: info.xml, one element per setting, such as
 * {@code <info><app>samplelodge</app><date>20261201000000</date>...</info>}.
 */
public class AppConfig {
    public static final String FILE_NAME = "info.xml";

    /**
     * Tag name to trimmed text; an element that appears twice keeps its last value.
     */
    private final Map<String, String> values = new HashMap<>();

    /** The config in folder dir, or null when it has none or it can't be read. */
    public static AppConfig load(Context context, File dir) {
        // Same as the three-argument load with fileName null.
        return load(context, dir, null);
    }

    /** The config file fileName (info.xml when null) in folder dir, or null. */
    public static AppConfig load(Context context, File dir, String fileName) {
        // try-with-resources closes the stream even when parsing throws.
        try (InputStream in = new FileInputStream(new File(dir, fileName != null ? fileName : FILE_NAME))) {
            return parse(in);
        } catch (IOException | XmlPullParserException e) {
            // A missing file arrives here as FileNotFoundException, an IOException, so it also
            // yields null.
            return null;
        }
    }

    /** The config of the package bundled with the app (asset "app"), or null. */
    public static AppConfig loadCached(Context context) {
        try (ZipInputStream zip = new ZipInputStream(context.getAssets().open("app"))) {
            // Scans entries in order for one named exactly info.xml; a copy in a subfolder has a
            // longer entry name and is not matched.
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (entry.getName().equals(FILE_NAME)) {
                    // The parser reads straight from the zip stream, whose reads end at the end of
                    // the current entry.
                    return parse(zip);
                }
            }
        } catch (IOException | XmlPullParserException e) {
            return null;
        }
        // Reached when the asset holds no info.xml entry.
        return null;
    }

    private static AppConfig parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        AppConfig config = new AppConfig();
        String key = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                // Example: in <info><app>x</app></info> the whitespace after <info> is skipped,
                // app gets x, and any text after </app> is ignored because the end tag reset the
                // key.
                key = parser.getName();
            } else if (event == XmlPullParser.TEXT && key != null && !parser.isWhitespace()) {
                config.values.put(key, parser.getText().trim());
            } else if (event == XmlPullParser.END_TAG) {
                key = null;
            }
        }
        return config;
    }

    private Long getLong(String key) {
        try {
            // A missing key or non-numeric text both give null: "30" gives 30, "30 min" gives
            // null.
            return values.containsKey(key) ? Long.valueOf(values.get(key)) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getAppId() {
        return values.get("app");
    }

    public String getUuid() {
        return values.get("uuid");
    }

    public String getUser() {
        return values.get("user");
    }

    /** The package's date, yyyyMMddHHmmss. */
    public String getPackageDate() {
        return values.get("date");
    }

    /** The version of the full package this one is built on. */
    public String getFull() {
        return values.get("full");
    }

    public String getVersion() {
        return values.get("version");
    }

    public String getBaseHost() {
        return values.get("baseHost");
    }

    public String getBasePath() {
        return values.get("basePath");
    }

    public String getAppPath() {
        return values.get("appPath");
    }

    public String getAppFile() {
        return values.get("appFile");
    }

    public String getChatPath() {
        return values.get("chatPath");
    }

    public String getSocketHost() {
        return values.get("socketHost");
    }

    public String getOtpSecret() {
        return values.get("otpSecret");
    }

    public String getLazyLoad() {
        return values.get("lazyLoad");
    }

    public String getReadAction() {
        return values.get("readAction");
    }

    public String getReplyAction() {
        return values.get("replyAction");
    }

    public String getConversationRequest() {
        return values.get("conversationRequest");
    }

    public String getSyncCheckMode() {
        return values.get("syncCheckMode");
    }

    public Long getSyncCheckMinutes() {
        return getLong("syncCheckMinutes");
    }

    public Long getSyncIntervalMinutes() {
        return getLong("syncIntervalMinutes");
    }

    public Long getWakeupMinutes() {
        return getLong("wakeupMinutes");
    }

    public Long getMaxDownloadBytes() {
        return getLong("maxDownloadBytes");
    }

    public Long getSmallDownloadLimit() {
        return getLong("smallDownloadLimit");
    }

    public Long getLargeDownloadLimit() {
        return getLong("largeDownloadLimit");
    }
}
