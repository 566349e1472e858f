// Replacement for the absent mdcpk library: message boxes, confirmations and toasts.
package mdcpk.fx;

import java.util.concurrent.FutureTask;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.stage.Popup;
import javafx.stage.Window;
import javafx.util.Duration;

import mdcpk.cmn.Config;
import mdcpk.util.ui.JavaFXUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Every method may be called from any thread; the boxes are shown on the FX thread. */
public final class MyFxAlert {
	private static final Logger log = LoggerFactory.getLogger(MyFxAlert.class);

	/** Auto-close times in milliseconds. */
	public static final int NORMAL_WAIT = 3000;
	public static final int SHORT_WAIT = 1500;

	private MyFxAlert() {
	}

	/** Whether a "report saved" box is wanted (setting {@code common/alert/saveSuccess}, default on). */
	public static boolean isSaveSuccessAlertEnabled() {
		return Config.getInstance().getBoolean("common/alert/saveSuccess", true);
	}

	/** Information box that closes itself after the wait. */
	public static void showMsgBox(String msg, int waitMs) {
		timedBox(Alert.AlertType.INFORMATION, msg, waitMs);
	}

	/** Warning box that closes itself after the wait. */
	public static void showWarningBox(String msg, int waitMs) {
		timedBox(Alert.AlertType.WARNING, msg, waitMs);
	}

	/** Information box that stays until the user closes it. */
	public static void showMsgBoxUntilChecked(String msg) {
		untilChecked(Alert.AlertType.INFORMATION, msg);
	}

	/** Error box that stays until the user closes it. */
	public static void showErrBox(String msg) {
		untilChecked(Alert.AlertType.ERROR, msg);
	}

	/** OK/Cancel question; true for OK. Off the FX thread the caller waits for the answer. */
	public static boolean showConfirmBox(String title, String msg) {
		if (Platform.isFxApplicationThread())
			return confirm(title, msg);
		FutureTask<Boolean> task = new FutureTask<>(() -> confirm(title, msg));
		Platform.runLater(task);
		try {
			return task.get();
		} catch (Exception e) {
			log.warn("Confirm box failed: {}", e.toString());
			return false;
		}
	}

	private static boolean confirm(String title, String msg) {
		Alert alert = newAlert(Alert.AlertType.CONFIRMATION, msg);
		alert.setTitle(title);
		return alert.showAndWait().filter(b -> b == ButtonType.OK).isPresent();
	}

	private static Alert newAlert(Alert.AlertType type, String msg) {
		Alert alert = new Alert(type, msg);
		alert.setHeaderText(null);
		alert.setResizable(true);
		JavaFXUtil.setupAlertForCenteredDisplay(alert);
		return alert;
	}

	private static void timedBox(Alert.AlertType type, String msg, int waitMs) {
		onFx(() -> {
			Alert alert = newAlert(type, msg);
			PauseTransition close = new PauseTransition(Duration.millis(waitMs));
			close.setOnFinished(e -> alert.close());
			alert.setOnShown(e -> close.play());
			alert.show();
		});
	}

	private static void untilChecked(Alert.AlertType type, String msg) {
		if (Platform.isFxApplicationThread())
			newAlert(type, msg).showAndWait();
		else
			Platform.runLater(() -> newAlert(type, msg).show());
	}

	/** A short message over the owner window at the given place, fading after the wait; logged only when no window shows. */
	public static void showToast(String msg, int waitMs, Pos pos, Alert.AlertType type) {
		onFx(() -> {
			Window owner = JavaFXUtil.getOptimalOwnerForCenteredDisplay();
			if (owner == null) {
				log.info("Toast: {}", msg);
				return;
			}
			Label label = new Label(msg);
			label.setWrapText(true);
			label.setMaxWidth(Math.max(200, owner.getWidth() * 0.6));
			label.setStyle("-fx-padding: 10 16; -fx-background-radius: 6; -fx-text-fill: white; -fx-font-size: 13px;"
					+ "-fx-background-color: " + color(type) + ";");
			Popup popup = new Popup();
			popup.getContent().add(label);
			popup.setAutoHide(true);
			// a click that hides the toast still reaches the window under it
			popup.setConsumeAutoHidingEvents(false);
			popup.setOnShown(e -> place(popup, owner, pos == null ? Pos.BOTTOM_CENTER : pos));
			popup.show(owner);
			PauseTransition hide = new PauseTransition(Duration.millis(waitMs));
			hide.setOnFinished(e -> popup.hide());
			hide.play();
		});
	}

	private static String color(Alert.AlertType type) {
		if (type == null)
			return "rgba(40,40,40,0.9)";
		return switch (type) {
			case ERROR -> "rgba(180,30,30,0.92)";
			case WARNING -> "rgba(190,120,0,0.92)";
			case CONFIRMATION -> "rgba(30,90,170,0.92)";
			default -> "rgba(40,40,40,0.9)";
		};
	}

	private static void place(Popup popup, Window owner, Pos pos) {
		double margin = 24;
		double w = popup.getWidth(), h = popup.getHeight();
		HPos hp = pos.getHpos();
		VPos vp = pos.getVpos();
		double x = switch (hp) {
			case LEFT -> owner.getX() + margin;
			case RIGHT -> owner.getX() + owner.getWidth() - w - margin;
			default -> owner.getX() + (owner.getWidth() - w) / 2;
		};
		double y = switch (vp) {
			case TOP -> owner.getY() + margin;
			case CENTER -> owner.getY() + (owner.getHeight() - h) / 2;
			default -> owner.getY() + owner.getHeight() - h - margin;
		};
		popup.setX(x);
		popup.setY(y);
	}

	private static void onFx(Runnable r) {
		if (Platform.isFxApplicationThread())
			r.run();
		else
			Platform.runLater(r);
	}
}
