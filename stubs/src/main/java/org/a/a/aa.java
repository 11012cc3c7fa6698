/*
 * Stand-in (stubs/) for an obfuscated name of the XMPP client library: org.a.a.aa is Smack 3.x's
 * XMPPException, carrying the real Smack 3.2.1 exception as its cause.
 */
package org.a.a;

public class aa extends Exception {

    public aa(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
