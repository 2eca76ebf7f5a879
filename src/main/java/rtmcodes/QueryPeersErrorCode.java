/*
 * Success is OK, with value 0; FAILURE, with value 1, is the only other code.
 */
package rtmcodes;

/**
 * Codes of a query of peers by subscription option and of its result.
 */
public enum QueryPeersErrorCode {
    OK(0), FAILURE(1);

    private final int value;

    QueryPeersErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
