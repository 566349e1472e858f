/*
 * Converts a corner-form ROI (x1, y1, x2, y2) into an origin and size clipped to a maximum width
 * and height, marking results with no positive area as invalid.
 */
package mview.plugin.alg;

/**
 * cropRect 보다 map 사이즈가 커서 밖으로 overlay되지 않도록 cropRect로 cutting한다.
 */
public final class GradcamCropGeometry {

    private GradcamCropGeometry() { }

    public static final class CropRect {
        public final int x;
        public final int y;
        public final int width;
        public final int height;
        public final boolean valid;

        CropRect(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.valid = width > 0 && height > 0;
        }
    }

    /**
     * Width and height come from the raw corners before a negative origin is raised to 0, so a
     * negative x1 does not shrink the width: [-10,5,90,105] with max 80x200 gives x 0, y 5, width
     * 80, height 100.
     */
    public static CropRect clamp(int[] tfRoiRect, int maxWidth, int maxHeight) {
        int cropX = tfRoiRect[0];
        int cropY = tfRoiRect[1];
        int cropWidth = tfRoiRect[2] - tfRoiRect[0];
        int cropHeight = tfRoiRect[3] - tfRoiRect[1];

        cropX = Math.max(0, cropX);
        cropY = Math.max(0, cropY);

        if (cropX + cropWidth > maxWidth) {
            cropWidth = maxWidth - cropX;
        }

        if (cropY + cropHeight > maxHeight) {
            cropHeight = maxHeight - cropY;
        }

        return new CropRect(cropX, cropY, cropWidth, cropHeight);
    }
}
