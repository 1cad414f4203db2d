/*
 * Checks update metadata and formats bytes as lowercase hex.
 */
package com.seltelor.tabletbridge;

import java.util.Locale;

final class UpdatePolicy {
    static final long MAX_BYTES = 32L * 1024L * 1024L;

    static boolean newer(
            long currentVersion,
            long offeredVersion,
            long size,
            String sha256,
            String packageName) {
        // Any bad field throws instead of returning false: a version below 1, a size outside 4
        // bytes to 32 MiB, a sha256 that is not 64 hex digits, or another package name. Only a
        // strictly higher offered version counts as newer.
        if (offeredVersion < 1 || currentVersion < 1 || size < 4 || size > MAX_BYTES
                || sha256 == null || !sha256.matches("[0-9a-fA-F]{64}")
                || !"com.seltelor.tabletbridge".equals(packageName)) {
            throw new IllegalArgumentException("Invalid APK update metadata");
        }
        return offeredVersion > currentVersion;
    }

    static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte value : bytes) {
            builder.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return builder.toString();
    }
}
