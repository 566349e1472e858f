/*
 * Keeps a JavaFX polygon outline on a pane in step with a list of its vertices in source
 * coordinates. resetSorc converts the displayed points to source points through a viewport, and
 * resetDest rebuilds the displayed points from them, so resetDest is what makes the outline follow
 * a viewport change. attach, reattach and detach move the polygon between panes, tracking the
 * current one in opn.
 */
package mview.plugin.mod;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;

import mdcpk.cmn.Enums;
import mdcpk.cmn.Viewport;
import mdcpk.geom.Point;

public class AmPolygon 
{
  private final Polygon               polyg = new Polygon(); 
  /**
   * Vertices in source coordinates, rebuilt by resetSorc and read back by resetDest.
   */
  private final List<Point>           spts = new ArrayList<>();

  private Color                       color;
  private double                      lineWidth;
  private Color                       fillColor;
  private Pane                        opn;

  public AmPolygon()
  {
    this.opn = null;
    this.color = Color.CYAN;
    this.lineWidth = 2.0;
    this.fillColor = null;

    this.polyg.setStrokeWidth(this.lineWidth);
    this.polyg.setStroke(this.color);
    this.polyg.setFill(this.fillColor);
  }

    public void setType(Enums.Category type)
    {

    }

  public double getLineWidth()
  {
    return this.lineWidth;
  }

  public void setLineWidth(double width) 
  {
    this.lineWidth = width;

    this.polyg.setStrokeWidth(this.lineWidth);
  }

  public Color getColor()
  {
    return this.color;
  }

  public void setColor(Color c) 
  {
    this.color = c;
    this.polyg.setStroke(this.color);
    }
  
  public List<Point> getSorcPoints()
  {
      return this.spts;
  }
  
  public void setSorcData(List<Point> pts)
  {
      spts.clear();
      spts.addAll(pts);
  }

  public void attach(Pane opn, List<Double> ps)
  {
    // Moving to a different pane first removes the polygon from the old one.
    if (opn != this.opn && this.opn != null)
    {
      this.detach();
    }

    this.opn = opn;
    this.polyg.setStrokeWidth(this.lineWidth);
    this.polyg.setStroke(this.color);
    this.polyg.setFill(this.fillColor);
    // Points are appended as flat x, y pairs after any the polygon already holds.
    this.polyg.getPoints().addAll(ps);

    if (opn.getChildren().contains(this.polyg) == false)
    {
      opn.getChildren().add(this.polyg);
    }
  }

  public void reattach(Pane opn)
  {
    if (opn != this.opn && this.opn != null)
    {
      this.detach();
    }

    if (opn.getChildren().contains(polyg) == false)
    {
        this.opn = opn;
        opn.getChildren().add(polyg);
    }
  }

  public void detach()
  {
    // Needs a prior attach or reattach, since it uses the stored pane.
    this.opn.getChildren().remove(this.polyg);
  }

  public void show()
  {
    this.polyg.setVisible(true);
  }

  public void hide()
  {
    this.polyg.setVisible(false);
  }

  public boolean isVisible()
  {
    return this.polyg.isVisible();
  }

  public void resetSorc(Viewport vp)
  {
      spts.clear();
      
      // polygon points are stored as flat x, y pairs
      int cnt = this.polyg.getPoints().size();
      // The body advances i a second time, so each pass consumes one pair. For [10, 20, 30, 40],
      // cnt is 4, the passes read (10, 20) and then (30, 40), and i ends at 4.
      for (int i=0; i<cnt-1; i++)
      {
          double dx = this.polyg.getPoints().get(i);
          double dy = this.polyg.getPoints().get(++i);
          // Uses a rotation count of 0, the same value resetDest passes, so the two conversions
          // stay paired.
          Point pt = vp.dst2src(dx, dy, 0);
          this.spts.add(pt);
      }
  }

  public void resetDest(Viewport vp)
  {
      // Replaces every displayed point with the stored source vertices mapped through the
      // viewport.
      this.polyg.getPoints().clear();
      for (Point spt : spts)
      {
          Point dpt = vp.src2dst(spt.x, spt.y, 0);
          this.polyg.getPoints().add(dpt.x);
          this.polyg.getPoints().add(dpt.y);
      }
  }

  public void setFill(Color c)
  {
    this.fillColor = c;
    this.polyg.setFill(this.fillColor);  
  }
}
