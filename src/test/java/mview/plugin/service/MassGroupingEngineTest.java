/*
 * Checks how MassGroupingEngine folds the smart report's mass rows. Rows sharing side, clock and
 * distance collapse into the first of them, and rows without a usable position or size are
 * dropped. A position matching a delete pattern from Config is not groupable. A group's images are
 * ordered by a priority built from category weight, image number and segmentation. mass builds a
 * row, and images reduces rows to their image numbers so results compare as plain lists.
 */
package mview.plugin.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import mdcpk.cmn.Config;
import mview.plugin.BusTestSupport;
import mview.plugin.mod.MassModel;

/** The rules by which the smart report folds mass rows of one position into one row. */
class MassGroupingEngineTest {

	@BeforeAll
	static void home() {
		BusTestSupport.useFreshHome();
	}

	static MassModel mass(int image, String position, String size, int group) {
		MassModel m = new MassModel();
		m.setImage_number(image);
		m.setPosition(new SimpleStringProperty(position));
		m.setSizeAsMm_UserDefined(new SimpleStringProperty(size));
		m.setGroup_number(group);
		return m;
	}

	static List<Integer> images(List<MassModel> rows) {
		return rows.stream().map(MassModel::getImage_number).toList();
	}

	@Test
	void rowsOfOnePositionKeyFoldIntoTheFirstAndUnusableRowsGo() {
		// Rows 1, 3, 4 and 8 survive. Row 2 folds into row 1, and row 5's position has no sized
		// row. Row 6 has no position, row 7 matches a delete pattern, and row 9 is unparsed and
		// unsized.
		List<MassModel> data = new ArrayList<>(List.of(
				mass(1, "Rt 10:00 3cm", "1.2x0.8", 1),
				mass(2, "RIGHT 10 o'clock 3 cm", "", 1), // same side, clock and distance
				mass(3, "Rt 10:00 5cm", "1.0x0.5", 2), // other distance
				mass(4, "Lt 10:00 3cm", "0.9x0.6", 3), // other side
				mass(5, "Lt 2:00 2cm", "", 4), // no row of this position has a size
				mass(6, "", "1.0x1.0", 5),
				mass(7, "Rt OP SCAR", "1.0x1.0", 6), // a delete pattern of the shipped settings
				mass(8, "upper outer", "1.1x0.9", 7), // unparsed but sized: kept
				mass(9, "upper inner", "", 8)));
		// groupElements is filtered by the same rules, so row 5 goes and only row 1 remains.
		List<MassModel> groupElements = new ArrayList<>(List.of(mass(5, "Lt 2:00 2cm", "", 4), mass(1, "Rt 10:00 3cm", "1.2x0.8", 1)));
		MassGroupingEngine.collapseGroups(data, groupElements);
		assertEquals(List.of(1, 3, 4, 8), images(data));
		assertEquals(List.of(1), images(groupElements));
	}

	@Test
	void clockMinutesSplitGroupsOnlyWithMinutePrecision() {
		// With the flag false, 7:30 and 8:00 share a key and row 2 folds into row 1. With it true,
		// the minutes keep them apart.
		List<MassModel> data = new ArrayList<>(List.of(mass(1, "Rt 7:30 4cm", "1.6x1.1", 1), mass(2, "Rt 8:00 4cm", "1.5x1.0", 2)));
		MassGroupingEngine.collapseGroups(data, new ArrayList<>(), false);
		assertEquals(List.of(1), images(data));
		data = new ArrayList<>(List.of(mass(1, "Rt 7:30 4cm", "1.6x1.1", 1), mass(2, "Rt 8:00 4cm", "1.5x1.0", 2)));
		MassGroupingEngine.collapseGroups(data, new ArrayList<>(), true);
		assertEquals(List.of(1, 2), images(data));
	}

	@Test
	void deletePatternsComeFromTheSettings() {
		assertFalse(MassGroupingEngine.isGroupablePosition("Rt ASP"));
		assertTrue(MassGroupingEngine.isGroupablePosition("Rt 10:00 3cm"));
		// With 10:00 as the only pattern, ASP no longer blocks grouping but 10:00 does.
		Config.getInstance().setString("bus/diagnosis/deletePositionPattern", "10:00");
		try {
			assertFalse(MassGroupingEngine.isGroupablePosition("Rt 10:00 3cm"));
			assertTrue(MassGroupingEngine.isGroupablePosition("Rt ASP 2:00"));
		} finally {
			// Restores the shipped value so later tests see the default patterns again.
			Config.getInstance().setString("bus/diagnosis/deletePositionPattern", " E,ASP,OP SCAR");
		}
	}

	@Test
	void theGroupShowsItsImagesByCategoryThenSegmentationThenNumber() {
		// Image 5 (4B, segmented) ranks first, then image 3 (4A). The two category 3 images
		// follow, with segmented image 1 before image 2.
		List<Integer> priorities = List.of(
				MassGroupingEngine.representativePriority(MassGroupingEngine.categoryWeight("3"), 1, true),
				MassGroupingEngine.representativePriority(MassGroupingEngine.categoryWeight("4A"), 3, false),
				MassGroupingEngine.representativePriority(MassGroupingEngine.categoryWeight("3"), 2, false),
				MassGroupingEngine.representativePriority(MassGroupingEngine.categoryWeight("4B"), 5, true));
		assertEquals(List.of(5, 3, 1, 2), MassGroupingEngine.resolveGroupImageNumbers(priorities));
	}
}
