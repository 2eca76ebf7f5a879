/*
 * Callback interface taken by every asynchronous client and channel request.
 */
package rtmapi;

/**
 * Receives the outcome of one request: onSuccess with its result, or onFailure, never both.
 */
public interface ResultCallback<T> {
    void onSuccess(T result);

    void onFailure(ErrorInfo errorInfo);
}
