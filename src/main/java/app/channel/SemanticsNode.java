/*
 * Keeps only a node's id, label and flags; the constructor does not store the bounds, actions or
 * path it is given.
 */
package app.channel;

import java.nio.ByteBuffer;

public final class SemanticsNode {
    public final int id;
    public final String label;
    public final int flags;

    public SemanticsNode(int id, String label, double left, double top, double right, double bottom, int flags, int actions, ByteBuffer path) {
        this.id = id;
        this.label = label;
        this.flags = flags;
    }
}
