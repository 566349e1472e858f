package mview.plugin.alg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import mdcpk.geom.Rectangle;

/** The square constraint an ROI handle drag ends in: the side or corner opposite the handle stays put. */
class RoiGeometryTest {
	/** Before the drag the ROI was (100, 100, 50 wide, 40 high); the drag left it at top y / height h. */
	static void assertSquared(int handle, double y, double h, double ex, double ey, double side) {
		Rectangle r = RoiGeometry.squareConstrain(new Rectangle(100, 100, 50, 40), handle, y, h);
		assertEquals(new Rectangle(ex, ey, side, side), r, "handle " + handle);
	}

	@Test
	void eachHandleKeepsTheOppositeEdgeOrCorner() {
		// Corners: the dragged height decides the side.
		assertSquared(0, 60, 80, 70, 60, 80);   // top-left: bottom-right corner (150, 140) stays
		assertSquared(2, 60, 80, 100, 60, 80);  // top-right: bottom-left (100, 140) stays
		assertSquared(4, 100, 80, 100, 100, 80); // bottom-right: top-left stays
		assertSquared(6, 100, 80, 70, 100, 80); // bottom-left: top-right (150, 100) stays
		// Edges: no taller than wide, the opposite edge stays.
		assertSquared(1, 0, 0, 100, 90, 50);    // top: bottom at 140
		assertSquared(5, 0, 0, 100, 100, 50);   // bottom: top at 100
		assertSquared(3, 0, 0, 100, 100, 40);   // right: left at 100
		assertSquared(7, 0, 0, 110, 100, 40);   // left: right at 150
		// No handle: unchanged.
		assertEquals(new Rectangle(100, 100, 50, 40), RoiGeometry.squareConstrain(new Rectangle(100, 100, 50, 40), -1, 0, 0));
	}
}
