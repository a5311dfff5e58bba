package unnamed;

import org.jgroups.Event;

/**
 * A JGroups event as the canvas sees it: its type and its argument.
 */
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
