package callbacks;

/**
 * The outcome of a lookup: whether it worked, and the value it found (empty when it did not).
 */
public interface ResultCallback {
    /**
     * Check success before reading result; on failure it is empty.
     */
    void onResult(boolean success, String result);
}
