/*
 * Extends the base mass record with the image numbers a lesion appears on, a group index and a
 * segmentation list, and lets several per-image records be merged into one. Image numbers are kept
 * in a sorted, duplicate-free list, mirrored as ", "-separated text in a JavaFX property, and the
 * list's first entry serves as the record's image number. findMax folds another record into this
 * one, keeping the higher-valued attributes, the larger segmentation and the union of images and
 * comments. saveJson and loadJson write and read these extra fields around the base class's JSON,
 * and CopySegmentations(MassModel) makes two records share one segmentation list.
 */
package mview.plugin.mod;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import mdcpk.cmn.Enums.AcousticPosterior;
import mdcpk.cmn.Enums.AnatomicalPlane;
import mdcpk.cmn.Enums.Calcification;
import mdcpk.cmn.Enums.Category;
import mdcpk.cmn.Enums.EchoPattern;
import mdcpk.cmn.Enums.LesionBoundary;
import mdcpk.cmn.Enums.LymphNode;
import mdcpk.cmn.Enums.Margin;
import mdcpk.cmn.Enums.Nature;
import mdcpk.cmn.Enums.Orientation;
import mdcpk.cmn.Enums.SegType;
import mdcpk.cmn.Enums.Shape;
import mdcpk.cmn.Enums.SurroundingTissue;
import mdcpk.cmn.Enums.Vascularity;
import mdcpk.cmn.IJsonArchive;
import mdcpk.rpt.MassBaseModel;
import mdcpk.util.core.NumberUtil;

import mview.plugin.dat.BiRadsDataModel;
import mview.plugin.dat.Segmentation;
import mview.plugin.dat.SegmentationList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MassModel extends MassBaseModel implements Comparable<MassModel>, IJsonArchive {

    /**
     * Shared by all instances; used for parse failures in isNumeric and for failures while reading
     * img_num_list.
     */
    protected static Logger log = LoggerFactory.getLogger(MassModel.class);

    /**
     * Group index saved as groupIdx; the main constructor resets it to 0, and neither the copy
     * constructor nor set(MassModel) copies it from the source.
     */
    protected int Group_number;
    /**
     * Display text of Image_number_list, such as "3, 5, 7"; addImage_number_list rebuilds it
     * whenever a number is added, and the copy paths copy it as a whole.
     */
    protected StringProperty Image_number_list_S = new SimpleStringProperty("");
    protected StringProperty Image_number_S = new SimpleStringProperty("");
    /**
     * addImage_number_list keeps this ascending, without duplicates or zeros; index 0 is the image
     * number and index 1 the second image number.
     */
    protected List<Integer> Image_number_list = new ArrayList<Integer>();

    /**
     * Not owned exclusively: CopySegmentations(MassModel) points this field at another model's
     * list, so later adds or clears reach both models.
     */
    private SegmentationList _segmentList = new SegmentationList();

    /**
     * The base constructor runs first, then set stores the image number, which the base class
     * takes no parameter for, and applies the base fields again through super.set. Example:
     * image_number 4 gives the list [4] and the text "4".
     */
    public MassModel(int image_number, AnatomicalPlane anatomicalPlane, String rawsize, String size, Nature nature, String rawposition, String position, Category modifiableCategory, Category category, EchoPattern echo_pattern, Shape shape, Orientation orientation, Margin margin, LesionBoundary lesion_boundary, AcousticPosterior acoustic_posterior, EnumSet<SurroundingTissue> surrounding_tissue_flags, Calcification calcifications, LymphNode lymph_nodes, Vascularity vascularity, String comment, double malignancy) {
        super(anatomicalPlane, rawsize, size, nature, rawposition, position, modifiableCategory, category, echo_pattern, shape, orientation, margin, lesion_boundary, acoustic_posterior, surrounding_tissue_flags, calcifications, lymph_nodes, vascularity, comment, malignancy);
        Group_number = 0;
        set(
                image_number,
                anatomicalPlane,
                rawsize,
                size,
                nature,
                rawposition,
                position,
                modifiableCategory,
                category,
                echo_pattern,
                shape,
                orientation,
                margin,
                lesion_boundary,
                acoustic_posterior,
                surrounding_tissue_flags,
                calcifications,
                lymph_nodes,
                vascularity,
                comment,
                malignancy
        );
    }

    /**
     * The delegated constructor only records the source's first image number, so the full list and
     * its text are copied afterwards.
     */
    public MassModel(MassModel model) {
        this(
                model.getImage_number(),
                model.getAnatomicalPlane(),
                model.getRawSize().get(),
                model.getSizeAsMm_UserDefined().get(),
                model.getNature(),
                model.getRawPosition().get(),
                model.getPosition().get(),
                model.getModifiableCategory(),
                model.getCategory(),
                model.getEchoPattern(),
                model.getShape(),
                model.getOrientation(),
                model.getMargin(),
                model.getLesionBoundary(),
                model.getAcousticPosterior(),
                model.getSurroundingTissueFlags(),
                model.getCalcifications(),
                model.getLymphNodes(),
                model.getVascularity(),
                model.getSegmentComment(),
                model.getMalignancy()
        );
        Image_number_list.clear();
        Image_number_list.addAll(model.Image_number_list);
        Image_number_list_S.set(model.getImage_number_list_S());

        // The segmentation list is shared with the source rather than rebuilt.
        CopySegmentations(model);
    }

    /**
     * Empty record: addImage_number_list rejects image number 0, so the list stays empty and
     * getImage_number returns 0. The surrounding tissue flags are passed to the base class as
     * null.
     */
    public MassModel() {
        this(
                0,
                AnatomicalPlane.AXIAL,
                "",
                "",
                Nature.MASS,
                "",
                "",
                Category.C0,
                Category.C0,
                EchoPattern.EMPTY,
                Shape.EMPTY,
                Orientation.EMPTY,
                Margin.EMPTY,
                LesionBoundary.EMPTY,
                AcousticPosterior.EMPTY,
                null,
                Calcification.EMPTY,
                LymphNode.EMPTY,
                Vascularity.EMPTY,
                "",
                0.0
        );
    }

    /**
     * Returns false for null, or when NumberUtil.safeCastDouble throws NumberFormatException,
     * which is logged at debug level with its stack trace. It returns true when the text is
     * accepted, and any other exception from the parser propagates to the caller.
     */
    public static boolean isNumeric(String strNum) {
        if (strNum == null) {
            return false;
        }
        try {
            NumberUtil.safeCastDouble(strNum);
        } catch (NumberFormatException nfe) {
            log.debug("숫자 파싱 오류: " + nfe.getMessage());
            nfe.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Delegates to the current segmentation list, which may be shared with another model.
     */
    public Segmentation getSegmentation() {
        return _segmentList.getSegmentation();
    }

    public int getSegment_ID() {
        return _segmentList.getSegment_ID();
    }

    /**
     * Returns whatever the list's own AddSegmentation reports.
     */
    public boolean AddSegmentation(SegType type, Segmentation seg) {
        return _segmentList.AddSegmentation(type, seg);
    }

    public void ClearSegmentations(SegType type) {
        _segmentList.ClearSegmentatios(type);
    }

    /**
     * Assigns the reference rather than copying entries. From here on this model and rhs use one
     * list object, so a later ClearSegmentations or CopySegmentations(BiRadsDataModel) on either
     * one changes both.
     */
    public void CopySegmentations(MassModel rhs) {
        _segmentList = rhs._segmentList;
    }

    /**
     * Clears every type first, then walks type codes from 0 up to, but not including, the _ALL_
     * code. Each code is converted with SegType.getType, and the source's segmentation for that
     * type is added when it is not null, so types the source lacks end up empty.
     */
    public void CopySegmentations(BiRadsDataModel rhs) {
        _segmentList.ClearSegmentatios(SegType._ALL_);
        for (int n = 0; n < SegType._ALL_.getValue(); n++) {
            SegType type = SegType.getType(n);
            if (rhs.getSegmentation(type) != null) {
                AddSegmentation(type, rhs.getSegmentation(type));
            }
        }
    }

    /**
     * Package-private full setter. setImage_number resets the image list to just image_number, or
     * empties it for 0, before the base fields are written, so any extra image numbers are
     * dropped.
     */
    void set(
            int image_number,
            AnatomicalPlane anatomicalPlane,
            String rawsize,
            String size,
            Nature nature,
            String rawposition,
            String position,
            Category modifiableCategory,
            Category category,
            EchoPattern echo_pattern,
            Shape shape,
            Orientation orientation,
            Margin margin,
            LesionBoundary lesion_boundary,
            AcousticPosterior acoustic_posterior,
            EnumSet<SurroundingTissue> surrounding_tissue_flags,
            Calcification calcifications,
            LymphNode lymph_nodes,
            Vascularity vascularity,
            String comment,
            double malignancy
    ) {
        this.setImage_number(image_number);
        super.set(
                anatomicalPlane,
                rawsize,
                size,
                nature,
                rawposition,
                position,
                modifiableCategory,
                category,
                echo_pattern,
                shape,
                orientation,
                margin,
                lesion_boundary,
                acoustic_posterior,
                surrounding_tissue_flags,
                calcifications,
                lymph_nodes,
                vascularity,
                comment,
                malignancy
        );
    }

    /**
     * Overwrites this model with another's attributes, then shares its segmentation list and
     * replaces the image list and its text as a whole. That undoes the single-number reset done
     * inside set. The group number is left unchanged.
     */
    public void set(MassModel model) {
        this.set(
                model.getImage_number(),
                model.getAnatomicalPlane(),
                model.getRawSize().get(),
                model.getSizeAsMm_UserDefined().get(),
                model.getNature(),
                model.getRawPosition().get(),
                model.getPosition().get(),
                model.getModifiableCategory(),
                model.getCategory(),
                model.getEchoPattern(),
                model.getShape(),
                model.getOrientation(),
                model.getMargin(),
                model.getLesionBoundary(),
                model.getAcousticPosterior(),
                model.getSurroundingTissueFlags(),
                model.getCalcifications(),
                model.getLymphNodes(),
                model.getVascularity(),
                model.getSegmentComment(),
                model.getMalignancy()
        );

        CopySegmentations(model);

        this.Image_number_list.clear();
        this.Image_number_list.addAll(model.Image_number_list);
        this.Image_number_list_S.set(model.getImage_number_list_S());
    }

    /**
     * Orders by first image number, with an empty list counting as 0; a negative result means this
     * model's image comes earlier.
     */
    @Override
    public int compareTo(MassModel arg0) {
        return this.getImage_number() - arg0.getImage_number();
    }

    public String getImage_number_list_S() {
        return Image_number_list_S.get();
    }

    /**
     * The property object itself, for binding; its value is the text getImage_number_list_S
     * returns.
     */
    public StringProperty getImage_number_list_P() {
        return Image_number_list_S;
    }

    public String getImage_number_S() {
        return Image_number_S.get();
    }

    public StringProperty getImage_number_P() {
        return Image_number_S;
    }

    /**
     * Returns the live list, so changes made through it bypass the sorting and text update done in
     * addImage_number_list.
     */
    public List<Integer> getImage_number_list() {
        return Image_number_list;
    }

    /**
     * Ignores 0 and values already present; otherwise it inserts the value, sorts ascending and
     * rebuilds the text. Example: with list [5], adding 3 gives [3, 5] and text "3, 5", and adding
     * 5 again changes nothing.
     */
    public void addImage_number_list(int val) {
        Boolean not_exist = true;
        for (Integer i : Image_number_list) {
            // i is unboxed here, so values are compared, not Integer identities.
            if (i == val) {
                not_exist = false;
                break;
            }
        }
        if (not_exist && val != 0) {
            this.Image_number_list.add(val);
            Collections.sort(Image_number_list);
            String temp = "";
            for (Integer j : Image_number_list) {
                temp += j + ", ";
            }
            // Drops the trailing ", " left by the loop; the list cannot be empty here because a
            // value was just added.
            temp = temp.substring(0, temp.length() - 2);
            this.Image_number_list_S.set(temp);
        }
    }

    /**
     * Smallest stored number, since the list is sorted, or 0 when the list is empty.
     */
    public int getImage_number() {
        if (Image_number_list.isEmpty()) {
            return 0;
        } else {
            return Image_number_list.get(0);
        }
    }

    /**
     * Replaces the whole list: a model holding [3, 7, 9] that is set to 7 ends with [7].
     */
    public void setImage_number(int image_number) {
        this.Image_number_list.clear();
        addImage_number_list(image_number);
    }

    /**
     * Second smallest number, or 0 when fewer than two are stored; saveJson writes the same value
     * as img_num2.
     */
    public int getImage_number2() {
        if (Image_number_list.size() < 2) {
            return 0;
        } else {
            return Image_number_list.get(1);
        }
    }

    public int getGroup_number() {
        return Group_number;
    }

    public void setGroup_number(int group_number) {
        this.Group_number = group_number;
    }

    /**
     * Merges model into this one, and only this model changes. Image numbers are united, and each
     * categorical attribute keeps whichever side has the larger getValue(). Malignancy keeps the
     * maximum, comments are united, and the segmentation with the larger area wins. Categories
     * follow the digit rules below, and size and position are filled in or combined.
     */
    public void findMax(MassModel model) {
        // getImage_number is 0 only for an empty list, so this skips a model with no images;
        // addImage_number_list also filters zero entries.
        if (model.getImage_number() != 0) {
            for (int in : model.Image_number_list) {
                addImage_number_list(in);
            }
        }

        // The other model's surrounding tissue flags are added to this model's set, and the result
        // is stored back.
        EnumSet<SurroundingTissue> tempFlags = getSurroundingTissueFlags();
        tempFlags.addAll(model.getSurroundingTissueFlags());
        this.setSurroundingTissueFlags(tempFlags);

        // Example: if this shape has value 1 and the model's has 3, the shape becomes the model's.
        // With equal values, this model's choice is kept.
        if (model.getNature().getValue() > this.getNature().getValue()) {
            this.setNature(model.getNature());
        }
        if (model.getEchoPattern().getValue() > this.getEchoPattern().getValue()) {
            this.setEchoPattern(model.getEchoPattern());
        }
        if (model.getShape().getValue() > this.getShape().getValue()) {
            this.setShape(model.getShape());
        }
        if (model.getOrientation().getValue() > this.getOrientation().getValue()) {
            this.setOrientation(model.getOrientation());
        }
        if (model.getMargin().getValue() > this.getMargin().getValue()) {
            this.setMargin(model.getMargin());
        }
        if (model.getLesionBoundary().getValue() > this.getLesionBoundary().getValue()) {
            this.setLesionBoundary(model.getLesionBoundary());
        }
        if (model.getAcousticPosterior().getValue() > this.getAcousticPosterior().getValue()) {
            this.setAcousticPosterior(model.getAcousticPosterior());
        }
        if (model.getCalcifications().getValue() > this.getCalcifications().getValue()) {
            this.setCalcifications(model.getCalcifications());
        }
        if (model.getLymphNodes().getValue() > this.getLymphNodes().getValue()) {
            this.setLymphNodes(model.getLymphNodes());
        }
        if (model.getVascularity().getValue() > this.getVascularity().getValue()) {
            this.setVascularity(model.getVascularity());
        }

        if (model.getMalignancy() > this.getMalignancy()) {
            this.setMalignancy(model.getMalignancy());
        }

        // Comments are '|'-separated items. Both sides are split, united in a HashSet and stripped
        // of empty items, so "a|b" merged with "b|c" yields a, b and c once each. They are
        // rejoined with '|' in hash order, not input order.
        final List<String> list1 = Arrays.asList(model.getSegmentComment().split("\\|"));
        final List<String> list2 = Arrays.asList(this.getSegmentComment().split("\\|"));
        HashSet<String> set = new HashSet<>();
        set.addAll(list1);
        set.addAll(list2);
        set.remove(""); //remove empty
        final String[] unionArray = set.toArray(new String[0]);
        this.setSegmentComment(String.join("|", unionArray).trim());

        // Adopts the model's segmentation list, sharing it, together with its position. This
        // happens when this model has no segmentation, or when the model's covers a larger area as
        // measured by getAreaByPixelSpacing.
        if (model.getSegmentation() != null) {
            if (this.getSegmentation() == null) {
                CopySegmentations(model);
                this.setPosition(model.getPosition());
            } else if (model.getSegmentation().getAreaByPixelSpacing() > this.getSegmentation().getAreaByPixelSpacing()) {
                CopySegmentations(model);
                this.setPosition(model.getPosition());
            }
        }

        // A category whose text contains a digit counts as assigned. If the model's is assigned,
        // it replaces this one when this one is unassigned or has a lower value. If neither is
        // assigned, an equal value is kept and differing ones fall back to C0. If only this one is
        // assigned, it is left as it is.
        Pattern modifiableCategoryTextPattern = Pattern.compile("[0-9]+");
        Matcher modifiableCategoryTextMatcher = modifiableCategoryTextPattern.matcher(model.getModifiableCategory().toString());
        Matcher modifiableCategoryTextMatcher2 = modifiableCategoryTextPattern.matcher(this.getModifiableCategory().toString());
        boolean modifiableCategoryTextMatcherTest = modifiableCategoryTextMatcher.find();
        boolean modifiableCategoryTextMatcher2Test = modifiableCategoryTextMatcher2.find();
        Category modelModifiable = model.getModifiableCategory();
        Category modifiable = this.getModifiableCategory();
        if (modifiableCategoryTextMatcherTest) {
            if (modifiableCategoryTextMatcher2Test) {
                if (modelModifiable.getValue() > modifiable.getValue()) {
                    this.setModifiableCategory(modelModifiable);
                }
            } else {
                this.setModifiableCategory(modelModifiable);
            }
        } else if (!modifiableCategoryTextMatcher2Test) {
            if (modifiable == modelModifiable) {
                this.setModifiableCategory(modelModifiable);
            } else if (modifiable != null) {
                this.setModifiableCategory(Category.C0);
            } else {
                this.setModifiableCategory(modelModifiable);
            }
        }

        // Same rules as for the modifiable category, except that two differing unassigned
        // categories fall back to C3 instead of C0.
        Pattern categoryTextPattern = Pattern.compile("[0-9]+");
        Matcher categoryTextMatcher = categoryTextPattern.matcher(model.getCategory().toString());
        Matcher categoryTextMatcher2 = categoryTextPattern.matcher(this.getCategory().toString());
        boolean categoryTextMatcherTest = categoryTextMatcher.find();
        boolean categoryTextMatcher2Test = categoryTextMatcher2.find();
        Category modelCategory = model.getCategory();
        Category category = this.getCategory();
        if (categoryTextMatcherTest) {
            if (categoryTextMatcher2Test) {
                if (modelCategory.getValue() > category.getValue()) {
                    this.setCategory(modelCategory);
                }
            } else {
                this.setCategory(modelCategory);
            }
        } else if (!categoryTextMatcher2Test) {
            if (category == modelCategory) {
                this.setCategory(modelCategory);
            } else if (category != null) {
                this.setCategory(Category.C3);
            } else {
                this.setCategory(modelCategory);
            }
        }

        // Sizes are combined as text: a blank side takes the other's, equal sizes are kept, and
        // differing ones are joined with 'x'. So "12" and "8" give "12x8", and merging "5" into
        // that later gives "12x8x5".
        String thisSize = this.getSizeAsMm_UserDefined().get();
        String modelSize = model.getSizeAsMm_UserDefined().get();
        if (thisSize == null
                || thisSize.isBlank()) {
            thisSize = modelSize;
        } else if (modelSize == null
                || modelSize.isBlank()) {
        } else if (thisSize.equals(modelSize)) {
        } else {
            thisSize = thisSize + "x" + modelSize;
        }
        this.setSizeAsMm_UserDefined(new SimpleStringProperty(thisSize));

        // Position is filled in only when this one is blank, so a position already taken over in
        // the segmentation step above is kept.
        String thisPos = this.getPosition().get();
        String modelPos = model.getPosition().get();
        if (thisPos == null
                || thisPos.isBlank()) {
            thisPos = modelPos;
            this.setPosition(new SimpleStringProperty(thisPos));
        }
    }

    /**
     * Returns false if modelObj is null or the base fields fail to save. Otherwise it adds
     * segment_id, img_num as the first image, img_num2 as the second or 0, img_num_list as the
     * display text, groupIdx and a nested segmentationList object. The result of the list's own
     * saveJson is not checked.
     */
    @Override
    public boolean saveJson(JsonObject modelObj) {
        if (modelObj == null) {
            return false;
        }

        if (false == super.saveJson(modelObj)) {
            return false;
        }

        modelObj.addProperty("segment_id", getSegment_ID());
        modelObj.addProperty("img_num", getImage_number());

        if (Image_number_list.size() > 1) {
            modelObj.addProperty("img_num2", Image_number_list.get(1));
        } else {
            modelObj.addProperty("img_num2", 0);
        }

        modelObj.addProperty("img_num_list", getImage_number_list_P().get());
        modelObj.addProperty("groupIdx", getGroup_number());

        JsonObject segListObj = new JsonObject();
        _segmentList.saveJson(segListObj);
        modelObj.add("segmentationList", segListObj);

        return true;
    }

    /**
     * Reads the base fields, then requires segment_id and returns false without it. img_num and
     * img_num2 go through Integer.parseInt, so a missing key leaves an empty string and throws
     * NumberFormatException out of this method. groupIdx is read without a has() check.
     */
    @Override
    public boolean loadJson(JsonObject modelObj) {
        if (modelObj == null) {
            return false;
        }

        if (false == super.loadJson(modelObj)) {
            return false;
        }

        boolean img_num_list_exist = false;
        if (!modelObj.has("segment_id")) {
            return false;
        }

        // Quotes are stripped so a value stored either as a JSON string or as a number parses the
        // same way.
        String strSegId = modelObj.get("segment_id").getAsString().replace("\"", "");
        String strImgNum1 = "";
        String strImgNum2 = "";
        if (modelObj.has("img_num")) {
            strImgNum1 = modelObj.get("img_num").getAsString().replace("\"", "");
        }
        if (modelObj.has("img_num2")) {
            // toString keeps the quotes of a JSON string, which the replace then removes; a JSON
            // number such as 7 yields "7" directly.
            strImgNum2 = modelObj.get("img_num2").toString().replace("\"", "");
        }
        String strImgNumList = null;
        // Any exception while reading img_num_list is logged and the list is treated as absent, so
        // loading goes on with img_num and img_num2 only.
        try {
            if (modelObj.has("img_num_list")) {
                strImgNumList = modelObj.get("img_num_list").getAsString().replace("\"", "");
                img_num_list_exist = true;
            }
        } catch (Exception ex) {
            log.error("image no : " + ex.getMessage());
            ex.printStackTrace();
            img_num_list_exist = false;
        }

        String strGroupIdx = modelObj.get("groupIdx").getAsString().replace("\"", "");
        int intSegId = Integer.parseInt(strSegId);
        int intImgNum = Integer.parseInt(strImgNum1);
        int intImgNum2 = Integer.parseInt(strImgNum2);
        int intGroupIdx = Integer.parseInt(strGroupIdx);

        this.setGroup_number(intGroupIdx);
        // Image numbers are rebuilt from scratch: setImage_number resets the list to img_num,
        // img_num2 is added (0 is ignored) and each entry of img_num_list follows. Example:
        // img_num 3, img_num2 5 and text "3, 5, 7" give [3, 5, 7], with duplicates skipped.
        this.setImage_number(intImgNum);
        this.addImage_number_list(intImgNum2);

        if (img_num_list_exist) {
            String[] imgnums = strImgNumList.split(",");
            for (String imgnum : imgnums) {
                if (imgnum.isBlank()) {
                    continue;
                }
                // Entries keep the space after each comma, hence the trim before parsing.
                int intImgnum = Integer.parseInt(imgnum.trim());
                this.addImage_number_list(intImgnum);
            }
        }

        // Older layout: the segList array is loaded as AI segmentations after that type is
        // cleared. Each entry is stamped with this record's segment id and group index.
        if (modelObj.has("segList")) {
            ClearSegmentations(SegType.AI);
            JsonArray segList = (JsonArray) modelObj.get("segList");
            if (segList != null) {
                for (int k = 0; k < segList.size(); k++) {
                    JsonObject jsonObj = (JsonObject) segList.get(k);
                    Segmentation seg = new Segmentation();
                    seg.loadJson(jsonObj);
                    seg.setId(intSegId);
                    seg.setGroupId(intGroupIdx);
                    AddSegmentation(SegType.AI, seg);
                }
            }
        }

        // The segmentationList object is read after segList, into the list that already holds any
        // AI entries added above.
        if (modelObj.has("segmentationList")) {
            JsonObject segListObj = (JsonObject) modelObj.get("segmentationList");
            _segmentList.loadJson(segListObj);
        }

        return true;
    }

    /**
     * Same steps as loadJson, except that the base fields are read through the base class's
     * loadJson_legacy.
     */
    @Deprecated
    @Override
    public boolean loadJson_legacy(JsonObject modelObj) {
        if (modelObj == null) {
            return false;
        }

        if (false == super.loadJson_legacy(modelObj)) {
            return false;
        }

        boolean img_num_list_exist = false;
        if (!modelObj.has("segment_id")) {
            return false;
        }

        String strSegId = modelObj.get("segment_id").getAsString().replace("\"", "");
        String strImgNum1 = "";
        String strImgNum2 = "";
        if (modelObj.has("img_num")) {
            strImgNum1 = modelObj.get("img_num").getAsString().replace("\"", "");
        }
        if (modelObj.has("img_num2")) {
            strImgNum2 = modelObj.get("img_num2").toString().replace("\"", "");
        }
        String strImgNumList = null;
        try {
            if (modelObj.has("img_num_list")) {
                strImgNumList = modelObj.get("img_num_list").getAsString().replace("\"", "");
                img_num_list_exist = true;
            }
        } catch (Exception ex) {
            log.error("image no : " + ex.getMessage());
            ex.printStackTrace();
            img_num_list_exist = false;
        }

        String strGroupIdx = modelObj.get("groupIdx").getAsString().replace("\"", "");
        int intSegId = Integer.parseInt(strSegId);
        int intImgNum = Integer.parseInt(strImgNum1);
        int intImgNum2 = Integer.parseInt(strImgNum2);
        int intGroupIdx = Integer.parseInt(strGroupIdx);

        this.setGroup_number(intGroupIdx);
        this.setImage_number(intImgNum);
        this.addImage_number_list(intImgNum2);

        if (img_num_list_exist) {
            String[] imgnums = strImgNumList.split(",");
            for (String imgnum : imgnums) {
                if (imgnum.isBlank()) {
                    continue;
                }
                int intImgnum = Integer.parseInt(imgnum.trim());
                this.addImage_number_list(intImgnum);
            }
        }

        if (modelObj.has("segList")) {
            ClearSegmentations(SegType.AI);
            JsonArray segList = (JsonArray) modelObj.get("segList");
            if (segList != null) {
                for (int k = 0; k < segList.size(); k++) {
                    JsonObject jsonObj = (JsonObject) segList.get(k);
                    Segmentation seg = new Segmentation();
                    seg.loadJson(jsonObj);
                    seg.setId(intSegId);
                    seg.setGroupId(intGroupIdx);
                    AddSegmentation(SegType.AI, seg);
                }
            }
        }

        if (modelObj.has("segmentationList")) {
            JsonObject segListObj = (JsonObject) modelObj.get("segmentationList");
            _segmentList.loadJson(segListObj);
        }

        return true;
    }

    /**
     * One-line summary of the image list text, raw and display positions and merged category,
     * joined by ", ".
     */
    @Override
    public String toString() {
        StringJoiner sj = new StringJoiner(", ");
        sj.add("No=" + this.getImage_number_list_S());
        sj.add("RawPosition=" + this.getRawPosition().get());
        sj.add("Position=" + this.getPosition().get());
        sj.add("MergedCategory=" + this.getMergedCategory());
        return sj.toString();
    }
}
