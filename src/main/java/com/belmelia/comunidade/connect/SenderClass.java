package com.belmelia.comunidade.connect;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts a request body to a server address and returns the reply text. It never returns null: a
 * missing address or a failed connection gives a reply starting with "NO SERVERNOTFOUND", which
 * ReturnInfo reports as unsent. Each call uses its own connection, so it may be called from many
 * threads at once.
 */
public class SenderClass {
    private static final SenderClass instance = new SenderClass();

    public static SenderClass getInstance() {
        return instance;
    }

    public String send(String url, String body, String contentType) {
        if (url == null || url.isEmpty())
            return "NO SERVERNOTFOUND";
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1)
                    reply.write(buffer, 0, read);
                in.close();
            }
            return reply.toString("UTF-8");
        } catch (Exception e) {
            return "NO SERVERNOTFOUND " + e.getMessage();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
