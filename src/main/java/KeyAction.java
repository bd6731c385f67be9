/**
 * One queued key action: the key or key group that fires it, the node it targets, its type and the
 * clock at which it was queued.
 */
public final class KeyAction {
    int keyCode, targetId, type, queuedAt;
}
