package ui;

/**
 * Holds one text, such as the name of a message's sender.
 */
public class TextHolder {
    private final String text;

    /**
     * The text is held as given, null included, and never changes.
     */
    public TextHolder(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
