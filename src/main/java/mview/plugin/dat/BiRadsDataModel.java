package mview.plugin.dat;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import mdcpk.cmn.Config;
import mdcpk.cmn.Enums.AcousticPosterior;
import mdcpk.cmn.Enums.AnatomicalPlane;
import mdcpk.cmn.Enums.Calcification;
import mdcpk.cmn.Enums.Category;
import mdcpk.cmn.Enums.EchoPattern;
import mdcpk.cmn.Enums.LesionBoundary;
import mdcpk.cmn.Enums.LymphNode;
import mdcpk.cmn.Enums.Margin;
import mdcpk.cmn.Enums.Nature;
import mdcpk.cmn.Enums.Orientation;
import mdcpk.cmn.Enums.SegType;
import mdcpk.cmn.Enums.Shape;
import mdcpk.cmn.Enums.SurroundingTissue;
import mdcpk.cmn.Enums.Vascularity;
import mdcpk.cmn.IJsonArchive;
import mdcpk.util.core.JsonUtil;
import mdcpk.util.core.NumberUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains all information necessary for breast information. <br>
 */
public class BiRadsDataModel implements IJsonArchive {
    /** logger */
    protected static Logger log = LoggerFactory.getLogger(BiRadsDataModel.class);

    /** segmentations, ultrasound */
	private final Segmentation[] segments = new Segmentation[SegType._ALL_.getValue()];
	/** Anatomical Plane, ultrasound */
	private AnatomicalPlane anatomicalPlane = AnatomicalPlane.AXIAL;

	// LESION LOCATION INFO
	private String position = "";
	/**
	 * Free text. It is only stored and returned, never parsed here.
	 */
	private String sizeMmUserDefined = ""; //< user defined size. "width x height x depth"
	
	/** left/right 0: none, 1: left, 2: right */
	private int leftRight = 0;
	/** position recognition success fail (default false) */
    private boolean isPosRecognitionSuccess = false;

    /** Mass Clock Position */
	private double massDirectionAsClock = -1;
	/** distance of mass from nipple (cm unit) */
	private double massDistanceFromNippleAsCm = -1;

	/**
	 * The setters for these three ignore their argument, so they always stay C3, C3 and MASS.
	 */
	private Category userCategory = Category.C3;
	private Category category = Category.C3;
    private Nature nature = Nature.MASS;

	/**
	 * 0.0 means not measured. getShape, getOrientation and getEchoPattern return EMPTY for it.
	 */
	private double sharpness = 0.0;
	private double sizeRatio = 0.0;
	private double ovality = 0.0;
	private double irregularity = 0.0;
	/**
	 * -1.0 marks not measured here, because 0.0 is a real reading for getLesionBoundary.
	 */
	private double haloIntensity = -1.0;

	private double massFatIntensityRatio = 0.0;
	private double calcificity = 0.0;
	/** acoustic Ratio including Posterior feature */
	private double acousticRatio = 0.0;

	/**
	 * The setters store the given list itself rather than a copy.
	 */
	private List<Double> convexDefects = new ArrayList<>();
	private List<Double> marginAngles = new ArrayList<>();
	private List<SurroundingTissue> tissueList = new ArrayList<>();
	
	
	/** get vector(three values) of depth, length and width as mm unit. */
	public static double[] getDepthLengthWidth(List<Segmentation> listSeg) {
        /* predict Depth/Length/Width using Segmentation polyline(contour data)
         * the widest segmentation is taken as axial, the second widest as sagittal.
         * axial gives width and depth, sagittal gives length and depth.
         */
        double[] arrDim = { 0.0, 0.0, 0.0 };	// [depth] [length] [width]
		// A null list yields {0, 0, 0}. A width has to be strictly greater than the current best
		// to count. Zero-width segmentations are therefore never chosen, and a tie with the widest
		// goes to second place.
		if (listSeg != null) {
			Segmentation segAxial = null;
			Segmentation segSagittal = null;

			/* find axial and sagittal: find max two polyline */
			double dFirstWidth = 0.0;
			int iFirstWidthIdx = -1;
			double dSecondWidth = 0.0;
			int iSecondWidthIdx = -1;
			// One pass keeps the two widest. Example: widths 30, 20 and 25 mm give axial = index 0
			// (30) and sagittal = index 2 (25). With only one segmentation the length stays 0.
			for (int i = 0; i < listSeg.size(); i++) {
				Segmentation seg = listSeg.get(i);

				double dWidth = seg.getBoundWidthAsMm();		// Length + Width
				if (dWidth > dFirstWidth) {
					// The old first place must move down before it is overwritten, or the previous
					// widest would be lost instead of becoming second.
					dSecondWidth = dFirstWidth;		// shift 1st largest down to 2nd
					iSecondWidthIdx = iFirstWidthIdx;
					dFirstWidth = dWidth;
					iFirstWidthIdx = i;
				}
				else if (dWidth > dSecondWidth) {
					dSecondWidth = dWidth;
					iSecondWidthIdx = i;
				}
			}

			if (iFirstWidthIdx != -1) {
				segAxial = listSeg.get(iFirstWidthIdx);
			}
			if (iSecondWidthIdx != -1) {
				segSagittal = listSeg.get(iSecondWidthIdx);
			}

			/* set depth(height) on arrDim[0], length on arrDim[1], width on arrDim[2] */
			double dDepth = 0.0;
			double dLength = 0.0;
			double dWidth = 0.0;

			// Example: axial 30 x 12 mm and sagittal 25 x 15 mm give {15, 25, 30} as depth,
			// length, width.
			if (segAxial != null) {
                dDepth = segAxial.getBoundHeightAsMm();
				dWidth = segAxial.getBoundWidthAsMm();
			}
			if (segSagittal != null) {
				// depth is the larger of axial and sagittal heights
				double dDepthSagittal = segSagittal.getBoundHeightAsMm();
				dDepth = dDepth > dDepthSagittal ? dDepth : dDepthSagittal;
				dLength = segSagittal.getBoundWidthAsMm();
			}

			arrDim[0] = dDepth;
			arrDim[1] = dLength;
			arrDim[2] = dWidth;
		}
		return arrDim;
	}

	/**
	 * Double.parseDouble accepts decimals, exponents, "NaN", "Infinity" and surrounding
	 * whitespace, so all of these count as numeric here.
	 */
	public static boolean isNumeric(String strNum) {
	    if (strNum == null) {
	        return false;
	    }
	    
	    try {
	        Double.parseDouble(strNum);
	    } catch (Exception nfe) {
	        log.trace("is numeric : " + nfe.getMessage());
	        return false;
	    }
	    
	    return true;
	}

	/** get segmentation. null is returned if segmentation is not set */
	public Segmentation getSegmentation(SegType type) {
		// The array has SegType._ALL_.getValue() slots, so only types with a smaller value index
		// into it. A null result means that slot is empty.
		return segments[type.getValue()];
	}
	
    /** get segmentaion. (CustomSeg if not null, else AISeg will returned) */
    public Segmentation getSegmentation() {
    	// Custom wins whenever its slot is non-null, even after resetCustomSeg has cleared its
    	// vertex list.
    	if (segments[SegType.CUSTOM.getValue()] != null) {
    		return segments[SegType.CUSTOM.getValue()];
    	} else {
    		return segments[SegType.AI.getValue()];
    	}
    }

    /** get SegType. (CustomSeg if not null, else AISeg will returned) */
    public SegType getSegType() {
    	// Keeps the same precedence as getSegmentation(), and gives _NONE_ when both slots are
    	// empty.
    	if (segments[SegType.CUSTOM.getValue()] != null) {
    		return SegType.CUSTOM;
    	} else if (segments[SegType.AI.getValue()] != null) {
    		return SegType.AI;
    	} else {
    		return SegType._NONE_;
    	}
    }

	/** set segmentation */
	public void setSegmentation(SegType type, Segmentation segment) {
		// The segmentation already in this slot is detached before being replaced. Passing null
		// detaches it and leaves the slot empty.
		if (segments[type.getValue()] != null) {
			segments[type.getValue()].detachAll();
		}
		segments[type.getValue()] = segment;
	}

	/** copy AISeg to CustomSeg for modification. Old CustomSeg will be cleared. */
	public boolean copySegFromAIToCustom() {
		// Without an AI segmentation nothing changes and false is returned. Any existing custom
		// one is kept.
		if (segments[SegType.AI.getValue()] != null) {
			if (segments[SegType.CUSTOM.getValue()] != null) {
				segments[SegType.CUSTOM.getValue()].detachAll();
			}
			
			// A new Segmentation is built from the AI one, so the two slots never hold the same
			// reference.
			segments[SegType.CUSTOM.getValue()] = new Segmentation(segments[SegType.AI.getValue()]);
			return true;
		} else {
			return false;
		}
	}

	/** clear CustomSeg and copy AISeg to CustomSeg when CustomSeg is null. */
	public void resetCustomSeg() {
		// copy AISeg to CustomSeg if Custom is null
        if (segments[SegType.CUSTOM.getValue()] == null) {
            // Creating the custom slot first means the clear below leaves an existing but empty
            // custom segmentation. With neither slot set, both stay null and nothing is cleared.
            copySegFromAIToCustom();
        }

        if (segments[SegType.CUSTOM.getValue()] != null) {
            segments[SegType.CUSTOM.getValue()].detachAll();
    		segments[SegType.CUSTOM.getValue()].getVertices().clear();
        }
	}

	/** get anatomical Plane */
	public AnatomicalPlane getAnatomicalPlane() {
		return anatomicalPlane;
	}

	/** anatomical Plane is fixed; the given value is ignored */
	public void setAnatomicalPlane(AnatomicalPlane anatomicalPlane) {
	}

	/** get position */
	public String getPositionString() {
		return position;
	}

	/** set position  */
	public void setPositionString(String strPosition) {
		// The raw string is stored even when parsing fails. The success flag is cleared first; when
		// parsing stops early, side, clock and distance keep their earlier values.
		position = strPosition;
		setPositionRecogSuccess(false);
		createPositionData(strPosition);
	}

	/** get user defined size. "width x height x depth" */
	public String getSizeAsMm_UserDefined() {
		return sizeMmUserDefined;
	}

	/** set user defined size. "width x height x depth" */
	public void setSizeAsMm_UserDefined(String strSizeMm) {
		sizeMmUserDefined = strSizeMm;
	}

	/** get position Left /Right  */
	public int getPositionLR() {
		return leftRight;
	}

	/** set position Left /Right (0:None, 1:Left, 2:Right)  */
	public void setPositionLR(int iLR) {
		// No range check: values other than 0, 1 and 2 are stored as given.
		this.leftRight = iLR;
	}

	/** is position recognition successful */
    public boolean isPositionRecogSuccess() {
        return isPosRecognitionSuccess;
    }

    /** set position recognition result success/fail */
    public void setPositionRecogSuccess(boolean bPosRecogSuccess) {
        isPosRecognitionSuccess = bPosRecogSuccess;
    }

	/**
	 * Mass Clock Position(hour), in Clockwise Direction.
	 * 0.0 means twelve o'clock, 3.0 means three o'clock, 6.0 means six o'clock.
	 */
	public double getMassDirectionAsClock() {
		return massDirectionAsClock;
	}

	/** * Mass Clock Position(hour) */
	public void setMassDirectionAsClock(double dMassDirectionAsClock) {
		this.massDirectionAsClock = dMassDirectionAsClock;
	}

	/**
	 * Mass Clock Position(radian), in Clockwise Direction.
	 * 0 means twelve o'clock, \u03C0/2 means three o'clock, \u03C0 means six o'clock.
	 */
	public double getMassDirectionAsRadian() {
		// Each clock hour is pi/6: 3.0 gives pi/2 and 4.5 gives 3pi/4. The unset value -1 gives
		// -pi/6.
		return getMassDirectionAsClock() / 6 * Math.PI;
	}

	/**
	 * Mass Clock Position(degree), in Clockwise Direction.
	 * 0 means twelve o'clock, 90 means three o'clock, 180 means six o'clock.
	 */
	public double getMassDirectionAsDegree() {
		// Each hour is 30 degrees: 3.0 gives 90 and 4.5 gives 135. The unset value -1 gives -30.
		return getMassDirectionAsClock() * 30;
	}

	/** get distance of mass from nipple (cm unit) */
	public double getMassDistanceFromNippleAsCm() {
		return massDistanceFromNippleAsCm;
	}

	/** set distance of mass from nipple (cm unit*/
	public void setMassDistanceFromNippleAsCm(double dMassDistanceFromNippleAsCm) {
		this.massDistanceFromNippleAsCm = dMassDistanceFromNippleAsCm;
	}

	/** get userCategory */
	public Category getUserCategory() {
		return userCategory;
	}

	/** userCategory is fixed; the given value is ignored */
	public void setUserCategory(Category userCategory) {
	}

	/** get category */
	public Category getCategory() {
		return category;
	}

	/** category is fixed; the given value is ignored */
	public void setCategory(Category category) {
	}

	/** get nature */
	public Nature getNature() {
		return nature;
	}

	/** nature is fixed; the given value is ignored */
	public void setNature(Nature nature) {
	}

	/** get sharpness */
	public double getSharpness() {
		return sharpness;
	}

	/** set sharpness */
	public void setSharpness(double dSharpness) {
		this.sharpness = dSharpness;
	}

	/** get sizeRatio */
	public double getSizeRatio() {
		return sizeRatio;
	}

	/** set sizeRatio */
	public void setSizeRatio(double dSizeRatio) {
		this.sizeRatio = dSizeRatio;
	}

	/** get ovality */
	public double getOvality() {
		return ovality;
	}

	/** set ovality */
	public void setOvality(double dOvality) {
		this.ovality = dOvality;
	}

	/** get irregularity */
	public double getIrregularity() {
		return irregularity;
	}

	/** set irregularity */
	public void setIrregularity(double dIrregularity) {
		this.irregularity = dIrregularity;
	}

	/** get haloIntensity */
	public double getHaloIntensity() {
		return haloIntensity;
	}

	/** set haloIntensity */
	public void setHaloIntensity(double dHaloIntensity) {
		this.haloIntensity = dHaloIntensity;
	}

	/** get massFatIntensityRatio */
	public double getMassFatIntensityRatio() {
		return massFatIntensityRatio;
	}

	/** set massFatIntensityRatio */
	public void setMassFatIntensityRatio(double dMassFatIntensityRatio) {
		this.massFatIntensityRatio = dMassFatIntensityRatio;
	}

	/** get calcificity */
	public double getCalcificity() {
		return calcificity;
	}

	/** set calcificity */
	public void setCalcificity(double dCalcificity) {
		this.calcificity = dCalcificity;
	}

	/** get acousticRatio */
	public double getAcousticRatio() {
		return acousticRatio;
	}

	/** set acousticRatio */
	public void setAcousticRatio(double dAcousticRatio) {
		this.acousticRatio = dAcousticRatio;
	}

	/** get convexDefects */
	public List<Double> getConvexDefects() {
		return convexDefects;
	}

	/** set convexDefects */
	public void setConvexDefects(List<Double> listConvexDefects) {
		this.convexDefects = listConvexDefects;
	}

	/** get marginAngles(list of degree) */
	public List<Double> getMarginAngles() {
		return marginAngles;
	}

	/** set marginAngles(list of degree) */
	public void setMarginAngles(List<Double> listMarginAngles) {
		this.marginAngles = listMarginAngles;
	}

	/** get tissueList */
	public List<SurroundingTissue> getListSurroundingTissue() {
		return tissueList;
	}

	/** set tissueList */
	public void setListSurroundingTissue(List<SurroundingTissue> listTissue) {
		this.tissueList = listTissue;
	}

	/** Shape type. round, oval or irregular */
	public Shape getShape() {
		// Thresholds are looked up in Config on every call rather than kept in this object.
		double dIrregularThreshold = NumberUtil
				.safeCastDouble(Config.getInstance().getString("bus/diagnosis/shape/irregular"));
		double dOvalityThreshold = NumberUtil
				.safeCastDouble(Config.getInstance().getString("bus/diagnosis/shape/ovality"));

		Shape result = Shape.EMPTY;
		// Zero irregularity or ovality means the feature was not measured. Irregularity is tested
		// first, so an outline over that threshold is IRREGULAR however oval it is.
		if (getIrregularity() == 0.0 || getOvality() == 0.0) {
			result = Shape.EMPTY;
		} else if (getIrregularity() > dIrregularThreshold) {
			result = Shape.IRREGULAR;
		} else if (getOvality() > dOvalityThreshold) {
			result = Shape.OVAL;
		} else {
			result = Shape.ROUND;
		}
		return result;
	}

	/** Orientation type. parallel or not_parallel */
	public Orientation getOrientation() {
		double dOrientationThreshold = NumberUtil
				.safeCastDouble(Config.getInstance().getString("bus/diagnosis/orientation/sizeratio"));

		Orientation result = Orientation.EMPTY;
		// Zero means not measured. A ratio equal to the threshold counts as NOT_PARALLEL.
		if (getSizeRatio() == 0.0) {
			result = Orientation.EMPTY;
		} else if (getSizeRatio() > dOrientationThreshold) {
			result = Orientation.PARALLEL;
		} else {
			result = Orientation.NOT_PARALLEL;
		}
		return result;
	}

	/** Margin type(if multiple is detected, return the first matched one) */
	public Margin getMargin() {
		// Integer.parseInt throws NumberFormatException unless these config values are whole
		// numbers such as "3". Nothing in this method catches it.
		int iSharpnessThreshold = Integer.parseInt(Config.getInstance().getString("bus/diagnosis/margin/sharpness"));
		int iLobulateCountThreshold = Integer
				.parseInt(Config.getInstance().getString("bus/diagnosis/margin/lobulatecount"));

		// angular if at least iAngularCountThreshold angles are detected which are less than dAngularMinAngle
		double dAngularMinAngle = 90;
		int iAngularCountThreshold = Integer
				.parseInt(Config.getInstance().getString("bus/diagnosis/margin/angularcount"));

		// spicular if at least iSpicularCountThreshold angles are detected which are less than dSpicularMinAngle
		double dSpicularMinAngle = 60;
		int iSpicularCountThreshold = Integer
				.parseInt(Config.getInstance().getString("bus/diagnosis/margin/spicularcount"));

		Margin result = Margin.EMPTY;
		// check angular
		int iAngularCount = 0;
		int iSpicularCount = 0;
		// One angle can count toward both: 45 degrees is under 60 and under 90. Example: angles
		// 45, 80 and 120 give spicular 1 and angular 2.
		for (double dAngle : getMarginAngles()) {
			if (dAngle < dAngularMinAngle) {
				++iAngularCount; // check angular
			}
			if (dAngle < dSpicularMinAngle) {
				++iSpicularCount; // check spicular
			}
		}
		// recheck type of margin
		if (getConvexDefects().isEmpty() && getSharpness() == 0) {
			result = Margin.EMPTY;
		} else if (iSpicularCount >= iSpicularCountThreshold) {
			result = Margin.SPICULATED;
		} else if (iAngularCount >= iAngularCountThreshold) {
			result = Margin.ANGULATED;
		} else if (getConvexDefects().size() >= iLobulateCountThreshold) {
			result = Margin.MICROLOBULATED;
		} else if (getSharpness() >= iSharpnessThreshold) {
			result = Margin.CIRCUMSCRIBED;
		} else {
			result = Margin.INDISTINCT;
		}
		return result;
	}

	/** LesionBoundary type. ABRUPT_INTERFACE or ECHOGENIC_HALO */
	public LesionBoundary getLesionBoundary() {
		double dHaloIntensityThreshold = NumberUtil
				.safeCastDouble(Config.getInstance().getString("bus/diagnosis/lesionboundary/halointensity"));

		LesionBoundary result = LesionBoundary.EMPTY;
		// Zero is a real halo reading, so only a negative value marks absence. A value equal to
		// the threshold gives ABRUPT_INTERFACE.
		if (getHaloIntensity() < 0.0) {
			result = LesionBoundary.EMPTY;
		} else if (getHaloIntensity() > dHaloIntensityThreshold) {
			result = LesionBoundary.ECHOGENIC_HALO;
		} else {
			result = LesionBoundary.ABRUPT_INTERFACE;
		}
		return result;
	}

	/** EchoPattern type. Anechoic, Hypoechoic, Isoechoic or Hyperechoic */
	public EchoPattern getEchoPattern() {
		double dAnechoicThreshold = NumberUtil
				.safeCastDouble(Config.getInstance().getString("bus/diagnosis/echopattern/anechoic"));
		double dHypoechoicThreshold = NumberUtil
				.safeCastDouble(Config.getInstance().getString("bus/diagnosis/echopattern/hypoechoic"));
		double dIsoechoicThreshold = NumberUtil
				.safeCastDouble(Config.getInstance().getString("bus/diagnosis/echopattern/isoechoic"));

		EchoPattern result = EchoPattern.EMPTY;
		// Bands are tested upward with strict less-than, so the three thresholds must ascend or
		// later bands become unreachable. Example with thresholds 0.2, 0.8 and 1.2: 0.5 is
		// HYPOECHOIC, 0.8 is ISOECHOIC and 1.2 is HYPERECHOIC. Zero means not measured.
		if (getMassFatIntensityRatio() == 0.0) {
			result = EchoPattern.EMPTY;
		} else if (getMassFatIntensityRatio() < dAnechoicThreshold) {
			result = EchoPattern.ANECHOIC;
		} else if (getMassFatIntensityRatio() < dHypoechoicThreshold) {
			result = EchoPattern.HYPOECHOIC;
		} else if (getMassFatIntensityRatio() < dIsoechoicThreshold) {
			result = EchoPattern.ISOECHOIC;
		} else {
			result = EchoPattern.HYPERECHOIC; // Hyperechoic
		}
		return result;
	}

	/** AcousticPosterior type. always EMPTY */
	public AcousticPosterior getAcousticPosterior() {
		AcousticPosterior result = AcousticPosterior.EMPTY;
		return result;
	}

	/** Calcification type. always EMPTY */
	public Calcification getCalcification() {
		Calcification result = Calcification.EMPTY;
		return result;
	}

	/** SurroundingTissue type. always a set of EMPTY */
	public EnumSet<SurroundingTissue> getSurroundingTissue() {
		EnumSet<SurroundingTissue> result = EnumSet.of(SurroundingTissue.EMPTY);
		return result;
	}

	/** LymphNode type. always EMPTY */
	public LymphNode getLymphNode() {
		LymphNode result = LymphNode.EMPTY;
		return result;
	}

	/** Vascularity type. always EMPTY */
	public Vascularity getVascularity() {
		Vascularity result = Vascularity.EMPTY;
		return result;
	}

	/** create Position data(direction, distance) from position string */
	private void createPositionData(String strPosition) {
        try {
            // The blank check runs before stripping, so input such as "[ ]" passes it and becomes
            // empty. The substring below then throws, the catch at the end logs it, and no parsed
            // field changes.
            if (strPosition == null || strPosition.isBlank()) {
                return;
            }
            Config cfg = Config.getInstance();
            // Spaces, quotes, backticks and brackets are removed first, so "[R 10-3]" is read as
            // "R10-3".
            String strCurrent = strPosition.replace(" ", "");
            strCurrent = strCurrent.replace("'", "");
            strCurrent = strCurrent.replace("`", "");
            strCurrent = strCurrent.replace("[", "");
            strCurrent = strCurrent.replace("]", "");
            
            /* check start(both left and right are located at the first character).  */
            String cfgLeft = cfg.getString("bus/diagnosis/leftbreast", "L");
            String cfgRight = cfg.getString("bus/diagnosis/rightbreast", "R");
            // substring throws when the stripped input is shorter than a configured side text.
            // Left is tested first, so if the left text is a prefix of the right one, right-side
            // input is read as left.
            String strLeft = strCurrent.substring(0, cfgLeft.length());
            String strRight = strCurrent.substring(0, cfgRight.length());
            
            /* check position Left(1) or right(2) */
            int strCurrentStartIdx = 1;
            if (strLeft.equals(cfgLeft)) {
                // The side is set before the rest is checked, so a string that fails later still
                // updates left/right.
                setPositionLR(1);
                strCurrentStartIdx = cfgLeft.length();
            }
            else if(strRight.equals(cfgRight)) {
                setPositionLR(2);
                strCurrentStartIdx = cfgRight.length();
            }
            else {
                log.trace("BiRadsDataModel.createPositionData(): Error input is " + strCurrent);
                return;
            }
            
            strCurrent = strCurrent.substring(strCurrentStartIdx);
            String cfgSplit = cfg.getString("bus/diagnosis/basesplittext", "-"); //example: "10-10-A"
            // String.split takes a regular expression, so a configured separator such as "." or
            // "|" needs escaping. Example: "R10-3" leaves "10-3", giving clock 10 and distance 3
            // cm.
            String[] listStr = strCurrent.split(cfgSplit);
            if (listStr.length < 2) {
                // A bare side such as "L" leaves an empty string, which split returns as one empty
                // part. That part is not numeric, so the input counts as recognised. "L10" instead
                // gives one numeric part and is not.
                if(listStr.length == 1 && !isNumeric(listStr[0])) {
                    setPositionRecogSuccess(true);	// WARNING: treated as success if user only typed in either L or R
                }
                else {
                    log.trace("BiRadsDataModel.createPositionData(): Failed recongnize position string.");
                }
                return;
            }

            /* check position clock  */
            if (isNumeric(listStr[0]) == false) {
                log.trace("BiRadsDataModel.createPositionData(): Direction is not numeric string: " + listStr[0]);
                return;
            }
            // The direction is stored before the distance is checked. "R10-x" therefore keeps the
            // new clock and the old distance, and does not set the success flag.
            double dDirectionClock = Double.parseDouble(listStr[0]);
            setMassDirectionAsClock(dDirectionClock);

            /* check distance From Nipple  */
            if (isNumeric(listStr[1]) == false) {
                log.trace("BiRadsDataModel.createPositionData(): Distance is not numeric string: " + listStr[1]);
                return;
            }
            double dDistanceCm = Double.parseDouble(listStr[1]);
            setMassDistanceFromNippleAsCm(dDistanceCm);

            /* check user category */ 
            if (listStr.length > 2) {
                // Only the first character is tested, so "4A" passes. "A4" returns before the
                // success flag is set.
                String strUserCategory = listStr[2];
                if (strUserCategory.length() > 1) {
                    strUserCategory = strUserCategory.substring(0, 1);	// first character only
                }
                
                if (isNumeric(strUserCategory) == false) {
                    log.trace("BiRadsDataModel.createPositionData(): User category is not numeric string: " + listStr[2]);
                    return;
                }
                setUserCategory(getCategory());
            }
            
            /* do it finally */
            setPositionRecogSuccess(true);
        }
        catch(Exception ex) {
            // Any exception while parsing, including a too-short string, is only logged at trace
            // level. Fields set before it stay set.
            log.trace("position : {}", ex.getMessage(), ex);
        }
	}
	
	/** close */
	public void close() {
		// Each segmentation is detached before its slot is nulled. The lists are cleared in place,
		// so a list handed in through a setter is emptied as well.
		for (int i = 0; i < segments.length; i++) {
			if (segments[i] != null) {
				segments[i].detachAll();
				segments[i] = null;
			}
		}
		
		convexDefects.clear();
		marginAngles.clear();
		tissueList.clear();
	}
     
    @Override
    public boolean saveJson(JsonObject jsonObj) {
        // Only the numeric features below are written, not segmentations, position or categories.
        // Each value passes through float, so 0.123456789 is written as "0.12345679".
        if (jsonObj == null) {
            return false;
        }
        
        Type doublelistType = new TypeToken<ArrayList<Double>>(){}.getType();
        Gson gson = JsonUtil.createGson();
        
        //Shape 
        jsonObj.addProperty("sharpnessBR", Float.toString((float) this.getSharpness()));
        jsonObj.addProperty("sizeRatioBR", Float.toString((float) this.getSizeRatio()));
        jsonObj.addProperty("ovalityBR", Float.toString((float) this.getOvality()));
        jsonObj.addProperty("irregularityBR", Float.toString((float) this.getIrregularity()));
        
        //Margin 
        jsonObj.addProperty("haloIntensityBR", Float.toString((float) this.getHaloIntensity()));
        jsonObj.addProperty("convexDefectsBR", gson.toJson(this.getConvexDefects(), doublelistType));
        jsonObj.addProperty("marginAnglesBR", gson.toJson(this.getMarginAngles(), doublelistType));
        
        //EchoPattern 
        jsonObj.addProperty("massFatIntensityRatioBR", Float.toString((float) this.getMassFatIntensityRatio()));
        
        //Calcification 
        jsonObj.addProperty("calcificityBR", Float.toString((float) this.getCalcificity()));
        
        //AcousticPosterior
        jsonObj.addProperty("acousticRatioBR", Float.toString((float) this.getAcousticRatio()));
        return true;
    }
    
    @Override
    public boolean loadJson(JsonObject jsonObj) {
        // Keys absent from jsonObj leave the current values unchanged, so loading into a used
        // model can mix old and new data.
        if (jsonObj == null) {
            return false;
        }
        
        Gson gson = JsonUtil.createGson();
        Type doublelistType = new TypeToken<ArrayList<Double>>(){}.getType();
        if (jsonObj.has("sharpnessBR")) {
            String value = jsonObj.get("sharpnessBR").getAsString();
            this.setSharpness(NumberUtil.safeCastDouble(value));
        }

        if (jsonObj.has("sizeRatioBR")) {
            String value = jsonObj.get("sizeRatioBR").getAsString();
            this.setSizeRatio(NumberUtil.safeCastDouble(value));
        }

        if (jsonObj.has("ovalityBR")) {
            String value = jsonObj.get("ovalityBR").getAsString();
            this.setOvality(NumberUtil.safeCastDouble(value));
        }

        if (jsonObj.has("irregularityBR")) {
            String value = jsonObj.get("irregularityBR").getAsString();
            this.setIrregularity(NumberUtil.safeCastDouble(value));
        }
        
        if (jsonObj.has("haloIntensityBR")) {
            String value = jsonObj.get("haloIntensityBR").getAsString();
            // Unlike the other fields, -1.0 is passed here, matching the not-measured marker that
            // getLesionBoundary treats as EMPTY.
            this.setHaloIntensity(NumberUtil.safeCastDouble(value, -1.0));
        }
        
        if (jsonObj.has("convexDefectsBR")) {
        	JsonElement elemDefects = jsonObj.get("convexDefectsBR");
        	JsonArray value = elemDefects.isJsonArray() ? elemDefects.getAsJsonArray() : gson.fromJson(elemDefects.getAsString(), JsonArray.class);
            List<Double> data = gson.fromJson(value, doublelistType);
            this.setConvexDefects(data);
        }
        
        if (jsonObj.has("marginAnglesBR")) {
            JsonElement elemAngles = jsonObj.get("marginAnglesBR");
            JsonArray value = elemAngles.isJsonArray() ? elemAngles.getAsJsonArray() : gson.fromJson(elemAngles.getAsString(), JsonArray.class);
            List<Double> data = gson.fromJson(value, doublelistType);
            this.setMarginAngles(data);
        }

        if (jsonObj.has("massFatIntensityRatioBR")) {
        	String value = jsonObj.get("massFatIntensityRatioBR").getAsString();
        	this.setMassFatIntensityRatio(NumberUtil.safeCastDouble(value));
        }
        
        if (jsonObj.has("calcificityBR")) {
        	String value = jsonObj.get("calcificityBR").getAsString();
        	this.setCalcificity(NumberUtil.safeCastDouble(value));
        }

        if (jsonObj.has("acousticRatioBR")) {
            String value = jsonObj.get("acousticRatioBR").getAsString();
            this.setAcousticRatio(NumberUtil.safeCastDouble(value));
        }
        return true;
    }
    
	public boolean loadJsonFromAIServer(JsonObject jsonObj) {
		// AI server results use the same keys and parsing as loadJson.
		return loadJson(jsonObj);
	}
}
