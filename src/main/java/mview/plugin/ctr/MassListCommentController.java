/*
 * Manages a dialog list of reusable comment templates. setList reads one config string, splits it
 * on "//" into an observable list, and gives each entry its own TextArea in a parallel list that
 * the custom cells look up by row index. The add, delete and edit buttons, Enter and clicks change
 * that list and the shared state fields selectedIdx, editIdx, insertIdx and focusedNode, which the
 * cell renderer reads to pick the yellow, editable row. Changes are written back by prefixing each
 * entry with "//" and saving the config asynchronously, usually only when no two entries are
 * equal. A double-click hands the row's text to the parent through setComment.
 */
package mview.plugin.ctr;

import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import mview.plugin.dat.ReportData;
import mdcpk.cmn.Config;
import mdcpk.cmn.I18nUtil;
import mdcpk.mod.ReportArchiver;
import mdcpk.mod.UserModel;
import mdcpk.shortcut.ShortcutItem;
import mdcpk.shortcut.Shortcuts;
import mdcpk.util.ui.EventHandlerUtils;

import mview.plugin.bus.BusEditableLabel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 상용구 관리 컨트롤러
 *
 * <p>판독문 상용구 템플릿을 관리하는 UI를 제공합니다.
 * ListView와 TextArea를 사용하여 템플릿 목록을 표시하고 편집할 수 있습니다.
 * 추가, 삭제, 수정, 저장 기능을 제공하며 Config에 자동 저장됩니다.</p>
 */
public class MassListCommentController implements Initializable {
	// ========== 멤버 변수 ==========
	/** 상용구 항목 목록 (ListView에 표시) */
	private final ObservableList<String> arrayListCommentItems = FXCollections.observableArrayList();

	/** 편집용 TextArea */
	private final TextArea txtAddItem = new TextArea();

	/** 각 항목별 TextArea 리스트 */
	private final List<TextArea> commentTextareaList = new ArrayList<>();

	/** 스마트 리포트 데이터 모델 */
	public ReportData smtDataModel = new ReportData();

	/** 사용자 모델 */
	public UserModel userModel = null;

	/** 리포트 아카이버 */
	public ReportArchiver reportArchiver = null;

	protected Logger log = LoggerFactory.getLogger(this.getClass());

	/** 시스템 메시지 자동 지우기용 스케줄러 */
	private final ScheduledExecutorService scheduledExecutor =
		Executors.newScheduledThreadPool(1, r -> {
			// Daemon thread, so this single-thread scheduler does not keep the JVM alive; it is
			// only used to clear the system message three seconds after a warning.
			Thread t = new Thread(r, "MassListComment");
			t.setDaemon(true);
			return t;
		});

	/**
	 * massListcommentSetting forwards text to the parent only for this constant.
	 */
	public enum Target {
		massListComment
	}

	// ========== FXML 컴포넌트 ==========
	@FXML
	private ListView<String> massListComment_listView;

	@FXML
	private Button add_comment_btn;

	@FXML
	private Button delete_comment_btn;

	@FXML
	private Button edit_comment_btn;

	@FXML
	private Button submit_btn;

	@FXML
	private Button cancel_btn;

	@FXML
	private AnchorPane comment_allpane;

	@FXML
	private Label systemMessage;

	@FXML
	private VBox commentVbox;

	// ========== 상태 변수 ==========
	private Integer selectedIdx;
	/**
	 * 0 means the row at selectedIdx renders yellow and editable; 1 means it renders as committed.
	 */
	private Integer editIdx = 0;
	/**
	 * 0 lets Add insert a placeholder, 1 means an "Added" placeholder is still waiting to be
	 * committed, and 2 means Enter found equal entries; Add shows a red message for 1 and 2.
	 */
	private Integer insertIdx = 0;
	private Node editNode;
	/**
	 * Set to "comment" by list focus, Enter and row clicks; the add, delete and edit handlers act
	 * on the list only for this value.
	 */
	private String focusedNode = "comment";
	/**
	 * Scene coordinates of the mouse press, subtracted from the screen position while dragging so
	 * the grab point stays under the pointer: a press at scene x 40 and a drag to screen x 500
	 * puts the stage at x 460.
	 */
	private double xOffset = 0;
	private double yOffset = 0;
	/**
	 * Refreshed from the pane's window by the drag and shortcut handlers; the ESC filter closes
	 * whichever stage was stored last.
	 */
	private Stage stage = null;

	/** 상용구 관리 부모 컨트롤러 */
	private BusEditableLabel parent = null;

	// ========== Public Setters ==========
	/**
	 * 부모 컨트롤러 설정
	 *
	 * @param src 부모 컨트롤러
	 */
	public void setParent(BusEditableLabel src) {
		// Must be set before a double-click, because massListcommentSetting calls setComment on
		// this field.
		this.parent = src;
	}

	/**
	 * 편집 노드 반환
	 *
	 * @return 편집 노드
	 */
	public Node getTextAreaNode() {
		return editNode;
	}

	/**
	 * 편집 노드 설정
	 *
	 * @param node 편집 노드
	 */
	public void setTextAreaNode(Node node) {
		this.editNode = node;
	}

	/**
	 * 삽입 텍스트 설정 (동작 없음)
	 *
	 * @param menu 삽입 대상
	 */
	public void setInsertText(Target menu) {
	}

	/**
	 * 스마트 리포트 데이터 모델 설정
	 *
	 * @param model 데이터 모델
	 */
	public void setSmtDataModel(ReportData model) {
		this.smtDataModel = model;
	}

	/**
	 * 창 드래그 이동 기능 설정
	 */
	private void stageDragableMoveWindow() {
		// Dragging anywhere on the root pane moves the undecorated window; it is dimmed to 0.8
		// opacity while moving and restored to 1 on release or drag completion.
		comment_allpane.setOnMousePressed(event -> {
			xOffset = event.getSceneX();
			yOffset = event.getSceneY();
		});

		comment_allpane.setOnMouseDragged(event -> {
			stage = (Stage) comment_allpane.getScene().getWindow();
			stage.setX(event.getScreenX() - xOffset);
			stage.setY(event.getScreenY() - yOffset);
			stage.setOpacity(.8f);
		});

		comment_allpane.setOnDragDone(event -> {
			stage = (Stage) comment_allpane.getScene().getWindow();
			stage.setOpacity(1f);
		});

		comment_allpane.setOnMouseReleased(event -> {
			stage = (Stage) comment_allpane.getScene().getWindow();
			stage.setOpacity(1f);
		});
	}

	/**
	 * 단축키 처리
	 *
	 * @param event KeyEvent
	 */
	public void comment_shortcut_keys(KeyEvent event) {
		log.trace("[BUS] 단축키 이벤트: {}", event.getText());

		// Back and Forward both save the templates and consume the event, so the key does not also
		// reach other handlers.
		ShortcutItem shortcut = Shortcuts.getInstance().getShortcut(Shortcuts.Group.SMARTREPORT, "Back");
		if (shortcut != null && shortcut.isEqual(event)) {
			save_propertise();
			event.consume();
		}

		shortcut = Shortcuts.getInstance().getShortcut(Shortcuts.Group.SMARTREPORT, "Forward");
		if (shortcut != null && shortcut.isEqual(event)) {
			save_propertise();
			event.consume();
		}

		// Needs the pane to be attached to a scene and window. The ESC filter is only registered
		// once this method has run.
		Scene scene = comment_allpane.getScene();
		stage = (Stage) comment_allpane.getScene().getWindow();

		// ESC 키 - 상용구 다이얼로그 닫기
		scene.addEventFilter(KeyEvent.KEY_PRESSED,
			EventHandlerUtils.onEscapeKey(() -> {
				log.trace("[BUS] ESC 키 — 상용구 다이얼로그 닫기");
				stage.close();
			}));
	}

	/**
	 * 컨트롤러 초기화
	 *
	 * @param location URL
	 * @param resources 리소스 번들
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// 창 드래그 이동 설정
		stageDragableMoveWindow();

		// TextArea 설정
		txtAddItem.setEditable(true);

		// ListView 셀 팩토리 설정
		massListComment_listView.setCellFactory(listView -> createCommentListCell());

		// ListView 포커스 리스너
		setupListViewFocusListener();

		// 버튼 핸들러 설정
		setupAddCommentButton();
		setupDeleteCommentButton();
		setupEditCommentButton();
		setupSubmitButton();
		setupCancelButton();

		// UI 텍스트 초기화
		initializeUITexts();
	}

	/**
	 * UI 텍스트 초기화
	 */
	private void initializeUITexts() {
		// Each button label is set only if FXML injected that button.
		if (add_comment_btn != null) {
			add_comment_btn.setText(I18nUtil.get("common.add"));
		}
		if (delete_comment_btn != null) {
			delete_comment_btn.setText(I18nUtil.get("common.delete"));
		}
		if (edit_comment_btn != null) {
			edit_comment_btn.setText(I18nUtil.get("common.edit"));
		}
		if (submit_btn != null) {
			submit_btn.setText(I18nUtil.get("common.ok"));
		}
		if (cancel_btn != null) {
			cancel_btn.setText(I18nUtil.get("common.cancel"));
		}
	}

	/**
	 * 시스템 메시지 초기화
	 */
	public void system_message_clear() {
		systemMessage.setText("");
		systemMessage.setStyle("");
	}

	/**
	 * 설정값 저장 (비동기)
	 */
	public void save_propertise() {
		// Serializes entries with a "//" prefix each, so ["a","b"] becomes "//a//b". Reloading
		// splits that into ["", "a", "b"], and the leading blank is dropped by
		// duplicate_value_delete. Any entry containing "//" comes back as several entries.
		String commentTmp = "";
		for (int i = 0; i < arrayListCommentItems.size(); i++) {
			commentTmp += "//" + arrayListCommentItems.get(i);
		}
		Config.getInstance().setString("bus/reportdata/massListcommentTemplete", commentTmp);
		// Writes to disk asynchronously, so the method returns before the file is saved.
		Config.getInstance().SaveAsync();
	}

	/**
	 * 상용구 삽입
	 *
	 * @param text 삽입할 텍스트
	 * @param type 대상 타입
	 */
	public void massListcommentSetting(String text, Target type) {
		log.trace("[BUS] 상용구 삽입 메뉴: {}", type);
		String selectedText = text;

		switch (type) {
			case massListComment:
				parent.setComment(type, selectedText);
				break;
			default:
				break;
		}
	}

	/**
	 * 템플릿 업데이트 및 저장
	 */
	public void templete_update() {
		// Uses the same serialization and config key as save_propertise.
		String commentTmp = "";
		for (int i = 0; i < arrayListCommentItems.size(); i++) {
			commentTmp += "//" + arrayListCommentItems.get(i);
		}
		Config.getInstance().setString("bus/reportdata/massListcommentTemplete", commentTmp);
		Config.getInstance().SaveAsync();
	}

	/**
	 * 템플릿 목록을 ListView에 로드
	 */
	public void setList() {
		try {
			// An empty setting yields [""], a single blank entry that duplicate_value_delete
			// removes; String.split also drops trailing empty pieces.
			String[] commentArr = Config.getInstance().getString("bus/reportdata/massListcommentTemplete", "")
				.split("//");
			ArrayList<String> commentTemplete = new ArrayList<>(Arrays.asList(commentArr));

			// Every loaded entry gets a TextArea at the same index, because each cell fetches its
			// editor by row index. commentTextareaList is never shrunk here or on delete, so it
			// always has at least as many editors as there are rows.
			for (int i = 0; i < commentTemplete.size(); i++) {
				TextArea commentTextarea = new TextArea();

				arrayListCommentItems.add(commentTemplete.get(i));
				commentTextareaList.add(commentTextarea);

				log.trace("[BUS] 상용구 항목 로드: {}", commentTemplete.get(i));
			}

			massListComment_listView.setItems(arrayListCommentItems);
			duplicate_value_delete();
		} catch (Exception io) {
			// On any failure, the entries loaded so far stay in the list and the error is only
			// logged.
			log.warn("[BUS] 상용구 목록 로드 실패: {}", io.getMessage(), io);
		}
	}

	/**
	 * 중복 항목 및 빈 항목 삭제
	 */
	public void duplicate_value_delete() {
		boolean result = false;

		// Walks from the end so a removal never shifts an unvisited index. An entry is removed if
		// an equal entry exists elsewhere at that moment, so the first copy survives:
		// ["a","b","a"] drops index 2, then index 0 "a" no longer has a match and stays. Blank
		// entries are removed as well.
		for (int i = arrayListCommentItems.size() - 1; i >= 0; i--) {
			result = false;
			String baseText = arrayListCommentItems.get(i);
			for (int j = 0; j < arrayListCommentItems.size(); j++) {
				if (i != j) {
					String checkText = arrayListCommentItems.get(j);
					if (baseText.equals(checkText)) {
						result = true;
						break;
					}
				}
			}
			if (result || baseText.isBlank()) {
				arrayListCommentItems.remove(i);
			}
		}
	}

	/**
	 * 중복 항목 존재 여부 확인
	 *
	 * @return true면 중복 항목 존재
	 */
	public boolean duplicate_value_check() {
		boolean result = false;

		// Returns true at the first pair of equal entries at different indexes; callers save only
		// when this returns false.
		for (int i = 0; i < arrayListCommentItems.size(); i++) {
			for (int j = 0; j < arrayListCommentItems.size(); j++) {
				if (i != j) {
					String baseText = arrayListCommentItems.get(i);
					String checkText = arrayListCommentItems.get(j);
					if (baseText.equals(checkText)) {
						result = true;
						break;
					}
				}
			}
			if (result) return result;
		}
		return result;
	}

	// ========== Private Methods - ListView 및 Button 설정 ==========

	/**
	 * ListView 포커스 리스너 설정
	 */
	private void setupListViewFocusListener() {
		// The listener fires on both gaining and losing focus, but only gaining focus sets the
		// state.
		massListComment_listView.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (massListComment_listView.isFocused()) {
				focusedNode = "comment";
			}
		});
	}

	/**
	 * 항목 추가 버튼 핸들러 설정
	 */
	private void setupAddCommentButton() {
		add_comment_btn.setOnAction(e -> {
			log.trace("[BUS] focusedNode: {}", focusedNode);

			// Looks for an uncommitted "Added" placeholder and sets insertIdx to 1 if one exists.
			// With an empty list the loop does not run, so insertIdx keeps its previous value.
			if ("comment".equals(focusedNode)) {
				for (int i = 0; i < arrayListCommentItems.size(); i++) {
					if (arrayListCommentItems.size() < 1 || arrayListCommentItems == null) {
						insertIdx = 0;
					}
					if (arrayListCommentItems.get(i).equals("Added")) {
						insertIdx = 1;
						break;
					} else {
						insertIdx = 0;
					}
				}
			}

			if (insertIdx == 0) {
				DateTimeFormatter format1 = DateTimeFormatter.ofPattern("yyMMdd_HHmmss");
				LocalDateTime time = LocalDateTime.now();
				time.format(format1);

				if ("comment".equals(focusedNode)) {
					// The placeholder goes in at the selected entry's index, above the selection,
					// or at the end when nothing is selected.
					if (massListComment_listView.getSelectionModel().getSelectedItem() != null) {
						String item = massListComment_listView.getSelectionModel().getSelectedItem();
						selectedIdx = arrayListCommentItems.indexOf(item);
						// Clearing and restoring the items rebuilds every cell, so the styles pick
						// up the new selectedIdx.
						massListComment_listView.setItems(null);
						// The new editor is appended at the end rather than at selectedIdx. That
						// is harmless because updateItem resets each TextArea's text from the
						// entry at the same index.
						TextArea textArea = new TextArea();
						commentTextareaList.add(textArea);
						arrayListCommentItems.add(selectedIdx, "Added");
						massListComment_listView.setItems(arrayListCommentItems);
						massListComment_listView.getSelectionModel().select(selectedIdx);
					} else {
						selectedIdx = arrayListCommentItems.size();
						massListComment_listView.setItems(null);
						TextArea textArea = new TextArea();
						commentTextareaList.add(textArea);
						arrayListCommentItems.add(selectedIdx, "Added");
						massListComment_listView.setItems(arrayListCommentItems);
					}
				} else {
					if (massListComment_listView.getSelectionModel().getSelectedItem() != null) {
						String item = massListComment_listView.getSelectionModel().getSelectedItem();
						selectedIdx = arrayListCommentItems.indexOf(item);
						TextArea textArea = new TextArea();
						commentTextareaList.add(textArea);
						arrayListCommentItems.add(selectedIdx, "Added ");
						massListComment_listView.setItems(arrayListCommentItems);
						massListComment_listView.getSelectionModel().select(selectedIdx);
					} else {
						selectedIdx = arrayListCommentItems.size();
						massListComment_listView.setItems(null);
						TextArea textArea = new TextArea();
						commentTextareaList.add(textArea);
						arrayListCommentItems.add(selectedIdx, "Added ");
						massListComment_listView.setItems(arrayListCommentItems);
					}
				}

				// editIdx 0 opens the placeholder row (selectedIdx) for editing; insertIdx 1
				// blocks further adds until Enter commits it.
				editIdx = 0;
				insertIdx = 1;
			} else if (insertIdx == 1) {
				systemMessage.setText(I18nUtil.get("comment.edit.uneditedAdded"));
				systemMessage.setStyle("-fx-text-fill: red;");
				// The scheduler runs off the FX thread, so the label is reset through
				// Platform.runLater.
				Runnable runnable = () -> Platform.runLater(() -> {
					systemMessage.setText("");
					systemMessage.setStyle("");
				});
				scheduledExecutor.schedule(runnable, 3000, TimeUnit.MILLISECONDS);
			} else if (insertIdx == 2) {
				// Reached after Enter found equal entries and left insertIdx at 2.
				systemMessage.setText(I18nUtil.get("bus.comment.invalidFormat"));
				systemMessage.setStyle("-fx-text-fill: red;");
				Runnable runnable = () -> Platform.runLater(() -> {
					systemMessage.setText("");
					systemMessage.setStyle("");
				});
				scheduledExecutor.schedule(runnable, 3000, TimeUnit.MILLISECONDS);
			}
		});
	}

	/**
	 * 항목 삭제 버튼 핸들러 설정
	 */
	private void setupDeleteCommentButton() {
		// With no selection the handler returns early and saves nothing.
		delete_comment_btn.setOnMouseClicked(e -> {
			log.trace("[BUS] selectedIdx: {}", selectedIdx);

			if (focusedNode == "comment") {
				try {
					String item = massListComment_listView.getSelectionModel().getSelectedItem();
					selectedIdx = arrayListCommentItems.indexOf(item);
					if (massListComment_listView.getSelectionModel().getSelectedIndex() < 0) {
						return;
					}

					// Removes only the entry; the matching TextArea stays in commentTextareaList.
					arrayListCommentItems.remove(massListComment_listView.getSelectionModel().getSelectedIndex());
					massListComment_listView.setItems(null);
					massListComment_listView.setItems(arrayListCommentItems);
					massListComment_listView.getSelectionModel().select(massListComment_listView.getSelectionModel().getSelectedIndex());
				} catch (Exception ex) {
					// Any exception during removal empties the whole list and detaches it from the
					// view.
					arrayListCommentItems.clear();
					massListComment_listView.setItems(null);
				}
			}

			// Saves only when the remaining entries contain no duplicates.
			if (!duplicate_value_check()) {
				save_propertise();
			}
		});
	}

	/**
	 * 항목 수정 버튼 핸들러 설정
	 */
	private void setupEditCommentButton() {
		edit_comment_btn.setOnMouseClicked(e -> {
			if (focusedNode == "comment") {
				String item = massListComment_listView.getSelectionModel().getSelectedItem();
				selectedIdx = arrayListCommentItems.indexOf(item);

				// With no selection and exactly one entry, that entry is edited.
				if (selectedIdx == -1 && arrayListCommentItems.size() == 1) {
					selectedIdx = 0;
				}

				// editIdx 0 plus the refresh renders the row at selectedIdx yellow and editable.
				editIdx = 0;
				massListComment_listView.setItems(null);
				massListComment_listView.setItems(arrayListCommentItems);
				massListComment_listView.getSelectionModel().select(selectedIdx);
			}
		});
	}

	/**
	 * 확인 버튼 핸들러 설정
	 */
	private void setupSubmitButton() {
		submit_btn.setOnMouseClicked(event -> {
			try {
				// If saving or closing throws, the error is logged and the dialog stays open.
				save_propertise();
				Stage stage = (Stage) submit_btn.getScene().getWindow();
				stage.close();
			} catch (Exception e) {
				log.warn("[BUS] 상용구 확인 중 오류: {}", e.getMessage(), e);
			}
		});
	}

	/**
	 * 취소 버튼 핸들러 설정
	 */
	private void setupCancelButton() {
		cancel_btn.setOnMouseClicked(event -> {
			try {
				// Closes without saving; edits already committed by Enter, a row click or a delete
				// were saved when they happened.
				Stage stage = (Stage) cancel_btn.getScene().getWindow();
				stage.close();
			} catch (Exception e) {
				log.warn("[BUS] 상용구 취소 중 오류: {}", e.getMessage(), e);
			}
		});
	}

	// ========== Private Methods - ListCell 생성 ==========

	/**
	 * 상용구 ListCell 생성
	 *
	 * @return 생성된 ListCell
	 */
	private ListCell<String> createCommentListCell() {
		// Cells reuse the TextArea stored for their row index and refresh its text, style, size
		// and handlers on every update.
		return new ListCell<String>() {
			@Override
			public void updateItem(String name, boolean empty) {
				super.updateItem(name, empty);

				// Empty cells get a blank HBox so a reused cell does not keep showing an old
				// editor.
				if (empty) {
					setGraphic(new HBox());
					return;
				}

				Integer index = getIndex();
				TextArea textArea = commentTextareaList.get(index);
				textArea.setText(arrayListCommentItems.get(index));

				configureTextAreaStyle(textArea, index);

				textArea.setWrapText(true);
				textArea.setPrefWidth(massListComment_listView.getWidth() * 0.97);
				// One visible row per line of text, so "a\nb" gets 2 rows.
				String[] textAreaLine = textArea.getText().split("\\n");
				textArea.setPrefRowCount(textAreaLine.length);

				// Handlers are replaced on every update, so they capture the cell's current index.
				textArea.setOnKeyPressed(event -> {
					handleTextAreaKeyPressed(event, textArea, index);
				});

				textArea.setOnMouseClicked(event -> {
					handleTextAreaMouseClicked(event, textArea, index);
				});

				HBox hbox = new HBox();
				hbox.getChildren().add(textArea);
				hbox.setSpacing(10);
				hbox.setAlignment(Pos.CENTER_LEFT);

				setGraphic(hbox);
			}
		};
	}

	/**
	 * TextArea 스타일 설정
	 *
	 * @param textArea TextArea
	 * @param index 항목 인덱스
	 */
	private void configureTextAreaStyle(TextArea textArea, int index) {
		// Only the row at selectedIdx, and only while editIdx is 0, is yellow and editable. The
		// ids text_edit and text_committed let stylesheets target the two states.
		if (selectedIdx != null && selectedIdx == index) {
			if (editIdx == 0) {
				textArea.setId("text_edit");
				textArea.setStyle("-fx-background-color: yellow;");
				textArea.setEditable(true);
			} else {
				textArea.setId("text_committed");
				textArea.setStyle("-fx-background-color: null;");
				textArea.setEditable(false);
			}
		} else {
			textArea.setId("text_committed");
			textArea.setStyle("-fx-background-color: null;");
			textArea.setEditable(false);
		}
	}

	/**
	 * TextArea 키 이벤트 처리 (Enter/Shift+Enter)
	 *
	 * @param event KeyEvent
	 * @param textArea TextArea
	 * @param index 항목 인덱스
	 */
	private void handleTextAreaKeyPressed(KeyEvent event, TextArea textArea, int index) {
		if (event.getCode() != KeyCode.ENTER) {
			return;
		}

		// Consumed so the TextArea does not insert its own newline for either Enter variant.
		event.consume();

		if (event.isShiftDown()) {
			// Shift+Enter: 줄바꿈 추가
			textArea.insertText(textArea.getCaretPosition(), System.lineSeparator());
			return;
		}

		// Enter: 저장
		focusedNode = "comment";

		// 불필요한 개행 제거
		int caretPos = textArea.getCaretPosition();
		String text = textArea.getText();
		// Keeps the text up to one character before the caret plus everything from the caret on.
		// Math.max keeps the end index at 0 when the caret is at 0, and then nothing is dropped.
		String before = text.substring(0, Math.max(0, caretPos - 1));
		String after = text.substring(caretPos);
		textArea.setText(before + after);

		// 중복 검사
		checkDuplicateItems();
		int dupIdx = arrayListCommentItems.indexOf(textArea.getText());
		if (dupIdx != -1 && dupIdx != index) {
			insertIdx = 2;
		}

		// The text is stored and committed only when no duplicate was found. Otherwise insertIdx
		// stays 2, so the row stays editable and the next Add shows the invalid-format message.
		if (insertIdx != 2) {
			arrayListCommentItems.set(index, textArea.getText());
			textArea.setId("text_committed");
			textArea.setStyle("-fx-background-color: null;");
			textArea.setEditable(false);
			insertIdx = 0;
			editIdx = 1;

			if (!duplicate_value_check()) {
				save_propertise();
			}
		}
	}

	/**
	 * 중복 항목 검사
	 */
	private void checkDuplicateItems() {
		// Sets insertIdx to 2 on the first equal pair, otherwise resets it to 0.
		for (int i = 0; i < arrayListCommentItems.size(); i++) {
			for (int j = 0; j < arrayListCommentItems.size(); j++) {
				if (i != j && arrayListCommentItems.get(i).equals(arrayListCommentItems.get(j))) {
					insertIdx = 2;
					return;
				}
			}
		}
		insertIdx = 0;
	}

	/**
	 * TextArea 마우스 클릭 이벤트 처리
	 *
	 * @param mouseEvent MouseEvent
	 * @param textArea TextArea
	 * @param index 항목 인덱스
	 */
	private void handleTextAreaMouseClicked(MouseEvent mouseEvent, TextArea textArea, int index) {
		// Selecting the clicked row keeps the list selection in line with the clicked editor.
		massListComment_listView.getSelectionModel().select(index);
		focusedNode = "comment";

		if (selectedIdx != null && index == selectedIdx) {
			// 동일 항목 선택 - 편집 유지
		} else {
			// 다른 항목 선택 - 편집 종료 후 클릭한 항목 저장
			editIdx = 1;
			// Clicking a different row ends edit mode and stores the text of the row that was
			// being edited.
			if (selectedIdx != null && selectedIdx >= 0 && selectedIdx < arrayListCommentItems.size()) {
				// The bounds check skips a selectedIdx left outside the list by earlier deletions.
				arrayListCommentItems.set(selectedIdx, commentTextareaList.get(selectedIdx).getText());
			}
			insertIdx = 0;

			if (!duplicate_value_check()) {
				save_propertise();
			}
		}

		// A primary double-click sends the row's text to the parent, whether or not the row is
		// being edited.
		if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
			if (mouseEvent.getClickCount() == 2) {
				massListcommentSetting(textArea.getText(), Target.massListComment);
			}
		}
	}
}
