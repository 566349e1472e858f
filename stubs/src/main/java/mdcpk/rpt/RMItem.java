// Replacement for the absent mdcpk library: one node of the report item tree (text, container or diagram).
package mdcpk.rpt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.text.Font;

import mdcpk.cmn.DicomImage;

public class RMItem
{
	/** CONTEXT is a paragraph (with optional images), CONTAINER groups children, BREASTIMAGE is the diagram. */
	public enum Type { CONTEXT, CONTAINER, BREASTIMAGE }

	public final StringProperty text = new SimpleStringProperty("");
	public final ObjectProperty<Font> font = new SimpleObjectProperty<>();
	/** Left indent in steps of 5 points. */
	public final IntegerProperty indent = new SimpleIntegerProperty(0);
	public final StringProperty item_name = new SimpleStringProperty("");

	protected List<DicomImage> images = new ArrayList<>();

	private final Type type;
	private final List<RMItem> children = new ArrayList<>();

	public RMItem(Type type, String name)
	{
		this.type = type;
		item_name.set(name);
	}

	public Type getType()
	{
		return type;
	}

	public List<DicomImage> getImages()
	{
		return images;
	}

	public void addChild(RMItem child)
	{
		if(child != null)
		{
			children.add(child);
		}
	}

	public List<RMItem> getChildren()
	{
		return Collections.unmodifiableList(children);
	}
}
