package com.valmevan.lestorage.utils;

import android.webkit.MimeTypeMap;

import java.net.URLConnection;
import java.util.Locale;

public class MIMETypeUtils {

    /**
     * The MIME type for a file name's extension; any type when it is unknown.
     */
    public static String getMIMEType(String fileName) {
        if (fileName == null) {
            return "*/*";
        }
        int dot = fileName.lastIndexOf('.');
        String type = null;
        // Names with no dot or with a trailing dot, such as "notes.", skip the extension lookup
        // and go straight to the name-based guess.
        if (dot >= 0 && dot < fileName.length() - 1) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.ROOT));
        }
        if (type == null) {
            type = URLConnection.guessContentTypeFromName(fileName);
        }
        return type == null ? "*/*" : type;
    }
}
