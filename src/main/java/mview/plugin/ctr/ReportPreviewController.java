package mview.plugin.ctr;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonObject;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import mdcpk.cmn.Config;
import mdcpk.cmn.Enums;
import mdcpk.cmn.Global;
import mdcpk.cmn.I18nUtil;
import mdcpk.etc.Pair;
import mdcpk.fx.MyFxAlert;
import mdcpk.mod.ReportArchiver;
import mdcpk.mod.StudyModel;
import mdcpk.mod.UserModel;
import mdcpk.rpt.LoadedReport;
import mdcpk.stat.UsageStatistics;
import mdcpk.util.core.JsonUtil;

import mview.plugin.alg.SignaturePayloadSelector;
import mview.plugin.bus.BusReadOnly;
import mview.plugin.bus.BusSessionContext;
import mview.plugin.bus.BusSmartReportCache;
import mview.plugin.bus.GlobalBUS;
import mview.plugin.dat.BUSData;
import mview.plugin.dat.ReportData;
import mview.plugin.dat.ReportDataSet;
import mview.plugin.dat.ReportMaker;
import mview.plugin.service.BusDataImageSource;
import mview.plugin.service.ReportService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Report preview: the pages of the report in ReportDataSet (the smart report's edit, or a report of
 * the study chosen in the list) with editable additional texts, the digital signature check of
 * saved reports, PDF output, save, and the way back to the smart report.
 */
public class ReportPreviewController implements Initializable {
	private static final Logger log = LoggerFactory.getLogger(ReportPreviewController.class);

	/** Status SmartReportController gives the current edit in the study's report list. */
	private static final String STATUS_TEMPORARY = "temporary and unsaved";
	/** Leading date of a report date in any of the forms yyyy-MM-dd, yyyy.MM.dd, yyyyMMdd. */
	private static final Pattern REPORT_DATE = Pattern.compile("^(\\d{4})[-./]?(\\d{2})[-./]?(\\d{2})");

	@FXML private VBox pageBox;
	@FXML private ComboBox<LoadedReport> reportCombo;
	@FXML private Label signatureLabel;
	@FXML private Button backBtn;
	@FXML private Button saveBtn;
	@FXML private Button pdfBtn;

	private final ReportService reportService = new ReportService();
	private ReportMaker rmaker = null;
	/** The list entry whose content is shown; null while the smart report's edit is shown as it is. */
	private LoadedReport shownReport = null;
	/** For the edit shown without an entry: true when the study has no saved report it could match. */
	private boolean editNotSaved = false;
	/** Additional texts as last loaded or saved, to notice edits on the pages. */
	private Map<String, String> savedAdditional = new HashMap<>();
	private ArrayList<Boolean> checkAllList = null;
	private File previewPdf = null;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		backBtn.setText(I18nUtil.get("smartReport.button.back"));
		saveBtn.setText(I18nUtil.get("bus.preview.save", "Save"));
		pdfBtn.setText(I18nUtil.get("bus.preview.pdf", "PDF"));
		signatureLabel.setText("");
		reportCombo.setConverter(new StringConverter<>() {
			@Override
			public String toString(LoadedReport r) {
				return r == null ? "" : describe(r);
			}

			@Override
			public LoadedReport fromString(String s) {
				return null;
			}
		});
		// Choosing another report loads it; selecting the entry already shown changes nothing.
		reportCombo.getSelectionModel().selectedItemProperty().addListener((obs, oldR, r) -> {
			if (r != null && r != shownReport)
				showReport(r);
		});
	}

	/** Whether closing with an unsaved report asks first (setting bus/report/unsavedAlert, default on). */
	public static boolean isSaveAlertEnabled() {
		return Config.getInstance().getBoolean("bus/report/unsavedAlert", true);
	}

	/** True when the shown report is the unsaved edit or its additional texts were changed since loading or saving. */
	public boolean isReportNotSaved() {
		if (rmaker != null && !savedAdditional.equals(rmaker.getAdditionalText()))
			return true;
		return shownReport == null ? editNotSaved : isTemporary(shownReport);
	}

	/** Closing of the program from the preview: deletes the PDF and records the screen close. */
	public void closeApp() {
		releasePreviewPdf();
		try {
			UserModel user = Global.getInstance().getLoginUsr();
			if (user != null) {
				Map<String, Object> metadata = new HashMap<>();
				metadata.put("plugin_name", "plugin_mvwbus");
				metadata.put("screen_name", "ReportPreview");
				UsageStatistics.trackUIInteraction(user, "plugin_mvwbus", "report_screen_closed", metadata);
			}
		} catch (Exception ignored) {}
		log.debug("[BUS] ReportPreview view 종료");
	}

	/** Deletes the PDF this preview wrote, if any (at exit when it is still open elsewhere). */
	public void releasePreviewPdf() {
		if (previewPdf == null)
			return;
		try {
			Files.deleteIfExists(previewPdf.toPath());
		} catch (IOException e) {
			log.debug("[Report] preview PDF not deleted now: {}", e.getMessage());
			previewPdf.deleteOnExit();
		}
		previewPdf = null;
	}

	/** Disables what cannot be used now: save without server or for a reader, the list while empty, PDF without pages. */
	public void setDisableNode() {
		boolean noServer = Global.getInstance().getAppMode().hasFeature(Enums.APP_MODE.AppFeature.NO_SERVER);
		saveBtn.setDisable(noServer || BusReadOnly.isReadOnly());
		reportCombo.setDisable(reportCombo.getItems().isEmpty());
		pdfBtn.setDisable(rmaker == null);
	}

	/**
	 * Verifies a SHA256withRSA signature (Base64) over the UTF-8 data with the public key of the PEM
	 * ("BEGIN PUBLIC KEY", X.509 SubjectPublicKeyInfo) and shows the outcome.
	 *
	 * @return true when the signature is valid
	 */
	public boolean checkSignature(String data, String sig, String pem) {
		if (data == null || sig == null || sig.isBlank() || pem == null || pem.isBlank()) {
			showSignatureState(I18nUtil.get("bus.preview.signatureNone", "No digital signature"), "");
			return false;
		}
		boolean valid = false;
		try {
			String body = pem.replaceAll("-----(BEGIN|END) PUBLIC KEY-----", "");
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(body)));
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(key);
			verifier.update(data.getBytes(StandardCharsets.UTF_8));
			valid = verifier.verify(Base64.getMimeDecoder().decode(sig));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			log.warn("[Report] signature check failed: {}", e.getMessage());
		}
		if (valid)
			showSignatureState(I18nUtil.get("bus.preview.signatureValid", "Digital signature valid"), "-fx-text-fill: #1a7f37;");
		else
			showSignatureState(I18nUtil.get("bus.preview.signatureInvalid", "Digital signature INVALID"), "-fx-text-fill: #c62828;");
		return valid;
	}

	/**
	 * The text a v1 report without signed data was signed as: its report_data object serialized as
	 * the save does before signing, with the report date back in the yyyy-MM-dd form. Text that is
	 * not a JSON object is returned unchanged.
	 */
	public String convertReportDateForSignature(String originalReport) {
		JsonObject jo = JsonUtil.str2jsonobject(originalReport);
		if (jo == null)
			return originalReport;
		JsonObject data = jo.has("report_data") && jo.get("report_data").isJsonObject()
				? jo.getAsJsonObject("report_data") : jo;
		if (data.has("reportDate") && data.get("reportDate").isJsonPrimitive()) {
			Matcher m = REPORT_DATE.matcher(data.get("reportDate").getAsString().trim());
			if (m.find())
				data.addProperty("reportDate", m.group(1) + "-" + m.group(2) + "-" + m.group(3));
		}
		return JsonUtil.createGson().toJson(data);
	}

	/** Builds the report pages from the masses and data in ReportDataSet and shows them. */
	public void addMass() {
		ReportDataSet rd = ReportDataSet.getInstance();
		ReportData data = rd.getReportData();
		StudyModel study = BUSData.getInstance().getStudy();
		ReportMaker maker = new ReportMaker();
		maker.editable.set(true);
		maker.showImage.set(true);
		maker.showSegmentation.set(data.getShowSegmentation());
		maker.showSummary.set(rd.getReportStyle().isSummaryFindings());
		maker.showEmptystring.set(data.getProposeOfStudy() == Enums.ProposeOfStudy.SCREENING);
		maker.setImageSource(new BusDataImageSource());
		if (!maker.Make(data, rd.getSpecialData(), study != null ? study : new StudyModel()))
			throw new IllegalStateException("no report data to preview");
		maker.setAdditionalText(rd.getReportAdditional());
		rmaker = maker;
		savedAdditional = new HashMap<>(maker.getAdditionalText());
		pageBox.getChildren().setAll(maker.getPages());
		setDisableNode();
	}

	/** Column check-all flags of the smart report, handed back to it on the way back. */
	public void setCheckedAllList(ArrayList<Boolean> list) {
		checkAllList = list == null ? null : new ArrayList<>(list);
	}

	/** Lists the study's reports (saved ones and the unsaved edit) from the session. */
	public void fillReportsCombobox() {
		List<LoadedReport> reports = BusSessionContext.getInstance().getMapUserReportToShow();
		editNotSaved = reports.stream().allMatch(ReportPreviewController::isTemporary);
		reportCombo.getItems().setAll(reports);
		setDisableNode();
	}

	/** Selects the first entry, the unsaved edit just put there, which ReportDataSet already holds. */
	public void selectLastestReport() {
		if (reportCombo.getItems().isEmpty())
			return;
		shownReport = reportCombo.getItems().get(0);
		reportCombo.getSelectionModel().select(0);
		showSignatureOf(shownReport);
	}

	public void backBtnAction() {
		SmartReportController smart = BusSmartReportCache.getInstance().ensureSmartReportLoaded();
		if (smart == null) {
			MyFxAlert.showWarningBox(I18nUtil.get("bus.preview.backFailed", "The smart report could not be opened."), MyFxAlert.NORMAL_WAIT);
			return;
		}
		ReportMaker maker = rmaker;
		if (maker == null) {
			maker = new ReportMaker();
			maker.setAdditionalText(ReportDataSet.getInstance().getReportAdditional());
		}
		// Same restore as the host's smart-report open: the additional texts edited here go back
		// into ReportDataSet.
		smart.beginPreviewRestore();
		smart.finishPreviewRestore(maker);
		if (checkAllList != null)
			smart.setCheckAllList(checkAllList);
		releasePreviewPdf();
		GlobalBUS.getInstance().navigateTo(BusView.SMART_REPORT);
	}

	/** Saves the shown report to the archive as the smart report does, then lists and checks the stored copy. */
	public void saveBtnAction() {
		if (BusReadOnly.denyIfReadOnly())
			return;
		SmartReportController smart = BusSmartReportCache.getInstance().ensureSmartReportLoaded();
		if (smart == null)
			return;
		syncAdditional();
		Pair<Boolean, String> result;
		try {
			result = smart.saveBtnAction();
		} catch (Exception e) {
			log.warn("[Report] save from preview failed: {}", e.getMessage(), e);
			result = new Pair<>(false, I18nUtil.get("bus.report.saveError"));
		}
		if (!Boolean.TRUE.equals(result.getFirst())) {
			BusAlerts.error(BusStages.alertOwner(), I18nUtil.get("bus.alert.saveReport.title"),
					I18nUtil.get("bus.alert.saveReport.failed"), result.getSecond());
			return;
		}
		savedAdditional = new HashMap<>(ReportDataSet.getInstance().getReportAdditional());
		editNotSaved = false;

		// The stored copy replaces the unsaved entry in the study's list; the save has taken out the reports it overwrote.
		LoadedReport stored = downloadLastReport();
		List<LoadedReport> reports = BusSessionContext.getInstance().getMapUserReportToShow();
		reports.removeIf(ReportPreviewController::isTemporary);
		if (stored != null)
			reports.add(0, stored);
		shownReport = stored;
		reportCombo.getItems().setAll(reports);
		if (stored != null) {
			reportCombo.getSelectionModel().select(stored);
			showSignatureOf(stored);
		}
		setDisableNode();
		if (MyFxAlert.isSaveSuccessAlertEnabled())
			MyFxAlert.showMsgBox(I18nUtil.get("bus.alert.saveReport.success"), MyFxAlert.SHORT_WAIT);
	}

	/** Writes the pages as a PDF to a temporary file and opens it with the system viewer. */
	public void pdfBtnAction() {
		if (rmaker == null)
			return;
		releasePreviewPdf();
		File pdf;
		try {
			pdf = File.createTempFile("bus-report-", ".pdf");
		} catch (IOException e) {
			log.warn("[Report] temp PDF not created: {}", e.getMessage());
			MyFxAlert.showWarningBox(I18nUtil.get("bus.preview.pdfFailed", "The PDF could not be written."), MyFxAlert.NORMAL_WAIT);
			return;
		}
		previewPdf = pdf;
		if (!rmaker.publishPdf(pdf)) {
			releasePreviewPdf();
			MyFxAlert.showWarningBox(I18nUtil.get("bus.preview.pdfFailed", "The PDF could not be written."), MyFxAlert.NORMAL_WAIT);
			return;
		}
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
			MyFxAlert.showMsgBox(I18nUtil.get("bus.preview.pdfWritten", "PDF written:") + " " + pdf, MyFxAlert.NORMAL_WAIT);
			return;
		}
		// Desktop.open may block, so it runs off the FX thread.
		Thread opener = new Thread(() -> {
			try {
				Desktop.getDesktop().open(pdf);
			} catch (Exception e) {
				log.warn("[Report] PDF not opened: {}", e.getMessage());
				MyFxAlert.showMsgBox(I18nUtil.get("bus.preview.pdfWritten", "PDF written:") + " " + pdf, MyFxAlert.NORMAL_WAIT);
			}
		}, "bus-preview-pdf");
		opener.setDaemon(true);
		opener.start();
	}

	/** Loads a report of the list into ReportDataSet, shows its pages and checks its signature. */
	private void showReport(LoadedReport r) {
		try {
			reportService.setReportIdIfPresent(r);
			reportService.loadReportIntoDataSet(r.getVersion(), r.getReportWriter(), r.getReport(),
					reportService.getStudyInstanceUid(), r.getSignature(), r.getPem(),
					ReportDataSet.getInstance().getReportData().getBreastUSCtr());
			shownReport = r;
			addMass();
			showSignatureOf(r);
		} catch (Exception e) {
			log.warn("[Report] report not shown: {}", e.getMessage(), e);
			MyFxAlert.showWarningBox(I18nUtil.get("bus.report.previewOpenFailed"), MyFxAlert.NORMAL_WAIT);
		}
	}

	/** Checks a listed report's signature over the payload the host signed (as at the host's report open). */
	private void showSignatureOf(LoadedReport r) {
		if (isTemporary(r)) {
			showSignatureState(I18nUtil.get("bus.preview.notSaved", "Not saved"), "");
			return;
		}
		switch (SignaturePayloadSelector.selectSource(r.getSignedData(), r.getVersion())) {
			case SIGNED_DATA -> checkSignature(r.getSignedData(), r.getSignature(), r.getPem());
			case CONVERTED_ORIGINAL -> checkSignature(convertReportDateForSignature(r.getOriginalReportData()), r.getSignature(), r.getPem());
			default -> checkSignature(r.getOriginalReportData(), r.getSignature(), r.getPem());
		}
	}

	private void showSignatureState(String text, String style) {
		signatureLabel.setText(text);
		signatureLabel.setStyle(style);
	}

	private void syncAdditional() {
		if (rmaker != null)
			ReportDataSet.getInstance().setReportAdditional(rmaker.getAdditionalText());
	}

	private LoadedReport downloadLastReport() {
		UserModel user = Global.getInstance().getLoginUsr();
		if (user == null)
			return null;
		ReportArchiver archiver = new ReportArchiver(user.getSessionId());
		LoadedReport stored = archiver.downloadLastReport_v1(reportService.getStudyInstanceUid());
		if (stored == null)
			log.warn("[Report] saved report not fetched back: {}", archiver.getLastError());
		return stored;
	}

	private static String describe(LoadedReport r) {
		String created = r.getCreated().isBlank() ? "-" : r.getCreated();
		String text = created + "  " + r.getReportWriter();
		return isTemporary(r) ? text + "  (" + I18nUtil.get("bus.preview.unsaved", "unsaved") + ")" : text;
	}

	private static boolean isTemporary(LoadedReport r) {
		return STATUS_TEMPORARY.equalsIgnoreCase(r.getStatus());
	}
}
