/*
 * Opens the BUS comment-writing popup and lets the user add stored phrases to the SMART REPORT
 * text being edited. activateTemplate loads a second instance of this controller from the FXML and
 * sets it up in order: cell factories, data model, the bus flag, the phrase lists, then the
 * parent. Only after that is the undecorated stage shown. Each of the three list views (comment,
 * breast, axilla) draws every item as a TextArea taken from a parallel list. A double click sends
 * the item's text to the parent SmartReportController through setComment, and Enter commits an
 * edit back into the item list.
 */
package mview.plugin.ctr;

import java.util.List;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import mview.plugin.dat.ReportData;
import mview.plugin.dat.ReportDataSet;
import mdcpk.cmn.Config;
import mdcpk.ctr.CommentWriteController;
import mdcpk.mod.UserModel;
import mdcpk.shortcut.Shortcuts;
import mdcpk.util.ui.EventHandlerUtils;

public class CommentWriteControllerBus extends CommentWriteController {
	
	// ────────────────────────────────────────────────────────────────
	// 필드 선언
	// ────────────────────────────────────────────────────────────────
	// BUS SMART REPORT 전용 필드
	public ReportData smtDataModel = new ReportData(); 	// CommentWriteControllerBus 자체 모델
	public UserModel userModel = null;
	private SmartReportController parentBUS = null; 	// BUS SMARTREPORT 부모 컨트롤러 참조

	// ────────────────────────────────────────────────────────────────
	// 모델 설정 (Setters)
	// ────────────────────────────────────────────────────────────────
    /**
     * 부모 BUS SMARTREPORT 컨트롤러 참조를 설정합니다.
     * @param busReport BUS SMARTREPORT 부모 컨트롤러
     */
    public void setParent(SmartReportController busReport) {
        this.parentBUS = busReport;
    }
	public void setSmtDataModel(ReportData model) {
    	smtDataModel = model;
    }
	
	/**
	 * Returns with only a warning when setParent was never called. Otherwise it appends to the
	 * parent's current text for the type and node key. For example, existing "A\n" plus text
	 * "B\nC" gives "A\nBC\n": only "\n" characters are removed from the new text, and one "\n" is
	 * added after it.
	 */
	public void setComment(String text, Target type, String parentFocursedNode) {
		if (parentBUS == null) {
			log.warn("parentBUS가 NULL입니다. setParent()가 호출되지 않았습니다.");
			return;
		}
		
		// 1. 현재 편집 중인 타입(COMMENT/BREAST/AXILLA)에 따른 기존 텍스트 가져오기
		String currentTextArea = parentBUS.getAllTypeOfTextArea(type, parentFocursedNode);
						
		// 2. 새 텍스트를 기존 텍스트에 추가 (줄바꿈 제거 후 + 구분자)
		String addingText = currentTextArea + text.replaceAll("\n", "")+"\n";
	
		// 3. 해당 처리된 텍스트를 parentBUS에 반영
		parentBUS.setCommentAllType(type, parentFocursedNode, addingText);
					
		// 4. CommentWriteControllerBus의 smtDataModel에도 업데이트
		smtDataModel.setComment(addingText);
	}
			
    // ────────────────────────────────────────────────────────────────
    // UI 설정
    // 3개의 탭별 ListView 에 셀 팩토리를 지정한다.
    // ────────────────────────────────────────────────────────────────

	private void setSellFactory(ListView<String> lview, String parentFocursedNode) {
		ObservableList<String> arrayListItems;
		List<TextArea> textAreaList;
		double prefWidthRatio;
		// This is a pattern switch with a null label, so a null key or any unknown key falls into
		// the comment branch. The breast rows get a wider ratio (0.97) than the other two (0.93).
		switch(parentFocursedNode){
			case "breast":
				arrayListItems = arrayListBreastItems;
				textAreaList = breastTextareaList;
				prefWidthRatio = 0.97;
				break;
			case "axilla":
				arrayListItems = arrayListAxillaItems;
				textAreaList = axillaTextareaList;
				prefWidthRatio = 0.93;
				break;
			case "comment":
			case null, default:
				arrayListItems = arrayListCommentItems;
				textAreaList = commentTextareaList;
				prefWidthRatio = 0.93;
				break;
		}
		lview.setCellFactory(list-> new ListCell<String>() {
			@Override
			public void updateItem(String name, boolean empty) {
				super.updateItem(name, empty);
				// Cells are reused, so an empty cell gets a fresh empty HBox to clear any TextArea
				// left from an earlier item.
				if (empty) {
					HBox comBox = new HBox();
					setGraphic(comBox);
				}else{
					// The index is the cell's position in the list. textAreaList must hold a TextArea at every
					// position of arrayListItems.
					Integer idx =getIndex();
					TextArea textArea = textAreaList.get(idx);
					
					textArea.setText(arrayListItems.get(idx));

					// Only the selected row in edit mode (editIdx 0) becomes the yellow, editable
					// field. Every other row, and the selected row outside edit mode, is drawn
					// read-only in the committed style.
					if(!idx.equals(selectedIdx)) {
						textArea.setId("text_committed");
						textArea.setStyle("-fx-background-color: null;");
						textArea.setEditable(false);
					}else {
						if(editIdx.intValue()==0) {
							textArea.setId("text_edit");
							textArea.setStyle("-fx-background-color: yellow;");
							textArea.setEditable(true);
						}else {
							textArea.setId("text_committed");
							textArea.setStyle("-fx-background-color: null;");
							textArea.setEditable(false);
						}
					}
					textArea.setWrapText(true);
					// The width follows the list's current width. For example, a 400-pixel list
					// gives 372 for comment and axilla rows and 388 for breast rows.
					textArea.setPrefWidth(lview.getWidth()*prefWidthRatio);
					// The row count equals the number of lines, so "a\nb" shows 2 rows.
					// String.split drops trailing empty strings, so "a\n" shows 1 row.
					String[] lines =textArea.getText().split("\\n");
					textArea.setPrefRowCount(lines.length);
					// 엔터: 입력 확정, 그 외(줄바꿈 입력): 줄바꿈 추가
					textArea.setOnKeyPressed(EventHandlerUtils.onEnterKey(
	                    () -> commitTextAreaInput(textArea, arrayListItems, idx),
	                    () -> textArea.insertText(textArea.getCaretPosition(), System.lineSeparator())
	                ));
					
					// A click first selects the row and runs the selection logic. A primary-button
					// double click then also appends the text, using the inherited insertMenu as
					// the target type.
					textArea.setOnMouseClicked(event -> {
						lview.getSelectionModel().select(idx);
						handleTextAreaSelection(idx, arrayListItems, textAreaList);
				    	// 더블클릭 시 현재 TextArea의 텍스트를 삽입
				    	if(event.getButton() == MouseButton.PRIMARY && event.getClickCount()==2){
				    		setComment(textArea.getText(), insertMenu, parentFocursedNode);
				        }
				      });
					
					HBox comBox = new HBox();
					comBox.getChildren().add(textArea);
					comBox.setSpacing(10);
					comBox.setAlignment(Pos.CENTER_LEFT);	
					setGraphic(comBox);
					
				}
			}
		});
	}
	/**
	 * activateTemplate calls this right after the FXML load. The list views must already be
	 * injected at that point.
	 */
	public void afterInit() {
		setSellFactory(comment_listView,"comment");
		setSellFactory(breast_listView,"breast");
		setSellFactory(axilla_listView,"axilla");
	}
	
	
	// ────────────────────────────────────────────────────────────────
    // 텍스트 편집 관련
    // ────────────────────────────────────────────────────────────────
    
	private void commitTextAreaInput(TextArea textArea, ObservableList<String> arrayListItems, int idx) {
			// Writing the text into the item list keeps it when the cell is redrawn, because
			// updateItem reloads the text from that list. Setting editIdx to 1 makes the next
			// redraw show the row as committed.
			textArea.setText(textArea.getText());
			arrayListItems.set(idx, textArea.getText()); // 배열리스트를 업데이트.
			textArea.setId("text_committed");
			textArea.setStyle("-fx-background-color: null;");
			textArea.setEditable(false);
			
			insertIdx = 0;
			editIdx = 1;
			if(is_unique() ) {
				save_properties();
			}
	}
	/**
	 * Clicking the row that is already selected changes nothing. Clicking another row leaves edit
	 * mode and copies the clicked row's TextArea text into the list, if the index is in range. It
	 * then saves when is_unique allows it.
	 */
	private void handleTextAreaSelection(int index, ObservableList<String> list, List<TextArea> textAreaList) {
	    if(selectedIdx!=null&&index == selectedIdx.intValue()) {
	        return;
	    }
	    
	    // 이전 선택 항목의 인덱스와 현재 선택한 index가 다를 경우
	    editIdx = 1;
	    if (index >= 0 && index < textAreaList.size()) {
	        list.set(index, textAreaList.get(index).getText());
	    }
	    insertIdx = 0;
	    
	    if(is_unique()) {
	        save_properties();
	    }
	}
	
	// 코멘트 작성 팝업창을 띄운다
	public void activateTemplate(Target window, Node focused, SmartReportController smartCon)  {
		try {
			FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("/vw/EditComment.fxml"));
			
			//comment layout root 가져오기
			Parent root = fxmlLoader.load();
			CommentWriteControllerBus cmntCon = fxmlLoader.getController(); //컨트롤러 가져옴..
			
			cmntCon.afterInit();
			cmntCon.setSmtDataModel(ReportDataSet.getInstance().getReportData());

			Scene sc = new Scene(root);
			sc.getStylesheets().add(this.getClass().getResource("/commentBox.css").toExternalForm());
		
			cmntCon.busOrAbus  = BusOrAbus.bus;
			
			cmntCon.setList();
			cmntCon.setParent(smartCon);  // parent 설정
			
			Stage stage = new Stage();
			stage.initStyle(StageStyle.UNDECORATED);
			stage.setScene(sc);
			stage.setTitle(mdcpk.cmn.I18nUtil.get("bus.comment.report"));
			java.net.URL __icoUrl = this.getClass().getResource("/ico/Pregnant_Icon_64.png");
			if (__icoUrl != null) stage.getIcons().add(new javafx.scene.image.Image(__icoUrl.toExternalForm()));
			else log.warn("Icon resource not found: /ico/Pregnant_Icon_64.png");
			// 포커스를 잃으면 창을 닫는다
			stage.focusedProperty().addListener((observableValue, oldValue, newValue) -> {
				if (!stage.isFocused()) {
			        Platform.runLater(() -> {
			        	stage.close();
			        });
			    }
			});

			// The SMARTREPORT shortcuts Back and Forward act on the parent while the popup stays
			// open. Save and Save Close close the popup first, then call preSaveCheck with false
			// or true. A shortcut that is missing or inactive is skipped.
			sc.setOnKeyPressed(event -> {
				var te = Shortcuts.getInstance().getShortcut(Shortcuts.Group.SMARTREPORT, "Back");
				if ( te != null && te.isEqual(event) && !te.isInactived()) {smartCon.backBtnAction();event.consume();}
				te = Shortcuts.getInstance().getShortcut(Shortcuts.Group.SMARTREPORT, "Forward");
				if ( te != null &&  te.isEqual(event) &&  !te.isInactived()) {smartCon.previewBtnAction();event.consume();}
				te = Shortcuts.getInstance().getShortcut(Shortcuts.Group.SMARTREPORT, "Save");
				if ( te != null &&  te.isEqual(event) &&  !te.isInactived()) {stage.close();smartCon.preSaveCheck(false);event.consume();}
				te = Shortcuts.getInstance().getShortcut(Shortcuts.Group.SMARTREPORT, "Save Close");
				if ( te != null &&  te.isEqual(event) &&  !te.isInactived()) {stage.close();smartCon.preSaveCheck(true);event.consume();}
	    		if(event.getCode().equals(KeyCode.ESCAPE))
	    		{
	    			stage.close();
	    		}
			});	

			// 커맨트창 위치 설정값을 가져온다
			String loc = Config.getInstance().getString("bus/position/commentdialogposition", "815,35");
			if(loc != null) {
				String[] part= loc.split(",");
				int x_pos=0;
				int y_pos=0;
				try { x_pos= Integer.parseInt(part[0]);}
				catch(Exception ex) {x_pos=815;}
				try { y_pos= Integer.parseInt(part[1]);}
				catch(Exception ex) {y_pos=35;}
				stage.setX(x_pos);
				stage.setY(y_pos);
			}
			// 창 위치가 바뀌면 저장한다
			stage.xProperty().addListener((obs, oldVal, newVal) -> {
				commentWindowPoint(String.format("%d,%d", (int)stage.getX(), (int)stage.getY()),BusOrAbus.bus);
			});
			stage.yProperty().addListener((obs, oldVal, newVal) -> {
				commentWindowPoint(String.format("%d,%d", (int)stage.getX(), (int)stage.getY()),BusOrAbus.bus);
			});	
			
			sc.addEventFilter(KeyEvent.KEY_PRESSED, mdcpk.util.ui.EventHandlerUtils.onEscapeKey(stage::close));
			
			// owner: 중앙 표시에 적합한 창을 owner 로 지정한다.
			Window optimalOwner = mdcpk.util.ui.JavaFXUtil.getOptimalOwnerForCenteredDisplay();
			if (optimalOwner != null) {
				stage.initOwner(optimalOwner);
			}
			
			// 텍스트창 외의 다른화면에서 작동하지 않게 한다.
			if(focused.isFocused()) {
				if(stageOnChk==0) {
					cmntCon.setInsertText(window);
					stage.show();
					stageOnChk++;
				}else if(stageOnChk==1) {
					stageOnChk=0;
				}else {
					stageOnChk=0;
				}
			}
			
		} catch (Exception ex) {
			log.warn("commentBtnAction error : " + ex.getMessage());
		}
	}
	

}
