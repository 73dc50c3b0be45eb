// Stand-in for the platform's library: the pool of connections to the real-time tag database.
// The stand-in's database lives in this JVM (see GriffinMemDBConnection); a closed connection
// goes back to the pool and is handed out again.
package com.norsavia.memdb.client;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class GriffinMemDBConnectionPool {

    private static final GriffinMemDBConnectionPool INSTANCE = new GriffinMemDBConnectionPool();

    private final ConcurrentLinkedQueue<GriffinMemDBConnection> idleConnections = new ConcurrentLinkedQueue<>();

    private GriffinMemDBConnectionPool() {
    }

    public static GriffinMemDBConnectionPool getInstance() {
        return INSTANCE;
    }

    public GriffinMemDBConnection getConnection() throws IOException {
        GriffinMemDBConnection connection = idleConnections.poll();
        return connection != null ? connection : new GriffinMemDBConnection(this);
    }

    void release(GriffinMemDBConnection connection) {
        idleConnections.offer(connection);
    }
}
