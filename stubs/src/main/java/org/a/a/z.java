/*
 * Stand-in (stubs/) for an obfuscated name of the XMPP client library the app was built with: org.a.a.z is
 * Smack 3.x's XMPPConnection (j() connect, n() disconnect, login, getChatManager()), handing on to the real
 * Smack 3.2.1 (org.jivesoftware.smack).
 */
package org.a.a;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

public class z {

    private final XMPPConnection connection;
    private d_2 chatManager;

    public z(g_2 config) {
        connection = new XMPPConnection(config.configuration());
    }

    /** connect */
    public void j() throws aa {
        try {
            connection.connect();
        } catch (XMPPException e) {
            throw new aa(e);
        }
    }

    /** disconnect */
    public void n() {
        connection.disconnect();
    }

    public void login(String username, String password) throws aa {
        try {
            connection.login(username, password);
        } catch (XMPPException e) {
            throw new aa(e);
        }
    }

    public synchronized d_2 getChatManager() {
        if (chatManager == null) {
            chatManager = new d_2(connection.getChatManager());
        }
        return chatManager;
    }
}
