/*
 * A text annotation built on a JavaFX Label placed on a Pane, coloured through an inline CSS
 * text-fill style. Font family, weight and size are kept in fields, and each setter rebuilds the
 * Font from all three. Dragging follows the same select-then-move pattern as the rectangle: select
 * stores the press offset and move applies it. A source-space point converts to and from the
 * label's layout position through a Viewport. When scaling is enabled, the label is also scaled by
 * the zoom factor.
 */
package mview.plugin.mod;

import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.transform.Scale;

import mdcpk.cmn.Viewport;
import mdcpk.geom.Point;
import mdcpk.geom.Rectangle;

/**
 * 文字。
 */
public class AmText
{
	private final Label lbl = new Label();
	private String fontFamily = "Arial";
	private FontWeight fontWeight = FontWeight.BOLD;
	private double txSize = 15;
	private Color color = Color.YELLOW;

	private boolean bSel = false;
	private double moveOffsX = 0.0;
	private double moveOffsY = 0.0;

	private Pane opn = null;
	private boolean bAttach = false;

	/**
	 * When true, attach and resetDestCoordinates apply a Scale transform to the label.
	 */
	private boolean bScaling = false;
	private double sx = 0.0;
	private double sy = 0.0;

	public AmText()
	{
		// Builds a six-digit hex colour from the 0..1 channels, so yellow becomes ffff00.
		String scolor = String.format("%02x%02x%02x",
				(int)(color.getRed() * 255), (int)(color.getGreen() * 255), (int)(color.getBlue() * 255));
		lbl.setStyle("-fx-background-color: transparent; -fx-text-fill: #" + scolor + ";");
		lbl.setFont(Font.font(fontFamily, fontWeight, txSize));
	}

	public String getFontFamily()
	{
		return fontFamily;
	}

	public void setFontFamily(String family)
	{
		this.fontFamily = family;
		this.lbl.setFont(Font.font(fontFamily, fontWeight, txSize));
	}

	public FontWeight getFontWeight()
	{
		return fontWeight;
	}

	public void setFontWeight(FontWeight fw)
	{
		this.fontWeight = fw;
		this.lbl.setFont(Font.font(fontFamily, fontWeight, txSize));
	}

	public double getTextSize()
	{
		return txSize;
	}

	public void setTextSize(double size)
	{
		this.txSize = size;
		this.lbl.setFont(Font.font(fontFamily, fontWeight, txSize));
	}

	public Color getColor()
	{
		return color;
	}

	public void setColor(Color c)
	{
		color = c;
		// Color.toString yields "0x" followed by eight hex digits of red, green, blue and alpha.
		// Dropping the prefix leaves an #rrggbbaa CSS colour, for example 00ffffff for cyan.
		String scolor = color.toString().toLowerCase();
		scolor = scolor.substring(2);
		lbl.setStyle("-fx-background-color: transparent; -fx-text-fill: #" + scolor + ";");
	}

	public String getText()
	{
		return lbl.getText();
	}

	public void setText(String text)
	{
		lbl.setText(text);
	}

	public void setScaling(boolean b)
	{
		this.bScaling = b;
	}

	public Point getSorcPt()
	{
		return new Point(sx, sy);
	}

	public void setSourceData(String text, double x, double y)
	{
		this.lbl.setText(text);
		this.sx = x;
		this.sy = y;
	}

	public void setPosition(double x, double y)
	{
		lbl.setLayoutX(x);
		lbl.setLayoutY(y);
	}

	public void attach(Pane opn, String text, double x, double y, double zoom)
	{
		this.opn = opn;

		lbl.setText(text);
		opn.getChildren().add(lbl);
		lbl.setLayoutX(x);
		lbl.setLayoutY(y);

		if (bScaling)
		{
			// A zero pivot makes the label grow from its layout origin.
			Scale scale = new Scale(zoom, zoom);
			scale.setPivotX(0);
			scale.setPivotY(0);
			lbl.getTransforms().add(scale);
		}

		bAttach = true;
	}

	public void reattach(Pane opn)
	{
		this.opn = opn;

		if (!bAttach)
		{
			opn.getChildren().add(lbl);
		}

		bAttach = true;
	}

	public void detach()
	{
		if (bAttach)
		{
			opn.getChildren().remove(lbl);
		}

		bAttach = false;
	}

	public void move(double x, double y)
	{
		// Uses the offsets stored by the last successful select; they stay zero until one
		// succeeds.
		lbl.setLayoutX(x - moveOffsX);
		lbl.setLayoutY(y - moveOffsY);
	}

	public boolean select(double x, double y)
	{
		bSel = false;

		if (!bAttach)
			return false;

		// The hit area is the label's current layout position and its laid-out width and height.
		double dx = lbl.getLayoutX();
		double dy = lbl.getLayoutY();
		double dw = lbl.getWidth();
		double dh = lbl.getHeight();

		Rectangle rc = new Rectangle(dx, dy, dw, dh);
		if (rc.ptInRc(x, y))
		{
			moveOffsX = x - dx;
			moveOffsY = y - dy;
			bSel = true;
		}

		return bSel;
	}

	public void show()
	{
		lbl.setVisible(true);
	}

	public void hide()
	{
		lbl.setVisible(false);
	}

	public boolean isVisible()
	{
		return lbl.isVisible();
	}

	public void deselect()
	{
		if (lbl.getText().isEmpty())
		{
		}

		bSel = false;
	}

	/**
	 * Stores the label's current layout position as the source point.
	 */
	public void resetSorc(Viewport vp)
	{
		double x = lbl.getLayoutX();
		double y = lbl.getLayoutY();

		Point s = vp.dst2src(x, y, 0);
		sx = s.x;
		sy = s.y;
	}

	public void resetDestCoordinates(Viewport vp)
	{
		Point d = vp.src2dst(sx, sy, 0);

		lbl.setLayoutX(d.x);
		lbl.setLayoutY(d.y);

		if (bScaling)
		{
			// Existing transforms are cleared first so that only the current zoom rate applies.
			lbl.getTransforms().clear();
			double z = vp.getZoomRate();
			Scale scale = new Scale(z, z);
			lbl.getTransforms().add(scale);
		}
	}
}
