// Replacement for the absent mdcpk library: the login dialog, against the login/report server.
package mdcpk.login;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import mdcpk.cmn.Config;
import mdcpk.cmn.Global;
import mdcpk.mod.UserModel;
import mdcpk.net.APIResult;
import mdcpk.net.HttpPostMessenger;

/**
 * POST /login {"id","pw"} answered by {"result":true,"sessionId","id","role","name","group",
 * "dns" (comma-separated),"expiration" (days)} or {"result":false,"message"}. A successful
 * login becomes the program's login user and closes the dialog.
 */
public class PopLoginController {
	@FXML private Parent root;
	@FXML private TextField idField;
	@FXML private PasswordField pwField;
	@FXML private Label messageLabel;
	@FXML private Button loginBtn;
	@FXML private Button closeBtn;

	private boolean loginSuccess;

	@FXML
	private void initialize() {
		loginBtn.setDefaultButton(true);
		loginBtn.setOnAction(e -> login());
		closeBtn.setOnAction(e -> ((Stage) root.getScene().getWindow()).close());
	}

	public Parent getRoot() {
		return root;
	}

	public boolean getLoginSuccess() {
		return loginSuccess;
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	private void login() {
		String id = idField.getText().trim();
		if (id.isEmpty() || pwField.getText().isEmpty()) {
			messageLabel.setText("Enter ID and password");
			return;
		}
		JsonObject req = new JsonObject();
		req.addProperty("id", id);
		req.addProperty("pw", pwField.getText());
		HttpPostMessenger m = new HttpPostMessenger(HttpPostMessenger.MethodType.POST,
				Config.getInstance().server().getLoginReportUrl(), "/login");
		m.setTimeout(3000, 10000);
		APIResult res = m.requestPost(req);
		JsonObject reply = res.isSuccess() ? res.getResultAsJsonObject() : null;
		if (reply == null) {
			messageLabel.setText(res.isSuccess() ? "Invalid reply from the login server" : res.getErrorAsString());
			return;
		}
		if (!reply.has("result") || !reply.get("result").getAsBoolean()) {
			String msg = str(reply, "message");
			messageLabel.setText(msg.isEmpty() ? "Login failed" : msg);
			pwField.clear();
			return;
		}
		int expiration;
		try {
			expiration = Integer.parseInt(str(reply, "expiration"));
		} catch (NumberFormatException e) {
			expiration = 0;
		}
		Global.getInstance().setLoginUsr(str(reply, "sessionId"), str(reply, "id").isEmpty() ? id : str(reply, "id"),
				pwField.getText(), str(reply, "role"), str(reply, "name"), str(reply, "group"),
				UserModel.str2dns(str(reply, "dns")), expiration);
		loginSuccess = true;
		((Stage) root.getScene().getWindow()).close();
	}
}
