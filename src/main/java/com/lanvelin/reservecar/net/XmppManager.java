/*
 * Holds one process-wide XMPP connection to ApiUrls.ipAddress and xmppPort, opened lazily by
 * getConnection and dropped by disconnect, plus shared string constants. The static block loads
 * ReconnectionManager so that its static setup runs before any connection is made.
 */
package com.lanvelin.reservecar.net;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

public abstract class XmppManager {
	private static XMPPConnection connection = null;

	static {
		try {
			Class.forName("org.jivesoftware.smack.ReconnectionManager");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private static void connect()
	{
		try {
			ConnectionConfiguration config = new ConnectionConfiguration(ApiUrls.ipAddress, ApiUrls.xmppPort);
			// Connects without SASL and with TLS disabled; reconnection is allowed on the
			// connection.
			config.setSASLAuthenticationEnabled(false);
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			config.setReconnectionAllowed(true);
			XMPPConnection conn=new XMPPConnection(config);
			conn.connect();
			// Assigned only after connect succeeds. On failure connection stays null and
			// getConnection returns null, so the next call tries again.
			connection=conn;
		} catch (XMPPException e) {
			e.printStackTrace();
		}
	}
	
	public static XMPPConnection getConnection()
	{
		if (connection==null)
		{
			connect();
		}
		return connection;
	}
	
	public static void disconnect()
	{
		if (connection!=null)
		{
			connection.disconnect();
		}	
		// Cleared in every case, so the next getConnection opens a fresh connection.
		connection=null;
	}
	public static String code1 = "1";
	public static String code2 = "2";
	public static String code3 = "3";
	public static String code4 = "4";
	
	public static String code51 = "51";
	public static String code52 = "52";
	public static String code53 = "53";
	public static String code54 = "54";
	
	public static String code61 = "61";
	public static String code62 = "62";
	public static String code63 = "63";
	public static String code64 = "64";
	
	public static String code71 = "71";
	public static String code72 = "72";
	public static String code73 = "73";
	public static String code74 = "74";
	
	public static String weixinPayOk = "WEIXINPAYOK";
	public static String weixinPayCancel = "WEIXINPAYCANCEL";
	public static String weixinPayError = "WEIXINPAYERROR";

    public static String newChat = "NEWCHAT";
}
