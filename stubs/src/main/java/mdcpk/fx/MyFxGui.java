// Replacement for the absent mdcpk library: about box, user info box and an anchoring helper.
package mdcpk.fx;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import mdcpk.mod.UserModel;
import mdcpk.util.ui.JavaFXUtil;

public final class MyFxGui {
	private MyFxGui() {
	}

	/** Anchors the node to all four sides of its AnchorPane at the given distance. */
	public static void setAnchor(Node node, double d) {
		AnchorPane.setTopAnchor(node, d);
		AnchorPane.setBottomAnchor(node, d);
		AnchorPane.setLeftAnchor(node, d);
		AnchorPane.setRightAnchor(node, d);
	}

	/** The program's about box; it waits for the user unless nonModal. */
	public static void aboutbox(String title, String subtitle, String description, boolean nonModal, AboutLabelSpec spec) {
		Label head = new Label(title);
		head.setStyle("-fx-font-size: 18px; -fx-font-weight: bold;");
		VBox box = new VBox(6, head, new Label(subtitle));
		for (String line : spec.getLines())
			box.getChildren().add(new Label(line));
		if (description != null && !description.isBlank()) {
			Label desc = new Label(description);
			desc.setWrapText(true);
			desc.setMaxWidth(420);
			box.getChildren().add(desc);
		}
		box.setPadding(new Insets(12));
		show(Alert.AlertType.INFORMATION, "About " + title, box, nonModal);
	}

	/** The logged-in user's account; a note when nobody is logged in. */
	public static void UserInfo(UserModel user, boolean nonModal) {
		GridPane grid = new GridPane();
		grid.setHgap(12);
		grid.setVgap(6);
		grid.setPadding(new Insets(12));
		if (user == null) {
			grid.add(new Label("No user is logged in."), 0, 0);
		} else {
			String[][] rows = {
				{"ID", user.getId()},
				{"Name", user.getName()},
				{"Role", String.valueOf(user.getRole())},
				{"Group", user.getGroup()},
			};
			for (int i = 0; i < rows.length; i++) {
				grid.add(new Label(rows[i][0]), 0, i);
				grid.add(new Label(rows[i][1] == null ? "" : rows[i][1]), 1, i);
			}
		}
		show(Alert.AlertType.INFORMATION, "User information", grid, nonModal);
	}

	private static void show(Alert.AlertType type, String title, Node content, boolean nonModal) {
		Alert alert = new Alert(type);
		alert.setTitle(title);
		alert.setHeaderText(null);
		alert.getDialogPane().setContent(content);
		JavaFXUtil.setupAlertForCenteredDisplay(alert);
		if (nonModal)
			alert.show();
		else
			alert.showAndWait();
	}
}
