package com.drasano.emojipoptw.utils;

import com.drasano.emojipoptw.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stream and network helpers. The network calls block, so they belong on background threads.
 */
public class Tools {
    private static final int TIMEOUT_MS = 3000;

    /** Reads the whole stream as UTF-8. */
    public static String convertStreamToString(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** True when the game server's root answers with a status below 400. */
    public static boolean connectedToNetwork() {
        try {
            HttpURLConnection conn = open(Config.PROTOCOL + "://" + Config.ENDPOINT + "/");
            try {
                return conn.getResponseCode() < 400;
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            return false;
        }
    }

    /** The game server's short link for url, or url itself when that fails or comes back empty. */
    public static String shortenURL(String url) {
        try {
            HttpURLConnection conn = open(Config.PROTOCOL + "://" + Config.ENDPOINT + "/"
                    + Config.SHORTEN_EP + "?url=" + URLEncoder.encode(url, "UTF-8"));
            try (InputStream in = conn.getInputStream()) {
                String shortUrl = convertStreamToString(in).trim();
                return shortUrl.isEmpty() ? url : shortUrl;
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            return url;
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        return conn;
    }
}
