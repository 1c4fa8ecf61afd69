package connection;

/**
 * The activity's active connection; nothing reads it.
 */
public interface VpnConnection {
}
