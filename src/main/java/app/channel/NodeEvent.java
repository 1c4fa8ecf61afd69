package app.channel;

/**
 * An accessibility event about a semantics node.
 */
public interface NodeEvent {
}
