/*
 * Holds one breast ultrasound report. It adds a list of mass rows, plus a controller and a window
 * reference, to the fields kept by BaseReportData. The position helpers read marker labels from
 * Config and pass them to the base class's parsers. toJson and fromJson add the mass list under
 * "groupElements" after the base fields, and isEqual compares a saved JSON string with the current
 * serialized state.
 */
package mview.plugin.dat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import javafx.stage.Stage;

import mdcpk.cmn.Config;
import mdcpk.cmn.Enums;
import mdcpk.rpt.BaseReportData;

import mview.plugin.ctr.BreastUsController;
import mview.plugin.mod.MassModel;

public class ReportData extends BaseReportData {

	/**
	 * These rows are written and read under "groupElements", and fromJson fills this same list
	 * instance, so calling setGroup_elements changes which list is loaded.
	 */
	public List<MassModel> group_elements = new ArrayList<>();
	private Stage breastUSStage = null; // TODO : 필요한가? 의문
	private BreastUsController breastUSCtr = null;

	public ReportData() {
	}

	public ReportData(
		final String reportDate,
		final Enums.ProposeOfStudy purposeOfStudy,
		final Enums.BreastComposition breastComposition,
		final Enums.DuctDilatration ductDilatration,
		final String rightBreast, final String leftBreast,
		final String rightAxilla, final String leftAxilla,
		final String comment,
		final String signature, final int breastRadius,
		final boolean diagnosisChkBtnValue, final boolean showGradCam,
		final boolean showSegmentation, final String strReportWriter) {
		
		super( reportDate , purposeOfStudy , breastComposition , ductDilatration , 
				rightBreast , leftBreast , rightAxilla , leftAxilla , comment , 
				signature , breastRadius , diagnosisChkBtnValue , showGradCam , 
				showSegmentation , strReportWriter );
	}

	public BreastUsController getBreastUSCtr() {
		return breastUSCtr;
	}

	public void setBreastUSCtr(BreastUsController ctr) {
		this.breastUSCtr = ctr;
	}

	public Stage getBackStage() {
		return breastUSStage;
	}

	public void setBackStage(Stage backStage) {
		this.breastUSStage = backStage;
	}

	public List<MassModel> getGroup_elements() {
		return group_elements;
	}

	public void setGroup_elements(List<MassModel> group_elements) {
		this.group_elements = group_elements;
	}

	public String studyDataFormat() {
		// The date comes from the study held by the BUSData singleton, so a study must already be
		// loaded.
		return studyDataFormat( BUSData.getInstance().getStudy().getStudyDate() );
	}

	public int leftRightPosition(String position) {

		Config cfg = Config.getInstance();

		// The side labels come from config and default to "L" and "R" when the keys are not set.
		return leftRightPosition( position, cfg.getString("bus/diagnosis/leftbreast", "L"),
			cfg.getString("bus/diagnosis/rightbreast", "R") );
	}

	public int directionPosition(String position) {

		Config cfg = Config.getInstance();

		// An unset key passes an empty string as the direction marker.
		return directionPosition( position, cfg.getString("bus/diagnosis/direction", "") );
	}

	public int distancePosition(String position) {

		Config cfg = Config.getInstance();

		return distancePosition( position, cfg.getString("bus/diagnosis/distance", "") );
	}

	////////////////////////
	// serialized

    @Override
    public JsonObject toJson() {

    	JsonObject object = super.toJson();

		JsonArray jaGroups = new JsonArray();
		// The mass rows are stored as one JSON array under "groupElements", next to the fields
		// written by super.toJson().
		jaGroups = ReportDataSet.saveTable(jaGroups, null, group_elements);
		object.add("groupElements", jaGroups);

        return object;
	}

	@Override
	public boolean fromJson(JsonObject data) {

		// If the base fields fail to load, this returns false before any mass rows are read.
		if( !super.fromJson(data) )
			return false;
		
		// Older data without the key leaves group_elements as it was; this method does not clear
		// it.
		if (data.has("groupElements")) {
			JsonArray jaGroups = data.get("groupElements").getAsJsonArray();
			ReportDataSet.loadTableModel( jaGroups, group_elements, false);
        }
		
		return true;
	}
	
	public boolean isEqual(String strJsonData) {
        // This is an exact string match of the serialized JSON, so a difference in field order or
        // whitespace gives false, and a null argument throws NullPointerException.
        return strJsonData.equals( toJson().toString() );
	}
}
