package app.vpn.lease;

/**
 * Answer of a lease renewal: LeaseAllowed, LeaseDenied or LeaseFailed.
 */
public interface LeaseRenewResult {
}
