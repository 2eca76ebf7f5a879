/*
 * Immutable message built by the client's createMessage or createBinaryMessage; the constructor
 * chosen fixes the type.
 */
package app.rtm;

import rtmapi.RtmMessage;

/**
 * A text message (type 1), or raw bytes with a description (type 2).
 */
class RtmMessageImpl extends RtmMessage {
    private final int messageType;
    private final String text;
    private final byte[] rawMessage;

    RtmMessageImpl(String text) {
        this.messageType = 1;
        this.text = text;
        this.rawMessage = null;
    }

    RtmMessageImpl(byte[] data, String description) {
        this.messageType = 2;
        // The description is kept in text, so getText returns it for a binary message.
        this.text = description;
        this.rawMessage = data;
    }

    @Override
    public int getMessageType() {
        return messageType;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public byte[] getRawMessage() {
        return rawMessage;
    }
}
