package unnamed;

import org.jgroups.ChannelException;

/**
 * The Connect script word: joins the channel named by three C" strings, router, port and channel,
 * the channel on top.
 */
public final class ConnectCommand implements Word {
    private final BattleCanvas canvas;

    public ConnectCommand(final BattleCanvas canvas) {
        this.canvas = canvas;
    }

    public final boolean execute() {
        final ForthInterpreter forth = BattleCanvas.getCommandHandler(this.canvas);
        final String channel = forth.getString(forth.popInt()).trim();
        final String port = forth.getString(forth.popInt()).trim();
        final String router = forth.getString(forth.popInt()).trim();
        try {
            this.canvas.joinChannel(router, port, channel);
        }
        catch (ChannelException e) {
            throw new RuntimeException(e.toString());
        }
        return true;
    }
}
