/*
 * FAILURE answers a renewal with an empty token; a nonempty one is accepted once logged in.
 */
package rtmcodes;

/**
 * Codes of a renewToken request and of its result.
 */
public enum RenewTokenErrorCode {
    OK(0), FAILURE(1);

    private final int value;

    RenewTokenErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
