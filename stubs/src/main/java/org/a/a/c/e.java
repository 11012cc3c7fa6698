/*
 * Stand-in (stubs/) for an obfuscated name of the XMPP client library: org.a.a.c.e is Smack 3.x's
 * packet.Message (c() is the body), handing on to the real Smack 3.2.1 message.
 */
package org.a.a.c;

import org.jivesoftware.smack.packet.Message;

public class e {

    private final Message message;

    public e(Message message) {
        this.message = message;
    }

    /** getBody */
    public String c() {
        return message.getBody();
    }
}
