/*
 * FAILURE (1) answers a user id already logged in, an empty id, and a repeated login.
 */
package rtmcodes;

/**
 * Codes of a login request and of its result.
 */
public enum LoginErrorCode {
    OK(0), FAILURE(1);

    private final int value;

    LoginErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
