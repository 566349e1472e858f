/*
 * Holds an application-wide list of image items together with study metadata, pixel spacing and
 * two OCR text areas, behind one lazily created instance. setDicomImage rebuilds the item list
 * from DICOM images, and the other methods read, query, export or reset those items. Every loop
 * takes the list's own lock, so traversal cannot race with a rebuild. clearBufferedImage releases
 * each item's viewport and BI-RADS models before emptying the list. isData records whether the
 * last rebuild accepted any image.
 */
package mview.plugin.dat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import mdcpk.cmn.DicomImage;
import mdcpk.cmn.Enums;
import mdcpk.mod.StudyModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BUSData {
	/**
	 * A synchronized wrapper makes single calls atomic, but iteration must hold the list's
	 * monitor, which every loop in this class does.
	 */
	private final List<BUSDataItem> _dataModel = Collections.synchronizedList(new ArrayList<BUSDataItem>());
	private final OCRArea ocrSizeArea=new OCRArea("LengthTextArea");
	private final OCRArea ocrPositionArea=new OCRArea("PositionTextArea");
	
	protected Logger log =LoggerFactory.getLogger(this.getClass());
	/**
	 * Starts as a default StudyModel, and setStudy only ever replaces it with a new one.
	 */
	private StudyModel _studyModel=new StudyModel();
	/**
	 * These defaults apply until setPixelSpacing is called, and no check is made on the values
	 * passed.
	 */
	private double pxlspc_x = 0.08;
	private double pxlspc_y = 0.08;
	/**
	 * True only when the most recent setDicomImage kept at least one valid image;
	 * clearBufferedImage resets it.
	 */
	private boolean isData=false;
	
	private BUSData() {
	}
	
	public static BUSData getInstance() {
		return InnerInstance.instance;
	}
		
	public void setStudy(String acsno, String stdinstuid, String stddt, String stdtm,
			String pid, String pnm, String sex, String birthdate, String age,
            String modality,String bodypart,int imgcnt,String stdkey, String refPhysicianName,
            String operatorName,
            String studyDescription,
            String seriesDescription,
            EnumSet<Enums.ContentType> contentTypes,
            String institutionName,
            String manufacturer,
            String manufactureModel){
		// Replaces the whole model, passing every argument straight through without validation.
		this._studyModel = new StudyModel(acsno,
				 stdinstuid,
				  stddt, stdtm,
				  pid, pnm,
				  sex,  birthdate,   age,
		 modality, bodypart,
		 imgcnt,stdkey,  refPhysicianName, operatorName,
		 studyDescription,  seriesDescription,
		 contentTypes,
		 institutionName,
		 manufacturer,
		 manufactureModel);

	}
	
	public StudyModel getStudy() {
		if (_studyModel == null) {
			return null;
		}
		return _studyModel;
	}
	
	public void setPixelSpacing(double px, double py) {
		pxlspc_x = px;
		pxlspc_y = py;
	}

	public double getPixelSpacingX() {return pxlspc_x;}

	public double getPixelSpacingY() {return pxlspc_y;}

	public OCRArea getSizeArea() {
		return this.ocrSizeArea;
	}

	public OCRArea getPositionArea() {
		return this.ocrPositionArea;
	}
	
	public boolean isEmpty() {
		return _dataModel.isEmpty();
	}
	
	public int size() {
		return _dataModel.size();
	}
	
	/**
	 * Returns true as soon as any ROI of any item reports a finished diagnosis, not only when all
	 * of them do.
	 */
	public boolean isDiagDone() {
		synchronized(_dataModel) {
			for (BUSDataItem item : _dataModel) {
				for (int ii=0; ii < item.getRoiCount(); ii++) {
					if (item.getBiRadsImage(ii).isDiagnosisDone()) {
						return true;
					}
				}
			}
			return false;
		}
	}
	
	public void resetDiagDone(boolean bDone) {
		synchronized(_dataModel) {
			for (BUSDataItem item : _dataModel) {
				item.resetDiagDone(bDone);
			}
		}
	}
	
	public BUSDataItem getBUSData(int order) {
		synchronized(_dataModel) {
			// An out-of-range index, including a negative one, returns null instead of throwing.
			if (order < 0 || _dataModel.size() <= order) return null;
			return _dataModel.get(order);
		}
	}
	
	/**
	 * Both overloads return null when order is out of range; which model a given item returns is
	 * decided by BUSDataItem.
	 */
	public BiRadsImageModel getBiRadsImage(int order) {
		BUSDataItem item = getBUSData(order);
		if (item != null) return item.getBiRadsImage();
		
		return null;
	}
	
	public BiRadsImageModel getBiRadsImage(int order, int roiIndex) {
		BUSDataItem item = getBUSData(order);
		if (item != null) return item.getBiRadsImage(roiIndex);
		
		return null;
	}
	
	public void makeDummyBiRads() {
		synchronized(_dataModel) {
			for (BUSDataItem item : _dataModel) {
				item.makeDummy(null);
			}
		}
	}
	
	public int setDicomImage(List<DicomImage> listDcmImgs) {
		synchronized(_dataModel) {
			// Old items are dropped inside the same lock that builds the new ones, so a locked
			// reader never sees a mix of the two sets.
			_dataModel.clear();
			isData=false;
			int index=0;
			// Null or invalid images are skipped without leaving a gap: for images A, invalid, C
			// the items get indices 0 and 1.
			for (DicomImage dcmImg : listDcmImgs) {
				if (dcmImg != null && dcmImg.isValid()) {
					BUSDataItem item =new BUSDataItem(index, dcmImg);
					_dataModel.add(item);
					index++;
					isData=true;
				}
			}
		}
		return size();
	}

	/**
	 * Returns a new list, so callers can change it without touching the model, but the image
	 * objects themselves are shared.
	 */
	public List<DicomImage> getDicomImage() {
		List<DicomImage> dcmImgs=new ArrayList<DicomImage>();
		synchronized(_dataModel) {
			for (BUSDataItem item : _dataModel) {
				dcmImgs.add(item.getDcmImg());
			}
		}
		return dcmImgs;
	}

	public boolean isBufferedImage() {
		// False for an empty list or when the last load kept nothing; otherwise true only if every
		// item still holds a valid image.
		if (_dataModel.isEmpty()) return false;
		
		if (isData==false) return false;

		synchronized(_dataModel) {
			for (BUSDataItem item : _dataModel) {
				
				if (item==null) return false;
				DicomImage dcm = item.getDcmImg();
	
				if (dcm == null) return false;
				if (dcm.isValid() == false) return false;
			}
		}

		return true;
	}
	
	/**
	 * Stops at the first item whose export fails and returns false, so later items are not
	 * exported; an empty list returns true.
	 */
	public boolean exportSegmentationMask(String dir) {
		synchronized(_dataModel) {
			for (BUSDataItem item : _dataModel) {
				if (!item.exportSegmentationMask(dir)) return false;
			}
		}
		return true;
	}
	
	// 보유 중인 이미지 리소스 정리
	public void clearBufferedImage() {
		synchronized(_dataModel) {
			for (BUSDataItem item : _dataModel) {
				if (item != null) {
					// Viewport 리소스 정리
					try {
						if (item.getViewport() != null) {
							item.getViewport().close();
						}
					} catch (Exception e) {
						log.warn("[BUS] Viewport 정리 중 오류 발생: {}", e.getMessage(), e);
					}
					
					// BI-RADS 이미지 모델 정리
					try {
						for (BiRadsImageModel biRadsModel : item.getBiRadsImageModelList()) {
							if (biRadsModel != null) {
								biRadsModel.close();
							}
						}
					} catch (Exception e) {
						log.warn("[BUS] BiRadsImageModel 정리 중 오류 발생: {}", e.getMessage(), e);
					}
					
					// BUSDataItem 정리
					try {
						item.clear();
					} catch (Exception e) {
						log.warn("[BUS] BUSDataItem 정리 중 오류 발생: {}", e.getMessage(), e);
					}
				}
			}
			// Emptying the list and resetting isData leaves the model in the same state as a load
			// that found no valid images.
			_dataModel.clear();
			isData = false;
		}
	}
	
	/**
	 * Holder idiom: the JVM initializes this nested class, and so creates the instance, only when
	 * getInstance first reads the field, and class-initialization locking makes that happen once.
	 */
	public class InnerInstance {
		private static final BUSData instance = new BUSData();
	}
	
}
