package com.lanvelin.reservecar.net;

import org.a.a.aa;
import org.a.a.g_2;
import org.a.a.z;

public abstract class XmppManager {
	private static z connection = null;

	static {
		try {
			Class.forName("org.a.a.q");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private static void connect()
	{
		try {
			g_2 config = new g_2(ApiUrls.ipAddress, ApiUrls.xmppPort);
			config.b(false);
			config.a(g_2.a_2.disabled);
			config.c(true);
			z conn=new z(config);
			conn.j();
			connection=conn;
		} catch (aa e) {
			e.printStackTrace();
		}
	}
	
	public static z getConnection()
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
			connection.n();
		}	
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
