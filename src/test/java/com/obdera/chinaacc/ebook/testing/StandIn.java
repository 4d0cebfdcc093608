package com.obdera.chinaacc.ebook.testing;

import com.obdera.chinaacc.ebook.app.config.UrlConfig;
import com.obdera.frame.config.ConfigManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Properties;

import standin.server.StandInServer;

/**
 * Starts the stand-in server for a test on a free port of 127.0.0.1 and points the app's loaded
 * config at it, so that tests run side by side don't share a server.
 */
public final class StandIn {

    /**
     * The port as it is written in the config's URLs, with the colon and the trailing slash
     * (":8080/" if PORT were 8080). Only that exact form is replaced.
     */
    private static final String CONFIG_PORT = ":" + StandInServer.PORT + "/";

    private StandIn() {
    }

    /** Starts a server with a fresh store; call after the application has loaded its config. */
    public static int start() throws IOException {
        int port;
        // Binding port 0 makes the system choose a free port. The socket is closed again so that
        // StandInServer can bind the same number.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        StandInServer.start(port);
        String to = ":" + port + "/";
        Properties p = ConfigManager.getInstance().getProperties();
        // Each value is replaced in place in the loaded Properties, so later lookups by the app
        // see the new port. For this reason start() has to come after the config is loaded.
        for (String key : p.stringPropertyNames()) {
            p.setProperty(key, p.getProperty(key).replace(CONFIG_PORT, to));
        }
        // MORE_APP_URL is a static field kept apart from the Properties, so it is rewritten on its
        // own; a null value is left as it is.
        if (UrlConfig.MORE_APP_URL != null) {
            UrlConfig.MORE_APP_URL = UrlConfig.MORE_APP_URL.replace(CONFIG_PORT, to);
        }
        return port;
    }

    public static void stop() {
        StandInServer.stop();
    }
}
