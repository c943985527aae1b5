package com.quarelio.mackenzie.gomaps.api;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the HTTP requests of the API calls to the server backend
 */
public class ServerRequest {

    /**
     * POST a JSON body to the server
     * @param url Address of the API call
     * @param body JSON body of the call
     * @param context Context of the calling activity
     * @return The server's JSON answer with its HTTP code as "status_code", or null when the
     * server can't be reached
     */
    public JSONObject postRequest(String url, JSONObject body, Context context) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            ArrayList<String> response = readResponse(connection);
            // Also ends in null when the body isn't a JSON object, such as the empty body of a 404
            // sent without content.
            JSONObject res = new JSONObject(response.get(1));
            // The code is stored as a string, e.g. "200", not as a number.
            res.put("status_code", response.get(0));
            return res;
        } catch (IOException | JSONException e) {
            Log.e("Request error", "" + e);
            return null;
        }
    }

    /**
     * GET from the server
     * @param url Address of the API call
     * @param context Context of the calling activity
     * @return The HTTP code at index 0 and the body at index 1, or null when the server can't
     * be reached
     */
    public ArrayList<String> getRequest(String url, Context context) {
        try {
            return readResponse((HttpURLConnection) new URL(url).openConnection());
        } catch (IOException e) {
            Log.e("Request error", "" + e);
            return null;
        }
    }

    private ArrayList<String> readResponse(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        // getInputStream throws for codes of 400 and up, so their body is read from the error
        // stream, which is null when there is none.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        ArrayList<String> response = new ArrayList<>();
        response.add(String.valueOf(code));
        // A missing body is read as an empty stream, so index 1 holds "".
        try (Scanner scanner = new Scanner(in != null ? in : new ByteArrayInputStream(new byte[0]),
                "UTF-8").useDelimiter("\\A")) {
            response.add(scanner.hasNext() ? scanner.next() : "");
        }
        connection.disconnect();
        return response;
    }
}
