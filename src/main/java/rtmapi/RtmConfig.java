package rtmapi;

/**
 * Client settings, handed to the client and kept there.
 */
public class RtmConfig {
}
