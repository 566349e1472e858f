// Replacement for the absent mdcpk library: enums of the breast ultrasound domain (BI-RADS lexicon, app modes).
package mdcpk.cmn;

import java.util.Arrays;
import java.util.EnumSet;

import javafx.scene.paint.Color;

/**
 * Lexicon enums show their label through {@code toString()}; where present, {@code getStrings()} lists
 * the labels in declaration order and {@code getType(label)} maps a label (or constant name, case
 * ignored) back, throwing {@link IllegalArgumentException} for unknown text. EMPTY ("not
 * assessed") has the blank label.
 */
public final class Enums
{
	private Enums()
	{
	}

	private static String[] labels(Enum<?>[] values)
	{
		return Arrays.stream(values).map(Object::toString).toArray(String[]::new);
	}

	private static <E extends Enum<E>> E byLabel(E[] values, String label)
	{
		String t = label == null ? "" : label.trim();
		for(E e : values)
		{
			if(e.toString().equalsIgnoreCase(t) || e.name().equalsIgnoreCase(t))
			{
				return e;
			}
		}
		throw new IllegalArgumentException("Unknown value: " + label);
	}

	private static <E extends Enum<E>> E byIndex(E[] values, int index)
	{
		if(index < 0 || index >= values.length)
		{
			throw new IllegalArgumentException("Unknown index: " + index);
		}
		return values[index];
	}

	/** The tissue flags of the given labels; blank or unknown labels are skipped, none gives {EMPTY}. */
	public static EnumSet<SurroundingTissue> convertSurroundingTissue(String[] labels)
	{
		return flags(SurroundingTissue.class, SurroundingTissue.EMPTY, labels);
	}

	/** Same as {@link #convertSurroundingTissue(String[])} for associated features. */
	public static EnumSet<AssociatedFeature> convertAssociatedFeature(String[] labels)
	{
		return flags(AssociatedFeature.class, AssociatedFeature.EMPTY, labels);
	}

	private static <E extends Enum<E>> EnumSet<E> flags(Class<E> type, E empty, String[] labels)
	{
		EnumSet<E> set = EnumSet.noneOf(type);
		for(String s : labels == null ? new String[0] : labels)
		{
			try
			{
				set.add(byLabel(type.getEnumConstants(), s));
			}
			catch(IllegalArgumentException e)
			{
				// skipped
			}
		}
		if(set.size() > 1)
		{
			set.remove(empty);
		}
		return set.isEmpty() ? EnumSet.of(empty) : set;
	}

	/** An enum whose value is its ordinal (for the lexicon: its rank when masses are merged, later is more suspicious). */
	public interface OrdinalValue
	{
		default int getValue()
		{
			return ((Enum<?>) this).ordinal();
		}
	}

	/** BI-RADS assessment category, in severity order; the value is the ordinal. C0 means "none yet". */
	public enum Category implements OrdinalValue
	{
		C0("", "Not categorized", null),
		C1("1", "Negative", Color.web("#2e7d32")),
		C2("2", "Benign", Color.web("#43a047")),
		C3("3", "Probably benign", Color.web("#fdd835")),
		C4A("4A", "Low suspicion for malignancy", Color.web("#fb8c00")),
		C4B("4B", "Moderate suspicion for malignancy", Color.web("#f4511e")),
		C4C("4C", "High suspicion for malignancy", Color.web("#e53935")),
		C5("5", "Highly suggestive of malignancy", Color.web("#b71c1c")),
		C6("6", "Known biopsy-proven malignancy", Color.web("#6a1b9a"));

		private final String label;
		private final String description;
		private final Color color;

		Category(String label, String description, Color color)
		{
			this.label = label;
			this.description = description;
			this.color = color;
		}

		/** Fill colour of the category badge; null for C0. */
		public Color getColor()
		{
			return color;
		}

		public String getDescription()
		{
			return description;
		}

		/** The category of that value; C0 for a value outside 0..8. */
		public static Category getType(int value)
		{
			Category[] v = values();
			return value >= 0 && value < v.length ? v[value] : C0;
		}

		/** Accepts "4A", "4a", "C4A", "BI-RADS 4A", "Category 3", "3.0"; blank or "0" is C0. */
		public static Category getType(String text)
		{
			if(text == null)
			{
				throw new IllegalArgumentException("No category");
			}
			String t = text.replaceAll("\\s", "").toUpperCase();
			for(String prefix : new String[] { "BI-RADS", "BIRADS", "CATEGORY", "C" })
			{
				if(t.startsWith(prefix))
				{
					t = t.substring(prefix.length());
				}
			}
			if(t.endsWith(".0"))
			{
				t = t.substring(0, t.length() - 2);
			}
			if(t.equals("0"))
			{
				return C0;
			}
			for(Category c : values())
			{
				if(c.label.equals(t))
				{
					return c;
				}
			}
			throw new IllegalArgumentException("Unknown category: " + text);
		}

		/** Labels of the categories a lesion can be given (C1..C6). */
		public static String[] getStrings()
		{
			return labels(Arrays.copyOfRange(values(), 1, values().length));
		}

		@Override
		public String toString()
		{
			return label;
		}
	}

	/** Segmentation slot; AI and CUSTOM index arrays of size {@code _ALL_.getValue()}. */
	public enum SegType
	{
		AI(0), CUSTOM(1), _ALL_(2), _NONE_(-1);

		private final int value;

		SegType(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}

		/** The type of that value, or _NONE_. */
		public static SegType getType(int value)
		{
			for(SegType t : values())
			{
				if(t.value == value)
				{
					return t;
				}
			}
			return _NONE_;
		}
	}

	/** Which AI overlays are shown; stored by name. */
	public enum ShowAIResultType
	{
		showNone, showBoth, showSegmentation, showGradCam
	}

	/** How AI results are labelled on the images; stored by label. */
	public enum AIResultDisplayMode
	{
		BIRADs("BI-RADS"), NONE("None");

		private final String label;

		AIResultDisplayMode(String label)
		{
			this.label = label;
		}

		public static String[] getStrings()
		{
			return labels(values());
		}

		public static AIResultDisplayMode getType(String text)
		{
			return byLabel(values(), text);
		}

		/** True when the text names the NONE mode. */
		public static boolean isNone(String text)
		{
			try
			{
				return getType(text) == NONE;
			}
			catch(IllegalArgumentException e)
			{
				return false;
			}
		}

		@Override
		public String toString()
		{
			return label;
		}
	}

	/** How the program runs; each mode switches a set of features on. */
	public enum APP_MODE
	{
		/** With the host viewer, the servers and AI. */
		normal,
		/** As normal, for editing segmentation axes. */
		modifyAxis,
		/** With the host viewer and the servers, without AI. */
		nonAI(AppFeature.DISABLE_AI),
		/** Without the host viewer: the user logs in and opens files. */
		standalone(AppFeature.STANDALONE),
		/** Without host and archive server: local OCR program and the BUS receiver, no AI. */
		standaloneLocal(AppFeature.STANDALONE, AppFeature.NO_SERVER, AppFeature.USE_BUS_RECEIVER, AppFeature.DISABLE_AI);

		public enum AppFeature
		{
			DISABLE_AI, STANDALONE, NO_SERVER, USE_BUS_RECEIVER
		}

		private final EnumSet<AppFeature> features = EnumSet.noneOf(AppFeature.class);

		APP_MODE(AppFeature... features)
		{
			this.features.addAll(Arrays.asList(features));
		}

		public boolean hasFeature(AppFeature feature)
		{
			return features.contains(feature);
		}
	}

	public enum Nature implements OrdinalValue
	{
		MASS("Mass", "Space-occupying lesion seen in two planes"),
		NON_MASS("Non-mass", "Area that is not a mass, distinct from surrounding tissue"),
		CYST("Cyst", "Fluid-filled lesion"),
		LYMPH_NODE("Lymph node", "Intramammary or axillary lymph node");

		private final String label;
		private final String description;

		Nature(String label, String description)
		{
			this.label = label;
			this.description = description;
		}

		public static String[] getStrings()
		{
			return labels(values());
		}

		public static Nature getType(String text)
		{
			return byLabel(values(), text);
		}

		public String getDescription()
		{
			return description;
		}

		@Override
		public String toString()
		{
			return label;
		}
	}

	public enum Shape implements OrdinalValue
	{
		EMPTY("", "Not assessed"),
		OVAL("Oval", "Elliptical or egg-shaped"),
		ROUND("Round", "Spherical, ball-shaped, circular"),
		IRREGULAR("Irregular", "Neither round nor oval");

		private final String label;
		private final String description;

		Shape(String label, String description)
		{
			this.label = label;
			this.description = description;
		}

		public static String[] getStrings()
		{
			return labels(values());
		}

		public static Shape getType(String text)
		{
			return byLabel(values(), text);
		}

		public String getDescription()
		{
			return description;
		}

		@Override
		public String toString()
		{
			return label;
		}
	}

	public enum Orientation implements OrdinalValue
	{
		EMPTY("", "Not assessed"),
		PARALLEL("Parallel", "Long axis parallel to the skin (wider than tall)"),
		NOT_PARALLEL("Not parallel", "Long axis not parallel to the skin (taller than wide)");

		private final String label;
		private final String description;

		Orientation(String label, String description)
		{
			this.label = label;
			this.description = description;
		}

		public static String[] getStrings()
		{
			return labels(values());
		}

		public static Orientation getType(String text)
		{
			return byLabel(values(), text);
		}

		public String getDescription()
		{
			return description;
		}

		@Override
		public String toString()
		{
			return label;
		}
	}

	public enum Margin implements OrdinalValue
	{
		EMPTY("", "Not assessed"),
		CIRCUMSCRIBED("Circumscribed", "Well defined, sharp transition between lesion and tissue"),
		INDISTINCT("Indistinct", "No clear demarcation of all or part of the margin"),
		ANGULATED("Angular", "Some or all of the margin has sharp corners"),
		MICROLOBULATED("Microlobulated", "Short-cycle undulations impart a scalloped appearance"),
		SPICULATED("Spiculated", "Sharp lines radiating from the mass");

		private final String label;
		private final String description;

		Margin(String label, String description)
		{
			this.label = label;
			this.description = description;
		}

		public static String[] getStrings()
		{
			return labels(values());
		}

		public static Margin getType(String text)
		{
			return byLabel(values(), text);
		}

		public String getDescription()
		{
			return description;
		}

		@Override
		public String toString()
		{
			return label;
		}
	}

	public enum LesionBoundary implements OrdinalValue
	{
		EMPTY("", "Not assessed"),
		ABRUPT_INTERFACE("Abrupt interface", "Sharp demarcation between lesion and surrounding tissue"),
		ECHOGENIC_HALO("Echogenic halo", "No sharp demarcation; an echogenic transition zone bridges the interface");

		private final String label;
		private final String description;

		LesionBoundary(String label, String description)
		{
			this.label = label;
			this.description = description;
		}

		public static String[] getStrings()
		{
			return labels(values());
		}

		public static LesionBoundary getType(String text)
		{
			return byLabel(values(), text);
		}

		public String getDescription()
		{
			return description;
		}

		@Override
		public String toString()
		{
			return label;
		}
	}

	public enum EchoPattern implements OrdinalValue
	{
		EMPTY("", "Not assessed"),
		ANECHOIC("Anechoic", "Without internal echoes"),
		HYPERECHOIC("Hyperechoic", "Echogenicity greater than fat or equal to fibroglandular tissue"),
		COMPLEX_CYSTIC_SOLID("Complex cystic and solid", "Both anechoic and echogenic components"),
		HYPOECHOIC("Hypoechoic", "Less echogenic than fat"),
		ISOECHOIC("Isoechoic", "Same echogenicity as fat"),
		HETEROGENEOUS("Heterogeneous", "Mixture of echogenic patterns within a solid mass");

		private final String label;
		private final String description;

		EchoPattern(String label, String description)
		{
			this.label = label;
			this.description = description;
		}

		public static String[] getStrings()
		{
			return labels(values());
		}

		public static EchoPattern getType(String text)
		{
			return byLabel(values(), text);
		}

		public String getDescription()
		{
			return description;
		}

		@Override
		public String toString()
		{
			return label;
		}
	}

	public enum AcousticPosterior implements OrdinalValue
	{
		EMPTY("", "Not assessed"),
		NO_FEATURES("No posterior features", "No shadowing or enhancement deep to the mass"),
		ENHANCEMENT("Enhancement", "Increased echoes deep to the mass"),
		SHADOWING("Shadowing", "Attenuation of echoes deep to the mass"),
		COMBINED("Combined pattern", "More than one pattern of posterior features");

		private final String label;
		private final String description;

		AcousticPosterior(String label, String description)
		{
			this.label = label;
			this.description = description;
		}

		public static String[] getStrings()
		{
			return labels(values());
		}

		public static AcousticPosterior getType(String text)
		{
			return byLabel(values(), text);
		}

		public String getDescription()
		{
			return description;
		}

		@Override
		public String toString()
		{
			return label;
		}
	}

	public enum Calcification implements OrdinalValue
	{
		EMPTY("", "Not assessed"),
		IN_MASS("Calcifications in a mass", "Echogenic foci within a mass"),
		OUTSIDE_MASS("Calcifications outside of a mass", "Echogenic foci in fat or fibroglandular tissue"),
		INTRADUCTAL("Intraductal calcifications", "Echogenic foci within a duct");

		private final String label;
		private final String description;

		Calcification(String label, String description)
		{
			this.label = label;
			this.description = description;
		}

		public static String[] getStrings()
		{
			return labels(values());
		}

		public static Calcification getType(String text)
		{
			return byLabel(values(), text);
		}

		public String getDescription()
		{
			return description;
		}

		@Override
		public String toString()
		{
			return label;
		}
	}

	public enum LymphNode implements OrdinalValue
	{
		EMPTY("", "Not assessed"),
		INTRAMAMMARY("Intramammary", "Lymph node within the breast"),
		AXILLARY("Axillary", "Lymph node in the axilla");

		private final String label;
		private final String description;

		LymphNode(String label, String description)
		{
			this.label = label;
			this.description = description;
		}

		public static String[] getStrings()
		{
			return labels(values());
		}

		public static LymphNode getType(String text)
		{
			return byLabel(values(), text);
		}

		public String getDescription()
		{
			return description;
		}

		@Override
		public String toString()
		{
			return label;
		}
	}

	public enum Vascularity implements OrdinalValue
	{
		EMPTY("", "Not assessed"),
		ABSENT("Absent", "No flow detected"),
		INTERNAL("Internal vascularity", "Vessels within the mass"),
		RIM("Vessels in rim", "Vessels at the margin of the mass");

		private final String label;
		private final String description;

		Vascularity(String label, String description)
		{
			this.label = label;
			this.description = description;
		}

		public static String[] getStrings()
		{
			return labels(values());
		}

		public static Vascularity getType(String text)
		{
			return byLabel(values(), text);
		}

		public String getDescription()
		{
			return description;
		}

		@Override
		public String toString()
		{
			return label;
		}
	}

	public enum SurroundingTissue
	{
		EMPTY("", "Not assessed"),
		DUCT_CHANGES("Duct changes", "Abnormal caliber or arborization of ducts"),
		COOPER_LIGAMENT_CHANGES("Cooper ligament changes", "Straightening or thickening of Cooper ligaments"),
		EDEMA("Edema", "Increased echogenicity with reticular hypoechoic lines"),
		ARCHITECTURAL_DISTORTION("Architectural distortion", "Disruption of normal anatomic planes"),
		SKIN_THICKENING("Skin thickening", "Skin thicker than 2 mm"),
		SKIN_RETRACTION("Skin retraction", "Skin surface concave or ill defined");

		private final String label;
		private final String description;

		SurroundingTissue(String label, String description)
		{
			this.label = label;
			this.description = description;
		}

		public String getDescription()
		{
			return description;
		}

		@Override
		public String toString()
		{
			return label;
		}
	}

	public enum AssociatedFeature
	{
		EMPTY("", "Not assessed"),
		ARCHITECTURAL_DISTORTION("Architectural distortion", "Disruption of normal anatomic planes"),
		DUCT_CHANGES("Duct changes", "Abnormal caliber or arborization of ducts"),
		SKIN_THICKENING("Skin thickening", "Skin thicker than 2 mm"),
		SKIN_RETRACTION("Skin retraction", "Skin surface concave or ill defined"),
		EDEMA("Edema", "Increased echogenicity with reticular hypoechoic lines"),
		ELASTICITY_SOFT("Elasticity soft", "Soft on elastography"),
		ELASTICITY_INTERMEDIATE("Elasticity intermediate", "Intermediate stiffness on elastography"),
		ELASTICITY_HARD("Elasticity hard", "Hard on elastography");

		private final String label;
		private final String description;

		AssociatedFeature(String label, String description)
		{
			this.label = label;
			this.description = description;
		}

		public String getDescription()
		{
			return description;
		}

		@Override
		public String toString()
		{
			return label;
		}
	}

	/** Purpose of the study; the index is the radio-button order. */
	public enum ProposeOfStudy implements OrdinalValue
	{
		TARGET, SCREENING;

		public static ProposeOfStudy getType(int value)
		{
			return byIndex(values(), value);
		}
	}

	/** Tissue composition; the index is the radio-button order. */
	public enum BreastComposition implements OrdinalValue
	{
		HOMOGENEOUS_FAT, HOMOGENEOUS_FIBROGLANDULAR, HEREROGENEOUS;

		public static BreastComposition getType(int value)
		{
			return byIndex(values(), value);
		}
	}

	/** Duct dilatation side; the index is the radio-button order. */
	public enum DuctDilatration implements OrdinalValue
	{
		LEFT, RIGHT, BILATERAL, NONE;

		public static DuctDilatration getType(int value)
		{
			return byIndex(values(), value);
		}
	}

	public enum AnatomicalPlane
	{
		AXIAL, SAGITTAL, CORONAL
	}

	/** Kind of report announced by {@code Global.notifyReportSaved}. */
	public enum ReportSaveType
	{
		BUS
	}

	/** Kinds of content a study holds. */
	public enum ContentType
	{
		IMAGE, REPORT
	}
}
