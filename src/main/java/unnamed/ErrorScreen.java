package unnamed;

/**
 * Shows an error under its own title; any key returns to the screen underneath.
 */
public final class ErrorScreen extends MenuScreen {
    private final String title;

    public ErrorScreen(final String message, final String title) {
        this.text = message;
        this.title = title;
    }

    public final String getTitle() {
        return this.title;
    }
}
