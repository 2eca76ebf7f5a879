/*
 * FAILURE answers, among other cases, an online status query for an empty peer set.
 */
package rtmcodes;

/**
 * Codes of an online status query and of its result.
 */
public enum QueryOnlineErrorCode {
    OK(0), FAILURE(1);

    private final int value;

    QueryOnlineErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
