/*
 * FAILURE answers a logout from a client that is not logged in.
 */
package rtmcodes;

/**
 * Codes of a logout request and of its result.
 */
public enum LogoutErrorCode {
    OK(0), FAILURE(1);

    private final int value;

    LogoutErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
