/*
 * Exercises the smart report's free-text parts: mass comment and findings templates,
 * profile-driven conclusion rows, study radios and breast radius, signature, keyboard shortcuts
 * and the way back. Template lists open in separate popup windows, which are found through
 * rootWith. Templates persist as Config strings, each entry prefixed with //, for example "//No
 * suspicious lesion.//Simple cyst.". Dialogs are opened with Platform.runLater and answered from
 * the test thread through BusTestSupport. Tests that change Config, such as the institution name
 * or the default breast radius, rely on reopen so that a new report picks up the change.
 */
package mview.plugin.ctr;

import static mview.plugin.BusTestSupport.fx;
import static mview.plugin.BusTestSupport.mouse;
import static mview.plugin.BusTestSupport.rootWith;
import static mview.plugin.BusTestSupport.toasts;
import static mview.plugin.BusTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableRow;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.Test;

import mdcpk.cmn.Config;
import mdcpk.cmn.Enums;
import mdcpk.cmn.I18nUtil;
import mdcpk.rpt.BaseReportMaker;
import mdcpk.rpt.EditableArea;
import mview.plugin.BusTestSupport;
import mview.plugin.bus.BusSmartReportCache;
import mview.plugin.bus.GlobalBUS;
import mview.plugin.dat.ReportData;
import mview.plugin.dat.ReportDataSet;

/** The smart report's texts, study fields, conclusion, signature, shortcuts and the way back. */
class SmartReportTextTest extends SmartReportSteps {
	/**
	 * Moves the caret to the end and presses Enter, which commits the edited template line; the
	 * tests then read the new template back from Config.
	 */
	static void enter(TextArea t) {
		t.positionCaret(t.getText().length());
		t.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "\r", "", KeyCode.ENTER, false, false, false, false));
	}

	/** Double-clicks the template with this text in the open template list. */
	static void pick(String list, String text) {
		// The list lives in a popup window, so it is found through the root that contains it.
		// Laying it out first makes its cells exist before they are looked up.
		ListView<?> view = (ListView<?>) rootWith(list).lookup(list);
		view.layout();
		// Only shown cells count, because a list view keeps hidden cells; the text is stripped
		// since stored templates may carry trailing line breaks.
		Node t = view.lookupAll(".text-area").stream().filter(n -> ((TextArea) n).getText().strip().equals(text) && shown(n)).findFirst().orElseThrow();
		mouse(t, MouseEvent.MOUSE_CLICKED, 2, 2, 2);
	}

	@Test
	void massCommentWithItsPhraseTemplates() throws Exception {
		// The plus button in row 0 opens the comment line, and settle waits for the table to
		// rebuild its rows before the template button is searched for.
		fx(() -> ((Button) cell(0, "lineComment").getGraphic()).fire()); // "+" opens the comment line
		settle();
		fx(() -> table().lookupAll("#commentTemplateBtn").stream().filter(SmartReportSteps::shown).map(n -> (Button) n).findFirst().orElseThrow().fire());
		waitFor(() -> rootWith("#massListComment_listView") != null, 5);
		fx(() -> {
			Parent popup = rootWith("#massListComment_listView");
			((Button) popup.lookup("#add_comment_btn")).fire();
			((ListView<?>) popup.lookup("#massListComment_listView")).layout();
			TextArea phrase = (TextArea) popup.lookup("#text_edit");
			phrase.setText("stable since 2020");
			enter(phrase);
			// Adding a template appends it to the Config string with the // prefix that separates
			// entries.
			assertEquals("//stable since 2020", Config.getInstance().getString("bus/reportdata/massListcommentTemplete"));
			// Delete with no row selected keeps the templates
			((ListView<?>) popup.lookup("#massListComment_listView")).getSelectionModel().clearSelection();
			// With no row selected the delete click does nothing, so the stored templates stay
			// unchanged.
			mouse(popup.lookup("#delete_comment_btn"), MouseEvent.MOUSE_CLICKED, 2, 2, 1);
			assertEquals("//stable since 2020", Config.getInstance().getString("bus/reportdata/massListcommentTemplete"));
			// picked, it goes into the mass's comment line, kept when the line loses focus
			pick("#massListComment_listView", "stable since 2020");
			// The comment field belongs to the row cell, so it is taken from the shown row with
			// index 0 rather than from the table as a whole.
			TextField line = (TextField) table().lookupAll(".table-row-cell").stream()
					.filter(r -> ((TableRow<?>) r).getIndex() == 0 && shown(r)).findFirst().orElseThrow().lookup("#labelComment");
			assertEquals("stable since 2020", line.getText());
			mouse(popup.lookup("#submit_btn"), MouseEvent.MOUSE_CLICKED, 2, 2, 1);
			// Moving focus from the line to the table makes the line lose focus, which writes its
			// text into the mass's comment.
			line.requestFocus();
			table().requestFocus();
			assertEquals("stable since 2020", rows().get(0).getSegmentComment());
			assertTrue(reportText().contains("stable since 2020"), reportText());
		});
	}

	@Test
	void findingsCommentAndImpressionFromTemplates() throws Exception {
		// Two breast templates, so the pick has to choose the right one of them.
		Config.getInstance().setString("bus/reportdata/breastTemplete", "//No suspicious lesion.//Simple cyst.");
		TextArea right = fx(() -> node("rightBreastTextArea")), comment = fx(() -> node("commentTextArea"));
		// Focusing a findings area opens its template popup by itself, and the test waits until
		// the list in it is shown.
		fx(() -> right.requestFocus());
		waitFor(() -> rootWith("#breast_listView") != null && shown(rootWith("#breast_listView").lookup("#breast_listView")), 5);
		fx(() -> {
			pick("#breast_listView", "Simple cyst.");
			// A picked template is written into the area followed by a line break.
			assertEquals("Simple cyst.\n", right.getText());
			button(rootWith("#comment_listView"), "Close").fire();
			// focus coming back to the area from the popup does not open it again
			node("smartReportPane").requestFocus();
			right.requestFocus();
			assertNull(rootWith("#comment_listView"));
			comment.requestFocus();
		});
		waitFor(() -> rootWith("#comment_listView") != null, 5);
		fx(() -> {
			Parent popup = rootWith("#comment_listView");
			button(popup, "Add").fire();
			((ListView<?>) popup.lookup("#comment_listView")).layout();
			TextArea added = (TextArea) popup.lookup("#text_edit");
			added.setText("Follow-up in 6 months.");
			enter(added);
			assertEquals("//Follow-up in 6 months.", Config.getInstance().getString("bus/reportdata/commentTemplete").strip());
			pick("#comment_listView", "Follow-up in 6 months.");
			assertEquals("Follow-up in 6 months.\n", comment.getText());
			button(popup, "Close").fire();
			node("smartReportPane").requestFocus();
			comment.requestFocus();
			((ToggleButton) node("conclusionToggleBtn")).fire();
			node("impressionTextArea").requestFocus();
		});
		waitFor(() -> rootWith("#comment_listView") != null, 5);
		fx(() -> {
			pick("#comment_listView", "Follow-up in 6 months.");
			assertEquals("Follow-up in 6 months.\n", ((TextArea) node("impressionTextArea")).getText());
			button(rootWith("#comment_listView"), "Close").fire();
			((ToggleButton) node("conclusionToggleBtn")).fire();
		});
	}

	/** Opens the dialog of the button, runs the steps in it, puts the text in its text area and presses OK. */
	static void textDialog(String buttonId, Runnable steps, String text) throws Exception {
		// Fired later so that this thread can wait for the dialog instead of blocking while it
		// shows.
		Platform.runLater(() -> ((Button) node(buttonId)).fire());
		waitFor(() -> dialog() != null, 5);
		fx(() -> {
			steps.run();
			((TextArea) dialog().lookup(".text-area")).setText(text);
		});
		BusTestSupport.answerDialogs(ButtonType.OK);
		waitFor(() -> dialog() == null, 5);
	}

	@Test
	void conclusionRowsFollowTheProfile() throws Exception {
		// With the default profile, the overall category, recommendation, summary findings and
		// method sentence are all hidden and the left duct radio is enabled.
		fx(() -> assertFalse(node("overallBiradsCombo").isVisible() || node("recommendationRow").isVisible()
				|| node("summaryFindingsBox").isVisible() || node("methodSentenceBtn").isVisible()
				|| column("associatedFeatureColumn").isVisible() || node("duct_left_radio_button").isDisabled()));
		// an institution whose profile gives one overall category and the summary findings
		File profile = new File(BusTestSupport.home, "standin/templates/BUS/Clinic.json");
		profile.getParentFile().mkdirs();
		Files.writeString(profile.toPath(), "{\"institutionName\":\"Clinic\",\"reportType\":\"BUS\",\"layout\":{\"categoryMode\":\"overall_single\","
				+ "\"summaryFindings\":true,\"recommendationOptions\":[\"6-month follow-up\",\"Biopsy\"]}}");
		Config.getInstance().setString("mView/user/institutionName", "Clinic");
		// Clearing the institution name and reopening in finally gives later tests the default
		// profile even if an assertion fails.
		try {
			reopen();
			fx(() -> {
				assertFalse(node("overallBiradsCombo").isVisible());
				((ToggleButton) node("conclusionToggleBtn")).fire();
				assertTrue(node("overallBiradsCombo").isVisible() && node("impressionTextArea").isVisible());
				// Showing the conclusion stores impression as the default conclusion type.
				assertEquals("impression", Config.getInstance().getString("bus/report/defaultConclusionType"));
				((ComboBox<String>) node("overallBiradsCombo")).setValue("4A");
				// Picking 4A fills the impression with the sentence that the report maker builds
				// for that category.
				assertEquals(BaseReportMaker.overallBiradsText(Enums.Category.C4A), ((TextArea) node("impressionTextArea")).getText());
				assertEquals(List.of("6-month follow-up", "Biopsy"), ((ComboBox<String>) node("recommendationCombo")).getItems());
				assertTrue(node("recommendationRow").isVisible() && node("summaryFindingsBox").isVisible()
						&& column("associatedFeatureColumn").isVisible() && node("duct_left_radio_button").isDisabled());
				((CheckBox) node("summaryDuctHideChk")).fire();
				// Hiding the duct row does not remove its value; it shows the value struck through
				// instead.
				assertEquals(EditableArea.strikeThrough("Duct Dilatation : None"), ((Label) node("summaryDuctValueLabel")).getText());
				((ToggleButton) node("conclusionToggleBtn")).fire();
			});
			textDialog("methodSentenceBtn", () -> {}, "Both breasts were scanned."); // offered with this profile only
			assertEquals("Both breasts were scanned.", Config.getInstance().getString("bus/reportdata/methodSentence"));
		} finally {
			Config.getInstance().setString("mView/user/institutionName", "");
			reopen();
		}
		fx(() -> assertFalse(node("recommendationRow").isVisible() || node("methodSentenceBtn").isVisible()));
	}

	@Test
	void studyRadiosAndTheBreastRadiusDefault() throws Exception {
		fx(() -> {
			((RadioButton) node("target_radio_button")).fire();
			((RadioButton) node("homogeneous_fat_radio_button")).fire();
			((RadioButton) node("duct_bilateral_radio_button")).fire();
			ReportData d = ReportDataSet.getInstance().getReportData();
			assertEquals(Enums.ProposeOfStudy.TARGET, d.getProposeOfStudy());
			assertEquals(Enums.BreastComposition.HOMOGENEOUS_FAT, d.getBreastComposition());
			assertEquals(Enums.DuctDilatration.BILATERAL, d.getDuctDilatration());
			TextField radius = node("breast_radius_value");
			// Each value is committed when focus leaves the field. The unreadable "eight" is
			// refused, so the field falls back to the last valid value, 8.
			for (String typed : List.of("8", "eight")) {
				radius.requestFocus();
				radius.setText(typed);
				node("smartReportPane").requestFocus();
			}
			assertEquals("8", radius.getText());
			assertEquals(8, d.getBreastRadius());
			((Button) node("fxSetDefaultBtn")).fire();
			// Set default stores the radius in Config, and the report that reopen makes reads it
			// from there.
			assertEquals(8, Config.getInstance().getInt("bus/diagnosis/breastradius", 0));
		});
		reopen(); // a new report takes the default
		fx(() -> assertEquals("8", ((TextField) node("breast_radius_value")).getText()));
	}

	@Test
	void signatureTextAndImage() throws Exception {
		File png = new File(BusTestSupport.home, "sign.png");
		// Writes a small image and points the signature setting at it, so the dialog has an image
		// to show and then to remove.
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		Config.getInstance().setString("bus/reportdata/signature_image", png.getPath());
		textDialog("signatureBtn", () -> {
			assertTrue(dialog().lookupAll(".image-view").stream().anyMatch(n -> ((ImageView) n).getImage() != null));
			button(dialog(), "이미지 제거").fire();
			assertEquals("", Config.getInstance().getString("bus/reportdata/signature_image"));
		}, "Dr. Anna Smith, radiologist");
		assertEquals("Dr. Anna Smith, radiologist", Config.getInstance().getString("bus/reportdata/signature"));
	}

	@Test
	void backReturnsToTheMainView() throws Exception {
		fx(() -> ((Button) node("backBtn")).fire());
		// Waits until the view has switched, the report pane is hidden, and the main list is
		// visible with an image selected.
		waitFor(() -> GlobalBUS.getInstance().getViewManager().currentView() == BusView.BUS_MAIN
				&& !BusSmartReportCache.getInstance().getFxml_SmartReport().isVisible()
				&& main.listView.getParent().isVisible() && main.listView.getSelectionModel().getSelectedIndex() >= 0, 10);
		// the images the report's panes showed too
		fx(() -> MainWindowFixture.assertImagesFit(main));
	}

	/**
	 * Sends the key straight to the report pane with the given Shift and Ctrl flags, as the
	 * shortcuts are handled there.
	 */
	static void key(KeyCode code, boolean shift, boolean ctrl) {
		node("smartReportPane").fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, shift, ctrl, false, false));
	}

	@Test
	void shortcuts() throws Exception {
		// With no signature, the save shortcuts are refused with a dialog instead of saving or
		// closing.
		Config.getInstance().setString("bus/reportdata/signature", "");
		fx(() -> {
			Clipboard.getSystemClipboard().clear();
			// Ctrl+Shift+C copies the diagram and Ctrl+Shift+S saves it; the save fails under the
			// headless toolkit, as it does from the diagram menu.
			key(KeyCode.C, true, true);
			assertEquals(3 * 401, Clipboard.getSystemClipboard().getImage().getWidth());
			key(KeyCode.S, true, true);
			assertTrue(toasts().contains(I18nUtil.get("bus.breastImage.error.saveFailed")), toasts().toString());
		});
		// Save and Save Close reach the save, which refuses without a signature; nothing closes
		for (KeyCode code : List.of(KeyCode.S, KeyCode.F5)) {
			// Ctrl+S is save and plain F5 is save-and-close; both raise the refusal dialog. Each
			// is fired later so that this thread can answer it.
			Platform.runLater(() -> key(code, false, code == KeyCode.S));
			waitFor(() -> dialog() != null, 5);
			assertTrue(BusTestSupport.openDialogs().get(0).contains(I18nUtil.get("bus.report.signatureEmpty")));
			BusTestSupport.answerDialogs(ButtonType.OK);
			// Checks that the window was not minimized, since nothing should close after the
			// refusal.
			waitFor(() -> dialog() == null && !GlobalBUS.getInstance().getStage().isIconified(), 5);
		}
		// F3 goes back to the main view; the report is then made again so that F4 can open the
		// preview from it.
		fx(() -> key(KeyCode.F3, false, false));
		waitFor(() -> GlobalBUS.getInstance().getViewManager().currentView() == BusView.BUS_MAIN, 5);
		openReport(() -> main.fxSubmitBtn.fire());
		fx(() -> key(KeyCode.F4, false, false));
		waitFor(() -> GlobalBUS.getInstance().getViewManager().currentView() == BusView.PREVIEW, 5);
	}
}
