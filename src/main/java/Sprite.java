/**
 * One node of GameScreen's 250-slot widget tree: position and size, its children, widget kind, flag
 * and event-mask bits, and the per-node arrays that GameScreen's tree code grows and reads.
 */
public final class Sprite {
    int id, parent, childCount, x, y, width, height, kind, flags, mask, level, valueCount, flagCount, state,
            lifetime, spawnTime, motionFlags;

    boolean free;

    String name;

    // lifetime and spawnTime: the clock span and start after which releaseExpired frees the node
    // (spawnTime -1 never, -2 at once); motionFlags: bit 0 is set while the node moves.
    // children: child ids; values: [0] is the style given at allocation; flagValues: widget
    // parameters; envelope: the 37-int motion state; slots: one time per event bit.
    int[] children, values, flagValues, envelope, slots;
}
