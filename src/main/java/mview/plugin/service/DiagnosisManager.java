package mview.plugin.service;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;

import mview.plugin.dat.ReportDataSet;
import mview.plugin.mod.MassModel;
import mdcpk.cmn.Enums;
import mdcpk.dcm.NonBmodeDetector;
import mdcpk.etc.Pair;
import mdcpk.fx.MyFxAlert;
import mdcpk.ocr.OCRParsingUtil;
import mdcpk.rpt.ReportStyle;

import mview.plugin.dat.BUSData;
import mview.plugin.dat.BUSDataItem;
import mview.plugin.ui.TableMaker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 진단 로직을 담당하는 서비스 클래스
 * 
 * 책임:
 * - Mass 데이터 생성
 * - Mass 존재 여부 확인
 * - Mass 추가/삭제 비즈니스 로직
 * - 그룹화 로직
 * - 라디오 버튼 설정 로직
 * 
 */
public class DiagnosisManager {
    
    private static final Logger log = LoggerFactory.getLogger(DiagnosisManager.class);

    /**
     * 신규 MassModel 생성 시 nature 결정.
     * 우선순위: AI 감지(명시적) → 의료 도메인 default → AI nature → MASS fallback
     * AI nature 가 MASS 가 아닌 값으로 지정된 경우만 AI 우선. MASS(default placeholder) 거나
     * null 인 경우 default 라벨을 적용.
     */
    static Enums.Nature resolveNewMassNature(Enums.Nature aiNature, boolean isAxilla, String defaultLabel, String axillaDefaultLabel) {
        // MASS counts as a placeholder, not a real classification, so only a non-null nature other
        // than MASS skips the default labels.
        if (aiNature != null && aiNature != Enums.Nature.MASS) {
            return aiNature;  // AI 가 명시적으로 nature 분류한 경우만 우선
        }
        // The axilla label wins only when the position is axillary and that label is non-blank.
        // Otherwise the general label is used, and a blank label counts as absent.
        String label = isAxilla && axillaDefaultLabel != null && !axillaDefaultLabel.isBlank()
                ? axillaDefaultLabel
                : (defaultLabel != null && !defaultLabel.isBlank() ? defaultLabel : null);
        if (label == null) {
            // Here aiNature can only be null or MASS, so this always yields MASS.
            return aiNature != null ? aiNature : Enums.Nature.MASS;
        }
        try {
            // getType may throw for a label it does not recognise. The catch falls back to the
            // same result as having no label.
            return Enums.Nature.getType(label);
        } catch (Exception e) {
            log.warn("resolveNewMassNature: \uc54c \uc218 \uc5c6\ub294 nature \ub77c\ubca8 '{}' \u2014 \uae30\ubcf8 \uc720\uc9c0", label);
            return aiNature != null ? aiNature : Enums.Nature.MASS;
        }
    }

    /**
     * 신규 MassModel 생성 시 shape 결정.
     * 우선순위: AI 감지(명시적) → 의료 도메인 default → 기존 default(EMPTY).
     */
    static Enums.Shape resolveNewMassShape(Enums.Shape aiShape, String defaultLabel) {
        // EMPTY is treated like MASS above: it means unclassified, so it never overrides a
        // configured default shape.
        if (aiShape != null && aiShape != Enums.Shape.EMPTY) {
            return aiShape;  // AI 가 명시적 분류한 경우만 우선
        }
        if (defaultLabel == null || defaultLabel.isBlank()) {
            // aiShape is null or EMPTY at this point, so the result is always EMPTY.
            return aiShape != null ? aiShape : Enums.Shape.EMPTY;
        }
        try {
            return Enums.Shape.getType(defaultLabel);
        } catch (Exception e) {
            log.warn("resolveNewMassShape: \uc54c \uc218 \uc5c6\ub294 shape \ub77c\ubca8 '{}' \u2014 \uae30\ubcf8 \uc720\uc9c0", defaultLabel);
            return aiShape != null ? aiShape : Enums.Shape.EMPTY;
        }
    }

    /**
     * Mass 그룹화 조율자
     * DiagnosisManager → MassGroupCoordinator 위임
     * 그룹 번호 관리 및 자동그룹화/그룹화/언그룹화 비즈니스 로직 담당
     */
    private final MassGroupCoordinator groupCoordinator = new MassGroupCoordinator();

    /**
     * 새로운 Mass 데이터 생성
     * 기존 Mass 데이터를 기반으로 새로운 Mass 객체 생성
     * 
     * @param selectedImageIndex 선택된 이미지 인덱스
     * @param defaultData 기본 데이터 리스트
     * @return 생성된 Mass 객체, 도플러 이미지이거나 실패한 경우 null
     */
    public MassModel createMassData(int selectedImageIndex, List<MassModel> defaultData) {
        log.debug("Mass \ub370\uc774\ud130 \uc0dd\uc131 \uc2dc\uc791: imageIndex={}", selectedImageIndex);
        
        // Negative indexes are rejected before BUSData is touched, so getBUSData never sees them.
        if (selectedImageIndex < 0) {
            log.error("\uc720\ud6a8\ud558\uc9c0 \uc54a\uc740 \uc774\ubbf8\uc9c0 \uc778\ub371\uc2a4: {}", selectedImageIndex);
            return null;
        }
        
        // 유효성 검증
        BUSData busData = BUSData.getInstance();
        // busData.size() is the upper bound for the image index, while defaultData may be shorter.
        // That case is handled separately below.
        if (selectedImageIndex >= busData.size()) {
            log.error("BUSData \ubc94\uc704 \ubc16 \uc778\ub371\uc2a4: {} / busData.size={}",
                selectedImageIndex, busData.size());
            return null;
        }

        BUSDataItem sourceItem = busData.getBUSData(selectedImageIndex);

        // 도플러(non B-mode) 이미지에서는 수동 mass 등록 거부.
        if (sourceItem != null && NonBmodeDetector.isNonBmode(sourceItem.getDcmImg())) {
            log.info("[DiagnosisManager] \ub3c4\ud50c\ub7ec \uc774\ubbf8\uc9c0 \uc218\ub3d9 \ub4f1\ub85d \uac70\ubd80 \u2014 imageIndex={}", selectedImageIndex);
            Platform.runLater(() -> MyFxAlert.showToast(
                "\ub3c4\ud50c\ub7ec \uc774\ubbf8\uc9c0\ub294 mass list \uc5d0 \ub4f1\ub85d\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4",
                MyFxAlert.NORMAL_WAIT, Pos.BASELINE_CENTER, Alert.AlertType.WARNING));
            return null;
        }

        try {
            // selectedImageIndex 가 defaultData 범위 안일 때만 source MassModel 참조.
            // 범위 밖이면 빈 신규 MassModel 생성.
            if (selectedImageIndex >= defaultData.size()) {
                log.warn("defaultData index \ubc94\uc704 \ubc16 (\ubcc0\ud658 \uc2e4\ud328 \ub610\ub294 skip \uc73c\ub85c \uc778\ud55c size \ubd88\uc77c\uce58): selectedImageIndex={} / defaultData.size={}. \uae30\ubcf8 MassModel \uc0dd\uc131\uc73c\ub85c \uc9c4\ud589.",
                        selectedImageIndex, defaultData.size());
                MassModel bareMass = new MassModel();
                // image_number is 1-based, so index 0 gives image 1.
                bareMass.setImage_number(selectedImageIndex + 1);
                ReportStyle bareStyle = ReportDataSet.getInstance().getReportStyle();
                if (bareStyle != null) {
                    bareMass.setNature(resolveNewMassNature(Enums.Nature.MASS, false,
                        bareStyle.getDefaultNature(), bareStyle.getAxillaDefaultNature()));
                    bareMass.setShape(resolveNewMassShape(Enums.Shape.EMPTY, bareStyle.getDefaultShape()));
                }
                // This runs after nature and shape are set, so the checkAll defaults see the final
                // values on both paths.
                ReportDataTransformer.applyCheckAllDefaultsToNewMass(bareMass);
                return bareMass;
            }
            MassModel defaultMass = defaultData.get(selectedImageIndex);
            
            // 새로운 Mass 데이터 생성
            EnumSet<Enums.SurroundingTissue> tissue_flags = EnumSet.of(Enums.SurroundingTissue.EMPTY);
            String rawsize = defaultMass.getRawSize().get();
            String size = defaultMass.getSizeAsMm_UserDefined().get();
            Enums.Nature nature = defaultMass.getNature();
            String rawposition = defaultMass.getRawPosition().get();
            String position = defaultMass.getPosition().get();
            
            // 수판독원 기입 카테고리 보존
            Enums.Category modifiableCategory = defaultMass.getModifiableCategory();

            // 위치 문자열에서 카테고리 추론하여 카테고리 자동 설정
            Pair<String, Enums.Category> pc = OCRParsingUtil.Position(position);
            // From here on the position text is the parsed form, so the axilla check below works
            // on the cleaned string.
            position = pc.getFirst();
            // A parsed category is used only when the reader has not set one (still C0) and
            // parsing found something other than C0. A category entered by hand is never
            // overwritten.
            if (pc.getSecond() != Enums.Category.C0 && modifiableCategory == Enums.Category.C0) {
                modifiableCategory = pc.getSecond();
            }

            // 의료 도메인 default nature: nature 가 MASS (default placeholder) 이거나
            // null 인 경우만 default 적용. AI 가 명시적으로 분류한 경우는 AI 결과 유지.
            ReportStyle rs = ReportDataSet.getInstance().getReportStyle();
            // With no report style, nature and shape stay exactly as defaultMass had them.
            if (rs != null) {
                boolean isAxilla = OCRParsingUtil.isAxillaPosition(position);
                nature = resolveNewMassNature(nature, isAxilla,
                    rs.getDefaultNature(), rs.getAxillaDefaultNature());
            }
            Enums.Category category = defaultMass.getCategory();
            Enums.EchoPattern echo_pattern = defaultMass.getEchoPattern();
            Enums.Shape shape = defaultMass.getShape();
            if (rs != null) {
                shape = resolveNewMassShape(shape, rs.getDefaultShape());
            }
            Enums.Orientation orientation = defaultMass.getOrientation();
            Enums.Margin margin = defaultMass.getMargin();
            Enums.LesionBoundary lesion_boundary = defaultMass.getLesionBoundary();
            Enums.AcousticPosterior acoustic_posterior = defaultMass.getAcousticPosterior();
            Enums.Calcification calcifications = defaultMass.getCalcifications();
            Enums.LymphNode lymph_nodes = defaultMass.getLymphNodes();
            Enums.Vascularity vascularity = defaultMass.getVascularity();        
            String comment = defaultMass.getSegmentComment();

            double malignancy = defaultMass.getMalignancy();

            // Arguments are positional and many share a type, so keep this order in line with the
            // MassModel constructor. The anatomical plane is always AXIAL here.
            MassModel newMass = new MassModel(
                selectedImageIndex + 1, // image_number
                Enums.AnatomicalPlane.AXIAL,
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
                tissue_flags,
                calcifications,
                lymph_nodes,
                vascularity,
                comment,
                malignancy
            );
            
            // Mass 생성 시 segmentation 복사
            newMass.CopySegmentations(defaultMass);

            // 신규 mass 의 빈 checkAll 그룹에 default 적용.
            ReportDataTransformer.applyCheckAllDefaultsToNewMass(newMass);

            log.debug("Mass \ub370\uc774\ud130 \uc0dd\uc131 \uc644\ub8cc: imageNumber={}", selectedImageIndex + 1);
            return newMass;
                        
        } catch (Exception e) {
            log.error("Mass \ub370\uc774\ud130 \uc0dd\uc131 \uc2e4\ud328: {}", e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * Mass 존재 여부 확인
     * 이미지 인덱스를 기반으로 해당 이미지에 Mass가 존재하는지 확인
     * 
     * @param imageIndex 이미지 인덱스 (0-based)
     * @param specialData Mass 데이터 리스트
     * @return Mass 존재 여부
     */
    public boolean isMassExists(int imageIndex, ObservableList<MassModel> specialData) {
        // Index -1 or lower maps to an image number below 1 and reports no mass.
        int imageNumber = imageIndex + 1; // 0-based → 1-based 변환
        if (imageNumber < 1) {
            return false;
        }
        
        boolean exists = containsImageNumber(specialData, imageNumber);
        log.debug("Mass \uc874\uc7ac \uc5ec\ubd80 \ud655\uc778: imageNumber={}, exists={}", imageNumber, exists);
        return exists;
    }

    /**
     * GUI-free check used by {@link #isMassExists}. An image counts as "existing" when its
     * number appears in any MassModel's comma-separated image_number list_S. We parse the
     * field directly instead of using {@code String.contains(Integer.toString(n))}, which
     * false-matches across multi-digit image numbers (e.g. searching for 5 also matches a
     * stored "15" or "50").
     */
    static boolean containsImageNumber(List<MassModel> masses, int imageNumber) {
        String target = Integer.toString(imageNumber);
        for (MassModel mass : masses) {
            String s = mass.getImage_number_list_S();
            // All spaces are stripped so tokens compare exactly. For example, "3, 15" becomes
            // "3,15", which splits into "3" and "15", so a search for 5 matches neither.
            s = s.trim().replace(" ", "");
            for (String num : s.split(",")) {
                // Only a whole-token equal match counts. A substring search would let 5 match "15"
                // or "50".
                if (num.equals(target)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Mass 추가
     * 새로운 Mass 객체를 리스트에 추가
     * 
     * @param newMass 추가할 Mass 객체
     * @param specialData Mass 데이터 리스트
     * @return 추가 성공 여부
     */
    public boolean addMass(MassModel newMass, ObservableList<MassModel> specialData) {
        if (newMass == null) {
            log.error("Mass \ucd94\uac00 \uc2e4\ud328: newMass is null");
            return false;
        }
        
        try {
            // The list is observable, so adding may update bound UI. Any exception from a listener
            // is logged and reported as false.
            specialData.add(newMass);
            log.debug("Mass \ucd94\uac00 \uc644\ub8cc: imageNumber={}", newMass.getImage_number());
            return true;
        } catch (Exception e) {
            log.error("Mass \ucd94\uac00 \uc2e4\ud328: {}", e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * Mass 삭제
     * 연관된 그룹 Mass도 함께 처리
     * 
     * @param massesToRemove 삭제할 Mass 객체 리스트
     * @param specialData Mass 데이터 리스트
     * @param groupElements 그룹화된 Mass 요소 리스트
     * @return 삭제된 Mass 개수
     */
    public int removeMasses(List<MassModel> massesToRemove, 
                          ObservableList<MassModel> specialData, 
                          List<MassModel> groupElements) {
        // A null or empty request returns 0 and leaves both lists untouched.
        if (massesToRemove == null || massesToRemove.isEmpty()) {
            log.debug("\uc0ad\uc81c \ub300\uc0c1 Mass \uc5c6\uc74c");
            return 0;
        }
        
        int removedCount = 0;
        
        try {
            // 삭제할 그룹 Mass 리스트
            List<MassModel> groupsToRemove = new ArrayList<>();
            
            // 1단계: 연관된 그룹 Mass 찾기
            for (MassModel mass : massesToRemove) {
                // Group number 0 means ungrouped, so such masses never pull in group elements.
                if (mass.getGroup_number() != 0) {
                    for (MassModel groupMass : groupElements) {
                        if (groupMass.getGroup_number() == mass.getGroup_number()) {
                            // Matches are collected here and removed in a second pass, so
                            // groupElements is not changed while it is being iterated. Two
                            // selected masses in the same group add the same elements twice. The
                            // second remove then finds nothing, which is harmless.
                            groupsToRemove.add(groupMass);
                        }
                    }
                }
            }
            
            // 2단계: 그룹 Mass 삭제
            for (MassModel groupMass : groupsToRemove) {
                groupElements.remove(groupMass);
            }
                        
            // 3단계: 선택된 Mass 삭제
            for (MassModel mass : massesToRemove) {
                specialData.remove(mass);
                removedCount++;
            }
            
            log.debug("Mass \uc0ad\uc81c \uc644\ub8cc: {} \uac1c \uc0ad\uc81c", removedCount);
            
        } catch (Exception e) {
            log.error("Mass \uc0ad\uc81c \uc2e4\ud328: {}", e.getMessage(), e);
        }
        
        return removedCount;
    }
    
    /**
     * 라디오 버튼 설정 값 반환
     * UI에서 사용할 라디오 버튼 선택 값들을 계산
     * 
     * @param purposeOfStudy 검사 목적 인덱스
     * @param breastComposition 유방 밀도 인덱스  
     * @param ductdilatration 관 확장 인덱스
     * @return 설정값 객체
     */
    public RadioButtonSettings getRadioButtonSettings(int purposeOfStudy, 
                                                    int breastComposition, 
                                                    int ductdilatration) {
        RadioButtonSettings settings = new RadioButtonSettings();
        
        // 검사 목적 설정
        if (purposeOfStudy == 0) {
            settings.purposeOfStudy = "target";
        } else {
            settings.purposeOfStudy = "screening";
        }
        
        // 유방 밀도 설정
        if (breastComposition == 0) {
            settings.breastComposition = "homogeneous_fat";
        } else if (breastComposition == 1) {
            settings.breastComposition = "homogeneous_fibroglandular";
        } else {
            settings.breastComposition = "heterogeneous";
        }
        
        // 관 확장 설정
        if (ductdilatration == 0) {
            settings.ductDilatration = "left";
        } else if (ductdilatration == 1) {
            settings.ductDilatration = "right";
        } else if (ductdilatration == 2) {
            settings.ductDilatration = "bilateral";
        } else {
            settings.ductDilatration = "none";
        }
        
        log.debug("\ub77c\ub514\uc624 \ubc84\ud2bc \uc124\uc815 \uc900\ube44 \uc644\ub8cc: purposeOfStudy={}, breastComposition={}, ductDilatration={}", 
            settings.purposeOfStudy, settings.breastComposition, settings.ductDilatration);
        
        return settings;
    }

    /**
     * @param purposeOfStudy    0=target, 그 외=screening
     * @param breastComposition 0=homogeneous_fat, 1=homogeneous_fibroglandular, 그 외=heterogeneous
     * @param ductdilatration   0=left, 1=right, 2=bilateral, 그 외=none
     */
    static RadioButtonSettings resolveRadioButtonSettings(int purposeOfStudy, int breastComposition, int ductdilatration) {
        // This mapping must stay identical to getRadioButtonSettings. It differs only in not
        // logging, so it can be called without the logger.
        RadioButtonSettings settings = new RadioButtonSettings();
        settings.purposeOfStudy = purposeOfStudy == 0 ? "target" : "screening";
        if (breastComposition == 0) {
            settings.breastComposition = "homogeneous_fat";
        } else if (breastComposition == 1) {
            settings.breastComposition = "homogeneous_fibroglandular";
        } else {
            settings.breastComposition = "heterogeneous";
        }
        if (ductdilatration == 0) {
            settings.ductDilatration = "left";
        } else if (ductdilatration == 1) {
            settings.ductDilatration = "right";
        } else if (ductdilatration == 2) {
            settings.ductDilatration = "bilateral";
        } else {
            settings.ductDilatration = "none";
        }
        return settings;
    }

    /**
     * 라디오 버튼 설정 값을 저장하는 컨테이너 클래스
     */
    public static class RadioButtonSettings {
        public String purposeOfStudy;
        public String breastComposition;
        public String ductDilatration;
    }
    
    /**
     * Mass 데이터 유효성 검사
     * 
     * @param mass 검사할 Mass 객체
     * @return 유효성 검사 결과
     */
    public boolean validateMass(MassModel mass) {
        if (mass == null) {
            log.debug("validateMass: mass is null");
            return false;
        }
        
        // Image numbers are 1-based, so 0 (the default for an unset number) and negatives fail
        // validation.
        if (mass.getImage_number() < 1) {
            log.debug("validateMass: \uc720\ud6a8\ud558\uc9c0 \uc54a\uc740 \uc774\ubbf8\uc9c0 \ubc88\ud638: {}", mass.getImage_number());
            return false;
        }
        
        return true;
    }

    // ========== 그룹화 관련 메서드 ==========
    
    /**
     * 다음 그룹 번호 반환
     * MassGroupCoordinator로 위임
     */
    public int getNextGroupNumber() {
        return groupCoordinator.getNextGroupNumber();
    }
    
    /**
     * 그룹 번호 설정: 특정 그룹 번호로 초기화
     * MassGroupCoordinator로 위임
     */
    public void setNextGroupNumber(int nextGroupNumber) {
        groupCoordinator.setNextGroupNumber(nextGroupNumber);
    }
    
    /**
     * 자동 그룹화 수행
     * MassGroupCoordinator로 위임
     * 
     * @param tableMaker 테이블 메이커 인스턴스
     */
    public void autogroup(TableMaker tableMaker) {
        groupCoordinator.autogroup(tableMaker);
    }
    
    /**
     * 선택된 MassModel들을 그룹화
     * MassGroupCoordinator로 위임
     * 
     * @param tableMaker 테이블 메이커 인스턴스
     * @return 그룹화 성공 여부
     */
    public boolean group(TableMaker tableMaker) {
        return groupCoordinator.group(tableMaker);
    }
    
    /**
     * 선택된 MassModel들의 그룹화 해제
     * MassGroupCoordinator로 위임
     * 
     * @param tableMaker 테이블 메이커 인스턴스
     * @return 그룹화 해제 성공 여부
     */
    public boolean ungroup(TableMaker tableMaker) {
        return groupCoordinator.ungroup(tableMaker);
    }
}
