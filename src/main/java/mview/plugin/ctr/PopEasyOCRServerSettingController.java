/*
 * Runs a JavaFX popup where the user edits the EasyOCR server's host and port, which are kept
 * together as one "host:port" string under a single config key, and can choose EasyOCR as the OCR
 * type. initialize fills the fields from the current config, keeps the port field to digits and
 * wires the buttons. OK checks the new values, writes them back, saves the config and closes the
 * window. A collapsible pane animates its preferred height between two fixed values and resizes
 * the stage by the same difference, so these two heights are shared by the toggle, collapse and
 * expand code.
 */
package mview.plugin.ctr;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.util.Duration;

import mdcpk.cmn.Config;
import mdcpk.cmn.I18nUtil;
import mdcpk.fx.MyFxAlert;
import mdcpk.fx.MyFxSceneController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PopEasyOCRServerSettingController extends MyFxSceneController {

	protected static Logger log = LoggerFactory.getLogger(PopEasyOCRServerSettingController.class);
	
	@FXML
    private AnchorPane paneEasyOCRServer;
	
	/**
	 * Serves both as the pane's target height and as the amount added to or taken from the stage
	 * height on each toggle.
	 */
	private final double expandedPaneHeight = 140; // Expanded height of the pane
    private final double collapsedPaneHeight = 0; // Collapsed height of the pane
	
	@FXML
    private TextField defaultEasyOCRIP;

    @FXML
    private TextField newEasyOCRIP;

    @FXML
    private Button setDefaultEasyOCRIP;

    @FXML
    private TextField defaultEasyOCRPort;

    @FXML
    private TextField newEasyOCRPort;

    @FXML
    private Button setDefaultEasyOCRPort;

    @FXML
    private CheckBox cbUseEasyOCR;
    
    @FXML
    private Button btnCancel;

    @FXML
    private Button btnOK;
    
    @FXML
    void onEasyOCRCollapsed()
    {
    	collapseExpand(paneEasyOCRServer);
    }
    
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Strips every non-digit as it is typed, so "80a8" becomes "808"; setText fires the
		// listener again, but the cleaned value matches, so it stops there. An empty string
		// matches, so the field can be cleared.
		newEasyOCRPort.textProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue.matches("\\d*")) {  // Check for non-numeric characters
                newEasyOCRPort.setText(newValue.replaceAll("[^\\d]", ""));
            }
        });

		readEasyOCRServerIP();
		readEasyOCRServerPort();
		
		// Set the checkbox value based on bus/ocr/type being equal to "easy"
		cbUseEasyOCR.setSelected(Config.getInstance().getString("bus/ocr/type").equalsIgnoreCase("easy"));
		
		// These buttons reset only the "new" fields from the config default; the "current" fields
		// keep the values read at start.
		setDefaultEasyOCRIP.setOnAction(event -> readDefaultEasyOCRServerIP());
		setDefaultEasyOCRPort.setOnAction(event -> readDefaultEasyOCRServerPort());
		btnOK.setOnAction(event -> onApplyChanges());
		btnCancel.setOnAction(event -> closePopDialog());
		
	    // Set initial UI text based on current language
	    initializeUITexts();
	}
	
	private void initializeUITexts() {
	    if (btnOK != null) btnOK.setText(I18nUtil.get("common.ok"));
	    if (btnCancel != null) btnCancel.setText(I18nUtil.get("common.cancel"));
	    if (cbUseEasyOCR != null) cbUseEasyOCR.setText(I18nUtil.get("easyOCR.enable"));
	}

	@Override
	public void afterInit() {
		super.afterInit();
	}
	
	@Override
	public void onShown(boolean bShow) {
		super.onShown(bShow);
    	// Forces the pane to the expanded height each time the window is shown, so the first
    	// toggle collapses it.
    	paneEasyOCRServer.setPrefHeight(expandedPaneHeight);
	}
	
	private void collapseExpand(AnchorPane pane)
	{
		double cur = pane.getPrefHeight();
		// The state is read from the preferred height, so with a collapsed height of 0 any height
		// above 0 counts as expanded.
		if(cur > collapsedPaneHeight)
		{	// if the current height is larger then collapsedPaneHeight, it is expanded, then need to collapse
			collapsePane(getStage(), pane, true);
		}
		else
		{	// if the current height is equal or smaller then collapsedPaneHeight, it is collapsed, then need to expand
			expandPane(getStage(), pane);
		}
	}
	
	protected void readEasyOCRServerIP()
    {
		defaultEasyOCRIP.setText("");
		newEasyOCRIP.setText("");
		
    	// Both readers split the stored "host:port" string; if there is no colon, both fields stay
    	// empty.
    	String strConnect = Config.getInstance().getString("common/server/OCR/easy/connect");
    	if(null == strConnect || strConnect.isBlank() || !strConnect.contains(":"))
    	{
    		return;
    	}
    	
    	int nIndex = strConnect.lastIndexOf(":");
    	if(nIndex == -1) return;	// Invalid format. IP:Port
    	
    	String strIP = strConnect.substring(0, nIndex);
    	defaultEasyOCRIP.setText(strIP);
    	newEasyOCRIP.setText(strIP);
    }
	
	protected void readDefaultEasyOCRServerIP()
    {
    	// Reads the config's default value instead of the current one; if it is invalid, the new
    	// field is cleared rather than left as it was.
    	String strConnect = Config.getInstance().getStringDefault("common/server/OCR/easy/connect");
    	if(null == strConnect || strConnect.isBlank() || !strConnect.contains(":"))
    	{
    		newEasyOCRIP.setText("");
    		return;
    	}
    	
    	int nIndex = strConnect.lastIndexOf(":");
    	if(nIndex == -1) 
    	{
    		newEasyOCRIP.setText("");
    		return;
    	}
    	
    	String strIP = strConnect.substring(0, nIndex);
    	newEasyOCRIP.setText(strIP);
    }
	
	protected void readEasyOCRServerPort()
    {
		defaultEasyOCRPort.setText("");
		newEasyOCRPort.setText("");
    	
		String strConnect = Config.getInstance().getString("common/server/OCR/easy/connect");
    	if(null == strConnect || strConnect.isBlank() || !strConnect.contains(":"))
    	{
    		return;
    	}
    	
    	int nIndex = strConnect.lastIndexOf(":");
    	if(nIndex == -1) return;	// Invalid format. IP:Port
    	
    	// The port is everything after the last colon, e.g. "host:8080" gives "8080"; a trailing
    	// colon gives an empty port.
    	String strPort = strConnect.substring(nIndex + 1);
    	defaultEasyOCRPort.setText(strPort);
    	newEasyOCRPort.setText(strPort);
    }
	
	protected void readDefaultEasyOCRServerPort()
    {
    	String strConnect = Config.getInstance().getStringDefault("common/server/OCR/easy/connect");
    	if(null == strConnect || strConnect.isBlank() || !strConnect.contains(":"))
    	{
    		newEasyOCRPort.setText("");
    		return;
    	}
    	
    	int nIndex = strConnect.lastIndexOf(":");
    	if(nIndex == -1) 
    	{
    		newEasyOCRPort.setText("");
    		return;
    	}
    	
    	String strPort = strConnect.substring(nIndex + 1);
    	newEasyOCRPort.setText(strPort);
    }
	
	private void collapsePane(Stage stage, Pane pane, boolean bAnimation) {	
		
		// The pane is hidden and dropped from layout at once, before the animation starts;
		// expandPane restores both only after its animation ends.
		pane.setVisible(false);
		pane.setManaged(false);
		Timeline timeline = new Timeline();
		
		// Create the KeyValue for the pane's height
		KeyValue paneHeightValue = new KeyValue(pane.prefHeightProperty(), collapsedPaneHeight);
		// Uses the stage height at call time, e.g. 400 becomes 400 - 140 + 0 = 260.
		double newStageHeight = stage.getHeight() - expandedPaneHeight + collapsedPaneHeight;
		
        KeyFrame keyFrame = new KeyFrame(Duration.millis(300), paneHeightValue); // Animate over 300ms
		
        // Without animation, the pane height and stage height are set at once instead of after the
        // 300 ms timeline.
        if(bAnimation) {
	        timeline.getKeyFrames().add(keyFrame);
			timeline.setOnFinished(event -> stage.setHeight(newStageHeight));
	        timeline.play(); // Start the animation
        }
        else
        {
        	pane.prefHeightProperty().set(collapsedPaneHeight);
        	stage.setHeight(newStageHeight);
        }
	}
	
	private void expandPane(Stage stage, Pane pane) {
		
		Timeline timeline = new Timeline();
		
		// Create the KeyValue for the pane's height expansion
        KeyValue paneHeightValue = new KeyValue(pane.prefHeightProperty(), expandedPaneHeight); // Expand to the expanded height
		// Reverses the collapse, e.g. 260 becomes 260 + 140 - 0 = 400; the stage grows only when
		// the timeline finishes.
		double newStageHeight = stage.getHeight()  + expandedPaneHeight - collapsedPaneHeight;
		
        KeyFrame keyFrame = new KeyFrame(Duration.millis(300), paneHeightValue); // Animate over 300ms
		
        timeline.getKeyFrames().add(keyFrame);
		timeline.setOnFinished(event -> {
			stage.setHeight(newStageHeight);
			pane.setVisible(true);
			pane.setManaged(true);
		});
        timeline.play(); // Start the animation
	}
	
	private void onApplyChanges()
	{
		// Only emptiness is checked; the host format is not checked, and the port holds only
		// digits because of the listener.
		if(newEasyOCRIP.getText() == null || newEasyOCRIP.getText().isEmpty())
		{
			MyFxAlert.showErrBox("Enter new EasyOCR IP");
			newEasyOCRIP.requestFocus();
			return;
		}
		
		if(newEasyOCRPort.getText() == null || newEasyOCRPort.getText().isEmpty())
		{
			MyFxAlert.showErrBox("Enter new EasyOCR Port");
			newEasyOCRPort.requestFocus();
			return;
		}
		
		String newConnectString = newEasyOCRIP.getText() + ":" + newEasyOCRPort.getText();
		Config.getInstance().setString("common/server/OCR/easy/connect", newConnectString);
		
		// Leaving the box unchecked does not change the stored OCR type; only a checked box writes
		// "easy".
		if(cbUseEasyOCR.isSelected())
		{
			Config.getInstance().setString("bus/ocr/type", "easy");
		}
		
		// The config is saved before the confirmation box, and the dialog closes only after that
		// box returns.
		Config.getInstance().Save(null);
		MyFxAlert.showMsgBoxUntilChecked("Change Completed");
		
		// close the popup view
		closePopDialog();
	}
	
	private void closePopDialog()
	{
		// Closes whatever window holds the OK button; both Cancel and a successful apply use this.
		Stage stg = (Stage) btnOK.getScene().getWindow();
	    stg.close();
	}
}
