package rtmapi;

/**
 * What getRtmCallManager returns.
 */
public abstract class RtmCallManagerBase {
}
