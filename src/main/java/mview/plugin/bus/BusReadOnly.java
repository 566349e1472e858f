package mview.plugin.bus;

import mdcpk.cmn.Global;
import mdcpk.cmn.I18nUtil;
import mdcpk.fx.MyFxAlert;
import mdcpk.mod.UserModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BUS 플러그인의 reader(READONLY) 권한 게이트 유틸.
 *
 * <p>데이터를 변경하는 진입점에서 호출되어 권한을 차단한다.
 * 차단 시 사용자에게 경고창을 표시하고 호출자는 즉시 return 해야 한다.</p>
 *
 * <p>정책:</p>
 * <ul>
 *   <li>로그인한 사용자가 reader 권한이면 → {@link #isReadOnly()}는 true</li>
 *   <li>write 관련 핸들러는 진입 시 {@link #denyIfReadOnly()} 호출 →
 *       true이면 즉시 return</li>
 *   <li>자동 액션은 {@link #denySilentIfReadOnly()}를 통해 silent skip</li>
 * </ul>
 *
 * <p>호출 주의</p>
 * <ul>
 *   <li>{@link Global} 싱글톤으로부터 loginUsr를 조회하므로 로그인 후에만 사용</li>
 * </ul>
 */
public final class BusReadOnly {
	private static final Logger log = LoggerFactory.getLogger(BusReadOnly.class);

	private BusReadOnly() {
	}

	/**
	 * 현재 로그인 사용자가 READONLY 권한(reader)인지 확인.
	 *
	 * @return true면 write 계열 액션이 차단되어야 함
	 */
	public static boolean isReadOnly() {
		UserModel user = Global.getInstance().getLoginUsr();
		// With no logged-in user this returns false, so calls made before login never block
		// anything.
		return user != null && user.getRole() == UserModel.Role.reader;
	}

	/**
	 * READONLY 사용자일 때 사용자 친화 경고창을 띄우고 차단 신호를 반환.
	 *
	 * <p>응용 패턴: 메뉴/버튼 핸들러 진입 시</p>
	 * <pre>
	 * public void onSave(Event e) {
	 *     if (BusReadOnly.denyIfReadOnly()) return;
	 *     ...
	 * }
	 * </pre>
	 *
	 * @return true면 호출자는 즉시 return 해야 함(권한 없음)
	 */
	public static boolean denyIfReadOnly() {
		if (!isReadOnly()) {
			return false;
		}
		log.info("[BUS] reader 권한 write 액션 차단");
		MyFxAlert.showWarningBox(I18nUtil.get("bus.report.notAuthorized"), MyFxAlert.NORMAL_WAIT);
		return true;
	}

	/**
	 * 자동/백그라운드 액션용. READONLY면 경고창 없이 silent skip 신호만 반환.
	 *
	 * @return true면 호출자는 즉시 return (조용히 skip)
	 */
	public static boolean denySilentIfReadOnly() {
		if (!isReadOnly()) {
			return false;
		}
		// Logs on every skip, so each automatic action attempted by a reader leaves one line.
		log.info("[BUS] reader 권한 자동 액션 조용히 skip");
		return true;
	}
}
