package unnamed;

/**
 * A changeable text: a message or the timer's time, which more text can be appended to.
 */
public final class Dialog {
    private final StringBuffer text;

    public Dialog(String text) {
        this.text = new StringBuffer(text);
    }

    public final void append(String more) {
        text.append(more);
    }

    public final String toString() {
        return text.toString();
    }
}
