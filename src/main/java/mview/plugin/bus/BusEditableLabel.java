/*
 * A text label that turns editable on a single primary click when it already holds text, and on a
 * double click opens an undecorated comment popup loaded from MassListComment.fxml. The popup's
 * controller receives the report data and this label as its parent, and setComment appends text to
 * the label for the massListComment target. The popup's screen position is read from one Config
 * key when it opens and written back to that key each time it moves. The popup closes when it
 * loses focus or when Escape is pressed.
 */
package mview.plugin.bus;

import java.net.URL;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import mview.plugin.dat.ReportDataSet;
import mdcpk.cmn.Config;
import mdcpk.cmn.I18nUtil;
import mdcpk.rpt.EditableLabel;
import mdcpk.util.ui.EventHandlerUtils;
import mdcpk.util.ui.JavaFXUtil;

import mview.plugin.ctr.MassListCommentController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BUS Sample 뷰어의 EditableLabel 구현.
 * 더블클릭 시 코멘트 편집 창을 생성합니다.
 */
public class BusEditableLabel extends EditableLabel {

	protected Logger log = LoggerFactory.getLogger(getClass());

	public BusEditableLabel(double width, double height) {
		super(width, height);
		
		// 한 번 클릭 시 편집 모드, 더블클릭 시 편집 창 열기
		setOnMouseClicked(mouseEvent -> {
			if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
				if (mouseEvent.getClickCount() == 1) {
					// A click only acts on a label that is not yet editable; an empty label stays
					// read-only, and the event is consumed with the caret moved to the end only
					// when editing was actually switched on.
					boolean bEditable = isEditable();
					if (!bEditable) {
						setEditable(!this.getText().isEmpty());
						if (bEditable != isEditable()) {
							mouseEvent.consume();
							positionCaret(this.getText().length());
						}
					}
				}

				if (mouseEvent.getClickCount() == 2) {
					// A double click also delivers a first click with a count of 1, so the
					// single-click branch above has already run before the popup opens.
					commentBtnAction(MassListCommentController.Target.massListComment);

					boolean bEditable = isEditable();
					if (bEditable != isEditable()) {
						mouseEvent.consume();
						positionCaret(this.getText().length());
					}
				}

			}
		});
	}
	
	public void commentBtnAction(MassListCommentController.Target window) {
		try {
			FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/vw/MassListComment.fxml"));

			// The controller only exists after load(), so the FXML must be loaded before
			// getController() is called.
			Parent root1 = (Parent) fxmlLoader.load();
			MassListCommentController cmntCon = (MassListCommentController)fxmlLoader.getController();
			cmntCon.setSmtDataModel(ReportDataSet.getInstance().getReportData());
			
			Scene massScge = new Scene(root1);
			massScge.getStylesheets().add(getClass().getResource("/commentBox.css").toExternalForm());
			
			cmntCon.setList();
			cmntCon.setParent(this); 
			
			Stage commentStage2 = new Stage();
			commentStage2.initStyle(StageStyle.UNDECORATED);
			commentStage2.setScene(massScge);

			commentStage2.setTitle(I18nUtil.get("bus.mass.comment"));
			URL iconUrl = getClass().getResource("/ico/Pregnant_Icon_64.png");
			if (iconUrl != null) {
				commentStage2.getIcons().add(new Image(iconUrl.toExternalForm()));
			} else {
				log.warn("[BUS] 아이콘 리소스 없음: /ico/Pregnant_Icon_64.png");
			}

			// 포커스를 잃으면 창 닫기
			commentStage2.focusedProperty().addListener((value, hidden, shown) -> {
				if(!commentStage2.isFocused()) {
						Platform.runLater(() ->commentStage2.close());
					}
			});
			
			// For example, "900,40" places the popup at 900,40. For "abc", the x value falls back
			// to 815, and because part[1] does not exist the y value falls back to 35.
			String position = Config.getInstance().getString("bus/position/commentdialogposition"
					, "815,35");
			if (position != null) {
				String[] part = position.split(",");
				int x_pos = 0;
				int y_pos = 0;
				try {
					x_pos = Integer.parseInt(part[0]);
				} catch (Exception ex) {
					x_pos = 815;
				}
				try {
					y_pos = Integer.parseInt(part[1]);
				} catch (Exception ex) {
					y_pos = 35;
				}
				commentStage2.setX(x_pos);
				commentStage2.setY(y_pos);
			}
			
			// Each change to x or to y saves both coordinates in the same "x,y" form that is
			// parsed above, so the next popup reopens where this one was left.
			commentStage2.xProperty().addListener((obs, oldVal, newVal) -> {
				commentWindowPoint("popup_loc", String.format("%d,%d", 
						(int)commentStage2.getX(), (int)commentStage2.getY()));
	        });					        
			commentStage2.yProperty().addListener((obs, oldVal, newVal) -> {
				commentWindowPoint("popup_loc", String.format("%d,%d", 
						(int)commentStage2.getX(), (int)commentStage2.getY()));
	        });	

			massScge.addEventFilter(KeyEvent.KEY_PRESSED, EventHandlerUtils.onEscapeKey(commentStage2::close));

			// An owner can only be set before the first show(), and it is skipped when none is
			// found.
			Window owner = JavaFXUtil.getOptimalOwnerForCenteredDisplay();
			if (owner != null) {
				commentStage2.initOwner(owner);
			}

			commentStage2.show();
		} catch (Exception ex) {
			log.error("[BUS] 코멘트 팝업 열기 실패", ex);
		}
		
	}

	/**
	 * The value is stored under the fixed position key and saved asynchronously, and a failed save
	 * is only logged at debug level.
	 */
	public void commentWindowPoint(String name, String value) {
		try {
			Config.getInstance().setString("bus/position/commentdialogposition", value);
			Config.getInstance().SaveAsync();
		} catch (Exception e) {
			log.debug("[BUS] 코멘트 팝업 위치 저장 실패: {}", e.getMessage());
		}
	}

	/**
	 * With "A" already in the label and a result of "B", the text becomes "A,B"; a null or blank
	 * label is replaced by the result. Any other target is ignored.
	 */
	public void setComment(MassListCommentController.Target type, String result) {
		switch (type) {
		case massListComment:
			String baseText = this.getText();
			if(baseText != null && !baseText.isBlank())
				this.setText(baseText+","+result);              	
			else
				this.setText(result);
			break;
		default:
			break;
		}
	}
}
