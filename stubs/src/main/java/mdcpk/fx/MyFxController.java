// Replacement for the absent mdcpk library: base of FXML controllers that are created from their view.
package mdcpk.fx;

import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import mdcpk.cmn.I18nUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyFxController {
	protected final Logger log = LoggerFactory.getLogger(getClass());

	private Parent root;
	private Stage stage;
	private Scene scene;

	/** Loads the view (with the message bundle) and returns its controller, or null when that fails; the parent is not kept. */
	public static MyFxController create(URL fxml, Stage stage, Object parentCtrl) {
		FXMLLoader loader = load(fxml);
		if (loader == null || !(loader.getController() instanceof MyFxController ctr)) {
			LoggerFactory.getLogger(MyFxController.class).error("No MyFxController view at {}", fxml);
			return null;
		}
		ctr.attach(loader.getRoot(), stage);
		return ctr;
	}

	/** The loader after loading, or null when the view is missing or does not load. */
	static FXMLLoader load(URL fxml) {
		if (fxml == null)
			return null;
		FXMLLoader loader = new FXMLLoader(fxml, I18nUtil.getBundle());
		try {
			loader.load();
			return loader;
		} catch (Exception e) {
			LoggerFactory.getLogger(MyFxController.class).error("Loading {} failed", fxml, e);
			return null;
		}
	}

	void attach(Parent root, Stage stage) {
		this.root = root;
		this.stage = stage;
	}

	/** Called by the owner once the controller is set up; subclasses extend it. */
	public void afterInit() {
	}

	/** Called with true when the view is shown and false when it is hidden. */
	public void onShown(boolean bShow) {
	}

	public Parent getRoot() {
		return root;
	}

	/** The stage given at creation, else the one showing the scene this controller was put in. */
	public Stage getStage() {
		if (stage == null && scene != null && scene.getWindow() instanceof Stage s)
			return s;
		return stage;
	}

	/** The scene the view is shown in when it is part of another view (e.g. a settings page). */
	public void setScene(Scene scene) {
		this.scene = scene;
	}
}
