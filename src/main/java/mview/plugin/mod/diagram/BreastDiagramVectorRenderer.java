package mview.plugin.mod.diagram;

/**
 * Geometry of the breast diagram in display units (the diagram picture is 401 x 155). The two
 * breast circles have radius 48 around x = 87 and x = 223; the legend fills the picture to its
 * right edge.
 */
public final class BreastDiagramVectorRenderer {
	private static final double PICTURE_WIDTH = 401.0;
	private static final double LEFT_CENTER_X = 87.0;
	private static final double RIGHT_CENTER_X = 223.0;
	private static final double BREAST_RADIUS = 48.0;

	private BreastDiagramVectorRenderer() {
	}

	/**
	 * Width of the drawn canvas: the whole picture with the legend; without it, the two circles
	 * with the same margin on both sides (310).
	 */
	public static double canvasWidth(boolean legend) {
		if (legend)
			return PICTURE_WIDTH;
		return RIGHT_CENTER_X + BREAST_RADIUS + (LEFT_CENTER_X - BREAST_RADIUS);
	}
}
