// Replacement for the absent mdcpk library: base of controllers whose view fills a stage of their own.
package mdcpk.fx;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.slf4j.LoggerFactory;

public class MyFxSceneController extends MyFxController implements Initializable {

	/**
	 * Loads the view into a new scene on the stage (w x h when both are positive, else its preferred
	 * size, with the stylesheet when given) and returns the controller, or null when that fails.
	 * The controller hears {@link #onShown(boolean)} when the stage shows and hides. With
	 * {@code show} true it also runs {@link #afterInit()} and shows the stage; with false the
	 * caller does both.
	 */
	public static MyFxSceneController create(URL fxml, Stage stage, double w, double h, URL css, boolean show) {
		FXMLLoader loader = load(fxml);
		if (loader == null || !(loader.getController() instanceof MyFxSceneController ctr)) {
			LoggerFactory.getLogger(MyFxSceneController.class).error("No MyFxSceneController view at {}", fxml);
			return null;
		}
		Parent root = loader.getRoot();
		Scene scene = (w > 0 && h > 0) ? new Scene(root, w, h) : new Scene(root);
		if (css != null)
			scene.getStylesheets().add(css.toExternalForm());
		stage.setScene(scene);
		ctr.attach(root, stage);
		ctr.setScene(scene);
		stage.addEventHandler(WindowEvent.WINDOW_SHOWN, e -> ctr.onShown(true));
		stage.addEventHandler(WindowEvent.WINDOW_HIDDEN, e -> ctr.onShown(false));
		if (show) {
			ctr.afterInit();
			stage.show();
		}
		return ctr;
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
	}
}
