/*
 * Tests run in their declared order on one program started by SmartReportSteps.start, and each
 * test continues from the view the previous one left. The sequence is: preview after editing, back
 * to the smart report, PDF export, a cancelled close request, saving and the report list, and
 * finally Save & Close, which ends the program. openPreview fires the smart report's submit button
 * and checks that the view switched to PREVIEW. combo and additionalAreas look up controls inside
 * the preview and must be called on the FX thread.
 */
package mview.plugin.ctr;

import static mview.plugin.BusTestSupport.awaitDialog;
import static mview.plugin.BusTestSupport.fx;
import static mview.plugin.ctr.SmartReportSteps.pageText;
import static mview.plugin.ctr.SmartReportSteps.preview;
import static mview.plugin.ctr.SmartReportSteps.signature;
import static mview.plugin.ctr.SmartReportSteps.view;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import com.google.gson.Gson;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import mdcpk.cmn.Config;
import mdcpk.cmn.Global;
import mdcpk.mod.ReportArchiver;
import mdcpk.rpt.ReportStyle;
import mdcpk.rpt.ReportTemplate;
import mview.plugin.BusTestSupport;
import mview.plugin.bus.GlobalBUS;
import mview.plugin.dat.BUSData;
import mview.plugin.dat.ReportDataSet;

/** The report preview as the smart report opens it: pages, back, PDF, the close rule, the report list, Save & Close. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ReportPreviewTest {

	@BeforeAll
	static void start() throws Exception {
		// Started once for the class, so edits made in one test are still there in the next.
		SmartReportSteps.start();
	}

	@Test
	@Order(1)
	void previewAfterEditingShowsTheMassesAndTheText() throws Exception {
		fx(() -> {
			// The Hangul text is checked again in the PDF test, which needs its characters in the
			// PDF's text layer.
			SmartReportSteps.<TextArea>node("rightBreastTextArea").setText("Simple cyst at 10 o'clock. 단순 낭종");
			SmartReportSteps.<TextArea>node("commentTextArea").setText("Follow-up in six months.");
		});
		openPreview();
		String pages = pageText();
		// One sentence per mass, built from the mass table's side, clock position, distance from
		// the nipple and size.
		assertTrue(pages.contains("Right breast, 10 o'clock, 3 cm from the nipple: 1.2x0.8 cm mass")
				&& pages.contains("Left breast, 2 o'clock, 2 cm from the nipple: 0.9x0.6 cm mass")
				&& pages.contains("Right breast, 8 o'clock, 4 cm from the nipple: 1.6x1.1 cm mass"), pages);
		assertTrue(pages.contains("Simple cyst at 10 o'clock.") && pages.contains("Follow-up in six months."), pages);
		// Three ultrasound images and the breast diagram; the additional texts can be written in.
		assertTrue(fx(() -> preview("#pageBox").lookupAll(".image-view").size()) >= 4);
		// additionalAreas is evaluated twice inside one FX call: the list must be non-empty and
		// every area in it editable.
		assertTrue(fx(() -> !additionalAreas().isEmpty() && additionalAreas().stream().allMatch(TextArea::isEditable)));

		// A profile with clock minute precision keeps the minutes, as its mass table does.
		fx(() -> SmartReportSteps.<Button>preview("#backBtn").fire());
		// The shipped style is kept here and restored at the end of the test, so later tests see
		// the default layout.
		ReportStyle shipped = fx(() -> ReportDataSet.getInstance().getReportStyle());
		// The template is parsed from JSON that sets only clockMinutePrecision and is then turned
		// into a style. With it, the 7:30 mass that the default layout printed as "8 o'clock"
		// keeps its minutes.
		fx(() -> ReportDataSet.getInstance().setReportStyle(new Gson().fromJson(
				"{\"layout\": {\"clockMinutePrecision\": true}}", ReportTemplate.class).toReportStyle()));
		openPreview();
		assertTrue(pageText().contains("Right breast, 7:30 o'clock, 4 cm from the nipple"), pageText());
		fx(() -> ReportDataSet.getInstance().setReportStyle(shipped));
	}

	@Test
	@Order(2)
	void backRestoresTheSmartReportWithTheAdditionalText() throws Exception {
		// Typed into the first additional area; after going back and reopening the preview, the
		// text must still be there.
		fx(() -> additionalAreas().get(0).setText("Compared with the prior exam."));
		fx(() -> SmartReportSteps.<Button>preview("#backBtn").fire());
		assertEquals(BusView.SMART_REPORT, view());
		assertEquals("Follow-up in six months.", fx(() -> SmartReportSteps.<TextArea>node("commentTextArea").getText()));
		// The three mass rows survive the round trip through the preview.
		assertEquals(3, (int) fx(() -> SmartReportSteps.rows().size()));
		openPreview();
		assertEquals("Compared with the prior exam.", fx(() -> additionalAreas().get(0).getText()));
	}

	@Test
	@Order(3)
	void pdfIsWrittenAndReleased() throws Exception {
		fx(() -> SmartReportSteps.<Button>preview("#pdfBtn").fire());
		// Without a desktop viewer the preview names the file it wrote.
		String msg = awaitDialog("PDF written:");
		// "PDF written:" is 12 characters long, so the substring starts right after it, and trim
		// leaves just the file path.
		File pdf = new File(msg.substring(msg.indexOf("PDF written:") + 12).trim());
		byte[] bytes = Files.readAllBytes(pdf.toPath());
		// Every PDF file starts with the "%PDF" header.
		assertEquals("%PDF", new String(bytes, 0, 4));
		// A size over 20,000 bytes is used as the sign that the images were embedded.
		assertTrue(bytes.length > 20_000, "images missing: " + bytes.length);
		PdfReader reader = new PdfReader(bytes);
		StringBuilder text = new StringBuilder();
		// PdfReader numbers pages from 1, so the loop runs from 1 up to and including the page
		// count.
		for (int page = 1; page <= reader.getNumberOfPages(); page++)
			text.append(new PdfTextExtractor(reader).getTextFromPage(page));
		assertTrue(text.toString().contains("단순 낭종"), "Hangul missing: " + text);
		fx(() -> SmartReportSteps.<Button>preview("#backBtn").fire());
		// Leaving the preview deletes the PDF it wrote.
		assertFalse(pdf.exists());
	}

	@Test
	@Order(4)
	void closingWithAnUnsavedPreviewAsksFirst() throws Exception {
		openPreview();
		Stage stage = GlobalBUS.getInstance().getStage();
		// A synthetic close request is fired through runLater, so the test thread stays free to
		// wait for the confirmation dialog.
		Platform.runLater(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
		awaitDialog("The report is not saved. Close anyway?");
		// answerDialogs returns how many dialogs it answered. Cancel keeps the stage open and the
		// preview showing.
		assertEquals(1, BusTestSupport.answerDialogs(ButtonType.CANCEL));
		assertTrue(fx(stage::isShowing));
		assertEquals(BusView.PREVIEW, view());
	}

	@Test
	@Order(5)
	void theListOffersTheSavedAndTheUnsavedReports() throws Exception {
		// A signature is set so the save is not refused for lack of one.
		Config.getInstance().setString("bus/reportdata/signature", "Dr. Test");
		fx(() -> SmartReportSteps.<Button>preview("#saveBtn").fire());
		// After the first save the list holds only the saved report.
		assertEquals(1, (int) fx(() -> combo().getItems().size()));
		assertEquals("Digital signature valid", signature());

		fx(() -> SmartReportSteps.<Button>preview("#backBtn").fire());
		fx(() -> SmartReportSteps.<TextArea>node("commentTextArea").setText("Follow-up in three months."));
		// The comment is edited after saving, so the reopened preview offers the unsaved draft
		// first and the saved report second.
		openPreview();
		List<String> entries = fx(() -> combo().getItems().stream().map(r -> combo().getConverter().toString(r)).toList());
		assertEquals(2, entries.size(), entries.toString());
		assertTrue(entries.get(0).endsWith("(unsaved)") && !entries.get(1).contains("unsaved"), entries.toString());
		assertEquals("Not saved", signature());

		// Choosing entry 1 shows the saved text with a valid signature. Choosing entry 0 goes back
		// to the draft.
		fx(() -> combo().getSelectionModel().select(1));
		assertTrue(pageText().contains("Follow-up in six months."));
		assertEquals("Digital signature valid", signature());
		fx(() -> combo().getSelectionModel().select(0));
		assertTrue(pageText().contains("Follow-up in three months."));

		// Saved over the first within the hour: the list holds what the archive holds, the new report only.
		Platform.runLater(() -> SmartReportSteps.<Button>preview("#saveBtn").fire());
		awaitDialog("already been saved within the last hour");
		BusTestSupport.answerDialogs(ButtonType.OK);
		BusTestSupport.waitFor(() -> combo().getItems().size() == 1, 30);
	}

	@Test
	@Order(6)
	void saveAndCloseSavesTheReportAndEndsTheProgram() throws Exception {
		fx(() -> SmartReportSteps.<Button>preview("#backBtn").fire());
		// The FX thread is captured before Save & Close so that awaitEnd can wait for it to
		// finish.
		Thread fxThread = BusTestSupport.fxThread();
		fx(() -> SmartReportSteps.<Button>node("fxSaveCloseBtn").fire());
		awaitDialog("already been saved within the last hour");
		BusTestSupport.answerDialogs(ButtonType.OK);
		BusTestSupport.awaitEnd(fxThread);
		// With the program ended, the latest archived report is fetched through the logged-in
		// session. It must hold the text of the last edit.
		ReportArchiver archiver = new ReportArchiver(Global.getInstance().getLoginUsr().getSessionId());
		assertTrue(archiver.downloadLastReport_v1(BUSData.getInstance().getStudy().getStudyInstanceUID())
				.getSignedData().contains("Follow-up in three months."));
	}

	private static void openPreview() throws Exception {
		fx(() -> SmartReportSteps.<Button>node("fxSubmitBtn").fire());
		assertEquals(BusView.PREVIEW, view());
	}

	/**
	 * The lookup is not typed, so the cast to ComboBox<Object> is unchecked.
	 */
	@SuppressWarnings("unchecked")
	private static ComboBox<Object> combo() {
		return (ComboBox<Object>) preview("#reportCombo");
	}

	private static List<TextArea> additionalAreas() {
		// Collects every text area inside the page box, which holds the preview's additional
		// texts.
		return preview("#pageBox").lookupAll(".text-area").stream().map(n -> (TextArea) n).toList();
	}
}
