/*
 * Part of the backend stand-in (stubs/): the push server, a minimal XMPP endpoint on its own port in place of
 * the real service's chat server. It lets the app's Smack client connect (no TLS), log in the way the app
 * configures it (jabber:iq:auth with a plain password: the user's openfire account and uid), answers the
 * roster query, and sends chat messages from demo_sender to a logged-in user (order status codes, NEWCHAT).
 * Port: system property stubs.xmppPort (default 5222; 0 picks a free one).
 */
package stubs.backend;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

public final class XmppServer {

    /** The account the pushes come from; the app reads only messages from it. */
    public static final String SENDER = "demo_sender";

    private final BackendServer backend;
    private final ServerSocket socket;
    private final Map<String, Session> online = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    private XmppServer(BackendServer backend, int port) throws IOException {
        this.backend = backend;
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "xmpp-stand-in");
        t.setDaemon(true);
        t.start();
    }

    /** The push server of this backend (ChatApi starts it with the backend). */
    public static XmppServer of(BackendServer backend) {
        return backend.area(XmppServer.class, () -> {
            try {
                XmppServer server = new XmppServer(backend, Integer.getInteger("stubs.xmppPort", 5222));
                System.out.println("xmpp stand-in listening on 127.0.0.1:" + server.port());
                return server;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    public int port() {
        return socket.getLocalPort();
    }

    /** Sends body from demo_sender to the user if logged in; returns whether it was sent. */
    public boolean push(State.User user, String body) {
        Session s = online.get(user.openfire());
        if (s == null) {
            return false;
        }
        s.write("<message from=\"" + SENDER + "@" + s.domain + "/server\" to=\"" + s.jid + "\" type=\"chat\" id=\"m"
                + ids.incrementAndGet() + "\"><body>" + escape(body) + "</body></message>");
        return true;
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread t = new Thread(() -> new Session(client).run(), "xmpp-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /** One client connection: reads the stream, answers stanzas, carries pushes. */
    private final class Session {
        private final Socket client;
        private OutputStream out;
        private String domain = "127.0.0.1";
        private String account;
        private String jid;

        Session(Socket client) {
            this.client = client;
        }

        synchronized void write(String xml) {
            try {
                out.write(xml.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void run() {
            try {
                out = client.getOutputStream();
                Reader in = new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8);
                StringBuilder stanza = new StringBuilder();
                int depth = 0;
                int c;
                while ((c = in.read()) >= 0) {
                    if (c != '<') {
                        if (depth > 0) {
                            stanza.append((char) c);
                        }
                        continue;
                    }
                    String tag = readTag(in);
                    if (tag.startsWith("<?")) {
                        continue;
                    }
                    if (tag.startsWith("<stream:stream")) {
                        openStream(tag);
                        continue;
                    }
                    if (tag.startsWith("</stream:stream")) {
                        break;
                    }
                    stanza.append(tag);
                    if (tag.startsWith("</")) {
                        depth--;
                    } else if (!tag.endsWith("/>")) {
                        depth++;
                    }
                    if (depth == 0) {
                        handle(stanza.toString());
                        stanza.setLength(0);
                    }
                }
            } catch (Exception e) {
                // the connection ends
            } finally {
                close();
            }
        }

        private String readTag(Reader in) throws IOException {
            StringBuilder tag = new StringBuilder("<");
            char quote = 0;
            int c;
            while ((c = in.read()) >= 0) {
                tag.append((char) c);
                if (quote != 0) {
                    if (c == quote) {
                        quote = 0;
                    }
                } else if (c == '"' || c == '\'') {
                    quote = (char) c;
                } else if (c == '>') {
                    break;
                }
            }
            return tag.toString();
        }

        private void openStream(String tag) {
            java.util.regex.Matcher to = java.util.regex.Pattern.compile("\\sto=[\"']([^\"']*)[\"']").matcher(tag);
            if (to.find()) {
                domain = to.group(1);
            }
            // The stream features offer only the legacy iq-auth login, with no STARTTLS or SASL as
            // a standard XMPP server advertises, so a client must send its plain password over an
            // unencrypted stream.
            write("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns=\"jabber:client\""
                    + " xmlns:stream=\"http://etherx.jabber.org/streams\" id=\"s" + ids.incrementAndGet()
                    + "\" from=\"" + escape(domain) + "\" version=\"1.0\"><stream:features>"
                    + "<auth xmlns=\"http://jabber.org/features/iq-auth\"/></stream:features>");
        }

        private void handle(String xml) throws Exception {
            Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            if (!"iq".equals(e.getTagName())) {
                // Unlike an XMPP server, this one also routes nothing: messages and presence from
                // the client are dropped, never passed on to other accounts.
                return; // presence and messages from the app need no answer
            }
            String id = escape(e.getAttribute("id"));
            String type = e.getAttribute("type");
            Element query = child(e, "query");
            String ns = query == null ? "" : query.getAttribute("xmlns");
            if ("jabber:iq:auth".equals(ns) && "get".equals(type)) {
                write("<iq type=\"result\" id=\"" + id + "\"><query xmlns=\"jabber:iq:auth\"><username>"
                        + escape(text(query, "username")) + "</username><password/><resource/></query></iq>");
            } else if ("jabber:iq:auth".equals(ns) && "set".equals(type)) {
                String name = text(query, "username");
                State.User user = backend.state.byOpenfire(name);
                if (user == null || !user.uid.equals(text(query, "password"))) {
                    write("<iq type=\"error\" id=\"" + id + "\"><error code=\"401\" type=\"auth\"><not-authorized"
                            + " xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error></iq>");
                    return;
                }
                String resource = text(query, "resource");
                account = name;
                jid = name + "@" + domain + (resource.isEmpty() ? "" : "/" + resource);
                write("<iq type=\"result\" id=\"" + id + "\" to=\"" + escape(jid) + "\"/>");
                // Sessions are keyed by account alone, so a second login of the same account
                // replaces the first for pushes, whereas a standard XMPP server keeps one session
                // per resource.
                online.put(account, this);
            } else if ("jabber:iq:roster".equals(ns) && "get".equals(type)) {
                // The roster is always answered empty here, unlike a standard server, which
                // returns the contacts stored for the account.
                write("<iq type=\"result\" id=\"" + id + "\"><query xmlns=\"jabber:iq:roster\"/></iq>");
            } else if ("get".equals(type) || "set".equals(type)) {
                write("<iq type=\"error\" id=\"" + id + "\"><error code=\"503\" type=\"cancel\"><service-unavailable"
                        + " xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error></iq>");
            }
        }

        private void close() {
            if (account != null) {
                online.remove(account, this);
            }
            try {
                client.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(((Element) n).getTagName())) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? "" : e.getTextContent().trim();
    }
}
