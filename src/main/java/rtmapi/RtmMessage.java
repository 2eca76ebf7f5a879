/*
 * Message sent with sendMessageToPeer; the client's type 1 messages return null raw bytes.
 */
package rtmapi;

/**
 * A peer message: type 1 holds text, type 2 raw bytes with getText() as their description.
 */
public abstract class RtmMessage {
    public abstract int getMessageType();

    public abstract String getText();

    public abstract byte[] getRawMessage();
}
