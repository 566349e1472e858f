package mview.plugin.ctr;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;

import mdcpk.ui.manager.WindowPositionManager;

/**
 * BUS 윈도우 컨트롤러 전용 Alert 헬퍼.
 *
 * Alert 를 부모 창이 있는 화면 기준으로 배치한 뒤 모달로 표시한다.
 */
final class BusAlerts {

    /**
     * Private constructor: this class only has static helpers.
     */
    private BusAlerts() {
    }

    /**
     * 알럿을 표시하고 사용자 응답(버튼)을 반환한다.
     *
     * @param owner   부모 창 (nullable; null 이면 Alert 가 자체 owner 없이 띄워짐)
     * @param type    AlertType (ERROR/WARNING/INFORMATION/CONFIRMATION 등)
     * @param title   타이틀 (null 이면 기본 타이틀 유지)
     * @param header  헤더 텍스트 (그대로 설정)
     * @param content 본문 텍스트 (그대로 설정)
     * @return       사용자 응답 Optional<ButtonType> (alert.showAndWait() 결과 위임)
     */
    static Optional<ButtonType> show(Window owner, Alert.AlertType type, String title, String header, String content) {
        Alert alert = new Alert(type);
        if (owner != null) {
            alert.initOwner(owner);
        }
        alert.setResizable(true);
        if (title != null) {
            alert.setTitle(title);
        }
        alert.setHeaderText(header);
        alert.setContentText(content);
        // Positioning happens after the owner and texts are set and before showing, so the alert
        // opens on the owner's screen.
        WindowPositionManager.getInstance().centerOnOwnerScreen(alert);
        // showAndWait blocks until the alert is closed and must be called on the FX thread.
        return alert.showAndWait();
    }

    /**
     * These wrappers only fix the AlertType. Null handling is the same as in show.
     */
    static Optional<ButtonType> error(Window owner, String title, String header, String content) {
        return show(owner, Alert.AlertType.ERROR, title, header, content);
    }

    static Optional<ButtonType> warning(Window owner, String title, String header, String content) {
        return show(owner, Alert.AlertType.WARNING, title, header, content);
    }

    static Optional<ButtonType> information(Window owner, String title, String header, String content) {
        return show(owner, Alert.AlertType.INFORMATION, title, header, content);
    }

    static Optional<ButtonType> confirm(Window owner, String title, String header, String content) {
        return show(owner, Alert.AlertType.CONFIRMATION, title, header, content);
    }
}
