package com.obralix.ringtonefree.forphone;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import server.RingtoneServer;

/** A test class against the replacement server: started before its tests where the app's config load finds it, stopped after them. */
public abstract class OnReplacementServer {
    protected static RingtoneServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = RingtonePlayerTest.startedServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }
}
