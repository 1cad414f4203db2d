package com.seltelor.tabletbridge;

import java.net.URI;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class ConnectionTarget {
    public final String address;
    public final String id;
    public final String fingerprint;

    private ConnectionTarget(String address, String id, String fingerprint) {
        this.address = address;
        this.id = id;
        this.fingerprint = fingerprint;
    }

    /**
     * Rejects anything but the bare scheme and host with an empty or "/" path. Any exception, such
     * as a malformed URI or a bad % escape during decoding, also yields null.
     */
    public static ConnectionTarget parse(String raw) {
        try {
            if (raw == null || raw.length() > 1500) return null;
            URI uri = new URI(raw);
            if (!"tabletbridge".equals(uri.getScheme())
                    || !"connect".equals(uri.getHost())
                    || uri.getUserInfo() != null
                    || uri.getFragment() != null
                    || uri.getPort() != -1
                    || (uri.getPath() != null && !uri.getPath().isEmpty() && !"/".equals(uri.getPath()))) return null;
            String query = uri.getRawQuery();
            if (query == null || query.length() > 1200) return null;
            LinkedHashMap<String, String> values = new LinkedHashMap<>();
            // Each part needs a non-empty key before '=', so a part like "=x" or "flag" fails. A
            // repeated key fails because put returns the earlier value. URLDecoder turns '+' into
            // a space.
            for (String part : query.split("&")) {
                int separator = part.indexOf('=');
                if (separator <= 0) return null;
                String key = URLDecoder.decode(part.substring(0, separator), "UTF-8");
                String value = URLDecoder.decode(part.substring(separator + 1), "UTF-8");
                if (values.put(key, value) != null) return null;
            }
            // With exactly four entries and port, address, id and fingerprint all required, no
            // other key can be present; port must be the exact string "17891".
            if (values.size() != 4 || !"17891".equals(values.get("port"))) return null;
            String address = values.get("address");
            String id = values.get("id");
            String fingerprint = values.get("fingerprint");
            if (address == null || id == null || fingerprint == null
                    || !id.matches("[0-9a-fA-F]{32}") || !isPrivateIPv4(address)) return null;
            fingerprint = fingerprint.replace(":", "").replace(" ", "").toUpperCase(Locale.US);
            if (!fingerprint.matches("[0-9A-F]{64}")) return null;
            return new ConnectionTarget(address, id, fingerprint);
        } catch (Exception ignored) {
            return null;
        }
    }

    public static boolean isPrivateIPv4(String address) {
        if (address == null || address.length() > 15) return false;
        String[] parts = address.split("\\.", -1);
        if (parts.length != 4) return false;
        int[] octets = new int[4];
        for (int index = 0; index < 4; index++) {
            if (!parts[index].matches("0|[1-9][0-9]{0,2}")) return false;
            octets[index] = Integer.parseInt(parts[index]);
            if (octets[index] > 255) return false;
        }
        return octets[0] == 10
                || octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31
                || octets[0] == 192 && octets[1] == 168
                || octets[0] == 169 && octets[1] == 254;
    }

    /**
     * A null savedId fails equalsIgnoreCase. A null fingerprint becomes "" and fails the 64-digit
     * check, so two missing fingerprints never match.
     */
    public static boolean matchesSaved(
            String connectionId,
            String fingerprint,
            String savedId,
            String savedFingerprint,
            String savedAddress) {
        if (connectionId == null || !connectionId.matches("[0-9a-fA-F]{32}")
                || !connectionId.equalsIgnoreCase(savedId)
                || !isPrivateIPv4(savedAddress)) return false;
        fingerprint = normalizePin(fingerprint);
        savedFingerprint = normalizePin(savedFingerprint);
        return fingerprint.matches("[0-9A-F]{64}") && fingerprint.equals(savedFingerprint);
    }

    private static String normalizePin(String value) {
        return value != null
                ? value.replace(":", "").replace(" ", "").toUpperCase(Locale.US)
                : "";
    }

    /**
     * Hashes the normalized fingerprint, a newline and nonceHex with SHA-256 and returns the first
     * six bytes as twelve uppercase hex digits. fingerprint must be non-null.
     */
    public static String verification(String fingerprint, String nonceHex) throws Exception {
        fingerprint = fingerprint.replace(":", "").replace(" ", "").toUpperCase(Locale.US);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = digest.digest((fingerprint + "\n" + nonceHex).getBytes("UTF-8"));
        StringBuilder output = new StringBuilder();
        for (int index = 0; index < 6; index++) {
            output.append(String.format(Locale.US, "%02X", bytes[index] & 0xff));
        }
        return output.toString();
    }
}
