/*
 * Runs Connector.open against real loopback servers and the Robolectric SMS shadow: a socket
 * stream carrying bytes both ways, HTTP GET, POST and a redirect through the JDK HttpServer, a
 * text message, and an unknown scheme that must throw IOException.
 */
package javax.io.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;

import com.sun.net.httpserver.HttpServer;
import com.tordetix.android.PortTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(PortTestRunner.class)
public class ConnectorTest {

    /**
     * Reads byte by byte until -1 and decodes the result as UTF-8; used for request bodies on the
     * server side and response bodies on the client side.
     */
    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;) {
            out.write(b);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void socketConnectionCarriesBytesBothWays() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Port 0 lets the system pick a free port; accept runs only after open returns, so the
            // client's connection waits meanwhile in the backlog of one.
            StreamConnection connection = (StreamConnection) Connector.open("socket://127.0.0.1:" + server.getLocalPort());
            try (Socket peer = server.accept()) {
                // Data streams are big-endian on both ends, so the int written as bytes 01 02 03
                // 04 arrives as the same value.
                connection.openDataOutputStream().writeInt(0x01020304);
                assertEquals(0x01020304, new DataInputStream(peer.getInputStream()).readInt());
                peer.getOutputStream().write(new byte[] { 0, 7 });
                // The bytes 0 and 7 read as one big-endian short give 0 * 256 + 7 = 7.
                assertEquals(7, connection.openDataInputStream().readShort());
            }
            connection.close();
        }
    }

    @Test
    public void httpRequestsReturnTheServersStatusAndBody() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/echo", exchange -> {
            // The echo reply is the method, the X-Game header and the body joined by spaces, so a
            // GET with no body gives "GET a " with a trailing space.
            byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Game") + " "
                    + readAll(exchange.getRequestBody())).getBytes(StandardCharsets.UTF_8);
            // Answering POST with 201 shows that the method itself reached the server, not just
            // the body.
            exchange.sendResponseHeaders(exchange.getRequestMethod().equals("POST") ? 201 : 200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", "/echo");
            // A length of -1 sends the 302 with no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            HttpConnection get = (HttpConnection) Connector.open(base + "/echo");
            get.setRequestMethod("GET");
            get.setRequestProperty("X-Game", "a");
            assertEquals(200, get.getResponseCode());
            assertEquals("GET a ", readAll(get.openDataInputStream()));
            get.close();

            // a leading "p" (the carrier-proxy mark) is dropped
            HttpConnection post = (HttpConnection) Connector.open("p" + base + "/echo");
            post.setRequestMethod("POST");
            post.setRequestProperty("X-Game", "b");
            OutputStream out = post.openOutputStream();
            out.write("body".getBytes(StandardCharsets.UTF_8));
            out.close();
            assertEquals(201, post.getResponseCode());
            assertEquals("POST b body", readAll(post.openDataInputStream()));
            post.close();

            // redirects reach the caller, which follows them itself
            HttpConnection moved = (HttpConnection) Connector.open(base + "/moved");
            // Had the redirect been followed, /echo would have answered 200, so 302 and the raw
            // Location show it was not.
            assertEquals(302, moved.getResponseCode());
            assertEquals("/echo", moved.getHeaderField("Location"));
            moved.close();
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop(0);
        }
        try {
            Connector.open("bogus://127.0.0.1/");
            fail("a URL of no known scheme was opened");
        } catch (IOException expected) {
        }
    }

    @Test
    public void textMessageIsSentAsSms() throws Exception {
        MessageConnection connection = (MessageConnection) Connector.open("sms://5550100");
        TextMessage message = connection.newMessage("text");
        message.setPayloadText("hello");
        connection.send(message);
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("5550100", sent.getDestinationAddress());
        assertEquals("hello", sent.getText());
    }
}
