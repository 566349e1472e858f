package mview.plugin.ctr;

import static mview.plugin.BusTestSupport.awaitDialog;
import static mview.plugin.BusTestSupport.fx;
import static mview.plugin.ctr.SmartReportSteps.node;
import static mview.plugin.ctr.SmartReportSteps.pageText;
import static mview.plugin.ctr.SmartReportSteps.restartFromHost;
import static mview.plugin.ctr.SmartReportSteps.rows;
import static mview.plugin.ctr.SmartReportSteps.signature;
import static mview.plugin.ctr.SmartReportSteps.view;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Pane;

import mdcpk.cmn.Config;
import mdcpk.cmn.Enums;
import mview.plugin.BusTestSupport;
import mview.plugin.dat.BUSData;

/** Saving to the archive, signed through the host, the host's later reopening of the saved report, the surgical-consent form. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ReportArchiveTest {
	static File archive;

	@BeforeAll
	static void start() throws Exception {
		SmartReportSteps.start();
		String uid = fx(() -> BUSData.getInstance().getStudy().getStudyInstanceUID());
		archive = new File(BusTestSupport.home, "standin/reports/" + uid + ".json");
	}

	@Test
	@Order(1)
	void saveSignsTheReportThroughTheHostAndAsksBeforeOverwriting() throws Exception {
		Config.getInstance().setBoolean("bus/customsegmentation/enable", true);
		// a custom segmentation of the first mass, about its size (1.2x0.8 cm at 0.1 mm per pixel)
		fx(() -> SmartReportImageTest.addCustom(new double[] { 245, 157 }, new double[] { 355, 157 }, new double[] { 355, 221 }, new double[] { 245, 221 }));
		SmartReportSteps.reopen(); // the masses made again, the first with it
		fx(() -> {
			SmartReportSteps.<TextArea>node("commentTextArea").setText("Simple cyst.");
			rows().get(1).setModifiableCategory(Enums.Category.C4B); // the reader raises the second mass to 4B
		});
		SmartReportController smart = SmartReportSteps.src();

		// The shipped settings have no signature: the save is refused and nothing is archived.
		Platform.runLater(() -> smart.preSaveCheck(false));
		assertTrue(awaitDialog("Enter a signature before saving the report.").contains("could not be saved"));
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
		assertTrue(awaitDialog("already been saved within the last hour").contains("Writer: admin"));
		BusTestSupport.answerDialogs(ButtonType.OK);
		BusTestSupport.waitFor(() -> !rec.get("_id").equals(onlyRecord().get("_id")), 20);
	}

	@Test
	@Order(2)
	void theHostReopensTheSavedReportAndItsSignatureIsChecked() throws Exception {
		// An edit after saving is not what the host hands over.
		fx(() -> SmartReportSteps.<TextArea>node("commentTextArea").setText("Unsaved edit."));
		restartFromHost();
		assertEquals(BusView.PREVIEW, view());
		String pages = pageText();
		assertTrue(pages.contains("Simple cyst.") && !pages.contains("Unsaved edit."), pages);
		assertTrue(pages.contains("Left breast, 2 o'clock, 2 cm from the nipple: 0.9x0.6 cm mass"), pages);
		assertEquals("Digital signature valid", signature());

		// The archived report altered afterwards fails the check.
		Files.writeString(archive.toPath(), Files.readString(archive.toPath()).replace("Simple cyst.", "Complex cyst."));
		restartFromHost();
		assertTrue(pageText().contains("Complex cyst."));
		assertEquals("Digital signature INVALID", signature());
	}

	@Test
	@Order(3)
	void surgicalConsentModeOpensTheSavedReportReadOnly() throws Exception {
		restartFromHost("--surgical-consent");
		assertEquals(BusView.SMART_REPORT, view());
		// the first image fitted to its pane
		fx(SmartReportSteps::assertFirstImageFits);
		assertTrue(BusTestSupport.host.plugin_getUserReportToShow().isEmpty(), "taken: the host no longer offers it");
		assertEquals("Complex cyst.", fx(() -> SmartReportSteps.<TextArea>node("commentTextArea").getText()));
		assertEquals(3, (int) fx(() -> rows().size()));
		// the first mass in the diagram as its custom segmentation's outline, in the right breast's circle (87, 88.5, radius 48)
		Bounds outline = fx(() -> diagramOutline().orElseThrow());
		assertTrue(Math.hypot(outline.getCenterX() - 87, outline.getCenterY() - 88.5) < 48, outline.toString());
		// with its size cleared, the mass is still drawn as its outline
		fx(() -> {
			rows().get(0).getSizeAsMm_UserDefined().set("");
			SmartReportSteps.src().refreshBreastPane();
		});
		assertTrue(fx(() -> diagramOutline().isPresent()));
		assertTrue(fx(() -> SmartReportSteps.src().getIsSurgicalConsentMode() && node("commentTextArea").isDisabled()
				&& node("fxSubmitBtn").isDisabled() && node("screening_radio_button").isDisabled() && node("rowPlusButton") == null
				&& node("fxSurgicalConsentButton").isVisible()));
	}

	@Test
	@Order(4)
	void theConsentFormGetsTheCheckedMasses() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
		try {
			fx(() -> {
				rows().get(1).getChecked().set(true);
				rows().get(2).getChecked().set(true);
				((Button) node("fxSurgicalConsentButton")).fire(); // the test toolkit has no browser: the URL the form opens with is logged
			});
		} finally {
			System.setErr(err);
		}
		Matcher m = Pattern.compile("(http\\S+)").matcher(log.toString(StandardCharsets.UTF_8));
		assertTrue(m.find(), log.toString(StandardCharsets.UTF_8));
		String id = onlyRecord().get("_id").getAsString();
		String head = Config.getInstance().getString("common/server/WEB/connect") + "/report?id=admin&reportId=" + id + "&massList=";
		assertTrue(m.group(1).startsWith(head), m.group(1));
		// the form's page at that URL: image number, position, size and category of each checked mass
		String page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(m.group(1))).build(), BodyHandlers.ofString()).body();
		assertTrue(page.contains("User: admin (Administrator)") && page.contains("Report: " + id) && page.split("<tr><td>").length == 3
				&& page.contains("<tr><td>2</td><td>Left 2:00 2cm</td><td>0.9x0.6</td><td>4B</td></tr>") && page.contains("<tr><td>3</td>"), page);
	}

	/** The bounds of the first outline in the diagram wider than 5 pixels (FX thread). */
	private static Optional<Bounds> diagramOutline() {
		return SmartReportSteps.<Pane>node("breast_container").lookupAll("Polygon").stream().map(Node::getBoundsInParent)
				.filter(b -> b.getWidth() > 5).findFirst();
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
}
