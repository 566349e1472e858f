/*
 * A rectangle annotation drawn on a JavaFX Pane, with eight square grab handles and an AmText info
 * label. Its box is kept in display coordinates (rcx, rcy, rcw, rch), mirrored into the JavaFX
 * Rectangle, and separately as source-space corners converted through a Viewport. Mouse
 * interaction runs select(x, y) first, which records either a grabbed handle or a drag offset.
 * Then move(x, y) resizes or translates the box, and deselect() clears that state. attach,
 * reattach and detach add or remove the nodes on the stored pane, guarded by bAttach so nodes are
 * not added or removed twice.
 */
package mview.plugin.mod;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.FontWeight;

import mdcpk.cmn.Viewport;
import mdcpk.geom.Point;

/**
 * 矩形。
 */
public class AmRect
{
	/**
	 * Side length of each square handle; handles are centred on their anchor points by subtracting
	 * half of it.
	 */
	private final double handleWidth = 10.0;
	private final AmText amInfo = new AmText();
	private final Rectangle rect = new Rectangle();
	/**
	 * Eight handles, indexed clockwise from the top-left corner: 0 top-left, 1 top-middle, 2
	 * top-right, 3 right-middle, 4 bottom-right, 5 bottom-middle, 6 bottom-left, 7 left-middle.
	 */
	private final List<Rectangle> hdpts = new ArrayList<>();

	private Color color = Color.CYAN;
	private Color fill = null;
	private double lineWidth = 1.0;

	private boolean selected = false;
	private boolean showInfo = false;

	private double rcx = 0.0;
	private double rcy = 0.0;
	private double rcw = 0.0;
	private double rch = 0.0;
	/**
	 * Index of the handle grabbed by select, or -1 when the body was grabbed or nothing was.
	 */
	private int hdSel = -1;
	private boolean bShowHdpts = false;
	/**
	 * Distance from the box origin to the press point, set by select so that moving keeps the grab
	 * point under the cursor.
	 */
	private double moveOffsX = 0.0;
	private double moveOffsY = 0.0;

	private Pane opn = null;
	private boolean bAttach = false;

	/**
	 * Source-space top-left (sx1, sy1) and bottom-right (sx2, sy2) corners, kept in step with the
	 * display box by the two reset methods.
	 */
	private double sx1 = 0.0;
	private double sy1 = 0.0;
	private double sx2 = 0.0;
	private double sy2 = 0.0;

	public AmRect()
	{
		for (int i=0; i<8; i++)
		{
			Rectangle hdpt = new Rectangle();
			hdpt.setWidth(handleWidth);
			hdpt.setHeight(handleWidth);
			hdpts.add(hdpt);
		}
		amInfo.setColor(color);
		amInfo.setFontFamily("Arial");
		amInfo.setFontWeight(FontWeight.BOLD);
		amInfo.setTextSize(11);
	}

	public double getLineWidth()
	{
		return lineWidth;
	}

	public void setLineWidth(double width)
	{
		lineWidth = width;
		rect.setStrokeWidth(lineWidth);

		if (bShowHdpts)
		{
			for (Rectangle rc : hdpts)
			{
				// Handles keep a one-pixel stroke whatever the box line width.
				rc.setStrokeWidth(1.0);
			}
		}
	}

	public Color getColor()
	{
		return color;
	}

	public void setColor(Color c)
	{
		color = c;
		rect.setStroke(c);
		// Only the node's fill is cleared; the stored fill is left as is, so a later attach
		// reapplies it.
		rect.setFill(null);

		for (Rectangle rc : hdpts)
		{
			rc.setStroke(c);
			rc.setFill(null);
		}

		amInfo.setColor(c);
	}

	public double getX()
	{
		return rcx;
	}

	public double getY()
	{
		return rcy;
	}

	public double getW()
	{
		return rcw;
	}

	public double getH()
	{
		return rch;
	}

	public mdcpk.geom.Rectangle getRc()
	{
		// Returns a new geometry object on each call, so changing it does not move this box.
		return new mdcpk.geom.Rectangle(rcx, rcy, rcw, rch);
	}

	public void setRectangle(mdcpk.geom.Rectangle rc)
	{
		rcx = rc.x;
		rcy = rc.y;
		rcw = rc.w;
		rch = rc.h;

		rect.setX(rcx);
		rect.setY(rcy);
		rect.setWidth(rcw);
		rect.setHeight(rch);

		updateHdpts();
	}

	/**
	 * Places each handle centred on its corner or edge midpoint. For x=10, y=10, w=20, h=20,
	 * handle 0 lands at (5,5), handle 1 at (15,5) and handle 4 at (25,25). The info label sits
	 * inside the bottom-left corner, raised by its text size.
	 */
	protected void updateHdpts()
	{
		double x = rect.getX();
		double y = rect.getY();
		double w = rect.getWidth();
		double h = rect.getHeight();
		hdpts.get(0).setX(x - (handleWidth / 2.0));
		hdpts.get(0).setY(y - (handleWidth / 2.0));
		hdpts.get(1).setX((x + (w / 2.0)) - (handleWidth / 2.0));
		hdpts.get(1).setY(y - (handleWidth / 2.0));
		hdpts.get(2).setX((x + w) - (handleWidth / 2.0));
		hdpts.get(2).setY(y - (handleWidth / 2.0));
		hdpts.get(3).setX((x + w) - (handleWidth / 2.0));
		hdpts.get(3).setY((y + (h / 2.0)) - (handleWidth / 2.0));
		hdpts.get(4).setX((x + w) - (handleWidth / 2.0));
		hdpts.get(4).setY((y + h) - (handleWidth / 2.0));
		hdpts.get(5).setX((x + (w / 2.0)) - (handleWidth / 2.0));
		hdpts.get(5).setY((y + h) - (handleWidth / 2.0));
		hdpts.get(6).setX(x - (handleWidth / 2.0));
		hdpts.get(6).setY((y + h) - (handleWidth / 2.0));
		hdpts.get(7).setX(x - (handleWidth / 2.0));
		hdpts.get(7).setY((y + (h / 2.0)) - (handleWidth / 2.0));

		amInfo.setPosition(x + (handleWidth / 2.0), (y + h) - (handleWidth / 2.0) - amInfo.getTextSize());
	}

	public int getSelectedHandleId()
	{
		return hdSel;
	}

	public boolean getShowHandlePoints()
	{
		return bShowHdpts;
	}

	public void setShowHandlePoints(boolean bShow)
	{
		this.bShowHdpts = bShow;
	}

	public Point getSourceLtPt()
	{
		return new Point(sx1, sy1);
	}

	public Point getSourceRbPt()
	{
		return new Point(sx2, sy2);
	}

	public void setSourceData(double x1, double y1, double x2, double y2)
	{
		sx1 = x1;
		sy1 = y1;
		sx2 = x2;
		sy2 = y2;
	}

	public boolean isShowInfo()
	{
		return showInfo;
	}

	public void setShowInfo(boolean showInfo)
	{
		this.showInfo = showInfo;
	}

	public void setInfoText(String text)
	{
		amInfo.setText(text);
	}

	/**
	 * The label is first placed beyond the bottom-right corner, but updateHdpts below moves it to
	 * the bottom-left. The box is added after the handles, so it is drawn above them.
	 */
	public void attach(Pane opn, double x, double y, double w, double h)
	{
		this.opn = opn;

		rcx = x;
		rcy = y;
		rcw = w;
		rch = h;

		for (Rectangle hdpt : hdpts)
		{
			hdpt.setStrokeWidth(1.0);
			hdpt.setStroke(color);
			hdpt.setFill(null);
			hdpt.setWidth(handleWidth);
			hdpt.setHeight(handleWidth);
			opn.getChildren().add(hdpt);
			hdpt.setVisible(bShowHdpts && selected);
		}

		amInfo.attach(opn, amInfo.getText(), x + w + 5.0, y + h + 5.0, 0);
		if (showInfo)
			amInfo.show();
		else
			amInfo.hide();

		rect.setX(x);
		rect.setY(y);
		rect.setWidth(w);
		rect.setHeight(h);
		rect.setStrokeWidth(lineWidth);
		rect.setStroke(color);
		rect.setFill(fill);

		updateHdpts();

		opn.getChildren().add(rect);

		bAttach = true;
	}

	/**
	 * Adds the existing nodes only when not attached and does not reapply geometry or style, which
	 * is why it needs a prior attach.
	 */
	public void reattach(Pane opn)
	{
		this.opn = opn;

		if (!bAttach)
		{
			opn.getChildren().add(rect);

			for (Rectangle hdpt : hdpts)
			{
				opn.getChildren().add(hdpt);
				hdpt.setVisible(bShowHdpts && selected);
			}

			amInfo.reattach(opn);
			if (showInfo)
				amInfo.show();
			else
				amInfo.hide();
		}

		bAttach = true;
	}

	public void detach()
	{
		if (bAttach)
		{
			opn.getChildren().remove(rect);

			for (Rectangle hdpt : hdpts)
			{
				opn.getChildren().remove(hdpt);
			}

			amInfo.detach();
		}

		bAttach = false;
	}

	/**
	 * When a handle is held, only the edges tied to that handle follow the point. Comparisons use
	 * the box as it was before this call. If the point crosses the opposite edge, the edges swap
	 * and hdSel switches to the mirrored handle, so the drag carries on. For example, holding
	 * handle 4 on (10,10,20,20) and moving to (5,40) gives l=5, r=30, t=10, b=40, so the box
	 * becomes (5,10,25,30) and handle 6 is now held. Without a handle the whole box moves by the
	 * stored offset.
	 */
	public void move(double x, double y)
	{
		if (hdSel > -1)
		{
			double l = rect.getX();
			double t = rect.getY();
			double r = rect.getX() + rect.getWidth();
			double b = rect.getY() + rect.getHeight();

			if (hdSel == 0)
			{
				if ((x > (rcx + rcw)) && (y > (rcy + rch)))
				{
					r = x;
					b = y;
					hdSel = 4;
				}
				else
				{
					// For handle 0 the crossing tests use >=, while the other handles use strict
					// comparisons.
					if (x >= (rcx + rcw))
					{
						r = x;
						hdSel = 2;
					}
					else
						l = x;

					if (y >= (rcy + rch))
					{
						b = y;
						hdSel = 6;
					}
					else
						t = y;
				}
			}
			else if (hdSel == 1)
			{
				if (y > (rcy + rch))
				{
					b = y;
					hdSel = 5;
				}
				else
					t = y;
			}
			else if (hdSel == 2)
			{
				if ((x < rcx) && (y > (rcy + rch)))
				{
					l = x;
					b = y;
					hdSel = 6;
				}
				else
				{
					if (x < rcx)
					{
						l = x;
						hdSel = 0;
					}
					else
						r = x;

					if (y > (rcy + rch))
					{
						b = y;
						hdSel = 4;
					}
					else
						t = y;
				}
			}
			else if (hdSel == 3)
			{
				if (x < rcx)
				{
					l = x;
					hdSel = 7;
				}
				else
					r = x;
			}
			else if (hdSel == 4)
			{
				if ((x < rcx) && (y < rcy))
				{
					l = x;
					t = y;
					hdSel = 0;
				}
				else
				{
					if (x < rcx)
					{
						l = x;
						hdSel = 6;
					}
					else
						r = x;

					if (y < rcy)
					{
						t = y;
						hdSel = 2;
					}
					else
						b = y;
				}
			}
			else if (hdSel == 5)
			{
				if (y < rcy)
				{
					t = y;
					hdSel = 1;
				}
				else
					b = y;
			}
			else if (hdSel == 6)
			{
				if ((x > (rcx + rcw)) && (y < rcy))
				{
					r = x;
					t = y;
					hdSel = 2;
				}
				else
				{
					if (x > (rcx + rcw))
					{
						r = x;
						hdSel = 4;
					}
					else
						l = x;

					if (y < rcy)
					{
						t = y;
						hdSel = 0;
					}
					else
						b = y;
				}
			}
			else if (hdSel == 7)
			{
				if (x > (rcx + rcw))
				{
					r = x;
					hdSel = 3;
				}
				else
					l = x;
			}

			rcx = l;
			rcy = t;
			// Taking absolute values keeps width and height non-negative after the edges swap.
			rcw = Math.abs(r - l);
			rch = Math.abs(b - t);

			rect.setX(rcx);
			rect.setY(rcy);
			rect.setWidth(rcw);
			rect.setHeight(rch);
			updateHdpts();
		}
		else
		{
			rcx = x - moveOffsX;
			rcy = y - moveOffsY;

			rect.setX(rcx);
			rect.setY(rcy);
			updateHdpts();
		}
	}

	public void show()
	{
		rect.setVisible(true);

		for (Rectangle hdpt : hdpts)
		{
			hdpt.setVisible(bShowHdpts && selected);
		}

		if (showInfo)
			amInfo.show();
		else
			amInfo.hide();
	}

	public void hide()
	{
		rect.setVisible(false);

		for (Rectangle hdpt : hdpts)
		{
			hdpt.setVisible(false);
		}

		amInfo.hide();
	}

	/**
	 * Handles are tested before the body, in list order, so a press on a handle resizes instead of
	 * moving, and the first matching handle wins. The drag offset is updated only on a body hit. A
	 * detached box always returns false with hdSel reset.
	 */
	public boolean select(double x, double y)
	{
		hdSel = -1;

		if (!bAttach)
			return false;

		boolean b = false;
		int n = 0;

		for (Rectangle hdpt : hdpts)
		{
			if ((x >= hdpt.getX()) && (y >= hdpt.getY()) &&
				(x <= (hdpt.getX() + hdpt.getWidth())) && (y <= (hdpt.getY() + hdpt.getHeight())))
			{
				hdSel = n;
				break;
			}

			n++;
		}

		if (hdSel > -1)
		{
			b = true;
		}
		else
		{
			if ((x >= rcx) && (x <= (rcx + rcw)) &&
					(y >= rcy) && (y <= (rcy + rch)))
			{
				moveOffsX = x - rcx;
				moveOffsY = y - rcy;
				b = true;
			}
		}

		selected = b;

		if (selected)
		{
			// Handles are shown here only when selection succeeds and handle display is enabled.
			for (Rectangle hdpt : hdpts)
			{
				hdpt.setVisible(bShowHdpts);
			}
		}

		return b;
	}

	public void deselect()
	{
		hdSel = -1;
		moveOffsX = 0.0;
		moveOffsY = 0.0;
		selected = false;

		for (Rectangle hdpt : hdpts)
		{
			hdpt.setVisible(false);
		}
	}

	/**
	 * Converts the top-left and bottom-right display corners to source space.
	 */
	public void resetSourceCoordinates(Viewport vp)
	{
		Point s1 = vp.dst2src(rcx, rcy, 0);
		Point s2 = vp.dst2src(rcx + rcw, rcy + rch, 0);

		sx1 = s1.x;
		sy1 = s1.y;
		sx2 = s2.x;
		sy2 = s2.y;
	}

	/**
	 * Width and height are taken as the difference of the converted corners, so they follow the
	 * source corner order.
	 */
	public void resetDestCoordinates(Viewport vp)
	{
		Point d1 = vp.src2dst(sx1, sy1, 0);
		Point d2 = vp.src2dst(sx2, sy2, 0);

		rcx = d1.x;
		rcy = d1.y;
		rcw = d2.x - d1.x;
		rch = d2.y - d1.y;

		rect.setX(rcx);
		rect.setY(rcy);
		rect.setWidth(rcw);
		rect.setHeight(rch);
		updateHdpts();
	}

	public void setFill(Color c)
	{
		fill = c;
		rect.setFill(c);
	}
}
