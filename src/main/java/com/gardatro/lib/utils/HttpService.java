package com.gardatro.lib.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpService {
    // The user's own DataMall key; the app ships none.
    private static String accountKey = "";

    public static void setAccountKey(String key) {
        accountKey = key;
    }

    /**
     * GET from LTA DataMall with the AccountKey header.
     *
     * @return the body as UTF-8
     * @throws IOException on a network fault or any status other than 200
     */
    public static String doLTAGet(URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod("GET");
            conn.setRequestProperty("AccountKey", accountKey);
            conn.setRequestProperty("accept", "application/json");
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP response code " + code + " for " + url);
            }
            try (InputStream in = conn.getInputStream()) {
                return CocoUtils.readStream(in);
            }
        } finally {
            conn.disconnect();
        }
    }
}
