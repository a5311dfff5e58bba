package unnamed;

public final class NoticeScreen extends MenuScreen {
    public NoticeScreen(final String message) {
    }

    public final String getTitle() {
        return "";
    }
}
