package com.torsaren.yima.pszx;

import backend.BackendServer;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the stand-in backend once for the test JVM and points the hosts that the app's code names
 * at it (a URLStreamHandlerFactory, which Java lets one set once); other hosts go where they say.
 * System properties carry the server across Robolectric's class loaders: backend.port, backend.folder,
 * and backend.target, the port that the named hosts reach (a test may point it at a closed port).
 */
public final class TestHosts {
    private static final List<String> HOSTS = Arrays.asList(
            "www.delivery.example", "www.app.example", "media.example", "audio.example", "sounds.example");

    private TestHosts() {
    }

    /** The server's base URL, http://127.0.0.1:port. */
    public static synchronized String start() throws IOException {
        if (System.getProperty("backend.port") == null) {
            File folder = Files.createTempDirectory("backend").toFile();
            BackendServer server = new BackendServer(0, folder);
            server.start();
            final URL http = new URL("http://127.0.0.1/");
            final URL https = new URL("https://127.0.0.1/");
            URL.setURLStreamHandlerFactory(protocol -> !protocol.startsWith("http") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (HOSTS.contains(url.getHost())) {
                        return new URL(http, "http://127.0.0.1:" + System.getProperty("backend.target") + url.getFile()).openConnection();
                    }
                    return new URL(url.getProtocol().equals("https") ? https : http, url.toString()).openConnection();
                }
            });
            System.setProperty("backend.folder", folder.getPath());
            System.setProperty("backend.port", String.valueOf(server.port()));
        }
        System.setProperty("backend.target", System.getProperty("backend.port"));
        return "http://127.0.0.1:" + System.getProperty("backend.port");
    }

    public static File folder() {
        return new File(System.getProperty("backend.folder"));
    }
}
