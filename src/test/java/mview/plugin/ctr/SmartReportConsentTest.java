package mview.plugin.ctr;

import static mview.plugin.BusTestSupport.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javafx.scene.control.Button;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import mdcpk.cmn.Config;
import mview.plugin.BusTestSupport;
import mview.plugin.bus.BusMain;
import mview.plugin.bus.BusSessionContext;
import mview.plugin.bus.BusSmartReportCache;
import mview.plugin.bus.GlobalBUS;
import mview.plugin.dat.BUSData;
import mview.plugin.dat.ReportDataSet;
import mview.plugin.mod.MassModel;

/** The surgical-consent web form, offered when the host opens a saved report in consent mode. */
class SmartReportConsentTest {
	static String reportId;

	@BeforeAll
	static void start() throws Exception {
		ReportTestSteps.startToSmartReport();
		// the reader raises the second mass to 4B and saves the report
		fx(() -> ReportDataSet.getInstance().getSpecialData().get(1).setModifiableCategory(mdcpk.cmn.Enums.Category.C4B));
		Config.getInstance().setString("bus/reportdata/signature", "Dr. Test");
		fx(() -> BusSmartReportCache.getInstance().getController_SmartReport().preSaveCheck(false));
		String uid = fx(() -> BUSData.getInstance().getStudy().getStudyInstanceUID());
		JsonArray saved = JsonParser.parseString(Files.readString(new File(BusTestSupport.home, "standin/reports/" + uid + ".json").toPath())).getAsJsonArray();
		reportId = saved.get(0).getAsJsonObject().get("_id").getAsString();
		// the host starts the plug-in anew in consent mode with that report
		fx(() -> GlobalBUS.getInstance().getStage().hide());
		BusTestSupport.host.stop();
		BusTestSupport.startHost(true);
		BusSessionContext.getInstance().setMapUserReportToShow(null);
		BusSmartReportCache.getInstance().setFxml_SmartReport(null);
		fx(() -> BusMain.start(new Stage(), List.of("--surgical-consent")));
	}

	@Test
	void r17TheConsentFormGetsTheCheckedMasses() throws Exception {
		List<MassModel> rows = fx(() -> ReportDataSet.getInstance().getSpecialData());
		assertEquals(3, rows.size());
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
		try {
			fx(() -> {
				rows.get(1).getChecked().set(true);
				rows.get(2).getChecked().set(true);
				Button consent = ReportTestSteps.smart("#fxSurgicalConsentButton");
				assertTrue(consent.isVisible());
				consent.fire(); // the test toolkit has no browser: the URL the form opens with is logged
			});
		} finally {
			System.setErr(err);
		}
		Matcher m = Pattern.compile("(http\\S+)").matcher(log.toString(StandardCharsets.UTF_8));
		assertTrue(m.find(), log.toString(StandardCharsets.UTF_8));
		String url = m.group(1);
		String head = Config.getInstance().getString("common/server/WEB/connect") + "/report?id=admin&reportId=" + reportId + "&massList=";
		assertTrue(url.startsWith(head), url);
		JsonArray masses = JsonParser.parseString(URLDecoder.decode(url.substring(head.length()), StandardCharsets.UTF_8)).getAsJsonArray();
		assertEquals(2, masses.size());
		JsonObject second = masses.get(0).getAsJsonObject();
		assertEquals("2", second.get("imageNumber").getAsString());
		assertEquals("Left 2:00 2cm", second.get("position").getAsString());
		assertEquals("0.9x0.6", second.get("size").getAsString());
		assertEquals("4B", second.get("mergedCategory").getAsString());
		assertEquals("3", masses.get(1).getAsJsonObject().get("imageNumber").getAsString());
	}
}
