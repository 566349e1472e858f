package mview.plugin.ctr;

import javafx.stage.Stage;

import mview.plugin.bus.GlobalBUS;

/**
 * BUS 메인 Stage 를 얻는 헬퍼.
 */
public final class BusStages {

	private BusStages() {
		// 유틸 클래스 — 인스턴스화 방지.
	}

	/**
	 * Alert 등 대화상자의 owner 로 사용할 BUS 메인 Stage 를 반환한다.
	 *
	 * <p>{@code GlobalBUS.getInstance().getStage()} 와 동등하다.
	 *
	 * @return BUS 메인 Stage
	 */
	public static Stage alertOwner() {
		// Delegates entirely to the GlobalBUS singleton and creates no Stage itself.
		return GlobalBUS.getInstance().getStage();
	}
}
