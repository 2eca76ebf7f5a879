/*
 * FAILURE also answers a join on a released channel, or one made before login, without any event.
 */
package rtmcodes;

/**
 * Codes of a channel join request and of its result.
 */
public enum JoinChannelErrorCode {
    OK(0), FAILURE(1);

    private final int value;

    JoinChannelErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
