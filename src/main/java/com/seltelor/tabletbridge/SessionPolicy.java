/*
 * Holds thread-safe flags that decide whether a session may start. An automatic entry is allowed
 * once per userLaunch, an explicit user request overrides end, and resume succeeds at most once
 * after the app was backgrounded while connected.
 */
package com.seltelor.tabletbridge;

final class SessionPolicy {
    private boolean ended;
    private boolean entryConsumed;
    private boolean resumeWanted;

    synchronized boolean ended() {
        return ended;
    }

    synchronized boolean enter() {
        if (ended || entryConsumed) return false;
        entryConsumed = true;
        return true;
    }

    /**
     * A non-user begin after end is refused. Otherwise all flags reset, with entry and resume
     * marked as used up.
     */
    synchronized boolean begin(boolean userRequest) {
        if (ended && !userRequest) return false;
        ended = false;
        entryConsumed = true;
        resumeWanted = false;
        return true;
    }

    synchronized void end() {
        ended = true;
        entryConsumed = true;
        resumeWanted = false;
    }

    synchronized void background(boolean connected) {
        resumeWanted = connected && !ended;
    }

    synchronized boolean resume() {
        if (!resumeWanted || ended) {
            resumeWanted = false;
            return false;
        }
        resumeWanted = false;
        return true;
    }

    synchronized void userLaunch() {
        ended = false;
        entryConsumed = false;
        resumeWanted = false;
    }
}
