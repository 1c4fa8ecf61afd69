/*
 * Declares the callbacks an accessibility bridge implements: screen reader state, focus, selection
 * and scroll changes, adding, updating and removing semantics nodes, node id computation, actions
 * and events.
 */
package app.channel;

import logging.VpnLog;

public interface AccessibilityDelegate {

    boolean isScreenReaderActive();
    void clearNode(int nodeId);
    void dispatchAction(NodeAction action, VpnLog data);
    void requestFocus(int nodeId);
    void removeSemanticsNode(SemanticsNode node);
    void updateSemanticsNode(SemanticsNode node);
    void setAccessibilityEnabled(boolean isEnabled);
    void sendEvent(NodeEvent event);
    long computeNodeId(SemanticsNode node);
    void setSelection(int nodeId, int position);
    void setScrollOffset(int nodeId, double y, double x);

}
