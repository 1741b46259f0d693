/*
 * Fetches the server's record of received requests over HTTP and filters it, and sends raw calls
 * to the server. requests and last fetch the full record on every call, so each reflects
 * everything received up to that moment.
 */
package com.tormetia;

import com.tormetia.standin.ManagementServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads what the server stand-in received, and makes the operator calls a console would.
 */
public class ServerLog {

    /** The requests received with this method and path, oldest first. */
    public static List<JSONObject> requests(ManagementServer server, String method, String path) throws Exception {
        // Each entry must match the method exactly and the path only as a prefix, so "/upload/"
        // matches every upload path.
        JSONArray all = new JSONArray(call(server, "GET", "/standin/requests", null));
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject request = all.getJSONObject(i);
            if (request.getString("method").equals(method) && request.getString("path").startsWith(path)) {
                found.add(request);
            }
        }
        return found;
    }

    public static JSONObject last(ManagementServer server, String method, String path) throws Exception {
        List<JSONObject> found = requests(server, method, path);
        // Returns null when nothing matches, so a caller chaining getString then fails with a
        // NullPointerException.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    public static String call(ManagementServer server, String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes("UTF-8"));
        }
        // Status codes of 400 and above are read from the error stream, so a failing call returns
        // its body instead of throwing.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new String(in.readAllBytes(), "UTF-8");
    }
}
