package rtmapi;

/**
 * Listener given to createChannel.
 */
public interface RtmChannelListener {
}
