package mview.plugin.ctr;

/**
 * BUS single-stage 내부 view-stack 의 화면 식별자.
 *
 * <p>각 값은 {@link BusViewManager} 에 등록되며, {@link BusViewManager#navigate}
 * 가 활성 화면을 토글한다.
 */
public enum BusView {
	/** BUS 메인. */
	BUS_MAIN,
	/** SMART REPORT 편집 화면. */
	SMART_REPORT,
	/** 미리보기. */
	PREVIEW;
}
