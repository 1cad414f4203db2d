/*
 * Checks, with plain JUnit calls and fixed inputs, the rules that ConnectionTarget,
 * ViewerGeometry, SessionPolicy and UpdatePolicy apply to links, saved PCs, touches, session
 * starts and update metadata.
 */
package com.seltelor.tabletbridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that the jobs rest on: links, saved-PC checks, touch mapping, session and update policy. */
public class RulesTest {
    private static final String ID = "0123456789abcdef0123456789ABCDEF";
    /**
     * Sixty-four hex digits in upper case, the bare form that a parsed fingerprint is expected to
     * take.
     */
    private static final String PIN = "AB".repeat(32);
    private static final String LINK = "tabletbridge://connect?port=17891&address=10.0.0.2&id=" + ID + "&fingerprint=";

    @Test
    public void linksAndSavedPcsAreCheckedExactly() {
        // The colon-separated lower-case form, 32 byte pairs, must come back as the bare
        // upper-case PIN.
        assertEquals(PIN, ConnectionTarget.parse(LINK + "ab:".repeat(31) + "ab").fingerprint);
        for (String refused : new String[] {LINK.replace("17891", "17892") + PIN,
                LINK.replace("10.0.0.2", "172.32.0.1") + PIN, LINK + PIN + "&id=" + ID,
                LINK + PIN.substring(2), LINK.replace("connect?", "connect/x?") + PIN}) {
            assertNull(refused, ConnectionTarget.parse(refused));
        }
        // Ids that differ only in case, and fingerprints with and without colons, still match.
        assertTrue(ConnectionTarget.matchesSaved(ID.toLowerCase(), "ab:".repeat(31) + "ab", ID, PIN, "10.1.2.3"));
        assertFalse(ConnectionTarget.matchesSaved(ID, "CD".repeat(32), ID, PIN, "10.1.2.3"));
        assertFalse(ConnectionTarget.matchesSaved(ID, PIN, ID, PIN, "1.2.3.4"));
        // Two null fingerprints do not count as equal.
        assertFalse(ConnectionTarget.matchesSaved(ID, null, ID, null, "10.1.2.3"));
    }

    @Test
    public void touchesMapOntoTheFrameOrNowhere() {
        // With true, 0.25 equals (75 - 50) / 100, as for a 100-wide frame centred in a 200-wide
        // view; x = 40 lies left of that frame and gives null.
        assertArrayEquals(new double[] {0.25, 0.5}, ViewerGeometry.normalize(200, 100, 100, 100, true, 75, 50), 1e-9);
        assertNull(ViewerGeometry.normalize(200, 100, 100, 100, true, 40, 50));
        // With false, x is divided by the full width: 40 / 200 = 0.2.
        assertArrayEquals(new double[] {0.2, 0.5}, ViewerGeometry.normalize(200, 100, 100, 100, false, 40, 50), 1e-9);
        assertNull(ViewerGeometry.normalize(0, 100, 100, 100, false, 0, 0));
    }

    @Test
    public void sessionPolicyAllowsOneAutomaticEntryAndOneResume() {
        SessionPolicy policy = new SessionPolicy();
        policy.userLaunch();
        // Entry succeeds once after a user launch, and resume succeeds once after each background;
        // after end() resume fails, and begin needs true.
        assertTrue(policy.enter());
        assertFalse(policy.enter());
        policy.background(true);
        assertTrue(policy.resume());
        assertFalse(policy.resume());
        policy.background(true);
        policy.end();
        assertFalse(policy.resume());
        assertFalse(policy.begin(false));
        assertTrue(policy.begin(true));
    }

    @Test
    public void updateMetadataIsCheckedBeforeVersions() {
        String sha = "0F".repeat(32);
        assertTrue(UpdatePolicy.newer(1, 2, 4, sha, "com.seltelor.tabletbridge"));
        assertFalse(UpdatePolicy.newer(2, 2, 4, sha, "com.seltelor.tabletbridge"));
        // A third argument of 3, or a foreign package, throws instead of returning false, although
        // 2 is newer than 1.
        assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.newer(1, 2, 3, sha, "com.seltelor.tabletbridge"));
        assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.newer(1, 2, 4, sha, "com.example"));
    }
}
