package mview.plugin.ctr;

import static mview.plugin.BusTestSupport.fx;
import static mview.plugin.BusTestSupport.rootWith;
import static mview.plugin.BusTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.util.List;
import java.util.Properties;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import mdcpk.cmn.Config;
import mview.plugin.BusTestSupport;

/** C1: the settings dialog of the non-AI mode, its tree, Apply, Save all (Ctrl+S) and Close (Esc). */
class BusConfigDialogTest {
	static BreastUsController main;

	@BeforeAll
	static void start() throws Exception {
		BusTestSupport.startStandIns(false);
		main = BusTestSupport.startProgram("--mode=nonAI");
	}

	static void open() throws Exception {
		Platform.runLater(main::onUnifiedConfig);
		waitFor(() -> rootWith("#fxTreeVw") != null, 10);
	}

	@SuppressWarnings("unchecked")
	static TreeView<String> tree() {
		return (TreeView<String>) rootWith("#fxTreeVw").lookup("#fxTreeVw");
	}

	static void select(int index) throws Exception {
		fx(() -> tree().getSelectionModel().select(index));
	}

	static Properties savedSettings() throws Exception {
		Properties p = new Properties();
		File f = new File(BusTestSupport.home, "config.properties");
		if (f.isFile())
			try (FileReader r = new FileReader(f)) {
				p.load(r);
			}
		return p;
	}

	@Test
	void treeSkipsTheSeparatorApplySavesOnlyChangedPagesAndCloseDrops() throws Exception {
		open();
		// Without an admin login the user page is left out; the OCR and template pages follow the separator.
		assertEquals(List.of("reportProfile", "thresholds", "displayMode", "hidpi", "profileEditor", "---", "ocr", "reportTemplate"),
				fx(() -> tree().getRoot().getChildren().stream().map(TreeItem::getValue).toList()));
		assertTrue(fx(() -> rootWith("#fxTreeVw").lookup("#fxSaveAllBtn").isDisable()), "nothing changed yet");

		select(4);
		select(5);
		waitFor(() -> tree().getSelectionModel().getSelectedIndex() == 6, 5);
		assertTrue(fx(() -> rootWith("#newOcrIp") != null), "moving down past the separator shows the OCR page");
		select(5);
		waitFor(() -> tree().getSelectionModel().getSelectedIndex() == 4, 5);

		// Apply writes the changed page to the settings in memory only.
		select(2);
		fx(() -> ((ComboBox<String>) rootWith("#fxModeComboBox").lookup("#fxModeComboBox")).setValue("None"));
		assertFalse(fx(() -> rootWith("#fxApplyBtn").lookup("#fxApplyBtn").isDisable()));
		fx(() -> ((Button) rootWith("#fxApplyBtn").lookup("#fxApplyBtn")).fire());
		assertEquals("None", Config.getInstance().getString("bus/diagnosis/displaymode"));
		assertTrue(fx(() -> rootWith("#fxApplyBtn").lookup("#fxApplyBtn").isDisable()));
		assertNull(savedSettings().getProperty("bus/diagnosis/displaymode"), "Apply does not save");

		// Ctrl+S applies the other changed page, saves and closes.
		select(6);
		fx(() -> ((TextField) rootWith("#newOcrPort").lookup("#newOcrPort")).setText("19999"));
		fx(() -> rootWith("#fxTreeVw").lookup("#fxTreeVw").fireEvent(
				new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.S, false, true, false, false)));
		waitFor(() -> rootWith("#fxTreeVw") == null, 5);
		waitFor(() -> {
			try {
				return "127.0.0.1:19999".equals(savedSettings().getProperty("common/server/OCR/paddle/connect"));
			} catch (Exception e) {
				return false;
			}
		}, 5);
		Properties saved = savedSettings();
		assertEquals("None", saved.getProperty("bus/diagnosis/displaymode"));
		for (String untouched : List.of("mView/user/institutionName", "mView/ui/hidpiScale", "bus/diagnosis/birads/C5"))
			assertNull(saved.getProperty(untouched), untouched + " belongs to a page that did not change");

		// Esc closes without applying.
		open();
		select(2);
		fx(() -> ((ComboBox<String>) rootWith("#fxModeComboBox").lookup("#fxModeComboBox")).setValue("BI-RADS"));
		fx(() -> rootWith("#fxTreeVw").lookup("#fxTreeVw").fireEvent(
				new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false, false, false)));
		waitFor(() -> rootWith("#fxTreeVw") == null, 5);
		assertEquals("None", Config.getInstance().getString("bus/diagnosis/displaymode"));
	}
}
