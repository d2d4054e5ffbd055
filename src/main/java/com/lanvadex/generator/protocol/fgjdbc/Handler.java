package com.lanvadex.generator.protocol.fgjdbc;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Stream handler of the fgjdbc: URL scheme. Java finds it by the package prefix given in
 * java.protocol.handler.pkgs (com.lanvadex.generator.protocol).
 */
public class Handler extends URLStreamHandler
{
    /**
     * Opens a connection to the query the URL describes; nothing is run until it is read.
     *
     * @param url The fgjdbc URL.
     * @return A FgjdbcURLConnection for the URL.
     */
    protected URLConnection openConnection(URL url) throws IOException {
        return new FgjdbcURLConnection(url);
    }
}
