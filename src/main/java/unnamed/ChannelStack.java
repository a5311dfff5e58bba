package unnamed;

import org.jgroups.Message;
import org.jgroups.stack.ProtocolStack;

public final class ChannelStack {
    public ProtocolStack protocolStack = null;

    public ChannelStack(final String props) {
    }

    public final void setOption(final int option, final Object value) {
    }

    public final void setListener(final BattleCanvas canvas) {
    }

    public final void join(final String name) {
    }

    public final boolean isOpen() {
        return false;
    }

    public final void send(final Message msg) {
    }

    public final void stop() {
    }

    public final void destroy() {
    }
}
