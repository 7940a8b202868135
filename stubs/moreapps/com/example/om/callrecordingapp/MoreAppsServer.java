/*
 * Answers json.php with a frontlink array built from the catalogue rows whose category matches the
 * decoded query, giving an empty array when none match; any other path is looked up as a logo file
 * by its last segment, or gets 404.
 */
package com.example.om.callrecordingapp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the more-apps server, an ad service that can't be had here. It answers
 * /ApplockMoreapps/json.php?categoryName=... with {"frontlink":[{"link_path":..., "logo":...}]} for the apps of that
 * category in its own small catalogue, and serves their logos from stubs/moreapps/logos. The app reaches it through
 * the JVM's proxy settings (http.proxyHost=127.0.0.1, http.proxyPort=its port), so the app's URL stays as it is.
 */
public class MoreAppsServer {

    // category, link, logo
    private static final String[][] CATALOGUE = {
            {"Sample Studio", "market://details?id=com.example.notes", "Notes.png"},
            {"Sample Studio", "market://details?id=com.example.studio", "Sample%20Studio.png"},
            {"Sample Studio", "market://details?id=com.example.torch", "Torch.png"},
            {"Other Studio", "market://details?id=com.example.timer", "Timer.png"},
    };

    private final HttpServer server;

    public MoreAppsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ApplockMoreapps/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Path logo = Paths.get("stubs/moreapps/logos", uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1));
        byte[] body = null;
        if (uri.getPath().endsWith("/json.php")) {
            String category = URLDecoder.decode(String.valueOf(uri.getRawQuery()).replaceFirst("^categoryName=", ""), "UTF-8");
            StringBuilder apps = new StringBuilder();
            for (String[] app : CATALOGUE) {
                if (app[0].equals(category)) {
                    apps.append(apps.length() == 0 ? "" : ",").append("{\"link_path\":\"").append(app[1])
                            .append("\",\"logo\":\"").append(app[2]).append("\"}");
                }
            }
            body = ("{\"frontlink\":[" + apps + "]}").getBytes("UTF-8");
        } else if (Files.isRegularFile(logo)) {
            body = Files.readAllBytes(logo);
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    /** Runs the stand-in on the given port until the JVM ends. */
    public static void main(String[] args) throws IOException {
        System.out.println("More-apps stand-in on port " + new MoreAppsServer(Integer.parseInt(args[0])).getPort());
    }
}
