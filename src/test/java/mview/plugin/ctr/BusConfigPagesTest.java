package mview.plugin.ctr;

import static mview.plugin.BusTestSupport.fx;
import static mview.plugin.BusTestSupport.rootWith;
import static mview.plugin.BusTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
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
import javafx.scene.control.TreeView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import mdcpk.cmn.Config;
import mview.plugin.BusTestSupport;

/** C2-C9: each settings page of the non-AI mode, with an admin logged in, saves its value and shows it again. */
class BusConfigPagesTest {
	static BreastUsController main;

	@BeforeAll
	static void start() throws Exception {
		BusTestSupport.startStandIns(false);
		main = BusTestSupport.startProgram("--mode=nonAI");
		Platform.runLater(main::onLogin);
		waitFor(() -> rootWith("#pwField") != null, 10);
		fx(() -> {
			text("#idField").setText("admin");
			text("#pwField").setText("admin");
			((Button) node("#loginBtn")).fire();
		});
		waitFor(() -> rootWith("#pwField") == null, 10);
	}

	@SuppressWarnings("unchecked")
	static <T extends Node> T node(String selector) {
		return (T) rootWith(selector).lookup(selector);
	}

	static TextInputControl text(String selector) {
		return node(selector);
	}

	@SuppressWarnings("unchecked")
	static ComboBox<String> combo(String selector) {
		return node(selector);
	}

	static Button button(String text) {
		return (Button) rootWith("#fxTreeVw").lookupAll(".button").stream()
				.filter(b -> b instanceof Button x && text.equals(x.getText())).findFirst().orElseThrow();
	}

	static void openPage(String key) throws Exception {
		Platform.runLater(main::onUnifiedConfig);
		waitFor(() -> rootWith("#fxTreeVw") != null, 10);
		fx(() -> {
			TreeView<String> t = node("#fxTreeVw");
			t.getSelectionModel().select(t.getRoot().getChildren().stream().filter(i -> key.equals(i.getValue())).findFirst().orElseThrow());
			// Builds the skins, so nodes inside scroll panes can be looked up.
			t.getScene().getRoot().applyCss();
			t.getScene().getRoot().layout();
		});
	}

	static void press(String selector) throws Exception {
		fx(() -> ((Button) node(selector)).fire());
	}

	/** Save all, then waits until the settings file holds the value. */
	static void saveAll(String key, String value) throws Exception {
		press("#fxSaveAllBtn");
		waitFor(() -> rootWith("#fxTreeVw") == null && value.equals(savedSettings().getProperty(key)), 10);
	}

	static Properties savedSettings() {
		Properties p = new Properties();
		try (FileReader r = new FileReader(new File(BusTestSupport.home, "config.properties"))) {
			p.load(r);
		} catch (Exception e) {
			// not written yet
		}
		return p;
	}

	/** Waits for a message box and presses its OK button. */
	static void answerOk() throws Exception {
		for (int i = 0; BusTestSupport.answerDialogs(ButtonType.OK) == 0; i++) {
			assertTrue(i < 100, "no message box");
			Thread.sleep(100);
		}
	}

	static JsonObject profileLayout() throws Exception {
		File f = new File(BusTestSupport.home, "report_templates/BUS/default.json");
		return JsonParser.parseString(Files.readString(f.toPath())).getAsJsonObject().getAsJsonObject("layout");
	}

	@Test
	void reportProfileChoosesTheInstitution() throws Exception {
		Config.getInstance().setString("mView/user/institutionName", "");
		openPage("reportProfile");
		fx(() -> combo("#institutionCombo").setValue("Default"));
		saveAll("mView/user/institutionName", "Default");
		openPage("reportProfile");
		assertEquals("Default", fx(() -> combo("#institutionCombo").getValue()));
		press("#fxCloseBtn");
	}

	@Test
	void thresholdsAreSavedOnlyInOrder() throws Exception {
		openPage("thresholds");
		fx(() -> text("#c4aField").setText("0.2"));
		assertFalse(fx(() -> ((Label) node("#messageLabel")).getText()).isEmpty(), "C4A above C4B is refused");
		press("#fxApplyBtn");
		assertEquals("0.02", Config.getInstance().getString("bus/diagnosis/birads/C4A"));
		fx(() -> text("#c4aField").setText("0.03"));
		saveAll("bus/diagnosis/birads/C4A", "0.03");
		openPage("thresholds");
		assertEquals("0.03", fx(() -> text("#c4aField").getText()));
		press("#fxCloseBtn");
	}

	@Test
	void displayModeIsSavedAndShown() throws Exception {
		openPage("displayMode");
		fx(() -> combo("#fxModeComboBox").setValue("None"));
		saveAll("bus/diagnosis/displaymode", "None");
		openPage("displayMode");
		assertEquals("None", fx(() -> combo("#fxModeComboBox").getValue()));
		press("#fxCloseBtn");
	}

	@Test
	void hidpiScaleCoversTheWholeRangeAndPreciseMode() throws Exception {
		openPage("hidpi");
		fx(() -> ((Slider) node("#fxHidpiSlider")).setValue(2.5));
		assertEquals("2.50x", fx(() -> ((Label) node("#fxHidpiValueLabel")).getText()));
		assertTrue(fx(() -> node("#fxRestartLabel").isVisible()));
		saveAll("mView/ui/hidpiScale", "2.5");
		openPage("hidpi");
		assertEquals(2.5, fx(() -> ((Slider) node("#fxHidpiSlider")).getValue()));
		assertTrue(fx(() -> node("#fxSaveAllBtn").isDisable()), "the saved scale loads unchanged");
		fx(() -> ((CheckBox) node("#fxDpiOffChk")).setSelected(true));
		assertTrue(fx(() -> node("#fxHidpiSlider").isDisable()));
		saveAll("mView/ui/hidpiScale", "0.0");
		openPage("hidpi");
		assertTrue(fx(() -> ((CheckBox) node("#fxDpiOffChk")).isSelected()));
		press("#fxCloseBtn");
	}

	@Test
	void profileEditorWritesTheProfileFileAndResets() throws Exception {
		openPage("profileEditor");
		fx(() -> {
			combo("#institutionCombo").setValue("Default");
			text("#natureOptionsField").setText("Mass, Cyst, Mass");
			combo("#defaultNatureCombo").setValue("Cyst");
			text("#massScaleField").setText("150");
			((Button) node("#fxApplyBtn")).fire();
		});
		assertEquals("100", fx(() -> text("#massScaleField").getText()), "the marker size is clamped");
		JsonObject layout = profileLayout();
		assertEquals("[\"Mass\",\"Cyst\"]", layout.get("natureOptions").toString());
		assertEquals("Cyst", layout.get("defaultNature").getAsString());
		assertEquals(100f, layout.getAsJsonObject("diagram").get("massScale").getAsFloat());
		press("#fxCloseBtn");

		openPage("profileEditor");
		fx(() -> combo("#institutionCombo").setValue("Default"));
		assertEquals("Mass, Cyst", fx(() -> text("#natureOptionsField").getText()));
		assertEquals("Cyst", fx(() -> combo("#defaultNatureCombo").getValue()));
		Platform.runLater(() -> ((Button) node("#resetBtn")).fire());
		answerOk();
		waitFor(() -> text("#natureOptionsField").getText().isEmpty(), 10);
		assertFalse(profileLayout().has("natureOptions"), "reset puts the deployed profile back");
		press("#fxCloseBtn");
	}

	@Test
	void userPageAddsAUserOnTheLoginServer() throws Exception {
		openPage("user");
		waitFor(() -> ((ListView<?>) node("#userList")).getItems().size() == 2, 10);
		fx(() -> {
			text("#idField").setText("nurse");
			text("#nameField").setText("Nurse");
			text("#pwField").setText("nurse");
			button("Add").fire();
		});
		assertFalse(fx(() -> node("#fxApplyBtn").isDisable()));
		press("#fxApplyBtn");
		press("#fxCloseBtn");
		openPage("user");
		assertTrue(fx(() -> ((ListView<?>) node("#userList")).getItems().stream().anyMatch(u -> u.toString().contains("\"nurse\""))));
		press("#fxCloseBtn");
	}

	@Test
	void ocrServerAddressIsCheckedAndSaved() throws Exception {
		openPage("ocr");
		String before = Config.getInstance().getString("common/server/OCR/paddle/connect");
		fx(() -> text("#newOcrIp").setText(""));
		Platform.runLater(() -> ((Button) node("#fxApplyBtn")).fire());
		answerOk();
		assertEquals(before, Config.getInstance().getString("common/server/OCR/paddle/connect"), "an empty IP is refused");
		fx(() -> {
			text("#newOcrIp").setText("127.0.0.2");
			text("#newOcrPort").setText("19a99");
		});
		assertEquals("1999", fx(() -> text("#newOcrPort").getText()), "the port takes digits only");
		saveAll("common/server/OCR/paddle/connect", "127.0.0.2:1999");
		openPage("ocr");
		assertEquals("127.0.0.2", fx(() -> text("#defaultOcrIp").getText()));
		assertEquals("1999", fx(() -> text("#defaultOcrPort").getText()));
		press("#fxCloseBtn");
	}

	@Test
	void templateEditorOpensFromItsPageAndSavesTheProfile() throws Exception {
		Config.getInstance().setString("mView/user/institutionName", "Default");
		openPage("reportTemplate");
		press("#editButton");
		waitFor(() -> rootWith("#templateText") != null, 10);
		assertEquals("BUS template of Default", fx(() -> ((Label) node("#infoLabel")).getText()));
		fx(() -> {
			TextInputControl t = text("#templateText");
			t.setText(t.getText().replace("\"summaryFindings\": false", "\"summaryFindings\": true"));
			((Button) node("#saveBtn")).fire();
		});
		assertTrue(fx(() -> ((Label) node("#statusLabel")).getText()).startsWith("Saved"));
		assertTrue(profileLayout().get("summaryFindings").getAsBoolean());
		fx(() -> rootWith("#templateText").getScene().getWindow().hide());
		press("#fxCloseBtn");
	}
}
