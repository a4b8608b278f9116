/*
 * Stand-in for the SafeDK stream wrapper, which no registry serves: an InputStream over another
 * that knows the connection it was read from while it is attached.
 */
package com.safedk.android.internal;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class TrackedInputStream extends FilterInputStream {
    private HttpURLConnection connection;

    public TrackedInputStream(InputStream in) {
        super(in);
    }

    public void attach(HttpURLConnection connection) {
        this.connection = connection;
    }

    public void detach() {
        this.connection = null;
    }
}
