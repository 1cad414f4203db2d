/*
 * Maps a point in a viewer pane to fractional coordinates on the displayed frame, allowing for
 * letterbox margins when aspect ratio is kept.
 */
package com.seltelor.tabletbridge;

final class ViewerGeometry {
    private ViewerGeometry() {}

    /**
     * Returns {x, y} each within 0 to 1, or null for unusable input or points off the frame.
     */
    static double[] normalize(
            int paneWidth,
            int paneHeight,
            int frameWidth,
            int frameHeight,
            boolean preserveAspectRatio,
            double localX,
            double localY
    ) {
        // Non-positive sizes would divide by zero below.
        if (paneWidth <= 0 || paneHeight <= 0 || frameWidth <= 0 || frameHeight <= 0 || Double.isNaN(localX) || Double.isNaN(localY) || Double.isInfinite(localX) || Double.isInfinite(localY)) {
            return null;
        }

        double displayWidth = paneWidth;
        double displayHeight = paneHeight;
        double offsetX = 0;
        double offsetY = 0;
        if (preserveAspectRatio) {
            // The frame is scaled to fit inside the pane and centered, leaving letterbox margins.
            double scale = Math.min((double) paneWidth / frameWidth, (double) paneHeight / frameHeight);
            displayWidth = frameWidth * scale;
            displayHeight = frameHeight * scale;
            offsetX = (paneWidth - displayWidth) / 2;
            offsetY = (paneHeight - displayHeight) / 2;
        }

        // Example: pane 200x100 and frame 100x100 give scale 1 and offsetX 50, so localX 75 maps
        // to 0.25.
        double x = (localX - offsetX) / displayWidth;
        double y = (localY - offsetY) / displayHeight;
        // Margin points, like localX 40 giving -0.1, are rejected.
        if (x < 0 || y < 0 || x > 1 || y > 1) {
            return null;
        }
        return new double[]{x, y};
    }
}
