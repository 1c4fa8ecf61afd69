package app.vpn.lease;

/**
 * Answer of an eligibility or node request: EligibilityAllowed, EligibilityDenied or
 * EligibilityFailed.
 */
public interface EligibilityResult {
}
