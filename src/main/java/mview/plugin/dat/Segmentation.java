/*
 * Models one segmented region of an image: its outline vertices, area in pixels, major-axis end
 * points and pixel spacing, plus its id, SOP instance UID, group and category. It turns these into
 * mm values and draws them on one or more JavaFX panes. calcAreaAndAxis fills the area and axis
 * from an AITools contour analysis. attachPane then draws the region only while the distance and
 * the area are both positive. Each pane gets its own SegGUI holding a polygon, a text label and an
 * axis arrow, so selection, dragging and redraws go through that per-pane map. saveJson and
 * loadJson round-trip the state through a Gson JsonObject.
 */
package mview.plugin.dat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

import mdcpk.cmn.Enums;
import mdcpk.cmn.IJsonArchive;
import mdcpk.cmn.Viewport;
import mdcpk.geom.Point;
import mdcpk.geom.Rectangle;
import mdcpk.util.core.NumberUtil;

import mview.plugin.alg.AITools;
import mview.plugin.mod.AmArrow;
import mview.plugin.mod.AmPolygon;
import mview.plugin.mod.AmText;

import org.opencv.core.MatOfPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The geometry here is in source pixel coordinates, and each pane's shapes are mapped to the
 * screen through a Viewport. The segGUIs map is the only link between this data and what is drawn.
 */
public class Segmentation implements IJsonArchive {
    protected static Logger log = LoggerFactory.getLogger(Segmentation.class);

    /** GUI 모음 ****************************************************/
    private final Map<Pane, SegGUI> segGUIs = new HashMap<>();
    
    double[] volume = {0, 0, 0};

    /**
     * Stays -1 until setId or loadJson sets it; loadJson hands the value to ReportDataSet even
     * when no id key is present.
     */
    private int id = -1;
    
    private String sopInstanceUid = "";     /** sop instance UID **/
    /**
     * Kept in vertex pixel units; getBoundWidthAsMm and getBoundHeightAsMm scale it by the pixel
     * spacing.
     */
    private Rectangle bound = new Rectangle(0, 0, 0, 0);
    private int groupId = 0;
    private boolean isGroupLock = false;
    /**
     * The category's color fills the polygon in attachBreastPane, and setType pushes a new
     * category to every attached GUI.
     */
    private Enums.Category type = Enums.Category.C0;

    /** 관심 객체 정보 ***********************************************/
    private List<Point> vtx = new ArrayList<>();
    /**
     * The default of 1 keeps getAreaByPixelSpacing positive before any calculation, but loadJson
     * resets it to 0 when the "area" key is absent, which stops attachPane from drawing.
     */
    private double area = 1;                    /* in # pixels */

    /** axis line ****************************************************/
    private Point pt1 = new Point();
    /**
     * pt1 and pt2 are the axis end points in pixels; getDistance and getInfoPos derive from them,
     * and updateAxis overwrites them from the arrow on a pane.
     */
    private Point pt2 = new Point();

    /** pixel spacing ************************************************/
    private double pxlspc_x = 1.0;              /* 1 pixel : mm */
    /**
     * Together with pxlspc_x this converts pixels to mm, e.g. 400 px of area at 0.1 mm by 0.1 mm
     * gives 4 mm².
     */
    private double pxlspc_y = 1.0;

    /**
     * Label text built by attachPane or updateAxis; it stays null until one of them gets past its
     * early returns.
     */
    private String info;

    public Segmentation() {
    }

    /**
     * The list and points are stored as given, not copied; calcBound runs at once so the bound
     * matches the vertices.
     */
    public Segmentation(List<Point> vtx, double area, Point pt1, Point pt2) {
        this.vtx = vtx;
        this.area = area;
        this.pt1 = pt1;
        this.pt2 = pt2;

        calcBound();
    }

    /**
     * The vertex list is new but holds the same Point objects, the bound Rectangle is shared by
     * reference, and the axis points are fresh copies. sopInstanceUid, groupId, isGroupLock, type
     * and volume keep their defaults.
     */
    public Segmentation(Segmentation seg) {
        this.id = seg.id;
        this.bound = seg.getBound();

        for (Point pt : seg.vtx) {
            vtx.add(pt);
        }
        this.area = seg.getArea();
        this.pt1 = new Point(seg.pt1.x, seg.pt1.y);
        this.pt2 = new Point(seg.pt2.x, seg.pt2.y);
        this.pxlspc_x = seg.pxlspc_x;
        this.pxlspc_y = seg.pxlspc_y;

        detachAll();
        // The copy's map holds the same SegGUI instances as the source, so attach, detach or
        // selection through either object acts on the same drawn shapes.
        segGUIs.putAll(seg.segGUIs);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSopInstUid() {
        return sopInstanceUid;
    }

    public void setSopInstanceUid(String strSopInstUid) {
        sopInstanceUid = strSopInstUid;
    }

    public Rectangle getBound() {
        return bound;
    }

    public void setBound(Rectangle rectBound) {
        this.bound = rectBound;
    }

    /**
     * With an empty vtx the extremes keep their seed values and width and height come out
     * negative; isValid() is the check for that case. setVertices() does not call this, so the bound
     * goes stale until it is called.
     */
    public void calcBound() {
        double dLeft = Double.MAX_VALUE;
        double dTop = Double.MAX_VALUE;
        double dRight = -Double.MAX_VALUE;
        double dBottom = -Double.MAX_VALUE;

        for(Point pt : vtx) {
            dLeft = pt.x < dLeft ? pt.x : dLeft;
            dRight = pt.x >= dRight ? pt.x : dRight;
            dTop = pt.y < dTop ? pt.y : dTop;
            dBottom = pt.y >= dBottom ? pt.y : dBottom;
        }

        double dWidth = dRight - dLeft;
        double dHeight = dBottom - dTop;

        Rectangle rect = new Rectangle(dLeft, dTop, dWidth, dHeight);
        setBound(rect);
    }

    /**
     * Example: a bound 50 px wide at 0.2 mm per pixel gives 10 mm.
     */
    public double getBoundWidthAsMm() {
        return getBound().w * pxlspc_x;
    }

    public double getBoundHeightAsMm() {
        return getBound().h * pxlspc_y;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int iGroupId) {
        groupId = iGroupId;
    }

    public boolean getGroupLock() {
        return isGroupLock;
    }

    public void setGroupLock(boolean bGroupLock) {
        isGroupLock = bGroupLock;
    }

    public double[] getVolume() {

        return volume;
    }

    public void setVolume(double[] volume) {
        this.volume = volume;
    }

    public Enums.Category getType() {
        return type;
    }

    /**
     * Also forwarded to each attached GUI's polygon, so panes already drawn follow the new
     * category without a reattach.
     */
    public void setType(Enums.Category type) {
        this.type = type;
        for (SegGUI item : segGUIs.values()) {
            item.setType(type);
        }
    }


    public List<Point> getVertices() {
        return vtx;
    }

    /**
     * The list is stored by reference, and area and axis are not recomputed either; call
     * calcAreaAndAxis afterwards for consistent measurements.
     */
    public void setVertices(List<Point> vtx) {
        this.vtx = vtx;
    }

    /**
     * Only checks for emptiness, so a list of one or two points counts as valid.
     */
    public boolean isValid() {
        return !vtx.isEmpty();
    }

    public double getArea() {
        return area;
    }

    public void setArea(double d) {
        area = d;
    }

    public Point getPt1() {
        return pt1;
    }

    public Point getPt2() {
        return pt2;
    }

    public void setPt1(double x, double y) {
        pt1 = new Point(x, y);
    }

    public void setPt2(double x, double y) {
        pt2 = new Point(x, y);
    }

    public void close() {
        detachAll();
    }

    /**
     * Values are mm per pixel and feed getDistance, getAreaByPixelSpacing and the bound sizes;
     * labels already drawn change only on the next attachPane or updateAxis.
     */
    public void setPixelSpacing(double x, double y) {
        pxlspc_x = x;
        pxlspc_y = y;
    }

    /**
     * Packs both spacings into a new Point, which is the form saveJson writes and loadJson reads
     * back.
     */
    public Point getPixelSpacing() {
        return new Point(pxlspc_x, pxlspc_y);
    }

    /**
     * Does nothing for an empty outline. Otherwise it builds one contour from this segmentation
     * and reads only the first area string and the first axis string that AITools returns.
     */
    public void calcAreaAndAxis() {
        if(getVertices().isEmpty() == true)
        {
            return;
        }

        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        MatOfPoint contour = AITools.getContourFromSegmentation(this);
        contours.add(contour);

        List<String> areas = AITools.getArrAreaOfContours(contours);
        List<String> axes = AITools.getArrSvgMajorAxisPointsOfContours(contours);

        if(areas.isEmpty() != true) {
            // safeCastDouble turns the area text into a number, which is then stored as a pixel
            // count.
            setArea(NumberUtil.safeCastDouble(areas.get(0)));
        }
        if(axes.isEmpty() != true) {
            // The axis string is expected as "x1,y1 x2,y2", e.g. "10,20 40,60" sets pt1 to (10,20)
            // and pt2 to (40,60). Any other number of space-separated parts leaves both points
            // unchanged, though the area set above is kept.
            String[] strAxis = axes.get(0).split(" ");
            if(strAxis.length != 2) {
                return;
            }
            String[] pt1 = strAxis[0].split(",");
            String[] pt2 = strAxis[1].split(",");
            // Each point is checked on its own, so a malformed second point can leave pt2 stale
            // while pt1 updates.
            if(pt1.length == 2) {
                setPt1(NumberUtil.safeCastDouble(pt1[0]), NumberUtil.safeCastDouble(pt1[1]));
            }
            if(pt2.length == 2) {
                setPt2(NumberUtil.safeCastDouble(pt2[0]), NumberUtil.safeCastDouble(pt2[1]));
            }
        }
    }

    /**
     * A fresh AmArrow is used only as a calculator: it takes the pixel end points and the spacing,
     * and its result is treated as mm by attachPane.
     */
    public double getDistance() {
        double x1 = pt1.x;
        double y1 = pt1.y;
        double x2 = pt2.x;
        double y2 = pt2.y;

        AmArrow axis = new AmArrow();
        axis.setSorcData(x1, y1, x2, y2);
        return axis.getDistance(pxlspc_x, pxlspc_y);
    }

    /**
     * Example: 400 px at 0.1 by 0.1 mm gives 4.0 mm², which attachPane shows as 0.04 cm².
     */
    public double getAreaByPixelSpacing() {
        return area * pxlspc_x * pxlspc_y;
    }


    /**
     * Anchors the label beside whichever end point has the larger x, with ties going to pt2,
     * offset by 5 source pixels. Example: pt1 (30,10) and pt2 (20,40) give (35,15).
     */
    public Point getInfoPos() {
        double x1 = pt1.x;
        double y1 = pt1.y;
        double x2 = pt2.x;
        double y2 = pt2.y;

        Point resultPt = null;
        int xOffset = 5;
        int yOffset = 5;

        if (x1 > x2) {
            resultPt = new Point(x1 + xOffset, y1 + yOffset);
        } else {
            resultPt = new Point(x2 + xOffset, y2 + yOffset);
        }

        return resultPt;
    }

    public String getStringAmInfo(){
        return info;
    }

    /**
     * Detaches first, so the pane is cleared even when the zero-distance or zero-area check then
     * returns without drawing. Because detach just removed any entry, a new SegGUI is made here.
     * It draws the given pts rather than vtx and leaves info untouched.
     */
    public void attachBreastPane(Pane pn, Viewport vp, List<Point> pts) {
        double dist2 = getDistance();
        double dArea = getAreaByPixelSpacing();

        detach(pn);

        if ((dist2 <= 0) || (dArea <= 0)) {
            return;
        }

        if (!segGUIs.containsKey(pn)) {
            segGUIs.put(pn, new SegGUI());
        }

        SegGUI item = segGUIs.get(pn);

        item.attachBreastPane(pn, vp, pts);

    }

    /**
     * Unlike attachBreastPane, the positivity check runs before anything is built; on failure the
     * pane is cleared and info keeps its previous text.
     */
    public void attachPane(Pane pn, Viewport vp, boolean bCreateTumorWidthArrow, boolean detailChk, Enums.SegType segtype) {
        double dist2 = getDistance();
        double dArea = getAreaByPixelSpacing();

        if ((dist2 <= 0) || (dArea <= 0)) {
            detach(pn);
            return;
        }

        // Converts mm to cm and mm² to cm², e.g. 25 mm becomes 2.50 cm and 400 mm² becomes 4.00
        // cm².
        double distCm = dist2 / 10.0;
        double dAreaCm = dArea / 100.0;

        info = String.format("D:%.02f(cm), \nA:%.02f(cm\u00B2)", distCm, dAreaCm);

        // Old shapes on this pane are removed before new ones are added, so a pane never carries
        // two sets of shapes for one segmentation.
        detach(pn);

        if (!segGUIs.containsKey(pn)) {
            segGUIs.put(pn, new SegGUI());
        }

        SegGUI item = segGUIs.get(pn);

        item.attachPane(pn, vp, bCreateTumorWidthArrow, detailChk, segtype, vtx, info, pt1, pt2);
    }

    /**
     * A pane that was never attached is a no-op; otherwise its shapes come off the pane and the
     * entry is dropped.
     */
    public void detach(Pane pn) {
        if (segGUIs.containsKey(pn)) {
            segGUIs.get(pn).detach();
            segGUIs.remove(pn);
        }
    }

    public void detachAll() {
        for (SegGUI item : segGUIs.values()) {
            item.detach();
        }
        segGUIs.clear();
    }

    /**
     * The order matters: resetSorc on the pane's GUI runs before pt1 and pt2 are read back from
     * the arrow, and resetDestCoordinates runs last so every shape is redrawn from the updated
     * values. A null pane or viewport changes nothing.
     */
    public void updateAxis(Pane pn, Viewport vp) {
        if (pn == null || vp == null) {
            return;
        }

        resetSorc(pn, vp);


        // take the axis end points back from the GUI and refresh the distance label
        if (segGUIs.containsKey(pn)) {
            setPt1(segGUIs.get(pn).amAxis.getSorcPt1().x, segGUIs.get(pn).amAxis.getSorcPt1().y);
            setPt2(segGUIs.get(pn).amAxis.getSorcPt2().x, segGUIs.get(pn).amAxis.getSorcPt2().y);

            double dist2 = getDistance();
            double distCm = dist2 / 10.0;

            // The label is replaced by a distance-only text, dropping the area part that
            // attachPane wrote.
            info = String.format("D:%.02f(cm)", distCm);

            log.trace("updateAxis {}", info);

            Point posInfo = getInfoPos();
            segGUIs.get(pn).amInfo.setSourceData(info, posInfo.x, posInfo.y);

            segGUIs.get(pn).amInfo.show();
            segGUIs.get(pn).amInfo.reattach(pn);
            segGUIs.get(pn).amInfo.resetDestCoordinates(vp);
        }

        resetDestCoordinates(pn, vp);
    }

    /**
     * Does nothing for a pane without a GUI entry.
     */
    protected void resetSorc(Pane pn, Viewport vp) {
        if (segGUIs.containsKey(pn)) {
            segGUIs.get(pn).resetSorc(vp);
        }
    }

    public void resetDestCoordinates(Pane pn, Viewport vp) {
        if (segGUIs.containsKey(pn)) {
            segGUIs.get(pn).resetDest(vp);
        }
    }

    /**
     * Returns false only for a null target. The vertices, the axis points and the spacing are each
     * Gson-serialized to text and stored as string properties, while area, id, sid, group fields
     * and type are stored as native JSON values.
     */
    public boolean saveJson(JsonObject segObj) {
        if (segObj == null) return false;
        
        String vtxStr, pt1Str, pt2Str, spacingStr;
        Type vtxType = new TypeToken<ArrayList<Point>>() {
        }.getType();
        Type pt1Type = new TypeToken<Point>() {
        }.getType();
        Type pt2Type = new TypeToken<Point>() {
        }.getType();
        Type spacingType = new TypeToken<Point>() {
        }.getType();

        List<Point> vtxList = new ArrayList<>();
        double area = 1.0;
        Point spacing = getPixelSpacing();

        // Copies the vertices into a new list so the serialized list matches the declared
        // ArrayList type.
        for (int l = 0; l < this.getVertices().size(); l++) {
            vtxList.add((Point) this.getVertices().get(l));
        }

        area = getArea();

        vtxStr = new Gson().toJson(vtxList, vtxType);
        pt1Str = new Gson().toJson(pt1, pt1Type);
        pt2Str = new Gson().toJson(pt2, pt2Type);
        spacingStr = new Gson().toJson(spacing, spacingType);

        segObj.addProperty("vtx", vtxStr);
        segObj.addProperty("area", area);
        segObj.addProperty("pt1", pt1Str);
        segObj.addProperty("pt2", pt2Str);
        segObj.addProperty("pixelSpacing", spacingStr);
        segObj.addProperty("id", id);
        segObj.addProperty("sid", sopInstanceUid);
        segObj.addProperty("groupid", groupId);
        segObj.addProperty("grouplock", isGroupLock);
        // The category is saved as its integer value, and loadJson maps it back through
        // Enums.Category.getType.
        segObj.addProperty("type", type.getValue());

        return true;
    }

    /**
     * Missing keys keep the current values, except area, which falls to 0, and pixel spacing,
     * which falls to 1 by 1.
     */
    public boolean loadJson(JsonObject segObj) {
        if (segObj == null) return false;

        Type vtxType = new TypeToken<ArrayList<Point>>() {
        }.getType();
        Type pt1Type = new TypeToken<Point>() {
        }.getType();
        Type pt2Type = new TypeToken<Point>() {
        }.getType();
        Type spacingType = new TypeToken<Point>() {
        }.getType();

        String vtxStr = "";
        if (segObj.has("vtx")) {
            // toString on a string element yields quoted, escaped JSON text rather than the raw
            // value, which is why the cleanup below strips escapes and the outer quotes.
            vtxStr = segObj.get("vtx").toString();
        }

        area = 0.0;
        if (segObj.has("area")) {
            area = segObj.get("area").getAsDouble();
        }

        String pt1Str = "";
        if (segObj.has("pt1")) {
            pt1Str = segObj.get("pt1").toString();
        }

        String pt2Str = "";
        if (segObj.has("pt2")) {
            pt2Str = segObj.get("pt2").toString();
        }

        String spactingStr = "";
        if (segObj.has("pixelSpacing")) {
            spactingStr = segObj.get("pixelSpacing").toString();
        }

        // the values are stored as quoted JSON strings: strip escapes and the surrounding quotes
        vtxStr = vtxStr.replace("\\ㄜ", "");
        vtxStr = vtxStr.replace("\\", "");
        // The length check leaves an empty string alone when the key was absent, instead of
        // cutting characters from it.
        if (vtxStr.length() > 1) {
            vtxStr = vtxStr.substring(1, vtxStr.length() - 1);
        }

        pt1Str = pt1Str.replace("\\n", "");
        pt1Str = pt1Str.replace("\\", "");
        if (pt1Str.length() > 1) {
            pt1Str = pt1Str.substring(1, pt1Str.length() - 1);
        }

        pt2Str = pt2Str.replace("\\n", "");
        pt2Str = pt2Str.replace("\\", "");
        if (pt2Str.length() > 1) {
            pt2Str = pt2Str.substring(1, pt2Str.length() - 1);
        }

        spactingStr = spactingStr.replace("\\n", "");
        spactingStr = spactingStr.replace("\\", "");
        if (spactingStr.length() > 1) {
            spactingStr = spactingStr.substring(1, spactingStr.length() - 1);
        }

        vtx = new Gson().fromJson(vtxStr, vtxType);

        // Segmentation 초기 bound 설정
        double dLeft = Double.MAX_VALUE;
        double dTop = Double.MAX_VALUE;
        double dRight = -Double.MAX_VALUE;
        double dBottom = -Double.MAX_VALUE;

        for(Point pt : vtx) {
            dLeft = pt.x < dLeft ? pt.x : dLeft;
            dRight = pt.x >= dRight ? pt.x : dRight;
            dTop = pt.y < dTop ? pt.y : dTop;
            dBottom = pt.y >= dBottom ? pt.y : dBottom;
        }

        double dWidth = dRight - dLeft;
        double dHeight = dBottom - dTop;

        Rectangle rect = new Rectangle(dLeft, dTop, dWidth, dHeight);
        // Same extreme-value scan as calcBound, so the bound matches the loaded vertices.
        setBound(rect);

        pt1 = new Gson().fromJson(pt1Str, pt1Type);
        pt2 = new Gson().fromJson(pt2Str, pt2Type);
        Point pixelSpacing = new Gson().fromJson(spactingStr, spacingType);
        // A missing or unparsable spacing falls back to 1 mm per pixel, so measurements then equal
        // pixel values.
        if (pixelSpacing == null) {
            setPixelSpacing(1.0, 1.0);
        } else {
            setPixelSpacing(pixelSpacing.x, pixelSpacing.y);
        }

        if (segObj.has("id")) id = segObj.get("id").getAsInt();

        ReportDataSet.getInstance().offset_new_segment_id(id);
        
        if (segObj.has("sid")) sopInstanceUid = segObj.get("sid").getAsString();
        if (segObj.has("groupid")) groupId = segObj.get("groupid").getAsInt();
        if (segObj.has("grouplock")) isGroupLock = segObj.get("grouplock").getAsBoolean();
        // Goes through setType rather than assigning the field directly, so any GUIs already
        // attached pick up the category too.
        if (segObj.has("type")) {
            int type = segObj.get("type").getAsInt();
            setType(Enums.Category.getType(type));
        }

        return true;
    }

    /**
     * True when any pane's arrow is both visible and selected; polygon and label are not
     * considered.
     */
    public boolean isSelect() {
        for (SegGUI item : segGUIs.values()) {
            if (item.amAxis.isVisible() && item.amAxis.isSelected())
                return true;
        }
        return false;
    }

    /**
     * Stops at the first pane whose visible arrow hits the point; only that arrow's selection
     * display is refreshed.
     */
    public boolean select(double x, double y) {
        for (SegGUI item : segGUIs.values()) {
            if (item.amAxis.isVisible() && item.amAxis.select(x, y)) {
                item.amAxis.updateSelection();
                return true;
            }
        }
        return false;
    }

    /**
     * Clears and refreshes the arrows on every pane, visible or not.
     */
    public void deselect() {
        for (SegGUI item : segGUIs.values()) {
            item.amAxis.deselect();
            item.amAxis.updateSelection();
        }
    }

    /**
     * Ignored unless an arrow is selected. Each visible arrow is moved and its GUI is switched to
     * editable, which hides the polygon and label; pt1 and pt2 stay unchanged until updateAxis
     * copies them back.
     */
    public void move(double x, double y) {
        if (!isSelect()) return;

        for (SegGUI item : segGUIs.values()) {
            if (item.amAxis.isVisible()) {
                item.setEditable(true);
                item.amAxis.move(x, y);
            }
        }
    }

    /**
     * A non-static inner class, so attachBreastPane reads the outer category and attachPane calls
     * the outer getInfoPos. The bShow flags record which shapes were visible so that hide and
     * restore can bring back the same ones.
     */
    class SegGUI implements AutoCloseable {
        private final AmPolygon amPoly = new AmPolygon();
        private final AmText amInfo = new AmText();
        private final AmArrow amAxis = new AmArrow();
        boolean bShowPoly = false;
        boolean bShowAxis = false;
        boolean bShowInfo = false;
        private final SimpleBooleanProperty editable = new SimpleBooleanProperty(false);

        /**
         * Passing false records each shape's visibility and then hides all three; passing true
         * shows only the recorded ones. Because the flags start false, passing true first shows
         * nothing.
         */
        public void setAxisVisible(boolean b) {

            if (b) {
                if (bShowPoly) amPoly.show();
                if (bShowInfo) amInfo.show();
                if (bShowAxis) amAxis.show();
            } else {
                bShowPoly = amPoly.isVisible();
                bShowAxis = amAxis.isVisible();
                bShowInfo = amInfo.isVisible();

                amPoly.hide();
                amInfo.hide();
                amAxis.hide();
            }
        }

        public boolean getEditable() {
            return editable.get();
        }

        /**
         * Entering edit mode records visibility, hides polygon and label and shows the arrow.
         * Leaving it restores the recorded shapes and clears the editable property.
         */
        public void setEditable(boolean bEditable) {

            if (bEditable) {
                bShowPoly = amPoly.isVisible();
                bShowAxis = amAxis.isVisible();
                bShowInfo = amInfo.isVisible();

                amPoly.hide();
                amInfo.hide();
                amAxis.show();

                editable.set(true);
            } else {
                if (bShowPoly) amPoly.show();
                if (bShowInfo) amInfo.show();
                if (bShowAxis) amAxis.show();

                editable.set(false);
            }
        }

        /**
         * Changes only the polygon outline; the fill, label and arrow keep their colors.
         */
        public void setColor(Color c) {
            amPoly.setColor(c);
        }



        public void setType(Enums.Category type){
            amPoly.setType(type);
        }

        /**
         * Draws the given points with a thin black outline filled with the outer category's color,
         * and takes the arrow and the label off the pane.
         */
        public void attachBreastPane(Pane pn, Viewport vp, List<Point> pts){

            amPoly.setColor(Color.BLACK);
            amPoly.setFill(type.getColor());
            amPoly.setLineWidth(0.5);
            amPoly.setSorcData(pts);
            amPoly.show();
            amPoly.reattach(pn);
            amPoly.resetDest(vp);

            amAxis.detach();
            amAxis.hide();

            amInfo.detach();
            amInfo.hide();
        }

        /**
         * CUSTOM outlines are green-yellow and all other types cyan, with no fill. The label
         * appears only with detailChk, and the arrow is rebuilt from the passed end points only
         * when bCreateTumorWidthArrow is set.
         */
        public void attachPane(Pane pn, Viewport vp, boolean bCreateTumorWidthArrow, boolean detailChk, Enums.SegType segtype, List<Point> pts, String info, Point axis_pt1, Point axis_pt2) {

            if (segtype == Enums.SegType.CUSTOM) {
                amPoly.setColor(Color.GREENYELLOW);
            } else {
                amPoly.setColor(Color.CYAN);
            }

            amPoly.setFill(null);
            amPoly.setLineWidth(2.0);
            amPoly.setSorcData(pts);
            amPoly.show();
            amPoly.reattach(pn);
            amPoly.resetDest(vp);

            if(detailChk) {
                Point posInfo = getInfoPos();
                amInfo.setSourceData(info, posInfo.x, posInfo.y);
                amInfo.show();
                amInfo.reattach(pn);
                amInfo.resetDestCoordinates(vp);

            }else{
                amInfo.hide();
            }

            if(bCreateTumorWidthArrow) {
                amAxis.setSorcData(axis_pt1.x, axis_pt1.y, axis_pt2.x, axis_pt2.y);
                amAxis.show();
                amAxis.reattach(pn);
                amAxis.resetDest(vp, 0.0);
            }else{
                amAxis.hide();
            }


        }

        /**
         * Removes all three shapes from their pane; the shape objects stay reusable for a later
         * attach.
         */
        public void detach() {
            amPoly.detach();
            amAxis.detach();
            amInfo.detach();
        }

        /**
         * Runs the source-side refresh on all three shapes against the viewport.
         */
        public void resetSorc(Viewport vp) {

            amPoly.resetSorc(vp);
            amAxis.resetSorc(vp);
            amInfo.resetSorc(vp);
        }

        /**
         * Redraws all three shapes from their source data; the arrow is passed 0.0 as in
         * attachPane.
         */
        public void resetDest(Viewport vp) {
            amPoly.resetDest(vp);
            amAxis.resetDest(vp, 0.0);
            amInfo.resetDestCoordinates(vp);
        }


        /**
         * Lets a SegGUI be used with try-with-resources, where closing only detaches its shapes.
         */
        @Override
        public void close() {
            detach();
        }
    }

}
