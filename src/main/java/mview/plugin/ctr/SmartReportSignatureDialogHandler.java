/*
 * Shows two modal, undecorated JavaFX dialogs that edit report values stored in Config: a method
 * boilerplate sentence, and a signature text with an optional signature image. Text fields are
 * written only when OK is pressed. The image select and remove buttons write Config as soon as
 * they are used, so Cancel does not undo them. A chosen image is copied into a signature folder
 * under the configured cache directory, and its absolute path is stored and used for the preview.
 * Each dialog blocks in showAndWait, and any exception while building or showing it is logged
 * rather than rethrown.
 */
package mview.plugin.ctr;

import java.io.File;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.StageStyle;

import mdcpk.cmn.Config;
import mdcpk.cmn.I18nUtil;
import mdcpk.fx.MyFxAlert;
import mdcpk.util.ui.JavaFXUtil;

import mview.plugin.bus.BusReadOnly;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Smart Report 의 서명(signature) / method 상용구 다이얼로그.
 *
 * <ul>
 *   <li><b>{@link #methodSentenceBtnAction()}</b> — Method Sentence (측정 방법 상용구) 입력
 *       다이얼로그. 편집된 텍스트는 {@code Config.bus/reportdata/methodSentence} 에 저장.</li>
 *   <li><b>{@link #signatureBtnAction()}</b> — 서명 텍스트/이미지 등록 다이얼로그.
 *       텍스트(signature) + 이미지 파일(선택 시 {@code signature/} 폴더로 복사) 두 가지.
 *       읽기 전용 모드는 {@link mview.plugin.bus.BusReadOnly#denyIfReadOnly()} 로 차단.</li>
 * </ul>
 * <p>두 메서드 모두 결과를 Config 에 저장한다.</p>
 */
class SmartReportSignatureDialogHandler {
	private final Logger log = LoggerFactory.getLogger(getClass());

	// Method Sentence Dialog — 편집된 텍스트는 Config(bus/reportdata/methodSentence) 에 저장한다.
	void methodSentenceBtnAction() {
		try {
			Dialog<String> diaEditMethodSentence = new Dialog<String>();
			diaEditMethodSentence.setTitle("Method 상용구 입력");
			DialogPane dialogPane = diaEditMethodSentence.getDialogPane();
			dialogPane.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
			Label labelContent = new Label("Method 상용구 입력");
			String getText = Config.getInstance().getString("bus/reportdata/methodSentence");
			TextArea textArea = new TextArea(getText);
			textArea.setWrapText(true);
			textArea.setPrefHeight(80);
			dialogPane.setContent(new VBox(10, labelContent, textArea));
			// 시스템 제목바 제거.
			diaEditMethodSentence.initStyle(StageStyle.UNDECORATED);
			// Focus is requested through runLater so it runs after the dialog window is showing,
			// inside the nested event loop started by showAndWait.
			Platform.runLater(textArea::requestFocus);
			// The converter always returns null, so the dialog result carries nothing. Saving
			// happens here as a side effect, which is why Cancel or closing the dialog leaves
			// Config unchanged.
			diaEditMethodSentence.setResultConverter(dialogButton -> {
				if (dialogButton == ButtonType.OK) {
					Config.getInstance().setString("bus/reportdata/methodSentence", textArea.getText());
					Config.getInstance().SaveAsync();
				}
				return null;
			});
			JavaFXUtil.setupAlertForCenteredDisplay_Dialog(diaEditMethodSentence);
			diaEditMethodSentence.showAndWait();
		} catch (Exception e) {
			log.warn("Method 상용구 다이얼로그 실패: {}", e.getMessage(), e);
		}
	}

	void signatureBtnAction() {
		// 읽기 전용 차단.
		if (BusReadOnly.denyIfReadOnly()) return;

		try {
			Dialog<String> diaEditSignature = new Dialog<String>();
			diaEditSignature.setTitle(I18nUtil.get("bus.signature.writeContent"));
			DialogPane dialogPane = diaEditSignature.getDialogPane();
			dialogPane.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
			Label labelContent = new Label(I18nUtil.get("bus.signature.writeContent"));
			String getText = Config.getInstance().getString("bus/reportdata/signature");
			log.trace("[Report] 서명 기존 텍스트 로드: {}", getText);
			TextArea textArea = new TextArea(getText);
			textArea.setPrefHeight(50);

			// 서명 이미지 파일 등록. 선택 시 signature/ 폴더로 복사 + Config 에 경로 저장.
			String curImg = Config.getInstance().getString("bus/reportdata/signature_image", "");
			Label imgPathLabel = new Label(curImg == null || curImg.isBlank()
					? "서명 이미지: 없음" : "서명 이미지: " + curImg);
			// 서명 이미지 preview (현재 등록된 이미지 미리보기 + 선택 시 즉시 표시).
			javafx.scene.image.ImageView imgPreview = new javafx.scene.image.ImageView();
			imgPreview.setFitHeight(80);
			imgPreview.setFitWidth(300);
			imgPreview.setPreserveRatio(true);
			updateSignaturePreview(imgPreview, curImg);
			javafx.scene.control.Button selectImgBtn = new javafx.scene.control.Button("이미지 파일 선택");
			selectImgBtn.setOnAction(e -> {
				javafx.stage.FileChooser fc = new javafx.stage.FileChooser();
				fc.setTitle("서명 이미지 선택");
				fc.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter(
						"Image", "*.png", "*.jpg", "*.jpeg", "*.bmp"));
				// The file chooser is owned by the dialog window when the pane is already in a
				// scene; otherwise it opens without an owner.
				File sel = fc.showOpenDialog(dialogPane.getScene() != null ? dialogPane.getScene().getWindow() : null);
				if (sel != null) {
					// When the copy returns null, Config and the preview keep the previous image
					// and only a warning toast is shown.
					String stored = copySignatureImageToPacsdata(sel);
					if (stored != null) {
						Config.getInstance().setString("bus/reportdata/signature_image", stored);
						Config.getInstance().SaveAsync();
						imgPathLabel.setText("서명 이미지: " + stored);
						// 선택 즉시 preview 갱신.
						updateSignaturePreview(imgPreview, stored);
					} else {
						MyFxAlert.showToast("서명 이미지 저장 실패 — 파일을 복사할 수 없습니다.",
								MyFxAlert.NORMAL_WAIT, Pos.BASELINE_CENTER,
								javafx.scene.control.Alert.AlertType.WARNING);
					}
				}
			});
			javafx.scene.control.Button clearImgBtn = new javafx.scene.control.Button("이미지 제거");
			clearImgBtn.setOnAction(e -> {
				// Removal stores an empty string rather than deleting the key. The blank path then
				// clears both the label and the preview.
				Config.getInstance().setString("bus/reportdata/signature_image", "");
				Config.getInstance().SaveAsync();
				imgPathLabel.setText("서명 이미지: 없음");
				updateSignaturePreview(imgPreview, "");
			});
			dialogPane.setContent(new VBox(10, labelContent, textArea,
					new HBox(6, selectImgBtn, clearImgBtn), imgPathLabel, imgPreview));

			// 시스템 제목바 제거.
			diaEditSignature.initStyle(StageStyle.UNDECORATED);
			Platform.runLater(textArea::requestFocus);
			// Only the text is saved on OK. The image path was already persisted by the buttons
			// above.
			diaEditSignature.setResultConverter(dialogButton -> {
				if (dialogButton == ButtonType.OK) {
					String insertText = textArea.getText();
					log.trace("[Report] 서명 텍스트 저장: {}", insertText);
					Config.getInstance().setString("bus/reportdata/signature", insertText);
					Config.getInstance().SaveAsync();
					return null;
				}
				return null;
			});
			JavaFXUtil.setupAlertForCenteredDisplay_Dialog(diaEditSignature);
			diaEditSignature.showAndWait();
		} catch (Exception e) {
			log.warn("서명 다이얼로그 실패: {}", e.getMessage(), e);
		}
	}

	// 서명 이미지 preview 갱신.
	//   path 가 null / blank / 미존재 시 preview 비움. 존재 시 직접 로드.
	private void updateSignaturePreview(javafx.scene.image.ImageView view, String path) {
		if (view == null) return;
		// A path that does not name an existing regular file, for example a deleted image, clears
		// the preview instead of failing.
		if (path == null || path.isBlank() || !new File(path).isFile()) {
			view.setImage(null);
			return;
		}
		try {
			// Passing true loads the image in the background so the dialog does not wait on it.
			// Background load errors land on the Image's error state, so this catch only covers
			// errors raised by the constructor.
			view.setImage(new javafx.scene.image.Image(new File(path).toURI().toString(), true));
		} catch (Exception e) {
			log.warn("서명 이미지 preview 로드 실패: {} — {}", path, e.getMessage());
			view.setImage(null);
		}
	}

	// 서명 이미지를 mView/file/cache/dir/signature/ 로 복사 후 절대경로 반환. 실패 시 null.
	private String copySignatureImageToPacsdata(File src) {
		try {
			String base = Config.getInstance().getString("mView/file/cache/dir", "c:\\pacsdata");
			File dir = new File(base, "signature");
			// The exists check comes first, so an existing folder is never treated as a failure;
			// mkdirs returning false matters only when the folder is absent.
			if (!dir.exists() && !dir.mkdirs()) {
				log.warn("서명 이미지 폴더 생성 실패: {}", dir.getAbsolutePath());
				return null;
			}
			// The copy keeps the source file name, and REPLACE_EXISTING means choosing another
			// file with the same name, such as sign.png from a different folder, overwrites the
			// earlier stored image.
			File dest = new File(dir, src.getName());
			java.nio.file.Files.copy(src.toPath(), dest.toPath(),
					java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			// An absolute path is returned so the stored Config value and the preview do not
			// depend on the working directory.
			return dest.getAbsolutePath();
		} catch (Exception e) {
			log.warn("서명 이미지 복사 실패: {}", e.getMessage());
			return null;
		}
	}
}
