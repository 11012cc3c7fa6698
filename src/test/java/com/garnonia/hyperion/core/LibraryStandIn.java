/*
 * One backend server shared by all test classes, created lazily. get is synchronized, so
 * simultaneous first calls start only one server. The library's system properties are set after
 * the start, because they need the origin with the port the server picked.
 */
package com.garnonia.hyperion.core;

import stubs.backend.BackendServer;
import stubs.backend.CacheApi;
import stubs.backend.RnUpdateApi;

/**
 * The backend stand-in for the library's tests: one for all test classes, started on a free loopback port by
 * the first call, which also points the library's server settings at it. Library classes read those settings
 * once, when first loaded, so every test that needs the stand-in gets it here before touching them.
 */
public final class LibraryStandIn {
    private static BackendServer server;

    private LibraryStandIn() {
    }

    public static synchronized BackendServer get() {
        if (server == null) {
            try {
                // Set before BackendServer.start so the server sees it while starting.
                System.setProperty("stubs.xmppPort", "0");
                server = BackendServer.start(0);
            } catch (Exception e) {
                // If the start fails, server stays null, so the next call tries again.
                throw new IllegalStateException(e);
            }
            String origin = server.origin();
            System.setProperty("hfhotfix.releaseUrl", origin + "/dmz/fpatch/getPatch");
            System.setProperty("hfrnupdate.serverV2Dbg", origin + RnUpdateApi.V2_PATH);
            System.setProperty("hfcache.updateServerPrd", origin + CacheApi.MANIFEST_PATH);
        }
        return server;
    }
}
