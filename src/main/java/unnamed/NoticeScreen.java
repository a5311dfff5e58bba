package unnamed;

/**
 * Shows a notice; any key returns to the screen underneath.
 */
public final class NoticeScreen extends MenuScreen {
    public NoticeScreen(final String message) {
        this.text = message;
    }

    public final String getTitle() {
        return "Notice";
    }
}
