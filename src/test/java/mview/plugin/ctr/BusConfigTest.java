/*
 * Exercises the settings dialog of the program started in non-AI mode. The helpers find nodes by
 * CSS selector, open the dialog from the main controller, select tree pages by index or by key,
 * and save. Saving waits until both the dialog has closed and the settings file holds the value.
 * The Order(1) test runs first, while nobody is logged in. The other tests have no set order and
 * go through openPage, which logs in as admin on first use, so they share that login, the Config
 * singleton, the saved settings file and the profile files under the test home. Several tests open
 * the same three-image study and create reports, then leave the smart report again.
 */
package mview.plugin.ctr;

import static mview.plugin.BusTestSupport.fx;
import static mview.plugin.BusTestSupport.rootWith;
import static mview.plugin.BusTestSupport.savedSettings;
import static mview.plugin.BusTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Slider;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import mdcpk.cmn.Config;
import mdcpk.cmn.Global;
import mdcpk.rpt.ReportTemplateManager;
import mview.plugin.BusTestSupport;
import mview.plugin.bus.GlobalBUS;
import mview.plugin.dat.ReportDataSet;

/**
 * The settings in the non-AI mode: first the settings dialog before anyone logs in (its tree, Apply, Save all with Ctrl+S, Close
 * with Esc), then each page, with an admin logged in, saves its value and shows it again.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BusConfigTest {
	static BreastUsController main;

	@BeforeAll
	static void start() throws Exception {
		BusTestSupport.startStandIns(false);
		main = BusTestSupport.startProgram("--mode=nonAI");
	}

	/**
	 * The node type is inferred from the caller's target type, so a selector that matches the
	 * wrong kind of node fails with a ClassCastException where the result is used.
	 */
	static <T extends Node> T node(String selector) {
		return BusTestSupport.find(selector);
	}

	static TextInputControl text(String selector) {
		return node(selector);
	}

	static ComboBox<String> combo(String selector) {
		return node(selector);
	}

	static TreeView<String> tree() {
		return node("#fxTreeVw");
	}

	/**
	 * Searches every .button under the root that holds the settings tree; throws
	 * NoSuchElementException when no button has that exact label.
	 */
	static Button button(String text) {
		return (Button) rootWith("#fxTreeVw").lookupAll(".button").stream()
				.filter(b -> b instanceof Button x && text.equals(x.getText())).findFirst().orElseThrow();
	}

	static void open() throws Exception {
		// Posted with runLater and then polled, so the test does not wait for onUnifiedConfig
		// itself; the dialog counts as open once some root contains the tree.
		Platform.runLater(main::onUnifiedConfig);
		waitFor(() -> rootWith("#fxTreeVw") != null, 10);
	}

	static void select(int index) throws Exception {
		// The index counts every tree item, the separator included.
		fx(() -> tree().getSelectionModel().select(index));
	}

	/** Opens the settings at the page, as the admin (who logs in first when no one has). */
	static void openPage(String key) throws Exception {
		if (Global.getInstance().getLoginUsr() == null)
			MainWindowFixture.logIn(main, "admin", "admin");
		open();
		fx(() -> {
			// Selects the top-level item whose value equals the key; throws if no such page is
			// listed, as happens for "user" while no admin is logged in.
			tree().getSelectionModel().select(tree().getRoot().getChildren().stream().filter(i -> key.equals(i.getValue())).findFirst().orElseThrow());
			// Builds the skins, so nodes inside scroll panes can be looked up.
			tree().getScene().getRoot().applyCss();
			tree().getScene().getRoot().layout();
		});
	}

	static void press(String selector) throws Exception {
		fx(() -> ((Button) node(selector)).fire());
	}

	/** Save all; waits until the settings file holds the value, then opens the page again. */
	static void saveAllAndReopen(String page, String key, String value) throws Exception {
		press("#fxSaveAllBtn");
		// Both conditions must hold within 10 seconds: the dialog is closed and the file holds the
		// exact value string.
		waitFor(() -> rootWith("#fxTreeVw") == null && value.equals(savedSettings().getProperty(key)), 10);
		openPage(page);
	}

	static JsonObject profileLayout() throws Exception {
		// The profile file of the institution "Default" under the test home; only its "layout"
		// object is returned.
		File f = new File(BusTestSupport.home, "report_templates/BUS/default.json");
		return JsonParser.parseString(Files.readString(f.toPath())).getAsJsonObject().getAsJsonObject("layout");
	}

	@Test
	@Order(1)
	void treeSkipsTheSeparatorApplySavesOnlyChangedPagesAndCloseDrops() throws Exception {
		// Runs first, while nobody is logged in, which is why the user page is absent from the
		// list below.
		open();
		// Without an admin login the user page is left out; the OCR and template pages follow the separator.
		assertEquals(List.of("reportProfile", "thresholds", "displayMode", "hidpi", "profileEditor", "---", "ocr", "reportTemplate"),
				fx(() -> tree().getRoot().getChildren().stream().map(TreeItem::getValue).toList()));
		assertTrue(fx(() -> node("#fxSaveAllBtn").isDisable()), "nothing changed yet");

		select(4);
		select(5);
		// The separator cannot stay selected: arriving from index 4, the selection moves on to the
		// OCR page at 6.
		waitFor(() -> tree().getSelectionModel().getSelectedIndex() == 6, 5);
		assertTrue(fx(() -> rootWith("#newOcrIp") != null), "moving down past the separator shows the OCR page");
		select(5);
		// Arriving from 6, the selection steps back to index 4, so the direction of travel decides
		// where it lands.
		waitFor(() -> tree().getSelectionModel().getSelectedIndex() == 4, 5);

		// Apply writes the changed page to the settings in memory only.
		select(2);
		fx(() -> combo("#fxModeComboBox").setValue("None"));
		assertFalse(fx(() -> node("#fxApplyBtn").isDisable()));
		press("#fxApplyBtn");
		assertEquals("None", Config.getInstance().getString("bus/diagnosis/displaymode"));
		// With nothing left to apply on the page, Apply is disabled again.
		assertTrue(fx(() -> node("#fxApplyBtn").isDisable()));
		assertNull(savedSettings().getProperty("bus/diagnosis/displaymode"), "Apply does not save");

		// Ctrl+S applies the other changed page, saves and closes.
		select(6);
		fx(() -> text("#newOcrPort").setText("19999"));
		// The modifier flags are shift, control, alt and meta, so this is Ctrl+S sent to the tree.
		fx(() -> tree().fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.S, false, true, false, false)));
		waitFor(() -> rootWith("#fxTreeVw") == null, 5);
		// The OCR page stores its IP and port joined as "ip:port".
		waitFor(() -> "127.0.0.1:19999".equals(savedSettings().getProperty("common/server/OCR/paddle/connect")), 5);
		Properties saved = savedSettings();
		assertEquals("None", saved.getProperty("bus/diagnosis/displaymode"));
		// Keys that belong to pages that were never edited are not written at all.
		for (String untouched : List.of("mView/user/institutionName", "mView/ui/hidpiScale", "bus/diagnosis/birads/C5"))
			assertNull(saved.getProperty(untouched), untouched + " belongs to a page that did not change");

		// The saved mode is shown again; Esc closes without applying.
		open();
		select(2);
		assertEquals("None", fx(() -> combo("#fxModeComboBox").getValue()));
		fx(() -> combo("#fxModeComboBox").setValue("BI-RADS"));
		// Esc with no modifiers; the BI-RADS choice is dropped, so the mode in memory stays
		// "None".
		fx(() -> tree().fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false, false, false)));
		waitFor(() -> rootWith("#fxTreeVw") == null, 5);
		assertEquals("None", Config.getInstance().getString("bus/diagnosis/displaymode"));
	}

	static void openStudy() throws Exception {
		// Opens only the .dcm files of the study folder and waits up to 30 seconds for all three
		// to be listed.
		fx(() -> main.openFiles(List.of(BusTestSupport.STUDY.listFiles((d, n) -> n.endsWith(".dcm")))));
		waitFor(() -> main.listView.getItems().size() == 3, 30);
	}

	@Test
	void reportProfileChoosesTheInstitutionOfTheNextReport() throws Exception {
		// a second institution, with a local profile (the report server holds none) offering two natures
		ReportTemplateManager.listLocalInstitutionProfiles("BUS"); // the shipped profile deployed first
		// This profile offers only Mass and Lymph node, so "Cyst" missing from the nature choices
		// shows that North is in use.
		Files.writeString(new File(BusTestSupport.home, "report_templates/BUS/north.json").toPath(),
				"{\"institutionName\": \"North\", \"layout\": {\"natureOptions\": [\"Mass\", \"Lymph node\"]}}");
		// An empty institution name, so the first pick in the loop differs from the current
		// setting.
		Config.getInstance().setString("mView/user/institutionName", "");
		openStudy();
		// each pick, back again too, applies from the next report on
		for (String institution : List.of("Default", "North", "Default")) {
			openPage("reportProfile");
			fx(() -> combo("#institutionCombo").setValue(institution));
			saveAllAndReopen("reportProfile", "mView/user/institutionName", institution);
			assertEquals(institution, fx(() -> combo("#institutionCombo").getValue()));
			press("#fxCloseBtn");
			fx(() -> main.fxSubmitBtn.fire());
			waitFor(() -> GlobalBUS.getInstance().getViewManager().currentView() == BusView.SMART_REPORT, 30);
			fx(() -> SmartReportSteps.<Button>node("rowPlusButton").fire()); // a mass added by hand
			// The nature choices offered in the first row's nature cell of the smart report.
			List<?> offered = fx(() -> List.copyOf(((ComboBoxTableCell<?, ?>) SmartReportSteps.cell(0, "natureColumn")).getItems()));
			assertEquals(!"North".equals(institution), offered.contains("Cyst"), institution + ": " + offered);
			fx(() -> SmartReportSteps.<Button>node("backBtn").fire());
			waitFor(() -> GlobalBUS.getInstance().getViewManager().currentView() == BusView.BUS_MAIN, 10);
		}
	}

	@Test
	void thresholdsAreSavedOnlyInOrder() throws Exception {
		openPage("thresholds");
		fx(() -> text("#c4aField").setText("0.2"));
		// 0.2 lies above the C4B threshold, so the page shows a message and Apply keeps the value
		// in memory at 0.02.
		assertFalse(fx(() -> ((Label) node("#messageLabel")).getText()).isEmpty(), "C4A above C4B is refused");
		press("#fxApplyBtn");
		assertEquals("0.02", Config.getInstance().getString("bus/diagnosis/birads/C4A"));
		fx(() -> text("#c4aField").setText("0.03"));
		// 0.03 keeps the thresholds in order, so it is saved.
		saveAllAndReopen("thresholds", "bus/diagnosis/birads/C4A", "0.03");
		assertEquals("0.03", fx(() -> text("#c4aField").getText()));
		press("#fxCloseBtn");
	}

	@Test
	void hidpiScaleCoversTheWholeRangeAndPreciseMode() throws Exception {
		openPage("hidpi");
		fx(() -> ((Slider) node("#fxHidpiSlider")).setValue(2.5));
		// The label shows the scale with two decimals and a trailing x.
		assertEquals("2.50x", fx(() -> ((Label) node("#fxHidpiValueLabel")).getText()));
		assertTrue(fx(() -> node("#fxRestartLabel").isVisible()));
		saveAllAndReopen("hidpi", "mView/ui/hidpiScale", "2.5");
		assertEquals(2.5, fx(() -> ((Slider) node("#fxHidpiSlider")).getValue()));
		// Reopening after a save counts as unchanged, so Save all is disabled.
		assertTrue(fx(() -> node("#fxSaveAllBtn").isDisable()), "the saved scale loads unchanged");
		fx(() -> ((CheckBox) node("#fxDpiOffChk")).setSelected(true));
		// Ticking the precise-mode box disables the slider, and the scale is then saved as "0.0".
		assertTrue(fx(() -> node("#fxHidpiSlider").isDisable()));
		saveAllAndReopen("hidpi", "mView/ui/hidpiScale", "0.0");
		assertTrue(fx(() -> ((CheckBox) node("#fxDpiOffChk")).isSelected()));
		press("#fxCloseBtn");
	}

	@Test
	void profileEditorWritesTheProfileFileReachesTheSmartReportAndResets() throws Exception {
		// A report made with no institution named takes the report server's shipped profile.
		Config.getInstance().setString("mView/user/institutionName", "");
		openPage("profileEditor");
		Object style = fx(() -> ReportDataSet.getInstance().getReportStyle());
		openStudy();
		fx(() -> main.fxSubmitBtn.fire());
		// The report style is replaced once the report is made, which shows the server's profile
		// has been applied.
		waitFor(() -> ReportDataSet.getInstance().getReportStyle() != style, 30);
		fx(() -> SmartReportSteps.<Button>node("backBtn").fire());
		Config.getInstance().setString("mView/user/institutionName", "Default");
		fx(() -> {
			combo("#institutionCombo").setValue("Default");
			// The repeated "Mass" is dropped when applied, leaving Mass and Cyst in the saved
			// profile.
			text("#natureOptionsField").setText("Mass, Cyst, Mass");
			combo("#defaultNatureCombo").setValue("Cyst");
			text("#massScaleField").setText("150");
			((CheckBox) node("#legendCheck")).setSelected(false);
			((Button) node("#fxApplyBtn")).fire();
		});
		// 150 is brought down to 100 on Apply, in the field and in the file alike.
		assertEquals("100", fx(() -> text("#massScaleField").getText()), "the marker size is clamped");
		JsonObject layout = profileLayout();
		assertEquals("[\"Mass\",\"Cyst\"]", layout.get("natureOptions").toString());
		assertEquals("Cyst", layout.get("defaultNature").getAsString());
		assertEquals(100f, layout.getAsJsonObject("diagram").get("massScale").getAsFloat());
		press("#fxCloseBtn");

		// The report server holds no profile of the institution, so the report made again shows the edited one: no legend.
		fx(() -> main.fxSubmitBtn.fire());
		waitFor(() -> GlobalBUS.getInstance().getViewManager().currentView() == BusView.SMART_REPORT, 30);
		Thread.sleep(2000); // the profile the report server serves would have replaced it by now
		assertTrue(fx(() -> SmartReportSteps.<Pane>node("breast_container").getChildren().get(0).getClip() != null));

		openPage("profileEditor");
		fx(() -> combo("#institutionCombo").setValue("Default"));
		assertEquals("Mass, Cyst", fx(() -> text("#natureOptionsField").getText()));
		assertEquals("Cyst", fx(() -> combo("#defaultNatureCombo").getValue()));
		// Posted with runLater because Reset opens a confirmation dialog, which is answered OK
		// below.
		Platform.runLater(() -> ((Button) node("#resetBtn")).fire());
		BusTestSupport.awaitDialog("");
		BusTestSupport.answerDialogs(ButtonType.OK);
		// Once the reset is done, the field is empty and the profile file no longer has
		// natureOptions.
		waitFor(() -> text("#natureOptionsField").getText().isEmpty(), 10);
		assertFalse(profileLayout().has("natureOptions"), "reset puts the deployed profile back");
		press("#fxCloseBtn");
	}

	@Test
	void userPageAddsAUserOnTheLoginServer() throws Exception {
		openPage("user");
		// Waits up to 10 seconds for the two users the login server holds at this point.
		waitFor(() -> ((ListView<?>) node("#userList")).getItems().size() == 2, 10);
		fx(() -> {
			text("#idField").setText("nurse");
			text("#nameField").setText("Nurse");
			text("#pwField").setText("nurse");
			button("Add").fire();
		});
		// Adding a user marks the page changed; Apply then sends it, and reopening reads the list
		// back from the server.
		assertFalse(fx(() -> node("#fxApplyBtn").isDisable()));
		press("#fxApplyBtn");
		press("#fxCloseBtn");
		openPage("user");
		// Matches the quoted id "nurse" in each item's text, so a name that merely contains the
		// word does not count.
		assertTrue(fx(() -> ((ListView<?>) node("#userList")).getItems().stream().anyMatch(u -> u.toString().contains("\"nurse\""))));
		press("#fxCloseBtn");
	}

	@Test
	void ocrServerAddressIsCheckedAndSaved() throws Exception {
		openPage("ocr");
		String before = Config.getInstance().getString("common/server/OCR/paddle/connect");
		// An empty IP makes Apply show a dialog, and the stored address stays as it was.
		fx(() -> text("#newOcrIp").setText(""));
		Platform.runLater(() -> ((Button) node("#fxApplyBtn")).fire());
		BusTestSupport.awaitDialog("");
		BusTestSupport.answerDialogs(ButtonType.OK);
		assertEquals(before, Config.getInstance().getString("common/server/OCR/paddle/connect"), "an empty IP is refused");
		fx(() -> {
			text("#newOcrIp").setText("127.0.0.2");
			text("#newOcrPort").setText("19a99");
		});
		// Non-digits are removed as they are typed, so "19a99" becomes "1999".
		assertEquals("1999", fx(() -> text("#newOcrPort").getText()), "the port takes digits only");
		saveAllAndReopen("ocr", "common/server/OCR/paddle/connect", "127.0.0.2:1999");
		// After the save, the saved address shows as the default IP and port.
		assertEquals("127.0.0.2", fx(() -> text("#defaultOcrIp").getText()));
		assertEquals("1999", fx(() -> text("#defaultOcrPort").getText()));
		press("#fxCloseBtn");
	}

	@Test
	void templateEditorOpensFromItsPageAndSavesTheProfile() throws Exception {
		Config.getInstance().setString("mView/user/institutionName", "Default");
		openPage("reportTemplate");
		press("#editButton");
		// The editor opens in a window of its own; the test waits for its root to appear.
		waitFor(() -> rootWith("#templateText") != null, 10);
		assertEquals("BUS template of Default", fx(() -> ((Label) node("#infoLabel")).getText()));
		fx(() -> {
			TextInputControl t = text("#templateText");
			// Turns summaryFindings on in the template text before saving; the profile file must
			// then show it as true.
			t.setText(t.getText().replace("\"summaryFindings\": false", "\"summaryFindings\": true"));
			((Button) node("#saveBtn")).fire();
		});
		assertTrue(fx(() -> ((Label) node("#statusLabel")).getText()).startsWith("Saved"));
		assertTrue(profileLayout().get("summaryFindings").getAsBoolean());
		// Closes the editor window before closing the settings dialog.
		fx(() -> rootWith("#templateText").getScene().getWindow().hide());
		press("#fxCloseBtn");
	}
}
