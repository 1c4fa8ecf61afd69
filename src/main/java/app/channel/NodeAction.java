package app.channel;

/**
 * An accessibility action on a semantics node.
 */
public interface NodeAction {
}
