/*
 * A single instance holds state for the current session: the list of series UIDs, the highest
 * series number, the surgical-consent flag, and the reports that are currently open.
 */
package mview.plugin.bus;

import java.util.ArrayList;
import java.util.List;

import mdcpk.rpt.LoadedReport;

/**
 * 현재 로드된 시리즈 정보와 세션 메타데이터를 관리하는 싱글톤 컨텍스트.
 */
public class BusSessionContext {
	private static final BusSessionContext INSTANCE = new BusSessionContext();
	
	private List<String> seriesInstUid = null;
	private int nMaxSeriesNo = 1;
	private boolean isSurgicalConsentMode = false;
	private final List<LoadedReport> mapUserReportToShow = new ArrayList<>(); // 열려있는 보고서를 찾기 위한 용도

	private BusSessionContext() {}

	public static BusSessionContext getInstance() {
		return INSTANCE;
	}

	public List<String> getListSeriesInstUid() { 
		return seriesInstUid; 
	}

	public void setListSeriesInstUid(List<String> seriesInstUid) { 
		this.seriesInstUid = seriesInstUid; 
	}

	public int getMaxSeriesNo() { 
		return nMaxSeriesNo; 
	}

	public void setMaxSeriesNo(int no) { 
		// Clamped to at least 1, so a value of 0 or -3 is stored as 1.
		nMaxSeriesNo = Math.max(1, no); 
	}

	public boolean getIsSurgicalConsentMode() { 
		return isSurgicalConsentMode; 
	}

	public void setIsSurgicalConsentMode(boolean isSurgicalConsentMode) { 
		this.isSurgicalConsentMode = isSurgicalConsentMode; 
	}

	/**
	 * Returns the live list, so changes made by callers act directly on the session's open
	 * reports.
	 */
	public List<LoadedReport> getMapUserReportToShow() {
		return mapUserReportToShow;
	}

	public void setMapUserReportToShow(List<LoadedReport> mapUserReportToShow) {
		// This early return matters: if the passed list is the same object, clear() would empty it
		// before addAll() could copy its elements. A null argument simply leaves the list empty.
		if (this.mapUserReportToShow == mapUserReportToShow) {
			return;
		}
		this.mapUserReportToShow.clear();
		if (mapUserReportToShow == null) {
			return;
		}
		this.mapUserReportToShow.addAll(mapUserReportToShow);
	}

}
