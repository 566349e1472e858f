/*
 * Turns mouse gestures on an AnchorPane into a freehand segmentation outline stored in the data
 * model's segmentation object. A primary press inside the pane starts a stroke, each drag appends
 * a vertex and redraws, and the release ends the stroke, removes all three handlers and hands the
 * result to the controller. Any other button clears the custom segmentation instead. The handlers
 * share the is_drawing flag and the last scene position, so a drag or release acts only after a
 * primary press has set is_drawing.
 */
package mview.plugin.service;

import java.util.List;

import javafx.geometry.Bounds;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.AnchorPane;

import mview.plugin.dat.BiRadsDataModel;
import mdcpk.cmn.Viewport;
import mdcpk.geom.Point;

import mview.plugin.alg.AITools;
import mview.plugin.ctr.SmartReportController;
import mview.plugin.dat.BiRadsImageModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SegmentationDrawingManager {

    private static final Logger log = LoggerFactory.getLogger(SegmentationDrawingManager.class);

    /**
     * Set only by a primary press that found a segmentation and cleared on release; drag and
     * release ignore events while it is false.
     */
    private boolean is_drawing = false;
    private double xOffset = 0.0;
    private double yOffset = 0.0;

    public void setupDrawablePane(AnchorPane pane, Viewport vp, BiRadsDataModel biRadDataModel,
                                    BiRadsImageModel biRadImageModel, SmartReportController controller) {
        log.debug("[SEG] 그리기 패널 설정");
        pane.setOnMousePressed(event -> {
            if(event.getButton() == MouseButton.PRIMARY) {
                xOffset = event.getSceneX();
                yOffset = event.getSceneY();
                // The pane's bounds are taken in scene coordinates so they compare directly with
                // the event's scene position; a press exactly on an edge still passes both checks.
                Bounds boundsInScreen = pane.localToScene(pane.getBoundsInLocal());
                if((xOffset < boundsInScreen.getMinX())||(xOffset > boundsInScreen.getMaxX())) {
                    return;
                }
                if((yOffset < boundsInScreen.getMinY())||(yOffset > boundsInScreen.getMaxY())) {
                    return;
                }
                // The reset runs for every in-bounds primary press, before the null check, so even
                // a press that cannot start drawing clears the custom segmentation.
                biRadDataModel.resetCustomSeg();
                if(biRadDataModel.getSegmentation() != null) {
                    is_drawing = true;				
                    if(vp != null) {
                        double ratio_W = vp.getDestWidth() / vp.getOriginalWidth();
                        double ratio_H = vp.getDestHeight() / vp.getOriginalHeight();
                        List<Point> Pt = biRadDataModel.getSegmentation().getVertices();
                        // Pane pixels become image pixels by dividing by the display scale: with a
                        // dest width of 1000 and an original width of 500 the ratio is 2, so a
                        // press 300 px right of the pane's left edge gives pt_x 150, which is then
                        // clamped to 0..original width.
                        double pt_x = (xOffset - boundsInScreen.getMinX()) / ratio_W;
                        double pt_y = (yOffset - boundsInScreen.getMinY()) / ratio_H;
                        if(pt_x < 0.0) pt_x = 0.0;
                        if(pt_y < 0.0) pt_y = 0.0;
                        if(pt_x > vp.getOriginalWidth()) pt_x = vp.getOriginalWidth();
                        if(pt_y > vp.getOriginalHeight()) pt_y = vp.getOriginalHeight();
                        Pt.add(new Point(pt_x, pt_y));

                        biRadDataModel.getSegmentation().setVertices(Pt);
                        biRadDataModel.getSegmentation().setPt1(pt_x, pt_y);
                        biRadDataModel.getSegmentation().setPt2(pt_x, pt_y);
                        
                        biRadDataModel.getSegmentation().attachPane(pane,vp, true, true,biRadDataModel.getSegType());
                    }
                }									       
            } 
            else {
                // 주 버튼 외 - 기존 그려놓은 segmentation 삭제
                biRadDataModel.resetCustomSeg();
                controller.removeCustomSegmentationFromServer(biRadImageModel);
                controller.srResEndProc();
            }        	
        });

        // Drag
        pane.setOnMouseDragged(event -> {
            if(!is_drawing) return;
            xOffset = event.getSceneX();
            yOffset = event.getSceneY();
            if(biRadDataModel.getSegmentation() == null) return;
            
            if(vp != null) {
                double ratio_W = vp.getDestWidth() / vp.getOriginalWidth();
                double ratio_H = vp.getDestHeight() / vp.getOriginalHeight();
                Bounds boundsInScreen = pane.localToScene(pane.getBoundsInLocal());
                
                List<Point> Pt = biRadDataModel.getSegmentation().getVertices();
                double pt_x = (xOffset - boundsInScreen.getMinX()) / ratio_W;
                double pt_y = (yOffset - boundsInScreen.getMinY()) / ratio_H;
                // Bounds are not checked during a drag, so a drag that leaves the pane still adds
                // points, held to the image edges by this clamping.
                if(pt_x < 0.0) pt_x = 0.0;
                if(pt_y < 0.0) pt_y = 0.0;
                if(pt_x > vp.getOriginalWidth()) pt_x = vp.getOriginalWidth();
                if(pt_y > vp.getOriginalHeight()) pt_y = vp.getOriginalHeight();
                
                Pt.add(new Point(pt_x, pt_y));
                biRadDataModel.getSegmentation().setVertices(Pt);
                // Area and axis are recomputed for every added vertex before the outline is
                // redrawn.
                AITools.calcAreaAndAxis(biRadDataModel.getSegmentation());
                biRadDataModel.getSegmentation().attachPane(pane,vp, true, true,biRadDataModel.getSegType());
            }
        });

        pane.setOnMouseReleased(event -> {
            if(biRadDataModel.getSegmentation() != null) {
                if(!is_drawing) return;
                is_drawing = false;

                AITools.calcAreaAndAxis(biRadDataModel.getSegmentation());
                // With the handlers removed the pane takes one stroke per setup; setupDrawablePane
                // must be called again to draw another.
                pane.setOnMousePressed(null);
                pane.setOnMouseDragged(null);		 
                pane.setOnMouseReleased(null);
                
                controller.addCustomSegmentationFromServer(biRadImageModel);
            }
        });
    }
}
