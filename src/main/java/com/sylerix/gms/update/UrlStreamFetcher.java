/*
 * Opens a URL stream, trying up to three times back to back; a null or empty URL, or three
 * failures, return null.
 */
package com.sylerix.gms.update;

import android.text.TextUtils;

import java.io.InputStream;
import java.net.URL;

public class UrlStreamFetcher {
    private static final int MAX_TIMES_OF_FETCH_URL = 3;

    public InputStream fetchStreamWithRetry(String urlString) {
        int retry = 0;
        InputStream stream = null;
        if (!TextUtils.isEmpty(urlString)) {
            while (retry < MAX_TIMES_OF_FETCH_URL) {
                retry++;
                if ((stream = openUrlStream(urlString)) != null) {
                    break;
                }
            }
        }
        return stream;
    }

    /**
     * Any exception, including a malformed URL, is printed and gives null, which
     * fetchStreamWithRetry counts as a failed attempt.
     */
    public InputStream openUrlStream(String url) {
        InputStream stream = null;
        try {
            URL conn = new URL(url);
            stream = conn.openStream();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stream;
    }
}
