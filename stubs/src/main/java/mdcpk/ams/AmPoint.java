// Replacement for the absent mdcpk library: the JavaFX handle drawn at an end of an annotation line.
package mdcpk.ams;

import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.transform.Rotate;

public class AmPoint
{
	/** Half size of the handle in pane units. */
	private static final double SIZE = 5;

	private AmGlobal.AM_POINT_STYLE style = AmGlobal.AM_POINT_STYLE.RECT;
	private Color color = Color.YELLOW;
	private Shape node;
	private Pane pane;
	private final Rotate rotation = new Rotate(0, 0, 0);
	private double x;
	private double y;
	private boolean selected;

	public AmGlobal.AM_POINT_STYLE getPointStyle()
	{
		return style;
	}

	public void setPointStyle(AmGlobal.AM_POINT_STYLE style)
	{
		this.style = style;
		if(node != null)
		{
			Pane p = pane;
			detach();
			build();
			if(p != null)
			{
				reattach(p);
			}
		}
	}

	public void setColor(Color c)
	{
		color = c;
		if(node != null)
		{
			paint();
		}
	}

	/** Creates the handle at (x, y) and adds it to the pane. */
	public void attach(Pane pane, AmGlobal.AM_POINT_STYLE style, double x, double y, Color c)
	{
		detach();
		this.style = style;
		this.color = c;
		this.x = x;
		this.y = y;
		build();
		reattach(pane);
	}

	/** Moves the handle to another pane; builds it there at its point when it has none yet. */
	public void reattach(Pane pane)
	{
		if(node == null)
		{
			build();
		}
		if(this.pane != null)
		{
			this.pane.getChildren().remove(node);
		}
		this.pane = pane;
		if(!pane.getChildren().contains(node))
		{
			pane.getChildren().add(node);
		}
	}

	public void detach()
	{
		if(pane != null && node != null)
		{
			pane.getChildren().remove(node);
		}
		pane = null;
	}

	public void move(double x, double y)
	{
		this.x = x;
		this.y = y;
		if(node != null)
		{
			node.setLayoutX(x);
			node.setLayoutY(y);
		}
	}

	/** Turns the handle to deg degrees (clockwise on screen). */
	public void rotate(double deg)
	{
		rotation.setAngle(deg);
	}

	public void show()
	{
		if(node != null)
		{
			node.setVisible(true);
		}
	}

	public void hide()
	{
		if(node != null)
		{
			node.setVisible(false);
		}
	}

	/** Hit test around the handle's point; a hit selects it. */
	public boolean select(double px, double py)
	{
		if(node == null || pane == null || !node.isVisible())
		{
			return false;
		}
		selected = Math.hypot(px - x, py - y) <= SIZE + 2;
		return selected;
	}

	public void deselect()
	{
		selected = false;
	}

	/** Applies the selection highlight, or removes it. */
	public void updateSelection()
	{
		if(node != null)
		{
			node.setEffect(selected ? AmGlobal.getSelectionEffect() : null);
		}
	}

	private void build()
	{
		if(style == AmGlobal.AM_POINT_STYLE.BLACK_TRI)
		{
			// Tip at the origin pointing up; rotate(deg) turns it about the tip.
			node = new Polygon(0, 0, -SIZE, 2.5 * SIZE, SIZE, 2.5 * SIZE);
		}
		else
		{
			node = new Rectangle(-SIZE, -SIZE, 2 * SIZE, 2 * SIZE);
		}
		node.getTransforms().add(rotation);
		paint();
		move(x, y);
		updateSelection();
	}

	private void paint()
	{
		boolean filled = style == AmGlobal.AM_POINT_STYLE.BLACK_TRI;
		node.setFill(filled ? color : Color.TRANSPARENT);
		node.setStroke(color);
	}
}
