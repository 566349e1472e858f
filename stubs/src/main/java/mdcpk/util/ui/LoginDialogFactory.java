// Replacement for the absent mdcpk library: builds the login dialog's stage.
package mdcpk.util.ui;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;

import mdcpk.cmn.I18nUtil;
import mdcpk.login.PopLoginController;

public final class LoginDialogFactory {
	public record LoginDialogResult(Stage stage, PopLoginController controller) {
	}

	private LoginDialogFactory() {
	}

	/** A modal login stage over the owner, titled, with the caller's plug-in icon when it has one; not shown yet. */
	public static LoginDialogResult create(Stage owner, String title, Class<?> caller) {
		FXMLLoader loader = new FXMLLoader(LoginDialogFactory.class.getResource("/vw/PopLogin.fxml"), I18nUtil.getBundle());
		Parent root;
		try {
			root = loader.load();
		} catch (IOException e) {
			throw new UncheckedIOException("login view", e);
		}
		Stage stage = new Stage();
		if (owner != null)
			stage.initOwner(owner);
		stage.initModality(Modality.WINDOW_MODAL);
		stage.setTitle(title);
		stage.setResizable(false);
		URL icon = caller.getResource("/ico/Pregnant_Icon_64.png");
		if (icon != null)
			stage.getIcons().add(new Image(icon.toExternalForm()));
		stage.setScene(new Scene(root));
		return new LoginDialogResult(stage, loader.getController());
	}
}
