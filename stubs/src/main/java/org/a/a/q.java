/*
 * Stand-in (stubs/) for an obfuscated name of the XMPP client library: org.a.a.q is Smack 3.x's
 * ReconnectionManager, which the app loads by name (Class.forName) so that it registers itself with every
 * new connection; loading this class loads the real Smack 3.2.1 one.
 */
package org.a.a;

public final class q {

    static {
        try {
            Class.forName("org.jivesoftware.smack.ReconnectionManager");
        } catch (ClassNotFoundException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private q() {
    }
}
