// A plain stand-in for the game's server: the three bp_*.php pages over HTTP on localhost.
package gameserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves the app id, the connect script and the spawn table. Settings are system properties, read
 * on each request: port (8080), appId (YOUR_APP_ID), routerHost (127.0.0.1), routerPort (12001),
 * channel (battle).
 */
public final class GameServer implements HttpHandler {
    static final String MODELS = "DUP 16711680 = IF C\" Tank\" C\" /tank.m3g\" 30952 1 15 200 70 THEN "
            + "DUP 65280 = IF C\" Jeep\" C\" /fjeep.m3g\" 15 1 5 2 75 THEN "
            + "DUP 255 = IF C\" X-Plane\" C\" /heli.m3g\" 22 1 10 14 90 THEN "
            + "DUP 16776960 = IF C\" spawn_point\" C\" none\" 0 0 0 0 0 THEN ";

    public static void main(final String[] args) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("port", 8080).intValue()), 0);
        server.createContext("/", new GameServer());
        server.start();
    }

    public void handle(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        String body = null;
        if (path.equals("/bp_app_id.php")) {
            body = System.getProperty("appId", "YOUR_APP_ID");
        }
        else if (path.equals("/bp_connect.php")) {
            body = "C\" /ymap.m3g\" LoadWorld C\" " + System.getProperty("routerHost", "127.0.0.1") + "\" C\" "
                    + System.getProperty("routerPort", "12001") + "\" C\" " + System.getProperty("channel", "battle") + "\" Connect ";
        }
        else if (path.equals("/bp_model_switch.php")) {
            body = MODELS;
        }
        final byte[] data = body == null ? new byte[0] : body.getBytes("UTF-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, data.length == 0 ? -1 : data.length);
        final OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }
}
