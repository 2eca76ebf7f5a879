/*
 * Immutable failure report that carries the numeric code and its name.
 */
package rtmapi;

/**
 * A failed request's code and the name of that code.
 */
public class ErrorInfo {
    private final int errorCode;
    private final String errorDescription;

    public ErrorInfo(int errorCode, String errorDescription) {
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    @Override
    public String toString() {
        // For a refused login this reads ErrorInfo{errorCode=1, errorDescription='FAILURE'}.
        return "ErrorInfo{errorCode=" + errorCode + ", errorDescription='" + errorDescription + "'}";
    }
}
