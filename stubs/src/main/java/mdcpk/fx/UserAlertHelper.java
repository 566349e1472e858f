// Replacement for the absent mdcpk library: messages shown to a user on an event such as a login.
package mdcpk.fx;

import javafx.geometry.Pos;
import javafx.scene.control.Alert;

import mdcpk.cmn.Config;
import mdcpk.mod.UserModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UserAlertHelper {
	private static final Logger log = LoggerFactory.getLogger(UserAlertHelper.class);

	private UserAlertHelper() {
	}

	/** Shows the text of setting {@code common/systemMessage/<trigger>} as a toast, when one is set. */
	public static void showSystemMessages(UserModel user, String trigger) {
		String msg = Config.getInstance().getString("common/systemMessage/" + trigger, "").trim();
		log.info("{} for user {}{}", trigger, user == null ? "-" : user.getId(), msg.isEmpty() ? "" : ": " + msg);
		if (!msg.isEmpty())
			MyFxAlert.showToast(msg, MyFxAlert.NORMAL_WAIT, Pos.TOP_CENTER, Alert.AlertType.INFORMATION);
	}
}
