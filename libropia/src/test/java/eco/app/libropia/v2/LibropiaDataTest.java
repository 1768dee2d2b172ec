/*
 * Each test starts an in-JVM HTTP server on a free loopback port; it answers every /service.do
 * request with one fixed JSON envelope and remembers the raw query it received. One test checks
 * where the envelope's Result and Contents fields land in the result object and how the request
 * query was sent. The other sends a request to a port nothing listens on and checks that only the
 * network flag is cleared.
 */
package eco.app.libropia.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eco.app.libropia.v2.model.LibropiaDataVO;

/** LibropiaData sends the request through LibropiaJsonNetwork and reads the envelope into LibropiaDataVO. */
@RunWith(RobolectricTestRunner.class)
public class LibropiaDataTest {

    private HttpServer server;
    private String lastQuery;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick any free port, which is read back through getAddress, so the
        // tests never clash with other listeners.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/service.do", exchange -> {
            // The raw query keeps the percent-escapes exactly as received, which is how the test
            // can see how the space was sent.
            lastQuery = exchange.getRequestURI().getRawQuery();
            byte[] body = ("{\"Result\":{\"ResultCode\":\"Y\",\"ResultMessage\":\"OK\"},"
                    + "\"Contents\":{\"UserNickName\":\"reader\",\"UserSex\":\"F\",\"IsPushSendYn\":\"Y\"}}").getBytes("UTF-8");
            // A positive length sends a Content-Length equal to the body size; closing the body
            // stream then ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, so the next test's server can start without
        // waiting.
        server.stop(0);
    }

    @Test
    public void loginResultIsParsedFromTheEnvelope() {
        String url = "http://127.0.0.1:" + server.getAddress().getPort()
                + "/service.do?serviceName=MB_04_01_02_SERVICE&userId=a b";
        LibropiaDataVO vo = LibropiaData.getLibropiaLoginResult(url);

        assertTrue(vo.isNetworkSuccess());
        assertEquals("Y", vo.getResultCode());
        assertEquals("OK", vo.getResultMsg());
        // The Contents fields land in the generic slots: the nickname in option, the sex in
        // option1 and the push flag in content.
        assertEquals("reader", vo.getOption());
        assertEquals("F", vo.getOption1());
        assertEquals("Y", vo.getContent());
        // the unencoded space is sent encoded, the rest of the query as the caller built it
        assertEquals("serviceName=MB_04_01_02_SERVICE&userId=a%20b", lastQuery);
    }

    @Test
    public void unreachableServerOnlyClearsTheNetworkFlag() throws Exception {
        int freePort;
        // The socket is closed again before the request is sent, so nothing listens on that port
        // and the connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            freePort = s.getLocalPort();
        }
        LibropiaDataVO vo = LibropiaData.getSimpleJsonResult("http://127.0.0.1:" + freePort + "/service.do?serviceName=X");

        assertFalse(vo.isNetworkSuccess());
        // With the connection refused, no envelope is read, so the result code stays null.
        assertNull(vo.getResultCode());
    }
}
