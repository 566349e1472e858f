// Replacement for the absent mdcpk library: settings page that manages the users of the login/report server.
package mdcpk.ctr;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

import mdcpk.cmn.Config;
import mdcpk.cmn.Global;
import mdcpk.fx.PnCfgBaseController;
import mdcpk.mod.UserModel;
import mdcpk.net.APIResult;
import mdcpk.net.HttpPostMessenger;

/**
 * Lists the users from the server; adds, edits and deletes are kept as pending requests and sent,
 * in order, on Apply. Requests carry the admin's "sessionId"; replies are {"result":bool,"message"}.
 * POST /userList → {"users":[{"id","name","role","group"}]}; /userAdd {"id","pw","name","role","group"};
 * /userUpdate {"id","name","role","group","pw" ("" keeps the password)}; /userDelete {"id"}.
 */
public class PopConfigUserController extends PnCfgBaseController {
	@FXML private ListView<JsonObject> userList;
	@FXML private TextField idField;
	@FXML private TextField nameField;
	@FXML private TextField groupField;
	@FXML private PasswordField pwField;
	@FXML private ComboBox<String> roleCombo;
	@FXML private Label statusLabel;

	private final ObservableList<JsonObject> users = FXCollections.observableArrayList();
	private record Request(String endpoint, JsonObject body) {
	}

	/** Requests not yet sent, in order. */
	private final List<Request> pending = new ArrayList<>();

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		for (UserModel.Role r : UserModel.Role.values())
			roleCombo.getItems().add(r.name());
		roleCombo.setValue(UserModel.Role.user.name());
		userList.setItems(users);
		userList.setCellFactory(lv -> new ListCell<>() {
			@Override
			protected void updateItem(JsonObject u, boolean empty) {
				super.updateItem(u, empty);
				setText(empty || u == null ? null : str(u, "id") + "  " + str(u, "name") + "  [" + str(u, "role") + "]");
			}
		});
		userList.getSelectionModel().selectedItemProperty().addListener((o, a, u) -> {
			if (u == null)
				return;
			idField.setText(str(u, "id"));
			nameField.setText(str(u, "name"));
			groupField.setText(str(u, "group"));
			roleCombo.setValue(str(u, "role"));
			pwField.clear();
		});
	}

	@Override
	protected void firstShown() {
		reload();
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	private JsonObject post(String endpoint, JsonObject body) {
		var user = Global.getInstance().getLoginUsr();
		body.addProperty("sessionId", user == null ? "" : user.getSessionId());
		HttpPostMessenger m = new HttpPostMessenger(HttpPostMessenger.MethodType.POST,
				Config.getInstance().server().getLoginReportUrl(), endpoint);
		m.setTimeout(3000, 10000);
		APIResult res = m.requestPost(body);
		JsonObject reply = res.isSuccess() ? res.getResultAsJsonObject() : null;
		if (reply == null) {
			statusLabel.setText(res.isSuccess() ? "Invalid reply from the login server" : res.getErrorAsString());
			return null;
		}
		if (reply.has("result") && !reply.get("result").getAsBoolean()) {
			statusLabel.setText(reply.has("message") ? str(reply, "message") : endpoint + " refused");
			return null;
		}
		return reply;
	}

	/** Reads the users from the server; pending edits are dropped. */
	@FXML
	private void onReload() {
		reload();
	}

	private void reload() {
		pending.clear();
		changed.set(false);
		users.clear();
		JsonObject reply = post("/userList", new JsonObject());
		if (reply == null || !reply.has("users"))
			return;
		for (JsonElement e : reply.getAsJsonArray("users"))
			if (e.isJsonObject())
				users.add(e.getAsJsonObject());
		statusLabel.setText(users.size() + " users");
	}

	private JsonObject formUser(boolean withPw) {
		JsonObject u = new JsonObject();
		u.addProperty("id", idField.getText().trim());
		u.addProperty("name", nameField.getText().trim());
		u.addProperty("role", roleCombo.getValue());
		u.addProperty("group", groupField.getText().trim());
		if (withPw)
			u.addProperty("pw", pwField.getText());
		return u;
	}

	private int indexOf(String id) {
		for (int i = 0; i < users.size(); i++)
			if (str(users.get(i), "id").equals(id))
				return i;
		return -1;
	}

	private void queue(String endpoint, JsonObject body) {
		pending.add(new Request(endpoint, body));
		statusLabel.setText(pending.size() + " change(s) to apply");
		changed.set(true);
	}

	@FXML
	private void onAdd() {
		String id = idField.getText().trim();
		if (id.isEmpty() || pwField.getText().isEmpty()) {
			statusLabel.setText("ID and password are required");
			return;
		}
		if (indexOf(id) >= 0) {
			statusLabel.setText("User " + id + " exists");
			return;
		}
		users.add(formUser(false));
		queue("/userAdd", formUser(true));
	}

	@FXML
	private void onUpdate() {
		int i = indexOf(idField.getText().trim());
		if (i < 0) {
			statusLabel.setText("Select a user first");
			return;
		}
		users.set(i, formUser(false));
		queue("/userUpdate", formUser(true));
	}

	@FXML
	private void onDelete() {
		JsonObject u = userList.getSelectionModel().getSelectedItem();
		if (u == null) {
			statusLabel.setText("Select a user first");
			return;
		}
		var me = Global.getInstance().getLoginUsr();
		if (me != null && str(u, "id").equals(me.getId())) {
			statusLabel.setText("You cannot delete yourself");
			return;
		}
		users.remove(u);
		JsonObject body = new JsonObject();
		body.addProperty("id", str(u, "id"));
		queue("/userDelete", body);
	}

	/** Sends the pending requests in order; stops at the first refusal, which stays pending. */
	@Override
	public void onApply() {
		while (!pending.isEmpty()) {
			Request req = pending.get(0);
			if (post(req.endpoint(), req.body()) == null)
				return;
			pending.remove(0);
		}
		reload();
	}
}
