package unnamed;

public final class ErrorScreen extends MenuScreen {
    public ErrorScreen(final String message, final String title) {
    }

    public final String getTitle() {
        return "";
    }
}
