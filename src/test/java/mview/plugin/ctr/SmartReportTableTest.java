/*
 * Exercises the mass table and breast diagram of the smart report. The class extends
 * SmartReportSteps, so the report is opened once for the class and reset by its defaults step
 * before each test. Most steps run on the FX thread through fx, using the shared edit, menu and
 * cell helpers. The tests then check the MassModel rows, the text that ReportMaker builds, the
 * Config keys written by header checks and the column menu, and the diagram's ellipses. Buttons
 * that ask for confirmation are fired later on the FX thread, so this thread can wait for the
 * dialog and answer it.
 */
package mview.plugin.ctr;

import static mview.plugin.BusTestSupport.fx;
import static mview.plugin.BusTestSupport.mouse;
import static mview.plugin.BusTestSupport.rootWith;
import static mview.plugin.BusTestSupport.toasts;
import static mview.plugin.BusTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Ellipse;

import org.junit.jupiter.api.Test;

import mdcpk.cmn.Config;
import mdcpk.cmn.Enums;
import mdcpk.cmn.I18nUtil;
import mview.plugin.BusTestSupport;
import mview.plugin.bus.BusSmartReportCache;
import mview.plugin.mod.MassModel;

/** The smart report's mass table and breast diagram. */
class SmartReportTableTest extends SmartReportSteps {
	/**
	 * Gives the image-number text of each row, in table order, so a test can assert both which
	 * rows remain and their order, e.g. 1, 3, 2 after a row is added at the end.
	 */
	static List<String> images() {
		return rows().stream().map(MassModel::getImage_number_list_S).toList();
	}

	/**
	 * The sample study has three diagnosed images, so the report opens with three masses, three
	 * images and three table rows.
	 */
	@Test
	void opensWithTheMassesOfTheDiagnosedImages() throws Exception {
		fx(() -> {
			assertEquals(List.of("1", "2", "3"), images());
			assertEquals("Right 10:00 3cm", rows().get(0).getPosition().get());
			assertEquals("Left 2:00 2cm", rows().get(1).getPosition().get());
			assertEquals("1.2x0.8", rows().get(0).getSizeAsMm_UserDefined().get());
			assertTrue(rows().get(0).getMalignancy() > 0);
			assertTrue(((Label) node("patient_label")).getText().contains("DOE JANE"));
			assertTrue(((Label) node("physician_label")).getText().contains("SMITH ANNA"));
			assertEquals(3, ((ListView<?>) node("ImageListView")).getItems().size());
			assertEquals(3, table().getItems().size());
		});
		// Made anew as the first time (a view never laid out; the click handled between two layout passes): the first image fits its pane.
		fx(() -> ((Button) node("backBtn")).fire());
		// Dropping the cached view makes the next Make report load the view anew, as on the first
		// open, instead of reusing a view that has already been laid out.
		BusSmartReportCache.getInstance().setFxml_SmartReport(null);
		// The submit is fired right after a layout pass, so whatever the click defers runs before
		// the next pass. The image fit is then checked against pane sizes from that first layout.
		openReport(() -> betweenPulses(main.fxSubmitBtn::fire));
		fx(SmartReportSteps::assertFirstImageFits);
	}

	@Test
	void eachRowEditorChangesTheMass() throws Exception {
		fx(() -> {
			// The image-number editor splits the typed list, so "1, 2" becomes the numbers 1 and
			// 2.
			edit(0, "imageNumberColumn", "1, 2");
			assertEquals(List.of(1, 2), rows().get(0).getImage_number_list());
			edit(1, "natureColumn", "Cyst");
			assertEquals(Enums.Nature.CYST, rows().get(1).getNature());
			edit(1, "modifiableCategoryColumn", "4B");
			assertEquals(Enums.Category.C4B, rows().get(1).getModifiableCategory());
			edit(1, "sizeColumn", "1.5x1.1");
			// The editor stores the size with its x separator; the menu item rewrites it, so
			// "1.5x1.1" becomes "1.5, 1.1".
			menu(cell(1, "sizeColumn"), 5, 5, "x → , (All)"); // the size's separator menu
			assertEquals("1.5, 1.1", rows().get(1).getSizeAsMm_UserDefined().get());
			edit(1, "positionColumn", "Lt 3:00 1cm");
			assertFalse(rows().get(1).isPositionInvalid());
			assertEquals("Lt 3:00 1cm", rows().get(1).getPosition().get());
			// Text that cannot be read as a position still goes into the row, but marks it invalid
			// rather than being rejected.
			edit(2, "positionColumn", "somewhere");
			assertTrue(rows().get(2).isPositionInvalid());
		});
		// an unreadable position: the row turns orange and Delete invalid appears
		waitFor(() -> cell(2, "positionColumn").getTableRow().getStyle().contains("#ffe0b3") && node("deleteInvalidButton").isVisible(), 5);
	}

	@Test
	void descriptorChecksPickersAndHiddenColumns() throws Exception {
		// Config is shared by every test in the class, so each setting changed here is set back
		// before the test ends.
		Config cfg = Config.getInstance();
		fx(() -> {
			edit(0, "echopatternColumn", "Hypoechoic"); // a picked descriptor goes into the text
			edit(1, "echopatternColumn", "Hypoechoic");
			// Both rows get the descriptor, so the text shows it after the second row's size as
			// well, before any check is changed.
			assertTrue(reportText().contains("0.9x0.6 cm hypoechoic mass"), reportText());
			// the header check leaves it out of every row, and is the column's default from now on
			((CheckBox) column("echopatternColumnCheck").getGraphic()).fire();
			// The header check also writes its state to Config as the column's default, so
			// unchecking it stores false.
			assertFalse(cfg.getBoolean("bus/reportdata/echopatterncolumnscheckall", true));
			assertFalse(reportText().contains("hypoechoic"));
			((CheckBox) cell(0, "echopatternColumnCheck").getGraphic()).fire(); // back for one row
			assertTrue(reportText().contains("1.2x0.8 cm hypoechoic mass"));
			assertFalse(reportText().contains("0.9x0.6 cm hypoechoic"));
			// Restores the column default so that later tests and the defaults step start with the
			// descriptor included.
			cfg.setBoolean("bus/reportdata/echopatterncolumnscheckall", true);
			// the surrounding-tissue picker, opened by a double click
			mouse(cell(0, "surroundingTissueColumn"), MouseEvent.MOUSE_CLICKED, 5, 5, 2);
			// The picker opens in its own window, so it is found by the root that holds the flag
			// box rather than inside the report pane.
			Parent picker = rootWith("#flagBox");
			picker.lookupAll(".check-box").stream().map(n -> (CheckBox) n).filter(c -> c.getText().equals("Edema")).findFirst().orElseThrow().fire();
			button(picker, "OK").fire();
			assertEquals(EnumSet.of(Enums.SurroundingTissue.EDEMA), rows().get(0).getSurroundingTissueFlags());
			// The flag is set on the row, but the surrounding-tissue column is not included at
			// this point, so the text leaves it out until its header check is fired.
			assertFalse(reportText().contains("edema"));
			((CheckBox) column("surroundingTissueColumnCheck").getGraphic()).fire();
			assertTrue(reportText().contains("surrounding tissue: edema"), reportText());
			// that header check is also the default of a mass added later
			edit(2, "imageNumberColumn", "2");
			((ListView<?>) node("ImageListView")).getSelectionModel().select(2);
			((Button) node("rowPlusButton")).fire();
			// The added mass takes the number of the image selected in the list, index 2 here, and
			// is appended as the fourth row.
			assertEquals("3", rows().get(3).getImage_number_list_S());
			assertTrue(rows().get(3).getSurrounding_tissue_B().get());
			((CheckBox) column("surroundingTissueColumnCheck").getGraphic()).fire();
			// a column hidden from the header menu stays hidden in the settings
			CheckMenuItem shape = (CheckMenuItem) menuItem(column("shapeColumn").getContextMenu().getItems(), "Shape");
			// Firing a CheckMenuItem runs its action without toggling it, so the unchecking that a
			// click does is done first.
			shape.setSelected(false); // what a click on it does before its action
			shape.fire();
			assertFalse(column("shapeColumn").isVisible() || column("shapeColumnCheck").isVisible());
			// Hidden columns are stored in Config by name, and Show all columns stores an empty
			// list.
			assertEquals("shape", cfg.getString("bus/reportdata/hiddencolumns"));
			menuItem(column("shapeColumn").getContextMenu().getItems(), "Show all columns").fire();
			assertTrue(column("shapeColumn").isVisible());
			assertEquals("", cfg.getString("bus/reportdata/hiddencolumns"));
		});
	}

	/** Presses the button, which asks first, and confirms. */
	static void confirmed(String button) throws Exception {
		// Fired later rather than through fx, so this thread stays free to wait for the
		// confirmation dialog and answer it.
		Platform.runLater(() -> ((Button) node(button)).fire());
		waitFor(() -> dialog() != null, 5);
		BusTestSupport.answerDialogs(ButtonType.OK);
	}

	@Test
	void groupUngroupDeleteAddAndDefaults() throws Exception {
		fx(() -> {
			// Rows 0 and 2 are grouped into one mass holding images 1 and 3. The list is sorted
			// because the merged order is not asserted.
			rows().get(0).getChecked().set(true);
			rows().get(2).getChecked().set(true);
			((Button) node("groupButton")).fire();
			assertEquals(2, rows().size());
			assertEquals(List.of(1, 3), rows().get(0).getImage_number_list().stream().sorted().toList());
			rows().get(0).getChecked().set(true);
			((Button) node("ungroupButton")).fire();
			assertEquals(List.of("1", "2", "3"), images());
			// Only the middle row, image 2, stays checked for the deletion that follows.
			rows().forEach(m -> m.getChecked().set(rows().indexOf(m) == 1));
		});
		confirmed("rowMinusButton");
		waitFor(() -> images().equals(List.of("1", "3")), 5);
		fx(() -> {
			((ListView<?>) node("ImageListView")).getSelectionModel().select(1);
			((Button) node("rowPlusButton")).fire();
			assertEquals(List.of("1", "3", "2"), images());
			edit(0, "positionColumn", "nowhere");
		});
		waitFor(() -> node("deleteInvalidButton").isVisible(), 5);
		// Deleting invalid rows removes only row 0, whose position is nowhere, so 3 and 2 remain
		// and the button hides again.
		confirmed("deleteInvalidButton");
		waitFor(() -> images().equals(List.of("3", "2")) && !node("deleteInvalidButton").isVisible(), 5);
		fx(() -> {
			((Button) node("defaultButton")).fire();
			assertEquals(List.of("1", "2", "3"), images());
			assertEquals("Right 10:00 3cm", rows().get(0).getPosition().get());
			// with the include checks the columns give new masses
			assertTrue(rows().get(0).getModifiable_category_B().get());
			assertFalse(rows().get(0).getMargin_B().get());
		});
	}

	/**
	 * The diagram marks each mass with an ellipse; their centres show where the masses were
	 * placed.
	 */
	static List<Point2D> diagramMarks() {
		return ((Pane) node("breast_container")).lookupAll("Ellipse").stream()
				.map(n -> new Point2D(((Ellipse) n).getCenterX(), ((Ellipse) n).getCenterY())).toList();
	}

	@Test
	void diagramFollowsTheMassesAndIsCopiedAndSaved() throws Exception {
		List<Point2D> before = fx(() -> diagramMarks());
		assertEquals(3, before.size());
		// Moving the second mass to the right breast moves its mark, while the number of marks
		// stays at three.
		fx(() -> edit(1, "positionColumn", "Rt 2:00 2cm"));
		List<Point2D> after = fx(() -> diagramMarks());
		assertEquals(3, after.size());
		assertNotEquals(before, after);
		fx(() -> {
			menu(node("breast_stack"), 10, 10, I18nUtil.get("bus.breastImage.menu.copy"));
			assertEquals(3 * 401, Clipboard.getSystemClipboard().getImage().getWidth());
			// saving asks for a file; the headless toolkit has no file chooser, and the failure is told
			menu(node("breast_stack"), 10, 10, I18nUtil.get("bus.breastImage.menu.save"));
			assertTrue(toasts().contains(I18nUtil.get("bus.breastImage.error.saveFailed")), toasts().toString());
		});
	}
}
