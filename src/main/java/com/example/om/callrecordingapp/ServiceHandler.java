/*
 * Fetches a URL and returns the whole response body as one string, or null when the request fails.
 */
package com.example.om.callrecordingapp;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class ServiceHandler {

    public static final int GET = 1;

    public String makeServiceCall(String url, int method) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Only GET is recognised; any other method value sends POST.
            connection.setRequestMethod(method == GET ? "GET" : "POST");
            // The \A delimiter matches only at the start of input, so the next token is the entire
            // body. An empty body gives an empty string.
            Scanner body = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            try {
                return body.hasNext() ? body.next() : "";
            } finally {
                body.close();
            }
        } catch (IOException e) {
            // An error status makes getInputStream throw an IOException, so that case also ends in
            // null.
            Log.e(ServiceHandler.class.getSimpleName(), "Call to " + url + " failed", e);
            return null;
        }
    }
}
