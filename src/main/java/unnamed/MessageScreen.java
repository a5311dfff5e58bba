package unnamed;

public final class MessageScreen extends MenuScreen {
    public MessageScreen(final String message) {
    }

    public final String getTitle() {
        return "";
    }
}
