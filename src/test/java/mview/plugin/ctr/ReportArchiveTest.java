package mview.plugin.ctr;

import static mview.plugin.BusTestSupport.fx;
import static mview.plugin.ctr.ReportTestSteps.dialog;
import static mview.plugin.ctr.ReportTestSteps.pageText;
import static mview.plugin.ctr.ReportTestSteps.smart;
import static mview.plugin.ctr.ReportTestSteps.view;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import mdcpk.cmn.Config;
import mview.plugin.BusTestSupport;
import mview.plugin.bus.BusMain;
import mview.plugin.bus.BusSessionContext;
import mview.plugin.bus.BusSmartReportCache;
import mview.plugin.bus.GlobalBUS;
import mview.plugin.dat.BUSData;
import mview.plugin.dat.ReportDataSet;

/** Saving to the archive, signed through the host, and the host's later reopening of the saved report. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ReportArchiveTest {
	static File archive;

	@BeforeAll
	static void start() throws Exception {
		ReportTestSteps.startToSmartReport();
		String uid = fx(() -> BUSData.getInstance().getStudy().getStudyInstanceUID());
		archive = new File(BusTestSupport.home, "standin/reports/" + uid + ".json");
	}

	@Test
	@Order(1)
	void saveSignsTheReportThroughTheHostAndAsksBeforeOverwriting() throws Exception {
		fx(() -> ReportTestSteps.<TextArea>smart("#commentTextArea").setText("Simple cyst."));
		SmartReportController smart = BusSmartReportCache.getInstance().getController_SmartReport();

		// The shipped settings have no signature: the save is refused and nothing is archived.
		Platform.runLater(() -> smart.preSaveCheck(false));
		assertTrue(dialog("Enter a signature before saving the report.").contains("could not be saved"));
		BusTestSupport.answerDialogs(ButtonType.OK);
		assertFalse(archive.exists());

		Config.getInstance().setString("bus/reportdata/signature", "Dr. Test");
		fx(() -> smart.preSaveCheck(false));
		JsonObject rec = onlyRecord();
		assertEquals("signed", rec.get("status").getAsString());
		assertTrue(rec.get("signedData").getAsString().contains("Simple cyst."));
		assertTrue(rec.get("certPem").getAsString().startsWith("-----BEGIN PUBLIC KEY-----"));

		// A second save within the hour asks first; overwriting leaves one report.
		Platform.runLater(() -> smart.preSaveCheck(false));
		assertTrue(dialog("already been saved within the last hour").contains("Writer: admin"));
		BusTestSupport.answerDialogs(ButtonType.OK);
		BusTestSupport.waitFor(() -> !rec.get("_id").equals(onlyRecord().get("_id")), 20);
	}

	@Test
	@Order(2)
	void theHostReopensTheSavedReportAndItsSignatureIsChecked() throws Exception {
		// An edit after saving is not what the host hands over.
		fx(() -> ReportTestSteps.<TextArea>smart("#commentTextArea").setText("Unsaved edit."));
		restart();
		assertEquals(BusView.PREVIEW, view());
		String pages = pageText();
		assertTrue(pages.contains("Simple cyst.") && !pages.contains("Unsaved edit."), pages);
		assertTrue(pages.contains("Left breast, 2 o'clock, 2 cm from the nipple: 0.9x0.6 cm mass"), pages);
		assertEquals("Digital signature valid", signature());

		// The archived report altered afterwards fails the check.
		Files.writeString(archive.toPath(), Files.readString(archive.toPath()).replace("Simple cyst.", "Complex cyst."));
		restart();
		assertTrue(pageText().contains("Complex cyst."));
		assertEquals("Digital signature INVALID", signature());
	}

	@Test
	@Order(3)
	void surgicalConsentModeOpensTheSavedReportReadOnly() throws Exception {
		restart("--surgical-consent");
		assertEquals(BusView.SMART_REPORT, view());
		assertEquals("Complex cyst.", fx(() -> ReportTestSteps.<TextArea>smart("#commentTextArea").getText()));
		assertEquals(3, (int) fx(() -> ReportDataSet.getInstance().getSpecialData().size()));
		assertTrue(fx(() -> smart("#commentTextArea").isDisabled() && smart("#fxSubmitBtn").isDisabled()
				&& smart("#screening_radio_button").isDisabled() && smart("#rowPlusButton") == null
				&& smart("#fxSurgicalConsentButton").isVisible()));
	}

	/** The host starts the plug-in anew, handing over the study's last archived report. */
	private static void restart(String... args) throws Exception {
		fx(() -> GlobalBUS.getInstance().getStage().hide());
		BusTestSupport.host.stop();
		BusTestSupport.startHost(true);
		// What a new plug-in process starts without.
		BusSessionContext.getInstance().setMapUserReportToShow(null);
		BusSmartReportCache.getInstance().setFxml_SmartReport(null);
		fx(() -> BusMain.start(new Stage(), List.of(args)));
	}

	private static JsonObject onlyRecord() {
		try {
			JsonArray list = JsonParser.parseString(Files.readString(archive.toPath())).getAsJsonArray();
			assertEquals(1, list.size());
			return list.get(0).getAsJsonObject();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static String signature() throws Exception {
		return fx(() -> ReportTestSteps.<Label>preview("#signatureLabel").getText());
	}
}
