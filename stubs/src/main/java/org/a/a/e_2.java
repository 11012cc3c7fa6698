/*
 * Stand-in (stubs/) for an obfuscated name of the XMPP client library: org.a.a.e_2 is Smack 3.x's
 * ChatManagerListener (a = chatCreated(chat, createdLocally)).
 */
package org.a.a;

public interface e_2 {

    void a(c_2 chat, boolean createdLocally);
}
