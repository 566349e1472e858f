// Replacement for the absent mdcpk library: one mass of the report (position, size, BI-RADS descriptors, report flags).
package mdcpk.rpt;

import java.util.EnumSet;
import java.util.StringJoiner;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import mdcpk.cmn.Enums.AcousticPosterior;
import mdcpk.cmn.Enums.AnatomicalPlane;
import mdcpk.cmn.Enums.AssociatedFeature;
import mdcpk.cmn.Enums.Calcification;
import mdcpk.cmn.Enums.Category;
import mdcpk.cmn.Enums.EchoPattern;
import mdcpk.cmn.Enums.LesionBoundary;
import mdcpk.cmn.Enums.LymphNode;
import mdcpk.cmn.Enums.Margin;
import mdcpk.cmn.Enums.Nature;
import mdcpk.cmn.Enums.Orientation;
import mdcpk.cmn.Enums.Shape;
import mdcpk.cmn.Enums.SurroundingTissue;
import mdcpk.cmn.Enums.Vascularity;
import mdcpk.cmn.IJsonArchive;

/**
 * The {@code _B} flags say whether a descriptor goes into the report text. Setters of property
 * values replace the property object, so a table cell bound to the old one needs a refresh.
 * JSON: enums by constant name, tissue and feature sets as name arrays, the flags under "flags".
 */
public abstract class MassBaseModel implements IJsonArchive
{
	private AnatomicalPlane anatomicalPlane = AnatomicalPlane.AXIAL;
	private StringProperty rawSize = new SimpleStringProperty("");
	private StringProperty size = new SimpleStringProperty("");
	private Nature nature = Nature.MASS;
	private StringProperty rawPosition = new SimpleStringProperty("");
	private StringProperty position = new SimpleStringProperty("");
	private Category modifiableCategory = Category.C0;
	private Category category = Category.C0;
	private EchoPattern echoPattern = EchoPattern.EMPTY;
	private Shape shape = Shape.EMPTY;
	private Orientation orientation = Orientation.EMPTY;
	private Margin margin = Margin.EMPTY;
	private LesionBoundary lesionBoundary = LesionBoundary.EMPTY;
	private AcousticPosterior acousticPosterior = AcousticPosterior.EMPTY;
	private EnumSet<SurroundingTissue> surroundingTissue = EnumSet.of(SurroundingTissue.EMPTY);
	private EnumSet<AssociatedFeature> associatedFeature = EnumSet.of(AssociatedFeature.EMPTY);
	private Calcification calcifications = Calcification.EMPTY;
	private LymphNode lymphNodes = LymphNode.EMPTY;
	private Vascularity vascularity = Vascularity.EMPTY;
	private String segmentComment = "";
	private double malignancy;
	private boolean positionInvalid;

	private BooleanProperty checked = new SimpleBooleanProperty(false);
	private BooleanProperty modifiableCategoryB = new SimpleBooleanProperty(false);
	private BooleanProperty echoPatternB = new SimpleBooleanProperty(false);
	private BooleanProperty shapeB = new SimpleBooleanProperty(false);
	private BooleanProperty orientationB = new SimpleBooleanProperty(false);
	private BooleanProperty marginB = new SimpleBooleanProperty(false);
	private BooleanProperty lesionBoundaryB = new SimpleBooleanProperty(false);
	private BooleanProperty acousticPosteriorB = new SimpleBooleanProperty(false);
	private BooleanProperty surroundingTissueB = new SimpleBooleanProperty(false);
	private BooleanProperty calcificationsB = new SimpleBooleanProperty(false);
	private BooleanProperty lymphNodesB = new SimpleBooleanProperty(false);
	private BooleanProperty vascularityB = new SimpleBooleanProperty(false);
	private BooleanProperty associatedFeatureB = new SimpleBooleanProperty(false);
	private BooleanProperty saAreaB = new SimpleBooleanProperty(false);
	private BooleanProperty axAreaB = new SimpleBooleanProperty(false);

	protected MassBaseModel(AnatomicalPlane anatomicalPlane, String rawsize, String size, Nature nature,
			String rawposition, String position, Category modifiableCategory, Category category,
			EchoPattern echoPattern, Shape shape, Orientation orientation, Margin margin,
			LesionBoundary lesionBoundary, AcousticPosterior acousticPosterior,
			EnumSet<SurroundingTissue> surroundingTissue, Calcification calcifications, LymphNode lymphNodes,
			Vascularity vascularity, String comment, double malignancy)
	{
		set(anatomicalPlane, rawsize, size, nature, rawposition, position, modifiableCategory, category,
				echoPattern, shape, orientation, margin, lesionBoundary, acousticPosterior, surroundingTissue,
				calcifications, lymphNodes, vascularity, comment, malignancy);
	}

	/** Sets every value field; null enums keep their neutral value, a null tissue set means none. */
	public void set(AnatomicalPlane anatomicalPlane, String rawsize, String size, Nature nature,
			String rawposition, String position, Category modifiableCategory, Category category,
			EchoPattern echoPattern, Shape shape, Orientation orientation, Margin margin,
			LesionBoundary lesionBoundary, AcousticPosterior acousticPosterior,
			EnumSet<SurroundingTissue> surroundingTissue, Calcification calcifications, LymphNode lymphNodes,
			Vascularity vascularity, String comment, double malignancy)
	{
		this.anatomicalPlane = or(anatomicalPlane, AnatomicalPlane.AXIAL);
		this.rawSize = new SimpleStringProperty(text(rawsize));
		this.size = new SimpleStringProperty(text(size));
		this.nature = or(nature, Nature.MASS);
		this.rawPosition = new SimpleStringProperty(text(rawposition));
		this.position = new SimpleStringProperty(text(position));
		this.modifiableCategory = or(modifiableCategory, Category.C0);
		this.category = or(category, Category.C0);
		this.echoPattern = or(echoPattern, EchoPattern.EMPTY);
		this.shape = or(shape, Shape.EMPTY);
		this.orientation = or(orientation, Orientation.EMPTY);
		this.margin = or(margin, Margin.EMPTY);
		this.lesionBoundary = or(lesionBoundary, LesionBoundary.EMPTY);
		this.acousticPosterior = or(acousticPosterior, AcousticPosterior.EMPTY);
		setSurroundingTissueFlags(surroundingTissue);
		this.calcifications = or(calcifications, Calcification.EMPTY);
		this.lymphNodes = or(lymphNodes, LymphNode.EMPTY);
		this.vascularity = or(vascularity, Vascularity.EMPTY);
		this.segmentComment = text(comment);
		this.malignancy = malignancy;
	}

	private static <E> E or(E value, E fallback)
	{
		return value == null ? fallback : value;
	}

	private static String text(String s)
	{
		return s == null ? "" : s;
	}

	/** Drops EMPTY next to real values; an empty or null set becomes {EMPTY}. */
	private static <E extends Enum<E>> EnumSet<E> normalized(EnumSet<E> set, E empty)
	{
		if(set == null || set.isEmpty())
		{
			return EnumSet.of(empty);
		}
		EnumSet<E> copy = EnumSet.copyOf(set);
		if(copy.size() > 1)
		{
			copy.remove(empty);
		}
		return copy;
	}

	private static <E extends Enum<E>> String labels(EnumSet<E> set)
	{
		StringJoiner sj = new StringJoiner(", ");
		for(E e : set)
		{
			if(!e.toString().isEmpty())
			{
				sj.add(e.toString());
			}
		}
		return sj.toString();
	}

	// ---- values

	public AnatomicalPlane getAnatomicalPlane()
	{
		return anatomicalPlane;
	}

	public StringProperty getRawSize()
	{
		return rawSize;
	}

	public StringProperty getSizeAsMm_UserDefined()
	{
		return size;
	}

	public void setSizeAsMm_UserDefined(StringProperty size)
	{
		this.size = size == null ? new SimpleStringProperty("") : size;
	}

	public StringProperty getRawPosition()
	{
		return rawPosition;
	}

	public void setRawPosition(String rawPosition)
	{
		this.rawPosition = new SimpleStringProperty(text(rawPosition));
	}

	public StringProperty getPosition()
	{
		return position;
	}

	public void setPosition(StringProperty position)
	{
		this.position = position == null ? new SimpleStringProperty("") : position;
	}

	public boolean isPositionInvalid()
	{
		return positionInvalid;
	}

	public void setPositionInvalid(boolean positionInvalid)
	{
		this.positionInvalid = positionInvalid;
	}

	public Nature getNature()
	{
		return nature;
	}

	public void setNature(Nature nature)
	{
		this.nature = or(nature, Nature.MASS);
	}

	public Category getModifiableCategory()
	{
		return modifiableCategory;
	}

	public void setModifiableCategory(Category modifiableCategory)
	{
		this.modifiableCategory = or(modifiableCategory, Category.C0);
	}

	public Category getCategory()
	{
		return category;
	}

	public void setCategory(Category category)
	{
		this.category = or(category, Category.C0);
	}

	/** The reader's category when one is set, else the AI category. */
	public Category getMergedCategory()
	{
		return modifiableCategory != Category.C0 ? modifiableCategory : category;
	}

	public EchoPattern getEchoPattern()
	{
		return echoPattern;
	}

	public void setEchoPattern(EchoPattern echoPattern)
	{
		this.echoPattern = or(echoPattern, EchoPattern.EMPTY);
	}

	public Shape getShape()
	{
		return shape;
	}

	public void setShape(Shape shape)
	{
		this.shape = or(shape, Shape.EMPTY);
	}

	public Orientation getOrientation()
	{
		return orientation;
	}

	public void setOrientation(Orientation orientation)
	{
		this.orientation = or(orientation, Orientation.EMPTY);
	}

	public Margin getMargin()
	{
		return margin;
	}

	public void setMargin(Margin margin)
	{
		this.margin = or(margin, Margin.EMPTY);
	}

	public LesionBoundary getLesionBoundary()
	{
		return lesionBoundary;
	}

	public void setLesionBoundary(LesionBoundary lesionBoundary)
	{
		this.lesionBoundary = or(lesionBoundary, LesionBoundary.EMPTY);
	}

	public AcousticPosterior getAcousticPosterior()
	{
		return acousticPosterior;
	}

	public void setAcousticPosterior(AcousticPosterior acousticPosterior)
	{
		this.acousticPosterior = or(acousticPosterior, AcousticPosterior.EMPTY);
	}

	/** A copy; EMPTY alone means none. */
	public EnumSet<SurroundingTissue> getSurroundingTissueFlags()
	{
		return EnumSet.copyOf(surroundingTissue);
	}

	public void setSurroundingTissueFlags(EnumSet<SurroundingTissue> flags)
	{
		surroundingTissue = normalized(flags, SurroundingTissue.EMPTY);
	}

	/** The labels joined with ", "; "" for none. */
	public String getSurroundingTissueString()
	{
		return labels(surroundingTissue);
	}

	/** A copy; EMPTY alone means none. */
	public EnumSet<AssociatedFeature> getAssociatedFeatureFlags()
	{
		return EnumSet.copyOf(associatedFeature);
	}

	public void setAssociatedFeatureFlags(EnumSet<AssociatedFeature> flags)
	{
		associatedFeature = normalized(flags, AssociatedFeature.EMPTY);
	}

	public String getAssociatedFeatureString()
	{
		return labels(associatedFeature);
	}

	public Calcification getCalcifications()
	{
		return calcifications;
	}

	public void setCalcifications(Calcification calcifications)
	{
		this.calcifications = or(calcifications, Calcification.EMPTY);
	}

	public LymphNode getLymphNodes()
	{
		return lymphNodes;
	}

	public void setLymphNodes(LymphNode lymphNodes)
	{
		this.lymphNodes = or(lymphNodes, LymphNode.EMPTY);
	}

	public Vascularity getVascularity()
	{
		return vascularity;
	}

	public void setVascularity(Vascularity vascularity)
	{
		this.vascularity = or(vascularity, Vascularity.EMPTY);
	}

	/** '|'-separated comment tokens; never null. */
	public String getSegmentComment()
	{
		return segmentComment;
	}

	public void setSegmentComment(String segmentComment)
	{
		this.segmentComment = text(segmentComment);
	}

	public Double getMalignancy()
	{
		return malignancy;
	}

	public void setMalignancy(double malignancy)
	{
		this.malignancy = malignancy;
	}

	// ---- report flags

	public BooleanProperty getChecked()
	{
		return checked;
	}

	public BooleanProperty getModifiable_category_B()
	{
		return modifiableCategoryB;
	}

	public void setModifiable_category_B(BooleanProperty p)
	{
		modifiableCategoryB = flag(p);
	}

	public BooleanProperty getEcho_pattern_B()
	{
		return echoPatternB;
	}

	public void setEcho_pattern_B(BooleanProperty p)
	{
		echoPatternB = flag(p);
	}

	public BooleanProperty getShape_B()
	{
		return shapeB;
	}

	public void setShape_B(BooleanProperty p)
	{
		shapeB = flag(p);
	}

	public BooleanProperty getOrientation_B()
	{
		return orientationB;
	}

	public void setOrientation_B(BooleanProperty p)
	{
		orientationB = flag(p);
	}

	public BooleanProperty getMargin_B()
	{
		return marginB;
	}

	public void setMargin_B(BooleanProperty p)
	{
		marginB = flag(p);
	}

	public BooleanProperty getLesion_boundary_B()
	{
		return lesionBoundaryB;
	}

	public void setLesion_boundary_B(BooleanProperty p)
	{
		lesionBoundaryB = flag(p);
	}

	public BooleanProperty getAcoustic_posterior_B()
	{
		return acousticPosteriorB;
	}

	public void setAcoustic_posterior_B(BooleanProperty p)
	{
		acousticPosteriorB = flag(p);
	}

	public BooleanProperty getSurrounding_tissue_B()
	{
		return surroundingTissueB;
	}

	public void setSurrounding_tissue_B(BooleanProperty p)
	{
		surroundingTissueB = flag(p);
	}

	public BooleanProperty getCalcifications_B()
	{
		return calcificationsB;
	}

	public void setCalcifications_B(BooleanProperty p)
	{
		calcificationsB = flag(p);
	}

	public BooleanProperty getLymph_nodes_B()
	{
		return lymphNodesB;
	}

	public void setLymph_nodes_B(BooleanProperty p)
	{
		lymphNodesB = flag(p);
	}

	public BooleanProperty getVascularity_B()
	{
		return vascularityB;
	}

	public void setVascularity_B(BooleanProperty p)
	{
		vascularityB = flag(p);
	}

	public BooleanProperty getAssociatedFeature_B()
	{
		return associatedFeatureB;
	}

	public void setAssociatedFeature_B(BooleanProperty p)
	{
		associatedFeatureB = flag(p);
	}

	/** Subareolar position. */
	public BooleanProperty getSAArea_B()
	{
		return saAreaB;
	}

	public void setSAArea_B(BooleanProperty p)
	{
		saAreaB = flag(p);
	}

	/** Axillary position. */
	public BooleanProperty getAXArea_B()
	{
		return axAreaB;
	}

	public void setAXArea_B(BooleanProperty p)
	{
		axAreaB = flag(p);
	}

	private static BooleanProperty flag(BooleanProperty p)
	{
		return p == null ? new SimpleBooleanProperty(false) : p;
	}

	// ---- JSON

	private BooleanProperty[] flags()
	{
		return new BooleanProperty[] { checked, modifiableCategoryB, echoPatternB, shapeB, orientationB, marginB,
				lesionBoundaryB, acousticPosteriorB, surroundingTissueB, calcificationsB, lymphNodesB, vascularityB,
				associatedFeatureB, saAreaB, axAreaB };
	}

	private static final String[] FLAG_KEYS = { "checked", "modifiableCategory", "echoPattern", "shape",
			"orientation", "margin", "lesionBoundary", "acousticPosterior", "surroundingTissue", "calcifications",
			"lymphNodes", "vascularity", "associatedFeature", "saArea", "axArea" };

	@Override
	public boolean saveJson(JsonObject o)
	{
		if(o == null)
		{
			return false;
		}
		o.addProperty("anatomicalPlane", anatomicalPlane.name());
		o.addProperty("rawSize", text(rawSize.get()));
		o.addProperty("size", text(size.get()));
		o.addProperty("nature", nature.name());
		o.addProperty("rawPosition", text(rawPosition.get()));
		o.addProperty("position", text(position.get()));
		o.addProperty("positionInvalid", positionInvalid);
		o.addProperty("modifiableCategory", modifiableCategory.name());
		o.addProperty("category", category.name());
		o.addProperty("echoPattern", echoPattern.name());
		o.addProperty("shape", shape.name());
		o.addProperty("orientation", orientation.name());
		o.addProperty("margin", margin.name());
		o.addProperty("lesionBoundary", lesionBoundary.name());
		o.addProperty("acousticPosterior", acousticPosterior.name());
		o.add("surroundingTissue", names(surroundingTissue));
		o.add("associatedFeature", names(associatedFeature));
		o.addProperty("calcifications", calcifications.name());
		o.addProperty("lymphNodes", lymphNodes.name());
		o.addProperty("vascularity", vascularity.name());
		o.addProperty("comment", segmentComment);
		o.addProperty("malignancy", malignancy);
		JsonObject f = new JsonObject();
		BooleanProperty[] props = flags();
		for(int i = 0; i < props.length; i++)
		{
			f.addProperty(FLAG_KEYS[i], props[i].get());
		}
		o.add("flags", f);
		return true;
	}

	@Override
	public boolean loadJson(JsonObject o)
	{
		return load(o, false);
	}

	/**
	 * The layout of reports written before 2022-09-16: same keys, but categories stored as the
	 * BI-RADS number (0-6, where 4 has no subdivision and reads as 4A).
	 */
	@Override
	public boolean loadJson_legacy(JsonObject o)
	{
		return load(o, true);
	}

	private boolean load(JsonObject o, boolean legacy)
	{
		if(o == null)
		{
			return false;
		}
		try
		{
			anatomicalPlane = readEnum(o.get("anatomicalPlane"), AnatomicalPlane.class, AnatomicalPlane.AXIAL);
			rawSize = new SimpleStringProperty(readString(o, "rawSize"));
			size = new SimpleStringProperty(readString(o, "size"));
			nature = readEnum(o.get("nature"), Nature.class, Nature.MASS);
			rawPosition = new SimpleStringProperty(readString(o, "rawPosition"));
			position = new SimpleStringProperty(readString(o, "position"));
			positionInvalid = o.has("positionInvalid") && o.get("positionInvalid").getAsBoolean();
			modifiableCategory = readCategory(o, "modifiableCategory", legacy);
			category = readCategory(o, "category", legacy);
			echoPattern = readEnum(o.get("echoPattern"), EchoPattern.class, EchoPattern.EMPTY);
			shape = readEnum(o.get("shape"), Shape.class, Shape.EMPTY);
			orientation = readEnum(o.get("orientation"), Orientation.class, Orientation.EMPTY);
			margin = readEnum(o.get("margin"), Margin.class, Margin.EMPTY);
			lesionBoundary = readEnum(o.get("lesionBoundary"), LesionBoundary.class, LesionBoundary.EMPTY);
			acousticPosterior = readEnum(o.get("acousticPosterior"), AcousticPosterior.class, AcousticPosterior.EMPTY);
			surroundingTissue = normalized(readSet(o, "surroundingTissue", SurroundingTissue.class), SurroundingTissue.EMPTY);
			associatedFeature = normalized(readSet(o, "associatedFeature", AssociatedFeature.class), AssociatedFeature.EMPTY);
			calcifications = readEnum(o.get("calcifications"), Calcification.class, Calcification.EMPTY);
			lymphNodes = readEnum(o.get("lymphNodes"), LymphNode.class, LymphNode.EMPTY);
			vascularity = readEnum(o.get("vascularity"), Vascularity.class, Vascularity.EMPTY);
			segmentComment = readString(o, "comment");
			malignancy = o.has("malignancy") ? o.get("malignancy").getAsDouble() : 0.0;
			JsonObject f = o.has("flags") && o.get("flags").isJsonObject() ? o.getAsJsonObject("flags") : new JsonObject();
			BooleanProperty[] props = flags();
			for(int i = 0; i < props.length; i++)
			{
				props[i].set(f.has(FLAG_KEYS[i]) && f.get(FLAG_KEYS[i]).getAsBoolean());
			}
			return true;
		}
		catch(RuntimeException e)
		{
			return false;
		}
	}

	private static <E extends Enum<E>> JsonArray names(EnumSet<E> set)
	{
		JsonArray a = new JsonArray();
		set.forEach(e -> a.add(e.name()));
		return a;
	}

	private static String readString(JsonObject o, String key)
	{
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	/** By constant name, else by label; a number is taken as the ordinal. */
	private static <E extends Enum<E>> E readEnum(JsonElement e, Class<E> type, E fallback)
	{
		if(e == null || !e.isJsonPrimitive())
		{
			return fallback;
		}
		E[] values = type.getEnumConstants();
		if(e.getAsJsonPrimitive().isNumber())
		{
			int i = e.getAsInt();
			return i >= 0 && i < values.length ? values[i] : fallback;
		}
		String s = e.getAsString().trim();
		for(E v : values)
		{
			if(v.name().equalsIgnoreCase(s) || v.toString().equalsIgnoreCase(s))
			{
				return v;
			}
		}
		return fallback;
	}

	private static Category readCategory(JsonObject o, String key, boolean legacy)
	{
		JsonElement e = o.get(key);
		if(legacy && e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber())
		{
			switch(e.getAsInt())
			{
				case 1: return Category.C1;
				case 2: return Category.C2;
				case 3: return Category.C3;
				case 4: return Category.C4A;
				case 5: return Category.C5;
				case 6: return Category.C6;
				default: return Category.C0;
			}
		}
		return readEnum(o.get(key), Category.class, Category.C0);
	}

	private static <E extends Enum<E>> EnumSet<E> readSet(JsonObject o, String key, Class<E> type)
	{
		EnumSet<E> set = EnumSet.noneOf(type);
		JsonElement e = o.get(key);
		if(e != null && e.isJsonArray())
		{
			for(JsonElement item : e.getAsJsonArray())
			{
				E v = readEnum(item, type, null);
				if(v != null)
				{
					set.add(v);
				}
			}
		}
		return set;
	}
}
