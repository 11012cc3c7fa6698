/*
 * Stand-in (stubs/) for an obfuscated name of the XMPP client library: org.a.a.g_2 is Smack 3.x's
 * ConnectionConfiguration (b = setSASLAuthenticationEnabled, c = setReconnectionAllowed, a = setSecurityMode
 * with the security modes as g_2.a_2), handing on to the real Smack 3.2.1.
 */
package org.a.a;

import org.jivesoftware.smack.ConnectionConfiguration;

public class g_2 {

    /** ConnectionConfiguration.SecurityMode */
    public enum a_2 {
        enabled(ConnectionConfiguration.SecurityMode.enabled),
        disabled(ConnectionConfiguration.SecurityMode.disabled),
        required(ConnectionConfiguration.SecurityMode.required);

        final ConnectionConfiguration.SecurityMode mode;

        a_2(ConnectionConfiguration.SecurityMode mode) {
            this.mode = mode;
        }
    }

    private final ConnectionConfiguration configuration;

    public g_2(String host, int port) {
        configuration = new ConnectionConfiguration(host, port);
    }

    /** setSASLAuthenticationEnabled: false logs in with jabber:iq:auth (non-SASL) */
    public void b(boolean enabled) {
        configuration.setSASLAuthenticationEnabled(enabled);
    }

    /** setReconnectionAllowed */
    public void c(boolean allowed) {
        configuration.setReconnectionAllowed(allowed);
    }

    /** setSecurityMode */
    public void a(a_2 mode) {
        configuration.setSecurityMode(mode.mode);
    }

    ConnectionConfiguration configuration() {
        return configuration;
    }
}
