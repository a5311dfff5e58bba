package unnamed;

import org.jgroups.ChannelException;
import org.jgroups.Event;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.UpHandler;
import org.jgroups.stack.ProtocolStack;

/**
 * The game's channel: a JGroups JChannel built from a protocol string, whose up handler hands every
 * event the channel passes up to the canvas. JGroups exceptions come out unchecked.
 */
public final class ChannelStack implements UpHandler {
    public ProtocolStack protocolStack = null;
    private final JChannel channel;
    private BattleCanvas canvas = null;

    public ChannelStack(final String props) {
        try {
            this.channel = new JChannel(props);
        }
        catch (ChannelException e) {
            throw new RuntimeException(e.toString());
        }
        this.protocolStack = this.channel.getProtocolStack();
        this.channel.setUpHandler(this);
    }

    public final void setOption(final int option, final Object value) {
        this.channel.setOpt(option, value);
    }

    public final void setListener(final BattleCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Called by the channel for each event it delivers: views, messages, the local address.
     */
    public final void up(final Event evt) {
        this.canvas.handleEvent(new ChannelEvent(evt));
    }

    public final void join(final String name) {
        try {
            this.channel.connect(name);
        }
        catch (ChannelException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public final boolean isOpen() {
        return this.channel.isOpen();
    }

    public final void send(final Message msg) {
        try {
            this.channel.send(msg);
        }
        catch (ChannelException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public final void stop() {
        this.channel.disconnect();
    }

    public final void destroy() {
        this.channel.close();
    }
}
