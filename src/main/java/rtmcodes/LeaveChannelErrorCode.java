/*
 * FAILURE also answers a leave on a released channel, without waiting for an event.
 */
package rtmcodes;

/**
 * Codes of a channel leave request and of its result.
 */
public enum LeaveChannelErrorCode {
    OK(0), FAILURE(1);

    private final int value;

    LeaveChannelErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
