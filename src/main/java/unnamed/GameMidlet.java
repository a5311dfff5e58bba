package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas and starts its frame loop. The game server base address comes
 * from the Server-URL property of the descriptor.
 */
public final class GameMidlet extends MIDlet {
    private static String serverUrl = null;
    private BattleCanvas canvas = null;

    protected final void startApp() {
        GameMidlet.serverUrl = this.getAppProperty("Server-URL");
        if (this.canvas == null) {
            this.canvas = new BattleCanvas(0, this);
            Display.getDisplay(this).setCurrent(this.canvas);
            this.canvas.start();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(final boolean unconditional) {
        BattleCanvas.closeChannel();
    }

    /**
     * Called by the menu's Exit.
     */
    public final void exit() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }

    /**
     * GET of the server base address plus path; the body as text.
     */
    public static String fetchText(final String path) throws IOException {
        final HttpConnection conn = (HttpConnection)Connector.open(GameMidlet.serverUrl + path);
        try {
            if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + path);
            }
            final InputStream in = conn.openInputStream();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buf = new byte[256];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        }
        finally {
            conn.close();
        }
    }
}
