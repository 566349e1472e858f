// Replacement for the absent mdcpk library: a coloured BI-RADS category badge.
package mdcpk.rpt;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import mdcpk.cmn.Config;
import mdcpk.cmn.Enums.Category;

/** Invisible when there is no category (C0). */
public class ShapeCategory extends StackPane
{
	public final ObjectProperty<Pos> textAlignment = new SimpleObjectProperty<>(Pos.CENTER);

	private final Category category;
	private final Rectangle badge = new Rectangle(34, 20);
	private final Text label = new Text();

	public ShapeCategory(Category category)
	{
		this(category, null);
	}

	/**
	 * The category of an AI malignancy score (0..1) after the configured thresholds
	 * {@code bus/diagnosis/birads/C5|C4C|C4B|C4A}; a score at or below C4A gives no category.
	 * With showScore the score is written under the category.
	 */
	public ShapeCategory(double malignancy, boolean showScore)
	{
		this(categoryOf(malignancy), showScore && malignancy > 0 ? String.format("%.1f%%", malignancy * 100) : null);
	}

	private ShapeCategory(Category category, String score)
	{
		this.category = category == null ? Category.C0 : category;
		badge.setArcWidth(8);
		badge.setArcHeight(8);
		Color fill = this.category.getColor();
		badge.setFill(fill == null ? Color.TRANSPARENT : fill);
		badge.setStroke(Color.DIMGRAY);
		label.setFill(this.category.ordinal() >= Category.C4B.ordinal() ? Color.WHITE : Color.BLACK);
		label.setText(score == null ? getCommonText() : getCommonText() + "\n" + score);
		label.setFont(Font.font(null, FontWeight.BOLD, score == null ? 12 : 10));
		if(score != null)
		{
			badge.setHeight(30);
			badge.setWidth(44);
		}
		getChildren().addAll(badge, label);
		textAlignment.addListener((obs, oldV, pos) -> setAlignment(label, pos));
		setAlignment(label, textAlignment.get());
		setVisible(this.category != Category.C0);
		setIsSelected(false);
	}

	private static Category categoryOf(double malignancy)
	{
		Config cfg = Config.getInstance();
		if(malignancy > cfg.getDouble("bus/diagnosis/birads/C5", 0.95))
		{
			return Category.C5;
		}
		if(malignancy > cfg.getDouble("bus/diagnosis/birads/C4C", 0.5))
		{
			return Category.C4C;
		}
		if(malignancy > cfg.getDouble("bus/diagnosis/birads/C4B", 0.1))
		{
			return Category.C4B;
		}
		if(malignancy > cfg.getDouble("bus/diagnosis/birads/C4A", 0.02))
		{
			return Category.C4A;
		}
		return Category.C0;
	}

	/** The category label, e.g. "4A"; "" for none. */
	public String getCommonText()
	{
		return category.toString();
	}

	/** A selected badge gets a thick outline. */
	public void setIsSelected(boolean selected)
	{
		badge.setStrokeWidth(selected ? 2.5 : 0.5);
	}
}
