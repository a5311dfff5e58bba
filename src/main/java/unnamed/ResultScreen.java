package unnamed;

public final class ResultScreen extends MenuScreen {
    public static void setMessage(final String message) {
    }

    public final String getTitle() {
        return "";
    }
}
