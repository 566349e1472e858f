/*
 * Holds two lists of segmentations, one filled as AI and one as CUSTOM, and caches the one with
 * the largest area across both. Every add or clear rescans both lists to refresh that cache. When
 * both lists are empty, getSegmentation falls back to a fresh segment with a newly issued id.
 * saveJson and loadJson write and read each list under a paired size key and array key. Loading
 * goes through the same add path, so the cache ends up on the largest loaded entry.
 */
package mview.plugin.dat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import mdcpk.cmn.Enums;
import mdcpk.cmn.IJsonArchive;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SegmentationList implements IJsonArchive {

    private final List<Segmentation> segList = new ArrayList<>();
    private final List<Segmentation> segListCustom = new ArrayList<>();
    protected Logger log = LoggerFactory.getLogger(this.getClass());
    /**
     * Cached largest-area segmentation; null means it must be recomputed, or created when there is
     * nothing to pick.
     */
    private Segmentation _segment = null;

    public Segmentation getSegmentation() {
        if (this._segment == null) {
            this.updateMaxAreaSegmentation();
        }
        // Nothing was picked, for example because both lists are empty. The new segment is not
        // added to either list, and it stays cached only until the next add, clear or close resets
        // the cache.
        if (this._segment == null) {
            this._segment = new Segmentation();
            this._segment.setId(ReportDataSet.getInstance().make_new_segment_id());
        }
        return this._segment;
    }

    public int getSegment_ID() {
        return this.getSegmentation().getId();
    }

    /**
     * AI and any other type both empty both lists; only CUSTOM leaves the AI list intact.
     */
    public void ClearSegmentatios(Enums.SegType type) {
        switch (type) {
            case AI:
                segList.clear();
                segListCustom.clear();
                break;
            case CUSTOM:
                segListCustom.clear();
                break;
            default:
                segList.clear();
                segListCustom.clear();
                break;
        }

        updateMaxAreaSegmentation();
    }

    public boolean AddSegmentation(Enums.SegType type, Segmentation seg) {

        switch (type) {
            case AI:
                segList.add(seg);
                break;
            case CUSTOM:
                segListCustom.add(seg);
                break;
            default:
                return false;
        }

        updateMaxAreaSegmentation();

        return true;
    }

    protected void updateMaxAreaSegmentation() {
        // Starting below zero lets a zero-area entry still be picked.
        double area = -1;
        _segment = null;

        // Custom entries are scanned first and the comparison is strict, so on equal areas the
        // custom one wins. For example, custom 50 and AI 50 keep the custom segment, while AI 60
        // would replace it.
        for (Segmentation s : segListCustom) {
            if (area < s.getArea()) {
                area = s.getArea();
                _segment = s;
            }
        }

        for (Segmentation s : segList) {
            if (area < s.getArea()) {
                area = s.getArea();
                _segment = s;
            }
        }
        // Reached with entries present but none picked, which happens when every area is NaN or at
        // most -1.
        if (segListCustom.isEmpty() == false || segList.isEmpty() == false) {
            if (this._segment == null) {
                log.warn("UpdateSegmentList : " + this._segment);
            }
        }
    }

    /**
     * Unlike a clear, this does not rescan, so the next getSegmentation finds both lists empty and
     * issues a new segment.
     */
    public void close() {
        segList.clear();
        segListCustom.clear();

        this._segment = null;
    }

    @Override
    public boolean saveJson(JsonObject jsonObj) {

        if (jsonObj == null) {
            return false;
        }
        //AI seg
        jsonObj.addProperty("ai_size", segList.size());
        JsonArray objSeglist = new JsonArray();

        for (Segmentation seg : segList) {
            JsonObject objSeg = new JsonObject();
            seg.saveJson(objSeg);
            objSeglist.add(objSeg);
        }
        jsonObj.add("ai_seglist", objSeglist);

        //custom seg
        jsonObj.addProperty("custom_size", segListCustom.size());
        JsonArray objSeglist1 = new JsonArray();
        for (Segmentation seg1 : segListCustom) {
            JsonObject objSeg = new JsonObject();
            seg1.saveJson(objSeg);
            objSeglist1.add(objSeg);
        }
        jsonObj.add("custom_seglist", objSeglist1);

        return true;
    }

    @Override
    public boolean loadJson(JsonObject jsonObj) {

        if (jsonObj == null) {
            return false;
        }

        // Both lists are emptied first so a load replaces rather than merges; a missing size or
        // array key leaves that list empty.
        this.ClearSegmentatios(Enums.SegType.AI);
        this.ClearSegmentatios(Enums.SegType.CUSTOM);
        //AI seg
        if (jsonObj.has("ai_size") && jsonObj.has("ai_seglist")) {
            int size = jsonObj.get("ai_size").getAsInt();
            JsonArray objSeglist = (JsonArray) jsonObj.get("ai_seglist");

            // The stored count sets how many entries are read. Each entry goes through
            // AddSegmentation, so the cached largest segment is refreshed after every one.
            for (int n = 0; n < size; n++) {
                JsonObject objSeg = (JsonObject) objSeglist.get(n);

                Segmentation seg = new Segmentation();
                seg.loadJson(objSeg);

                this.AddSegmentation(Enums.SegType.AI, seg);
            }
        }
        //Custom seg
        if (jsonObj.has("custom_size") && jsonObj.has("custom_seglist")) {
            int size = jsonObj.get("custom_size").getAsInt();
            JsonArray objSeglist = (JsonArray) jsonObj.get("custom_seglist");

            for (int n = 0; n < size; n++) {
                JsonObject objSeg = (JsonObject) objSeglist.get(n);

                Segmentation seg1 = new Segmentation();
                seg1.loadJson(objSeg);

                this.AddSegmentation(Enums.SegType.CUSTOM, seg1);
            }
        }
        return true;
    }
}
