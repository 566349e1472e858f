package mview.plugin.service;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Dialog;
import javafx.stage.Stage;

import mdcpk.cmn.DicomImage;
import mdcpk.cmn.Global;
import mdcpk.cmn.I18nUtil;
import mdcpk.cmn.SerializableDicomImage;
import mdcpk.geom.Size;
import mdcpk.mod.PersonNameFormatter;
import mdcpk.mod.StudyModel;
import mdcpk.mod.UserModel;
import mdcpk.mview.plugin.IRmiStubPduPlugin;
import mdcpk.mview.plugin.PluginStubClt;
import mdcpk.rpt.LoadedReport;
import mdcpk.ui.manager.WindowPositionManager;
import mdcpk.util.core.NumberUtil;

import mview.plugin.bus.BusSessionContext;
import mview.plugin.dat.BUSData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MView ↔ plug-in 데이터 수신.
 *
 * 사용자 정보, pixel spacing, 파일 경로, 검사 정보, 기존 소견 리스트, DICOM 이미지를
 * MView로부터 RMI로 수신한다.
 *
 * 수신 중 예외가 발생하면 Platform.runLater로 오류 알림을 표시하고 null을 반환한다.
 */
public class MViewDataReceiver {

	private static final Logger log = LoggerFactory.getLogger(MViewDataReceiver.class);

	/**
	 * receiveFromMView 결과.
	 *
	 * @param ipdu 원격 RMI 인터페이스
	 * @param dcmImgs 로드된 DICOM 이미지 (null이면 이미지 수신 실패)
	 * @param filePathList 수신된 파일 경로 리스트
	 */
	public record ReceiveResult(IRmiStubPduPlugin ipdu,
	                            List<DicomImage> dcmImgs,
	                            List<String> filePathList) {}

	/**
	 * MView로부터 사용자 정보·DICOM 이미지·검사 정보·소견 리스트를 일괄 수신.
	 *
	 * - PluginStubClt 미연결 시 null 반환
	 * - 수신 중 예외 발생 시 Platform.runLater로 알림 표시 + null 반환
	 * - 이미지가 없거나 수신되지 않으면 dcmImgs가 null인 결과 반환
	 *
	 * @param ownerStage 에러 알림 owner — alert.initOwner()에 사용
	 * @param positionManager 다이얼로그 위치 관리자 — centerOnOwnerScreen()에 사용
	 * @return 정상 시 ReceiveResult, 미연결 또는 예외 시 null
	 */
	public ReceiveResult receiveFromMView(Stage ownerStage,
	                                      WindowPositionManager positionManager) {

		PluginStubClt stub = PluginStubClt.getInstance();
		// When not connected, this returns null before any remote call and without showing an
		// alert, unlike the failure path below.
		if (!stub.isConnected()) { return null; }

		// 원격 RMI 인터페이스 확보 후 데이터 수신 — 실패 시 알림 + null 반환
		IRmiStubPduPlugin ipdu;
		try {
			ipdu = stub.getPduObj();

			// Any RemoteException from here through loadDicomImages ends up in the single catch
			// below. One failed step discards everything received before it and returns null.
			loadAndSetUserInfo(ipdu);

			BUSData bd = BUSData.getInstance();
			StudyModel study = bd.getStudy();

			setPixelSpacing(ipdu, bd);

			// The list is passed through as received; no null check is done on it.
			List<String> filePathList = ipdu.plugin_getListFilePath();

			loadStudyInfo(ipdu, study);

			loadUserReportList(ipdu);

			List<DicomImage> dcmImgs = loadDicomImages(ipdu, bd);

			return new ReceiveResult(ipdu, dcmImgs, filePathList);
		} catch (Exception e1) {
			// IPC 단절 진단을 위해 stack trace도 함께 출력
			log.warn("receiveImagesFromMView(): ipdu error! : {}", e1.getMessage(), e1);
			showReceiveImagesErrorAlert(ownerStage, positionManager);
			return null;
		}
	}

	/**
	 * UserInfo 로드 + 글로벌 로그인 사용자 갱신.
	 */
	@SuppressWarnings("ConstantConditions")
	private void loadAndSetUserInfo(IRmiStubPduPlugin ipdu) throws RemoteException {

		Map<String, String> mapUserInfo = ipdu.plugin_getUserInfo();

		if (mapUserInfo != null) {

			String strSessionId = mapUserInfo.get("sessionId");
			String strId = mapUserInfo.get("id");
			String strPw = mapUserInfo.get("pw");
			String strRole = mapUserInfo.get("role");
			String strName = mapUserInfo.get("name");
			String strGroup = mapUserInfo.get("group");
			String strArchiveDNs = mapUserInfo.get("dns");
			int pw_expiration = 0;
			// A missing or blank "expiration" leaves the value at 0, and only a non-blank value is
			// parsed.
			if (mapUserInfo.get("expiration") != null && !mapUserInfo.get("expiration").isBlank())
				pw_expiration = NumberUtil.safeCastInt(mapUserInfo.get("expiration"));

			// Reached only when the map is non-null. Absent keys are passed as null, and a null
			// map leaves the current login user unchanged.
			Global.getInstance().setLoginUsr(strSessionId, strId, strPw, strRole, strName,
					strGroup, UserModel.str2dns(strArchiveDNs), pw_expiration);
		}
	}

	/**
	 * pixel spacing 로드. 1.0이면 0.08로 보정.
	 */
	private void setPixelSpacing(IRmiStubPduPlugin ipdu, BUSData bd) throws RemoteException {

		Size sz = ipdu.plugin_getPixelSpacing();
		// 값이 1.0 으로 설정되어 있으면 0.08로 설정됨
		double pxlspc_x = (sz.w == 1.0 ? 0.08 : sz.w);
		double pxlspc_y = (sz.h == 1.0 ? 0.08 : sz.h);
		bd.setPixelSpacing(pxlspc_x, pxlspc_y);

		log.trace("pixelspacing : {}, {}", pxlspc_x, pxlspc_y);
	}

	/**
	 * StudyModel에 DICOM 메타 정보 세팅.
	 * plugin_getStudyDescription / plugin_getSeriesDescription 은 옛 플러그인에 없을 수 있으므로
	 * 메인 흐름이 깨지지 않도록 try/catch로 감쌈.
	 */
	private void loadStudyInfo(IRmiStubPduPlugin ipdu, StudyModel study) throws RemoteException {

		study.setStudyInstanceUID(ipdu.plugin_getStudyInstanceUID());
		study.setPatientName(PersonNameFormatter.forDisplay(ipdu.plugin_getPatientName()));
		study.setPatientId(ipdu.plugin_getPatientId());
		study.setSex(ipdu.plugin_getPatientSex());
		study.setAge(ipdu.plugin_getPatientAge());
		study.setModality(ipdu.plugin_getModality());
		study.setBodypart(ipdu.plugin_getBodyPart());
		study.setStudyDate(ipdu.plugin_getStudyDate());
		study.setStudyTime(ipdu.plugin_getStudyTime());
		study.setRefPhysicianName(ipdu.plugin_getRefPhysicianName());
		study.setInstitutionName(ipdu.plugin_getInstitutionName());
		// One block covers both calls, so if the study description call throws, the series
		// description is not set either. RemoteException is also caught here, not only a missing
		// method.
		try {
			study.setStudyDescription(ipdu.plugin_getStudyDescription());
			study.setSeriesDescription(ipdu.plugin_getSeriesDescription());
		} catch (Exception e) {
			// 옛 플러그인 인터페이스 — 연결마다 경고가 쌓이지 않도록 trace로 기록
			log.trace("old plugin interface. no plugin_getStudyDescription or plugin_getSeriesDescription exist", e);
		}
		study.setManufacturer(ipdu.plugin_getManufacturer());
		study.setManufacturerModelName(ipdu.plugin_getManufacturerModelname());
	}

	/**
	 * 사용자의 기존 소견 리스트가 세션에 없으면 MView로부터 수신하여 세션에 저장.
	 * 이미 세션에 있으면 IPC 호출 생략.
	 */
	private void loadUserReportList(IRmiStubPduPlugin ipdu) throws RemoteException {

		List<LoadedReport> mapUserReportToShow = BusSessionContext.getInstance().getMapUserReportToShow();
		// The session list is never null: an empty one means nothing was received yet.
		if (mapUserReportToShow.isEmpty()) {
			List<LoadedReport> listMapReport = ipdu.plugin_getUserReportToShow();
			BusSessionContext.getInstance().setMapUserReportToShow(listMapReport);
		}
	}

	/**
	 * MView로부터 DICOM 이미지를 수신.
	 *
	 * 이미 버퍼된 이미지가 있으면 RMI 호출 없이 그 이미지를 반환한다.
	 *
	 * @return 정상 시 List&lt;DicomImage&gt;, 수신 실패 시 null
	 */
	private List<DicomImage> loadDicomImages(IRmiStubPduPlugin ipdu,
	                                         BUSData bd) throws RemoteException {

		// 버퍼된 이미지가 있으면 RMI 생략
		if (bd.isBufferedImage()) {
			// The buffered list is returned as is, without the zero-count check applied to freshly
			// received images.
			return bd.getDicomImage();
		}

		// plugin_getDcmImgs — RemoteException과 그 밖의 예외를 구분 로깅
		List<SerializableDicomImage> sDcmImgs;
		try {
			sDcmImgs = ipdu.plugin_getDcmImgs("US");
		} catch (RemoteException re) {
			log.error("[BUS] plugin_getDcmImgs RemoteException — IPC 호환성 확인 필요", re);
			// This is rethrown unchanged so receiveFromMView's catch shows the error alert.
			throw re;
		} catch (Exception ex) {
			log.error("[BUS] plugin_getDcmImgs 비예상 예외 (RuntimeException unwrapped 가능)", ex);
			// Other exceptions are wrapped to fit this method's throws clause, and they reach the
			// same alert path.
			throw new RemoteException("plugin_getDcmImgs unexpected exception", ex);
		}

		if (sDcmImgs == null) {
			log.warn("[BUS] plugin_getDcmImgs() 반환값이 null — 이미지 수신 실패");
			// A null reply yields a result with null images and shows no alert.
			return null;
		}

		log.debug("[BUS] plugin_getDcmImgs 응답 size={}", sDcmImgs.size());

		// 개별 이미지 deserialize — 실패 격리 (한 장 실패해도 나머지 계속)
		List<DicomImage> dcmImgs = new ArrayList<>();
		// A failing or null image is skipped, and the rest keep their order. If all fail, the list
		// is empty and the check below returns null.
		for (SerializableDicomImage sDcmImg : sDcmImgs) {
			try {
				DicomImage dcmImg = sDcmImg.getDcmImg();
				if (dcmImg != null) {
					dcmImgs.add(dcmImg);
				} else {
					log.warn("[BUS] SerializableDicomImage.getDcmImg() null 반환 — deserialize 결함 의심");
				}
			} catch (Exception ex) {
				log.error("[BUS] SerializableDicomImage.getDcmImg() 예외", ex);
			}
		}

		log.debug("[BUS] DICOM 이미지 변환 완료 size={}", dcmImgs.size());

		if (bd.setDicomImage(dcmImgs) == 0) {
			log.warn("[BUS] setDicomImage 0 반환 — 유효 이미지 없음");
			return null;
		}

		return dcmImgs;
	}

	/**
	 * 수신 실패 시 표시하는 오류 알림 다이얼로그.
	 */
	private void showReceiveImagesErrorAlert(Stage ownerStage,
	                                         WindowPositionManager positionManager) {
		// The alert is built and shown on the FX thread because this can be called from a thread
		// that is not the FX thread.
		Platform.runLater(() -> {
			Alert alert = new Alert(Alert.AlertType.ERROR);

			alert.initOwner(ownerStage);

			alert.setResizable(true);
			alert.setTitle(I18nUtil.get("bus.error.receiveImages"));
			alert.setHeaderText(I18nUtil.get("bus.error.receiveImages.header"));
			alert.setContentText(I18nUtil.get("bus.error.receiveImages.content"));

			positionManager.centerOnOwnerScreen((Dialog) alert);

			alert.showAndWait();
		});
	}
}
