/*
 * Stand-in (stubs/) for an obfuscated name of the XMPP client library: org.a.a.j is Smack 3.x's
 * MessageListener (a = processMessage(chat, message)).
 */
package org.a.a;

import org.a.a.c.e;

public interface j {

    void a(c_2 chat, e message);
}
