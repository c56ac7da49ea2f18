package callbacks;

/**
 * A step that has finished. Callers name the call onComplete(), complete() or run(); all three are
 * the same call.
 */
public interface Completion {
    void onComplete();

    /**
     * Aliases: implementers write only onComplete.
     */
    default void complete() {
        onComplete();
    }

    default void run() {
        onComplete();
    }
}
