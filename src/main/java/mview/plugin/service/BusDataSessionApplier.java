/*
 * Restores a saved report session from JSON into the shared BUSData items in two separately
 * guarded passes. The first pass reads biradsdata_list. Each entry's segmentations become AI-type
 * BiRadsDataModels carrying size and migrated position. They are wrapped in a BiRadsImageModel
 * with scores and a category and stored on the item at the same index. The second pass reads
 * diag_list for the diagnosis flag, size and position strings and diagnosis text. Errors are
 * logged and appended to the caller's StringJoiner instead of being thrown; a failed first pass
 * calls makeDummyBiRads.
 */
package mview.plugin.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import mview.plugin.dat.BiRadsDataModel;
import mview.plugin.dat.IReportSessionApplier;
import mview.plugin.dat.Segmentation;
import mview.plugin.mod.AmText;
import mdcpk.cmn.Enums;
import mdcpk.ocr.PositionMigration;

import mview.plugin.dat.BUSData;
import mview.plugin.dat.BUSDataItem;
import mview.plugin.dat.BiRadsImageModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BusDataSessionApplier implements IReportSessionApplier{
	private static final Logger log = LoggerFactory.getLogger(BusDataSessionApplier.class);

	@Override
	public void applyBiRadsDiag(JsonObject biradsDiagSource, StringJoiner sj) {
		BUSData bd = BUSData.getInstance();
		// AI분석결과를 json에서 읽어온다. 
		try {
			if (biradsDiagSource.has("biradsdata_list")) {
				
				JsonArray biradsdataList = (JsonArray) biradsDiagSource.get("biradsdata_list");

				for (int i = 0; i < biradsdataList.size(); i++) {
					JsonObject object = (JsonObject) biradsdataList.get(i);
					List<BiRadsDataModel> listBiRadsData = new ArrayList<>();
					
					// The key carries the entry index, so entry 2 reads segList2. If it is absent,
					// size() fails on null and the outer catch ends the whole pass.
					JsonArray segList = (JsonArray) object.get("segList" + i);

					log.trace("[Report] segList 크기: {}", segList.size());

					// Segmentation단위루프 ( image에 대해 BiRads Data의 개별 단위)
					for (int j = 0; j < segList.size(); j++) {
						BiRadsDataModel biRadsDataModel = new BiRadsDataModel();
						JsonObject jsonObj = (JsonObject) segList.get(j);
						
						Segmentation seg = new Segmentation();
						seg.loadJson(jsonObj);
						biRadsDataModel.setSegmentation(Enums.SegType.AI, seg);

						// 초음파사이즈
						String strBreastUsSize = "";
						String strBreastUsPosition = "";

						// A bad value here is only logged; the strings stay empty and the
						// segmentation is still kept.
						try {
							if (jsonObj.has("breastUsSize")) {
								strBreastUsSize = jsonObj.get("breastUsSize").getAsString();
							}
							if (jsonObj.has("breastUsPosition")) {
								strBreastUsPosition = jsonObj.get("breastUsPosition").getAsString();
							}
						} catch (Exception ex) {
							log.trace("[Report] breastUsSize/breastUsPosition 읽기 실패: {}", ex.getMessage(), ex);
						}

						// position migration
						strBreastUsPosition = PositionMigration.migrate(strBreastUsPosition);

						biRadsDataModel.setSizeAsMm_UserDefined(strBreastUsSize);
						biRadsDataModel.setPositionString(strBreastUsPosition);
						listBiRadsData.add(biRadsDataModel);

						// Only non-blank values reach the item, flagged true. With several
						// segmentations, the last non-blank one is what remains.
						if (!strBreastUsSize.isBlank()) {
							bd.getBUSData(i).setSizeStr(strBreastUsSize, true);
						}
						if (!strBreastUsPosition.isBlank()) {
							bd.getBUSData(i).setPositionStr(strBreastUsPosition, true);
						}
					}
					
					// Entries are matched to BUSData items by list position, so biradsdata_list
					// must follow the same order.
					BiRadsImageModel biRads = new BiRadsImageModel(bd.getBUSData(i), listBiRadsData);

					if (object.has("diseaseScore")) {
						double diseaseScore = object.get("diseaseScore").getAsDouble();
						biRads.setDisease(diseaseScore);
					}

					if (object.has("malignantScore")) {
						double malignantScore = object.get("malignantScore").getAsDouble();
						biRads.setMalignant(malignantScore);
					}

					Enums.Category dataModelCategory = Enums.Category.C0;

					try {
						// A missing or non-numeric value keeps C0 and is reported. A value such as
						// 3.7 is truncated to 3 before lookup.
						double dataModelCategoryDouble = object.get("dataModelCategory").getAsDouble();
						int dataModelCategoryInt = (int) dataModelCategoryDouble;

						dataModelCategory = Enums.Category.getType(dataModelCategoryInt);

					} catch (Exception e) {
						log.trace("[Report] dataModelCategory 읽기 실패: {}", e.getMessage(), e);
						sj.add("read 'dataModelCategory' failed : " + e.getMessage());
					}

					biRads.setCategory(dataModelCategory);
					
					
					// Always writes slot 0, replacing any image model stored there earlier.
					bd.getBUSData(i).setBiRadsImage(0, biRads);
				}
			} else {
				bd.makeDummyBiRads();
				sj.add("read biradsdatas failed : no 'biradsdata_list'");
			}
		} catch (Exception ex) {
			log.trace("[Report] biradsdata 읽기 실패: {}", ex.getMessage(), ex);
			// Entries processed before the failure have already been applied when makeDummyBiRads
			// runs.
			bd.makeDummyBiRads();
			sj.add("read biradsdatas failed : " + ex.getMessage());
		}

		// DiagText는 별도의 필드에서 읽어옴.
		try {
			if (biradsDiagSource.has("diag_list")) {
				JsonArray diagList = (JsonArray) biradsDiagSource.get("diag_list");
				for (int i = 0; i < diagList.size(); i++) {
					JsonObject object = (JsonObject) diagList.get(i);
					BUSDataItem item = bd.getBUSData(i);
					// Depends on the image model set by the first pass, or by makeDummyBiRads, for
					// this index.
					BiRadsImageModel imgModel = bd.getBiRadsImage(i);
					
					// 진단완료 Flag
					boolean diagdone = object.get("diagdone").getAsBoolean();
					imgModel.setDiagnosisDone(diagdone);
										
					if(object.has("ocrSize")) {
						// OCR values are stored with false and edited values with true, so both
						// are kept on the item when present.
						item.setSizeStr(object.get("ocrSize").getAsString(), false);
					}
					if(object.has("size")) {
						item.setSizeStr(object.get("size").getAsString(), true);
					}
					if(object.has("ocrPosition")) {
						item.setPositionStr(object.get("ocrPosition").getAsString(), false);
					}
					if(object.has("position")) {
						// Only the edited position is migrated; ocrPosition is stored as read.
						item.setPositionStr(PositionMigration.migrate(object.get("position").getAsString()), true);
					}

					// Unlike the size and position keys, diagdone and amDiagText are read without
					// has checks. A missing one throws and skips this and all later entries.
					String amDiagText = object.get("amDiagText").getAsString();
					
					AmText amText = new AmText();
					
					// A fresh AmText always replaces the previous one, so an empty string leaves a
					// new, unset text.
					imgModel.setAmDiagText(amText);

					if (!amDiagText.equals(""))
						imgModel.getAmDiagText().setText(amDiagText);
				}
			} else {
				sj.add("read diagList failed : no 'diag_list'");
			}
		} catch (Exception ex) {
			log.trace("[Report] diagList 읽기 실패: {}", ex.getMessage(), ex);
			sj.add("read diagList failed : " + ex.getMessage());
		}

	}

}
