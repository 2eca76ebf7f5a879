/*
 * INVALID_ARGUMENT answers an empty list of channel ids before the request returns.
 */
package rtmcodes;

/**
 * Codes of a channel member count request and of its result.
 */
public enum MemberCountErrorCode {
    OK(0), FAILURE(1), INVALID_ARGUMENT(2);

    private final int value;

    MemberCountErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
