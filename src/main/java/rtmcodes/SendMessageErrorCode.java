/*
 * FAILURE (1) answers a message to a peer that is not logged in, and any send before login.
 */
package rtmcodes;

/**
 * Codes of a peer message's send request and of its result.
 */
public enum SendMessageErrorCode {
    OK(0), FAILURE(1);

    private final int value;

    SendMessageErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
