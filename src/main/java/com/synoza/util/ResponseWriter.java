package com.synoza.util;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Writes a server answer into a DownloadInfo. The answer is XML: a root element named rootName
 * whose child elements (status, type, url, size, sha1, skip, page, script) carry the values.
 */
public final class ResponseWriter {
    private ResponseWriter() {
    }

    public static void write(DownloadInfo sink, InputStream in, String rootName) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, rootName);
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String key = parser.getName();
            sink.set(key, parser.nextText().trim());
        }
        parser.require(XmlPullParser.END_TAG, null, rootName);
    }
}
