package callbacks;

/**
 * Reports a label and a flag, e.g. an upload's progress text and whether it is done.
 */
public interface SelectionCallback {
    /**
     * One abstract method, so a lambda can implement it.
     */
    void onSelect(String label, boolean done);
}
