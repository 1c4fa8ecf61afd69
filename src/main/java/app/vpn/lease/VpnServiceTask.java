/*
 * Runs one of three service jobs chosen by kind: stopping the service, renewing the control lease,
 * or checking that the current node is still offered. Both lease jobs read the guard in
 * service.lease and do nothing when it is null. Renewal replaces that guard on success, and both
 * jobs end the service through failAndStop when the server refuses or the grace time runs out.
 * Results are matched case by case, and a result of any other type throws
 * NoMatchingBranchException.
 */
package app.vpn.lease;

import android.util.Log;

import com.belsarix.vipxxqq.YesGoVpnService;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import ranges.IndexRange;
import ranges.IndexRangeIterator;

import runtime.NoMatchingBranchException;

public final class VpnServiceTask implements Runnable {
    public final int kind;
    public final YesGoVpnService service;

    public VpnServiceTask(YesGoVpnService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Resources are released before the stopped status is broadcast and stopSelf is
                // called, so the broadcast goes out only after teardown.
                this.service.releaseResources();
                this.service.sendStatusBroadcast("stopped", null);
                this.service.stopSelf();
                return;
            case 1:
                ControlLeaseGuard guard = this.service.lease;
                if (guard == null) return;
                // The grace end is the hard deadline: once it is reached, no renewal request is
                // sent at all.
                if (System.currentTimeMillis() >= guard.graceEndsAtMillis) {
                    this.service.failAndStop("连接资格宽限期已结束");
                    return;
                }
                LeaseRenewResult renew = this.service.renewLease(guard);
                if (renew instanceof LeaseAllowed) {
                    // Swaps in the returned guard, then passes null to scheduleLeaseRefresh,
                    // leaving the interval to that method.
                    this.service.lease = ((LeaseAllowed) renew).guard;
                    this.service.scheduleLeaseRefresh(null);
                    return;
                }
                if (renew instanceof LeaseDenied) {
                    this.service.failAndStop("连接资格已被拒绝：" + ((LeaseDenied) renew).reason);
                    return;
                }
                if (!(renew instanceof LeaseFailed)) {
                    throw new NoMatchingBranchException();
                }
                // Remaining time is measured again after the renewal call, because the call itself
                // may have used up the rest of the grace period.
                long msToEnd = guard.graceEndsAtMillis - System.currentTimeMillis();
                if (msToEnd <= 0) {
                    this.service.failAndStop("控制服务不可用且连接资格宽限期已结束");
                    return;
                }
                Log.w("YesGoVpnService", "Lease renewal failed within grace: " + ((LeaseFailed) renew).message);
                // Whole seconds left, truncated. For example, 45,500 ms gives 45; 500 ms gives 0,
                // which is raised to 1; 300,000 ms gives 300, which is capped at 60.
                long delay = msToEnd / 1000;
                // Retry in 1..60 seconds while the grace period lasts
                this.service.scheduleLeaseRefresh(Math.min(60L, delay < 1 ? 1L : Long.valueOf(delay)));
                return;
            case 2:
                ControlLeaseGuard currentGuard = this.service.lease;
                if (currentGuard == null) return;
                // An allowed eligibility answer is not inspected and a failed one is tolerated;
                // only a denial stops the service before the nodes request.
                EligibilityResult eligibility = this.service.requestLeaseApi(
                    currentGuard,
                    "/api/v1/vpn/eligibility"
                );
                if (eligibility instanceof EligibilityDenied) {
                    this.service.failAndStop("连接资格已被拒绝：" + ((EligibilityDenied) eligibility).reason);
                    return;
                }
                if (!(eligibility instanceof EligibilityFailed) && !(eligibility instanceof EligibilityAllowed)) {
                    throw new NoMatchingBranchException();
                }
                EligibilityResult nodesResult = this.service.requestLeaseApi(
                    currentGuard,
                    "/api/v1/vpn/nodes"
                );
                if (nodesResult instanceof EligibilityDenied) {
                    this.service.failAndStop("连接资格已被拒绝：" + ((EligibilityDenied) nodesResult).reason);
                    return;
                }
                // A failed nodes request ends this check without stopping the service.
                if (nodesResult instanceof EligibilityFailed) {
                    return;
                }
                if (!(nodesResult instanceof EligibilityAllowed)) {
                    throw new NoMatchingBranchException();
                }
                JSONArray nodes = ((EligibilityAllowed) nodesResult).json.optJSONArray("nodes");
                // A response with no nodes array is not treated as the node being removed.
                if (nodes == null) return;

                // Stop unless the current node is still in the server's node list
                Iterator indices =
                    new IndexRange(0, nodes.length() - 1, 1)
                    .iterator();
                // Walks the indices of nodes by hand: each pass takes nextValue, clears hasMore
                // when that value equals last, and otherwise advances by step. For example, ids
                // "a" and "b" with nodeId "b" read index 0 (no match), then index 1, which is last
                // and matches, so the method returns.
                while (true) {
                    IndexRangeIterator cursor = (IndexRangeIterator) indices;
                    if (!cursor.hasMore) {
                        break;
                    }
                    int i = cursor.nextValue;
                    if (i == cursor.last) {
                        if (!cursor.hasMore) {
                            throw new NoSuchElementException();
                        }
                        cursor.hasMore = false;
                    } else {
                        cursor.nextValue = cursor.step + i;
                    }
                    JSONObject node = nodes.optJSONObject(i);
                    // A match anywhere in the list keeps the connection. An entry that is not a
                    // JSON object compares as null.
                    if (Objects.equals(node != null ? node.optString("id") : null, currentGuard.nodeId)) {
                        return;
                    }
                }
                // Reached only when no listed node's id equals the guard's nodeId.
                this.service.failAndStop("当前连接节点已从控制服务器列表移除");
                return;
            default:
                // Any kind other than 0, 1 or 2 tears down the same way as kind 0.
                this.service.releaseResources();
                this.service.sendStatusBroadcast("stopped", null);
                this.service.stopSelf();
                return;
        }
    }
}
