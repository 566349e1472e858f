/*
 * Locates the ultrasound image area inside a BUS data item's first image and returns it as a list
 * of rectangles. autoCropUSArea scans pixels itself, outward from the image centre. autoCrop uses
 * a config flag to choose between two library crop routines, reached through autoCropV1 and
 * autoCrop_v2, and then checks the v2 result. Each path gets the item's Viewport through the
 * BUSData singleton and logs, rather than throws, when that lookup fails. curROICount is shared
 * static state that autoCropUSArea sets to -1 on entry and to the result size on exit.
 */
package mview.plugin.alg;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import mdcpk.cmn.Config;
import mdcpk.cmn.DicomImage;
import mdcpk.cmn.Viewport;
import mdcpk.geom.Rectangle;

import mview.plugin.dat.BUSData;
import mview.plugin.dat.BUSDataItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CropTools {

	protected static Logger log = LoggerFactory.getLogger(CropTools.class);
	/**
	 * Holds -1 before any scan finishes; GetROICount reports the library's own count, not this
	 * field.
	 */
	protected static AtomicInteger curROICount = new AtomicInteger(-1);
	
	public static int GetROICount() {
		return mdcpk.cmn.image.CropTools.GetROICount();
	}
	
	/**
	 * Each edge is found by stepping from the centre line outward and sampling five points between
	 * 40% and 60% across the other axis. The first line where the four later samples all match the
	 * first sample's RGB is taken as a uniform border, and the edge is placed one pixel inside it.
	 * Reaching the image border instead sets the edge to 0 or to the last index.
	 */
	public static List<Rectangle> autoCropUSArea(int index, int iMinWidth, int iMinHeight) {
		
		curROICount.set(-1);
		
	    // Returned unchanged when there is no viewport or image.
	    Rectangle rc = new Rectangle(0,0,400,300);
	    
	    Viewport vp = null;
		try {
			vp = BUSData.getInstance().getBUSData(index).getViewport();
		} catch (Exception e) {
			log.warn("[AI] Viewport 가져오기 실패: {}", e.getMessage());
		}
	    
	    if (vp != null && vp.hasImg())
	    {
	    	BufferedImage bi = ((DicomImage) vp.getDicomImages().get(0)).getBufferedImage();
	    	
	    	int w = bi.getWidth();
		    int h = bi.getHeight();
		    
		    rc.w = w;
		    rc.h = h;
		    
		    Raster raster = bi.getRaster();
		    
		    
		    int x1 = 0, y1 = 0, x2 = 0, y2 = 0;
		    // getPixel fills and returns curc, so one buffer serves every sample.
		    int[] curc = new int[]{0,0,0};  	// rgb
		    int[] oldc = new int[]{0,0,0};  	// rgb - check color
		    int matchCount;						// equals pixel color count
		    double checkPos[] = new double[] { 0.40, 0.45, 0.50, 0.55, 0.60 };
		    
		    // x1
		    for (int x=w/2; x>=0; x--) {
				if (x==0) {
					x1 = x;
					break;
				}

				matchCount = 0;
				for (int i=0;i<checkPos.length;i++) {
					curc = raster.getPixel(x,(int)(h*checkPos[i]), curc);
					if (i==0) {
						oldc[0] = curc[0]; oldc[1] = curc[1]; oldc[2] = curc[2];
					}
					else {
						if (oldc[0] == curc[0] && oldc[1] == curc[1] && oldc[2] == curc[2])
							matchCount++;
					}
				}
				// matchCount can reach at most 4, so all five samples must be identical.
				if(matchCount >= checkPos.length -1){
					x1 = x + 1;
					break;
				}
			}
		    
		    // y1
		    oldc = new int[]{0,0,0};
		    for (int y=h/2; y>=0; y--) {
				if (y==0) {
					y1 = y;
					break;
				}

				matchCount = 0;
				for (int i=0;i<checkPos.length;i++) {
					curc = raster.getPixel((int)(w*checkPos[i]),y, curc);
					if (i==0) {
						oldc[0] = curc[0]; oldc[1] = curc[1]; oldc[2] = curc[2];
					}
					else {
						if (oldc[0] == curc[0] && oldc[1] == curc[1] && oldc[2] == curc[2])
							matchCount++;
					}
				}
				if(matchCount >= checkPos.length -1){
					y1 = y + 1;
					break;
				}
			}
		    
		    // x2
		    oldc = new int[]{0,0,0};  	// rgb - check color
		    for (int x=w/2; x<w; x++) {
				if (x==w-1) {
					x2 = x;
					break;
				}

				matchCount = 0;
				for (int i=0;i<checkPos.length;i++) {
					curc = raster.getPixel(x,(int)(h*checkPos[i]), curc);
					if (i==0) {
						oldc[0] = curc[0]; oldc[1] = curc[1]; oldc[2] = curc[2];
					}
					else {
						if (oldc[0] == curc[0] && oldc[1] == curc[1] && oldc[2] == curc[2])
							matchCount++;
					}
				}
				if(matchCount >= checkPos.length -1){
					x2 = x - 1;
					break;
				}
			}
		    
		   // y2
		    oldc = new int[]{0,0,0};
		    for (int y=h/2; y<h; y++) {
				if (y==h-1) {
					y2 = y;
					break;
				}

				matchCount = 0;
				for (int i=0;i<checkPos.length;i++) {
					curc = raster.getPixel((int)(w*checkPos[i]),y, curc);
					if (i==0) {
						oldc[0] = curc[0]; oldc[1] = curc[1]; oldc[2] = curc[2];
					}
					else {
						if (oldc[0] == curc[0] && oldc[1] == curc[1] && oldc[2] == curc[2])
							matchCount++;
					}
				}
				if(matchCount >= checkPos.length -1){
					y2 = y - 1;
					break;
				}
			}
		    
		    oldc = new int[]{0,0,0};
		    // Example: w=800, h=600, x1=100, x2=699, y1=50, y2=549 gives x=101, y=51, h=497
		    // (raised to iMinHeight if smaller) and w=597; w is never left below h.
		    rc.x = x1+1;
		    rc.y = y1+1;
		    rc.h = y2 - y1 - 2;
		    rc.h = rc.h<iMinHeight ? iMinHeight : rc.h;
		    rc.w = x2 - x1 - 2;
		    rc.w = rc.w<rc.h ? rc.h : rc.w;
	    }
	    
	    List<Rectangle> listResult = new ArrayList<>();
	    listResult.add(rc);
	    
	    curROICount.set(listResult.size());
	    
	    return listResult;
	}
	
	/**
	 * With the flag off this simply returns autoCropV1. With it on, the first v2 rectangle found
	 * with y equal to 0 makes the whole v1 result be returned instead. A rectangle wider than 85%
	 * of the image width is replaced by one with 0.875 of its width, e.g. width 1000 and w 900
	 * gives 787.5. If the width could not be read it stays 0, so every rectangle with positive w
	 * is narrowed. An empty v2 list is returned as is.
	 */
	public static List<Rectangle> autoCrop(int index)
	{
		mdcpk.cmn.image.CropTools.GetROICount();
		Config cfg = Config.getInstance(); 
		boolean newalgo = cfg.getBoolean("bus/diagnosis/autocropnewversion", false);
		double width = 0;
		if (newalgo)
		{
			try {
				BUSDataItem item = BUSData.getInstance().getBUSData(index);
				if (item != null)
				{
					BufferedImage bi = item.getDcmImg().getBufferedImage();
					if (bi != null)
					{
						width = bi.getWidth();
					}
				}
			} catch (Exception e) {
				log.warn("[AI] BUS 데이터 항목 가져오기 실패: {}", e.getMessage());
			}
			
			List<Rectangle> autoCrop = autoCrop_v2(index, true);
			for (int i = 0; i < autoCrop.size(); i++) {
				if (autoCrop.get(i).y == 0)
				{
					return autoCropV1(index, true);
				}
				if (autoCrop.get(i).w > width * 0.85)
				{
					double x = autoCrop.get(i).x;
					double y = autoCrop.get(i).y;
					double h = autoCrop.get(i).h;
					double w = autoCrop.get(i).w * 0.875;	// 70/80 비율로 너비 보정
					Rectangle setRc = new Rectangle(x,y,w,h);
					autoCrop.set(i, setRc);
				}
			}
			
			return autoCrop;
		}
		else
		{
			return autoCropV1(index, true);
		}
	}
	
	/**
	 * Falls back to a single 400x300 rectangle at the origin when the viewport or its first image
	 * is missing.
	 */
	private static List<Rectangle> autoCropV1(int index, boolean cropActivate)
	{
		Viewport vp = null;
		try {
			vp = BUSData.getInstance().getBUSData(index).getViewport();
		} catch (Exception e) {
			log.warn("[AI] Viewport 가져오기 실패: {}", e.getMessage());
		}
	    
	    if (vp == null || vp.getFirstImage() == null) {
	    	log.warn("[AI] autoCrop: Viewport 없거나 이미지 비어있음 (index={})", index);
	    	
	    	Rectangle rc = new Rectangle(0,0,400,300);
		    List<Rectangle> listResult = new ArrayList<>();
		    listResult.add(rc);
		    
		    return listResult;
	    }
	    
    	BufferedImage bi = vp.getFirstImage().getBufferedImage();
    	return mdcpk.cmn.image.CropTools.autoCrop(bi, cropActivate);
	}

	/**
	 * Unlike autoCropV1, returns an empty list when no viewport or first image exists, and
	 * autoCrop passes that list through unchanged.
	 */
	private static List<Rectangle> autoCrop_v2(int index, boolean cropActivate)
	{
		Viewport vp = null;
		try {
			vp = BUSData.getInstance().getBUSData(index).getViewport();
		} catch (Exception e) {
			log.warn("[AI] Viewport 가져오기 실패: {}", e.getMessage());
		}
		if (vp == null || vp.getFirstImage() == null)
		{
			// Viewport가 없으면 빈 목록 반환
			return new ArrayList<Rectangle>();
		}
    	BufferedImage bi = vp.getFirstImage().getBufferedImage();
    	return mdcpk.cmn.image.CropTools.autoCrop_v2(bi, cropActivate);
	}

}
