package rtmapi;

/**
 * Options of a peer message; null options send without them.
 */
public class SendMessageOptions {
}
