package com.jaltatec.wasel.network;

import com.jaltatec.stubserver.StubApiServer;

import org.junit.rules.ExternalResource;

/**
 * Runs the stand-in API server (stubs/server) on localhost:18443, the anchor named by
 * R.array.anchors, for the duration of a test. Its keystore, data folder and the trust store that
 * makes the app's HTTPS clients accept it are set by surefire (see pom.xml).
 */
public class StubServerRule extends ExternalResource {

    public static final String ANCHOR = "localhost:18443";

    private StubApiServer server;

    @Override
    protected void before() throws Throwable {
        // Started before each test and stopped after it, on the fixed port the anchor names.
        server = StubApiServer.start("localhost", 18443);
    }

    @Override
    protected void after() {
        server.stop();
    }

    public StubApiServer server() {
        return server;
    }
}
