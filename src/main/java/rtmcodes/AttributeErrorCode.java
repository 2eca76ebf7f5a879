/*
 * Shared by user and channel attribute requests; INVALID_ARGUMENT (2) comes back at once for empty
 * lists, null keys or an empty channel id.
 */
package rtmcodes;

/**
 * Codes of a user or channel attribute request and of its result.
 */
public enum AttributeErrorCode {
    OK(0), FAILURE(1), INVALID_ARGUMENT(2);

    private final int value;

    AttributeErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
