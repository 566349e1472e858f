package mview.plugin.ctr;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.layout.StackPane;

/**
 * BUS 화면들이 쌓이는 StackPane 을 보유하고, 그 view-stack 관리자를 생성하는 껍데기 컨트롤러.
 */
public class BusShellController implements Initializable {

	@FXML
	private StackPane busViewStack;

	/** BUS 의 single-stage 내부 view-stack 관리자. */
	private BusViewManager viewManager;

	/**
	 * FXMLLoader calls this after injecting busViewStack, so viewManager stays null until the FXML
	 * has loaded.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// FXMLLoader 가 busViewStack(fx:id) 를 주입한 뒤 호출된다.
		this.viewManager = new BusViewManager(busViewStack);
	}

	/** bus 단일-stage view-stack 관리자. */
	public BusViewManager getViewManager() {
		// Returns null if called before initialize.
		return viewManager;
	}
}
