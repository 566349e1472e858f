package mview.plugin.mod;

import com.google.gson.JsonObject;

import javafx.scene.effect.Effect;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;

import mdcpk.ams.AmGlobal;
import mdcpk.ams.AmPoint;
import mdcpk.ams.AnnotationSource;
import mdcpk.cmn.Viewport;
import mdcpk.geom.Point;

/**
 * Arrow annotation drawn as a JavaFX Line with a handle point at each end. Display coordinates
 * (x1..y2) and source coordinates (sx1..sy2) are kept separately and converted through a Viewport.
 */
public class AmArrow
{
    /**
     * Records which part the last select(x, y) hit; move acts on that part.
     */
    protected enum hitTest { none, startPoint, endPoint, line }

    /**
     * Offsets from the grab point to each end, set in select, so that dragging the line keeps its
     * length and angle.
     */
    protected  double offsetbase_x1 = 0;
    protected  double offsetbase_y1 = 0;
    protected  double offsetbase_x2 = 0;
    protected  double offsetbase_y2 = 0;

    private  Color                      color = Color.YELLOW;
    private  AmGlobal.AM_LINE_STYLE     lineStyle = AmGlobal.AM_LINE_STYLE.SOLID;
    private  double                     lineWidth = 1;

    private  boolean            selected = false;

    private  AmPoint            hdpt1 = new AmPoint();
    private  AmPoint            hdpt2 = new AmPoint();

    private  hitTest            hit = hitTest.none;
    private  Pane               opn = null;
    private  boolean            bAttach = false;

    private  String             strName = "";

    /**
     * flag for annotations imported from files
     */
    private  Boolean            fromIView = false;

    /**
     * source of annotation, USER_DRAWN by default
     */
    private  AnnotationSource   source = AnnotationSource.USER_DRAWN;

    private  double             textUnitScale = 1.0;
    private  double             pixelSpaceScale = 1.0;

    /**
     * Source coordinates; these are what toJson saves.
     */
    private  double             sx1 = 0;
    private  double             sy1 = 0;
    private  double             sx2 = 0;
    private  double             sy2 = 0;

    private  Line               line = new Line();

    /**
     * Display coordinates in the parent pane.
     */
    private  double             x1 = 0;
    private  double             y1 = 0;
    private  double             x2 = 0;
    private  double             y2 = 0;

    private  double             aspectRatio = 1.0;

    public AmArrow()
    {
        this.hdpt1 = new AmPoint();
        this.hdpt2 = new AmPoint();
        // Both handles start as triangles, which attach and move rotate to follow the line.
        this.hdpt1.setPointStyle(AmGlobal.AM_POINT_STYLE.BLACK_TRI);
        this.hdpt2.setPointStyle(AmGlobal.AM_POINT_STYLE.BLACK_TRI);

        this.setColor(color);
    }

    public AmGlobal.AM_SHAPE getShapeType()
    {
        return AmGlobal.AM_SHAPE.ARROW;
    }
    /**
     * return line style defined in AmGlobal.
     * @return AM_LINE_STYLE
     */
    public AmGlobal.AM_LINE_STYLE getLineStyle()
    {
        return lineStyle;
    }

    /**
     * define line style, see AmGlobal.
     * @param lnstyle     given line style
     */
    public void setLineStyle(AmGlobal.AM_LINE_STYLE lnstyle)
    {
        this.lineStyle = lnstyle;

        // The dash pattern is computed from the width at this moment, and setLineWidth does not
        // recompute it, so set the width before the style.
        if (this.lineStyle.equals(AmGlobal.AM_LINE_STYLE.SOLID) == true)
        {
            this.line.getStrokeDashArray( ).clear();
        }
        else
        {
            this.line.getStrokeDashArray( ).clear();
            this.line.getStrokeDashArray( )
                     .addAll(AmGlobal.getType2DashArray(this.lineStyle, this.lineWidth));
        }
    }

    /**
     * get line width
     * @return double   return line width
     */
    public double getLineWidth()
    {
        return this.lineWidth;
    }

    public void setLineWidth(double width)
    {
        this.lineWidth = width;

        this.line.setStrokeWidth(this.lineWidth);
    }

    /**
     * return line color
     * @return Color    return color object
     */
    public Color getColor()
    {
        return this.color;
    }

    /**
     * define line color
     * @param c  given color object
     */
    public void setColor(Color c)
    {
        this.color = c;
        this.line.setStroke(this.color);
        this.line.setFill(null);
        this.hdpt1.setColor(c);
        this.hdpt2.setColor(c);
    }

    /**
     * get line name
     * @return String       return line name
     */
    public String getName()
    {
        return this.strName;
    }

    /**
     * define line name
     * @param strName    given line name string
     */
    public void setName(String strName)
    {
        this.strName = strName;
    }

    /**
     * return flag about this arrow from iview or not
     * @return Boolean    return arrow is from iview or not.
     */
    public Boolean fromIView()
    {
        return this.fromIView;
    }

    /**
     * define if this arrow is from iview or not.
     * @param fromiview     set arrow is from iview or not.
     */
    public void setFromIView(Boolean fromiview)
    {
        // A null flag sets the source to USER_DRAWN but leaves fromIView null.
        this.fromIView = fromiview;
        
        // Update source based on fromIView flag
        if (fromiview != null && fromiview)
        {
            this.source = AnnotationSource.IVIEW_FILE;
        }
        else
        {
            this.source = AnnotationSource.USER_DRAWN;
        }
    }

    /**
     * get annotation source
     * @return AnnotationSource    the source of this annotation
     */
    public AnnotationSource getSource()
    {
        return this.source;
    }

    /**
     * set annotation source
     * @param source    the source to set
     */
    public void setSource(AnnotationSource source)
    {
        // fromIView is true only for IVIEW_FILE.
        this.source = source;
        // Keep fromIView in step with the source
        this.fromIView = (source == AnnotationSource.IVIEW_FILE);
    }

    /**
     * get first point of arrow
     * @return Point    return point object
     */
    public Point getPt1()
    {
        return new Point(x1, y1);
    }

    /**
     * get second point of arrow
     * @return Point    return point object
     */
    public Point getPt2()
    {
        return new Point(x2, y2);
    }

    /**
     * Display-space slope; for example, (0,0)-(2,4) gives 2. A vertical line divides by zero and
     * yields an infinite value or NaN.
     */
    public double getSlop()
    {
        return (this.y2-this.y1)/(this.x2-this.x1);
    }

    /**
     * atan2 gives -180..180 degrees; for example, (0,0)-(0,10) gives 90.
     */
    public double getDegree()
    {
        return Math.toDegrees(Math.atan2(this.y2-this.y1, this.x2-this.x1));
    }

    /**
     * return line distance
     * @return double   return distance value
     */
    public double getDistance()
    {
        // Display-space length; for example, (0,0)-(3,4) gives 5.
        return Math.sqrt(Math.pow(Math.abs(this.x2-this.x1),2) + 
                         Math.pow(Math.abs(this.y2-this.y1),2));
    }

    /**
     * calculate and return line distance.
     * @param psx   given pixel space value for X axis.
     * @param psy   given pixel space value for Y axis.
     * @return double   return distance value.
     */
    public double getDistance(double psx, double psy)
    {
        // Source-space length with each axis scaled by its pixel spacing. For example, an X
        // difference of 10 with psx 0.5 contributes 5.
        return Math.sqrt(Math.pow(Math.abs((this.sx2*psx)-(this.sx1*psx)),2) + 
                         Math.pow(Math.abs((this.sy2*psy)-(this.sy1*psy)),2));
    }

    /**
     * return source point of first point
     * @return Point    return point object
     */
    public Point getSorcPt1()
    {
        return new Point(this.sx1, this.sy1);
    }

    /**
     * return source point of second point
     * @return  Point   return point object
     */
    public Point getSorcPt2()
    {
        return new Point(this.sx2, this.sy2);
    }

    /**
     * set source points of line
     * @param x1    source point on X axis for first point
     * @param y1    source point on Y axis for first point
     * @param x2    source point on X axis for second point
     * @param y2    source point on Y axis for second point
     */
    public void setSorcData(double x1, double y1, double x2, double y2)
    {
        this.sx1 = x1;
        this.sy1 = y1;
        this.sx2 = x2;
        this.sy2 = y2;
    }

    /**
     * return nominal zoom rate when adopted
     * @return double   zoom rate
     */
    public double getZoomRate()
    {
        return this.textUnitScale;
    }

    /**
     * define nominal zoom rate
     * @param scaleMult     zoom rate
     */
    public void setZoomRate(double scaleMult)
    {
        this.textUnitScale = scaleMult;
    }

    public double getPixelSpaceScale()
    {
        return this.pixelSpaceScale;
    }

    public void setPixelSpaceScale(double pixelSpaceScale)
    {
        this.pixelSpaceScale = pixelSpaceScale;
    }

    public double getAspectRatio()
    {
        return this.aspectRatio;
    }

    public void setAspectRatio(double ratio)
    {
        this.aspectRatio = ratio;
    }

    /**
     * add new line object to node.
     * @param opn   parent node
     * @param x1    x1 axis value of control point.
     * @param y1    y1 axis value of control point.
     * @param x2    x2 axis value of control point.
     * @param y2    y2 axis value of control point.
     */
    public void attach(Pane opn, double x1, double y1, double x2, double y2)
    {
        // Each call builds a new Line, so the dash pattern is reapplied here from lineStyle.
        this.opn = opn;
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;

        // Handles are added before the line, so the line sits above them in the pane's child
        // order.
        this.hdpt1.attach(opn, hdpt1.getPointStyle(), x1, y1, this.color);
        this.hdpt2.attach(opn, hdpt2.getPointStyle(), x2, y2, this.color);

        this.line = new Line();
        this.line.setStrokeWidth(this.lineWidth);
        if (this.lineStyle.equals(AmGlobal.AM_LINE_STYLE.SOLID) == false)
        {
            this.line.getStrokeDashArray( )
                     .addAll(AmGlobal.getType2DashArray(this.lineStyle, this.lineWidth));
        }
        this.line.setStroke(this.color);
        this.line.setStartX(x1);
        this.line.setStartY(y1);
        this.line.setEndX(x2);
        this.line.setEndY(y2);
        opn.getChildren().add(line);

        // The two handles are turned 180 degrees apart, one on each side of the line direction.
        double deg = AmGlobal.slope2degree(x1, y1, x2, y2);
        if (this.hdpt1.getPointStyle() == AmGlobal.AM_POINT_STYLE.BLACK_TRI)
            this.hdpt1.rotate(deg-90);
        if (this.hdpt2.getPointStyle() == AmGlobal.AM_POINT_STYLE.BLACK_TRI)
            this.hdpt2.rotate(deg+90);

        this.bAttach = true;
    }

    /**
     * define the point1 style of Arrow
     * @param style     specified point style.
     */
    public void setPoint1Style(AmGlobal.AM_POINT_STYLE style)
    {
        this.hdpt1.setPointStyle(style);
    }

    /**
     * define the point2 style of Arrow
     * @param style     specified point style.
     */
    public void setPoint2Style(AmGlobal.AM_POINT_STYLE style)
    {
        this.hdpt2.setPointStyle(style);
    }

    /**
     * re-attach line object to node.
     * @param opn   parent node
     */
    public void reattach(Pane opn)
    {
        // If the line is still a child of the pane, it is removed first: bAttach is forced true so
        // detach actually removes it, and adding a JavaFX node twice to the same parent throws.
        this.opn = opn;
    
        if (this.bAttach == false)
        {
            if (opn.getChildren().contains(line) == true)
            {
                this.bAttach = true;
                this.detach();
            }
            opn.getChildren().add(line);

            this.hdpt1.reattach(opn);
            this.hdpt2.reattach(opn);
        }
        this.bAttach = true;
    }

    /**
     * Does nothing unless attached; needs opn set by an earlier attach or reattach.
     */
    public void detach()
    {
        if (this.bAttach == true)
        {
            this.opn.getChildren().remove(this.line);

            this.hdpt1.detach();
            this.hdpt2.detach();
        }
        this.bAttach = false;
    }

    /**
     * move specified control point of line.
     * @param x     x axis value
     * @param y     y axis value
     */
    public void move(double x, double y)
    {
        // A handle hit moves one end only. A line hit shifts both ends by the stored offsets:
        // grabbing (15,10) on (10,10)-(20,10) and dragging to (25,10) gives (20,10)-(30,10).
        if (this.hit == hitTest.none) return;

        if (this.hit == hitTest.startPoint)
        {
            this.hdpt1.move(x, y);

            this.x1 = x;
            this.y1 = y;
            this.line.setStartX(this.x1);
            this.line.setStartY(this.y1);
        }
        else if (this.hit == hitTest.endPoint)
        {
            this.hdpt2.move(x, y);

            this.x2 = x;
            this.y2 = y;
            this.line.setEndX(this.x2);
            this.line.setEndY(this.y2);
        }
        else if (this.hit == hitTest.line)
        {
            this.x1 = x - this.offsetbase_x1;
            this.y1 = y - this.offsetbase_y1;
            this.x2 = x - this.offsetbase_x2;
            this.y2 = y - this.offsetbase_y2;

            this.hdpt1.move(this.x1, this.y1);
            this.hdpt2.move(this.x2, this.y2);

            this.line.setStartX(this.x1);
            this.line.setStartY(this.y1);
            this.line.setEndX(this.x2);
            this.line.setEndY(this.y2);
        }

        // The angle may have changed, so the handles are rotated again after every move.
        double deg = AmGlobal.slope2degree(this.x1, this.y1, this.x2, this.y2);
        if (this.hdpt1.getPointStyle() == AmGlobal.AM_POINT_STYLE.BLACK_TRI)
            this.hdpt1.rotate(deg-90);
        if (this.hdpt2.getPointStyle() == AmGlobal.AM_POINT_STYLE.BLACK_TRI)
            this.hdpt2.rotate(deg+90);
    }

    public void show()
    {
        this.line.setVisible(true);
        this.hdpt1.show();
        this.hdpt2.show();
    }

    public void hide()
    {
        this.line.setVisible(false);
        this.hdpt1.hide();
        this.hdpt2.hide();
    }

    public boolean isVisible()
    {
        return this.line.isVisible();
    }

    public void select()
    {
        this.selected = true;
    }

    public boolean isSelected()
    {
        return this.selected;
    }

    /**
     * Check if specified position inside the object node
     * @param x     x value for position to select.
     * @param y     y value for position to select.
     * @return boolean  return if specified position inside the object node.
     */
    public boolean select(double x, double y)
    {
        // The hit is reset first, so a miss leaves move with nothing to do.
        this.hit = hitTest.none;

        if (this.bAttach == false) return false;

        // Handles are tested before the line, and the start before the end when they overlap.
        if (this.hdpt1.select(x, y) == true)
        {
            this.hit = hitTest.startPoint;
            this.select();
            return true;
        }

        if (this.hdpt2.select(x, y) == true)
        {
            this.hit = hitTest.endPoint;
            this.select();
            return true;
        }

        // Tolerance in display units around the segment.
        final double gap = 5.0;
        if (AmGlobal.IsPointOnLineSegment(x, y, 
                                          this.x1, this.y1, 
                                          this.x2, this.y2, 
                                          gap) == true)
        {
            this.hit = hitTest.line;

            this.offsetbase_x1 = x - this.x1;
            this.offsetbase_y1 = y - this.y1;
            this.offsetbase_x2 = x - this.x2;
            this.offsetbase_y2 = y - this.y2;

            this.select();
            return true;
        }
        return false;
    }

    public void deselect()
    {
        this.hit = hitTest.none;
        this.hdpt1.deselect();
        this.hdpt2.deselect();
        this.selected = false;
    }

    /**
     * While selected, the stroke is drawn at double width; the lineWidth field itself is
     * unchanged.
     */
    public void updateSelection()
    {
        if (this.selected)
        {
            this.line.setStrokeWidth(this.lineWidth*2);
            Effect effect = AmGlobal.getSelectionEffect();
            this.line.setEffect(effect);
        }
        else
        {
            this.line.setStrokeWidth(this.lineWidth);
            this.line.setEffect(null);
        }

        this.hdpt1.updateSelection();
        this.hdpt2.updateSelection();
    }

    /**
     * Converts the current display points back to source space using the viewport's rotation
     * count.
     */
    public void resetSorc(Viewport vp)
    {
        Point s1 = vp.dst2src(this.x1, this.y1, vp.getRotate90Count());
        Point s2 = vp.dst2src(this.x2, this.y2, vp.getRotate90Count());

        this.sx1 = s1.x;
        this.sy1 = s1.y;
        this.sx2 = s2.x;
        this.sy2 = s2.y;
    }

    /**
     * Recomputes display points from source points, then moves the line and handles and turns the
     * handles again.
     */
    public void resetDest(Viewport vp, double z)
    {
        Point d1 = vp.src2dst(this.sx1, this.sy1, vp.getRotate90Count());
        Point d2 = vp.src2dst(this.sx2, this.sy2, vp.getRotate90Count());
        this.x1 = d1.x;
        this.y1 = d1.y;
        this.x2 = d2.x;
        this.y2 = d2.y;
        this.line.setStartX(this.x1);
        this.line.setStartY(this.y1);
        this.line.setEndX(this.x2);
        this.line.setEndY(this.y2);
        this.hdpt1.move(this.x1, this.y1);
        this.hdpt2.move(this.x2, this.y2);

        double deg = AmGlobal.slope2degree(this.x1, this.y1, this.x2, this.y2);
        if (this.hdpt1.getPointStyle() == AmGlobal.AM_POINT_STYLE.BLACK_TRI)
            this.hdpt1.rotate(deg-90);
        if (this.hdpt2.getPointStyle() == AmGlobal.AM_POINT_STYLE.BLACK_TRI)
            this.hdpt2.rotate(deg+90);
    }

    /**
     * Saves source coordinates, not display ones. Color.toString gives "0x" plus RRGGBBAA, which
     * fromJson's 10-character branch reads back.
     */
    public JsonObject toJson()
    {
        JsonObject objData = new JsonObject();

        objData.addProperty("shape", this.getShapeType().toString()); //save as string

        objData.addProperty("lnstyle", this.getLineStyle().name()); // save as name
        objData.addProperty("lnwidth", this.getLineWidth());

        objData.addProperty("color", this.getColor().toString()); //save as string

        Point p1 = this.getSorcPt1();
        objData.addProperty("sx1", p1.x);
        objData.addProperty("sy1", p1.y);

        Point p2 = this.getSorcPt2();
        objData.addProperty("sx2", p2.x);
        objData.addProperty("sy2", p2.y);
        
        // Save annotation source
        objData.addProperty("source", this.source.getValue());

        return objData;
    }

    /**
     * load parameter from json object
     * @param data json object with shape, lnstyle, lnwidth, color ('0x' followed by hex digits), sx1, sy1, sx2, sy2 and source
     * @return boolean  return load result
     */
    public boolean fromJson(JsonObject data)
    {
        if (data == null)
            return false;

        if (data.has("shape") == false)
            return false;
        try {
            // A missing or different shape returns false before any field is changed.
            AmGlobal.AM_SHAPE shape = AmGlobal.AM_SHAPE.valueOf(data.get("shape").getAsString());
            if (shape != this.getShapeType())
                return false;
        }
        catch (Exception e) {
            return false;
        }

        if (data.has("lnstyle") == true)
        {
            // An unknown style name makes valueOf throw, and the load then returns false.
            AmGlobal.AM_LINE_STYLE linestyle;
            try {
                linestyle = AmGlobal.AM_LINE_STYLE.valueOf(data.get("lnstyle").getAsString());
            }
            catch (Exception e) {
                return false;
            }
            if (linestyle != null)
                this.setLineStyle(linestyle);
        }
        if (data.has("lnwidth") == true)
        {
            // An unreadable width is ignored and the current width kept.
            try
            {
            this.setLineWidth(data.get("lnwidth").getAsDouble());
            }
            catch(Exception e) {}
        }

        if (data.has("color") == true)
        {
            String scolor = data.get("color").getAsString();
            if (scolor.startsWith("0x") == true)
            {
                // "0xRRGGBBAA" with alpha scaled to 0..1; for example, 0xff000080 gives red at
                // alpha 128/255, about 0.50. "0xRRGGBB" becomes "#RRGGBB" and is opaque. Other
                // lengths leave the colour unchanged.
                if (scolor.length() == 10)
                {
                    int r = Integer.parseInt(scolor.substring(2, 4),16);
                    int g = Integer.parseInt(scolor.substring(4, 6),16);
                    int b = Integer.parseInt(scolor.substring(6, 8),16);
                    int a = Integer.parseInt(scolor.substring(8, 10),16);
                    Color color = Color.rgb(r, g, b, a/255.0);
                    this.setColor(color);
                }
                else if (scolor.length() == 8)
                {
                    scolor = scolor.replace("0x", "#");
                    Color color = Color.valueOf(scolor);
                    this.setColor(color);
                }
            }
        }
        
        // Source points are set only when all four keys are present; display points stay as they
        // are until resetDest.
        if (data.has("sx1") == true && data.has("sy1") == true && 
            data.has("sx2") == true && data.has("sy2") == true)
        {
            double x1 = data.get("sx1").getAsDouble();
            double y1 = data.get("sy1").getAsDouble();
            double x2 = data.get("sx2").getAsDouble();
            double y2 = data.get("sy2").getAsDouble();
            this.setSorcData(x1, y1, x2, y2);
        }
        
        // Load annotation source
        if (data.has("source") == true)
        {
            String sourceStr = data.get("source").getAsString();
            this.source = AnnotationSource.fromString(sourceStr);
            // Keep fromIView in step with the source
            this.fromIView = (this.source == AnnotationSource.IVIEW_FILE);
        }
        else
        {
            // Default to USER_DRAWN when no source is stored
            this.source = AnnotationSource.USER_DRAWN;
        }

        return true;
    }
}
