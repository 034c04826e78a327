/*
 * Posts a form-encoded body to a URL and parses the reply as one JSON object; any I/O or parse
 * failure is caught and turned into an empty object, so callers get neither null nor an exception.
 */
package com.velvolia.lopi.watch2earn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

    // Sends params form-encoded in the body of a request with the given method; returns the reply as JSON, or an empty object when there is none.
    public JSONObject makeHttpRequest(String url, String method, HashMap<String, String> params) {
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                // The '&' goes only between pairs, so {a=1, b=x y} gives "a=1&b=x+y", since
                // URLEncoder writes a space as '+'; HashMap sets no order for the pairs.
                if (body.length() > 0) body.append('&');
                // A null value is sent as an empty field, as in "key=", rather than being left
                // out.
                body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Closing the stream finishes the body before the reply is read.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // For HTTP error statuses getInputStream throws IOException, so an error reply also
            // ends in an empty object.
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) reply.write(buf, 0, n);
            }
            // An empty body or a JSON array throws JSONException here, which also gives an empty
            // object.
            return new JSONObject(reply.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }
}
