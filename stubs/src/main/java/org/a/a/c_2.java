/*
 * Stand-in (stubs/) for an obfuscated name of the XMPP client library: org.a.a.c_2 is Smack 3.x's Chat
 * (a(j) adds a message listener, b() is the participant's JID), handing on to the real Smack 3.2.1.
 */
package org.a.a;

import org.a.a.c.e;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;

public class c_2 {

    private final Chat chat;

    c_2(Chat chat) {
        this.chat = chat;
    }

    /** addMessageListener */
    public void a(final j listener) {
        chat.addMessageListener(new MessageListener() {
            @Override
            public void processMessage(Chat from, Message message) {
                listener.a(c_2.this, new e(message));
            }
        });
    }

    /** getParticipant */
    public String b() {
        return chat.getParticipant();
    }
}
