/*
 * One set of codes for both subscribe and unsubscribe; FAILURE answers an empty or null peer set.
 */
package rtmcodes;

/**
 * Codes of a subscribe or unsubscribe request and of its result.
 */
public enum SubscribeErrorCode {
    OK(0), FAILURE(1);

    private final int value;

    SubscribeErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
