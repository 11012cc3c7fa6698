/*
 * Stand-in (stubs/) for an obfuscated name of the XMPP client library: org.a.a.d_2 is Smack 3.x's
 * ChatManager (a(e_2) adds a chat listener), handing on to the real Smack 3.2.1.
 */
package org.a.a;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;

public class d_2 {

    private final ChatManager manager;

    d_2(ChatManager manager) {
        this.manager = manager;
    }

    /** addChatListener */
    public void a(final e_2 listener) {
        manager.addChatListener(new ChatManagerListener() {
            @Override
            public void chatCreated(Chat chat, boolean createdLocally) {
                listener.a(new c_2(chat), createdLocally);
            }
        });
    }
}
