package unnamed;

import org.jgroups.Event;

public final class ChannelEvent {
    private final Event event;

    public ChannelEvent(final Event event) {
        this.event = event;
    }

    public final int getType() {
        return this.event.getType();
    }

    public final Object getPayload() {
        return this.event.getArg();
    }

    public final String toString() {
        return this.event.toString();
    }
}
