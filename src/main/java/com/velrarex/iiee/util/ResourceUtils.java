package com.velrarex.iiee.util;

/**
 * App version checks against the version the server supports.
 */
public class ResourceUtils {

    /**
     * Compares dotted numeric versions part by part, so "1.10.0" is newer than "1.9". Missing
     * parts count as 0, so "1.2" equals "1.2.0". Valid when appVersion is at least
     * supportedVersion.
     */
    public static boolean isAppVersionValid(String appVersion, String supportedVersion) {
        int[] app = parseVersion(appVersion);
        int[] supported = parseVersion(supportedVersion);
        int length = Math.max(app.length, supported.length);

        for (int i = 0; i < length; i++) {
            int appPart = i < app.length ? app[i] : 0;
            int supportedPart = i < supported.length ? supported[i] : 0;

            if (appPart != supportedPart) {
                return appPart > supportedPart;
            }
        }

        return true;
    }

    // Each part keeps only its leading digits: "2-beta" reads as 2 and a part without digits as 0.
    private static int[] parseVersion(String version) {
        if (version == null || version.trim().isEmpty()) {
            return new int[0];
        }

        String[] parts = version.trim().split("\\.");
        int[] numbers = new int[parts.length];

        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            int end = 0;

            while (end < part.length() && Character.isDigit(part.charAt(end))) {
                end++;
            }

            try {
                numbers[i] = end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
            } catch (NumberFormatException e) {
                numbers[i] = Integer.MAX_VALUE;
            }
        }

        return numbers;
    }
}
