/*
 * Collapses a list of mass rows so that each normalized position key keeps a single representative
 * row, and prunes rows that cannot be grouped. The first pass of collapseGroups records the first
 * row seen for each key and whether any row of that key has a user-defined size. The second pass
 * uses those two maps to drop rows, and it also strips the matching group elements from a second
 * list when a whole group has no size. The remaining helpers pack a category, a segmentation flag
 * and an image number into one integer priority, then decode sorted priorities back into image
 * numbers.
 */
package mview.plugin.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mview.plugin.mod.MassModel;
import mdcpk.ocr.PositionParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MassGroupingEngine {

    private static final Logger log = LoggerFactory.getLogger(MassGroupingEngine.class);

    private MassGroupingEngine() { }

    static void collapseGroups(List<MassModel> data, List<MassModel> groupElementMassList) {
        collapseGroups(data, groupElementMassList, false);
    }

    /**
     * Mutates both lists in place. clockMinutePrecision is passed through to the position-key
     * normalization, so it decides which rows share a key.
     */
    static void collapseGroups(List<MassModel> data, List<MassModel> groupElementMassList, boolean clockMinutePrecision) {

        // First row per position key is the representative; track whether any row of the key has a size
        Map<String, MassModel> repByKey = new HashMap<>();
        Map<String, Boolean> hasSizedByKey = new HashMap<>();
        for (MassModel tm : data) {
            String pos = tm.getPosition().get();
            if (!isGroupablePosition(pos)) {
                continue;
            }
            // Keys come only from rows that isGroupablePosition accepts. Rows it rejects never
            // appear in either map.
            String key = PositionParser.normalizePositionKey(pos, clockMinutePrecision);
            // putIfAbsent on a forward scan makes the earliest row in list order the
            // representative of its key.
            repByKey.putIfAbsent(key, tm);
            // OR-merge: the key counts as sized if any one of its rows has a size. For example,
            // rows with sizes "" and "12" under one key give true.
            hasSizedByKey.merge(key, !sizeBlank(tm), (a, b) -> a || b);
        }

        Set<Integer> clearedBlankGroups = new HashSet<>();
        int removedPositionBlank = 0;
        int removedDeletePattern = 0;
        int removedNoise = 0;
        int removedBlankGroup  = 0;
        int mergedNonRep = 0;

        // Walks backwards so that remove(i) only shifts rows that have already been visited.
        for (int i = data.size() - 1; i >= 0; i--) {
            MassModel m = data.get(i);

            String strPosition = m.getPosition().get();

            if (strPosition == null || strPosition.equals("")) {
                data.remove(i);
                removedPositionBlank++;
                continue;
            }

            if (PositionParser.matchesDeletePattern(strPosition)) {
                log.debug("[collapseGroups] deletePattern 매치로 제외 — position='{}'", strPosition);
                data.remove(i);
                removedDeletePattern++;
                continue;
            }

            String key = PositionParser.normalizePositionKey(strPosition, clockMinutePrecision);
            // When the position cannot be parsed, the row is dropped only if it also has no size.
            // A row with a size is left in place and never merged.
            if (key.isEmpty()) {
                if (sizeBlank(m)) {
                    log.debug("[collapseGroups] parse 불가 + size 빈값 noise 제외 — position='{}'", strPosition);
                    data.remove(i);
                    removedNoise++;
                }
                continue;
            }

            // A key that is absent from hasSizedByKey also counts as having no sized row, because
            // get returns null and Boolean.TRUE.equals(null) is false.
            if (!Boolean.TRUE.equals(hasSizedByKey.get(key))) {
                // Set.add returns true only the first time a group number is seen, so the group
                // elements for that number are purged once, however many of its rows are removed.
                if (clearedBlankGroups.add(m.getGroup_number())) {
                    removeGroupElementsByNumber(groupElementMassList, m.getGroup_number());
                }
                log.debug("[collapseGroups] 그룹 전체 size 빈값 — 그룹 제외 (key='{}', group_number={})", key, m.getGroup_number());
                data.remove(i);
                removedBlankGroup++;
                continue;
            }

            // This is an identity comparison. Every row of a key except the representative chosen
            // in the first pass is removed.
            if (m != repByKey.get(key)) {
                log.debug("[collapseGroups] 비대표 멤버를 대표 행에 병합 후 제외 — key='{}' (대표 1행 유지, ungroup 복원 가능)", key);
                data.remove(i);
                mergedNonRep++;
            }
        }

        int totalChanged = removedPositionBlank + removedDeletePattern + removedNoise + removedBlankGroup + mergedNonRep;
        if (totalChanged > 0) {
            log.info("[collapseGroups] 그룹 정리 완료 — 비대표 병합 {} / 그룹 전체-blank 제외 {} / position-blank {} / deletePattern {} / parse불가 noise {} (총 {} 행 mass list 에서 제외)",
                    mergedNonRep, removedBlankGroup, removedPositionBlank, removedDeletePattern, removedNoise, totalChanged);
        }
    }

    /**
     * A missing size property, a null value or an empty string all count as blank. A
     * whitespace-only size does not count as blank.
     */
    private static boolean sizeBlank(MassModel m) {
        if (m.getSizeAsMm_UserDefined() == null) return true;
        String s = m.getSizeAsMm_UserDefined().get();
        return s == null || s.isEmpty();
    }

    /**
     * Returns false for a null or blank position, a delete-pattern match, or a position whose
     * default-precision key is empty.
     */
    static boolean isGroupablePosition(String pos) {
        if (pos == null || pos.isBlank()) return false;
        if (PositionParser.matchesDeletePattern(pos)) return false;
        return !PositionParser.normalizePositionKey(pos).isEmpty();
    }

    private static void removeGroupElementsByNumber(List<MassModel> groupElementMassList, int groupNumber) {
        for (int k = groupElementMassList.size() - 1; k >= 0; k--) {
            if (groupElementMassList.get(k).getGroup_number() == groupNumber) groupElementMassList.remove(k);
        }
    }

    /**
     * Also returns true when no element carries the given group number, including when the list is
     * empty.
     */
    static boolean allSegmentCommentsBlank(List<MassModel> groupElementMassList, int groupNumber) {
        for (MassModel ge : groupElementMassList) {
            if (ge.getGroup_number() != groupNumber) continue;
            if (!ge.getSegmentComment().isBlank()) return false;
        }
        return true;
    }

    // Category dominates, segmentation adds a bonus, lower image numbers rank higher
    static int representativePriority(int categoryInt, int imageNumber, boolean hasSegmentation) {
        // Worked example: category 4, image 3 and segmentation present give 40000 + 1000 - 3 +
        // 1000 = 41997. The same inputs without segmentation give 40997.
        int priority = categoryInt * 10000 + 1000 - imageNumber;
        if (hasSegmentation) priority += 1000;
        return priority;
    }

    static int categoryWeight(String category) {
        if (category == null || category.isEmpty()) return 0;
        // Only the first character is parsed, so "4A" yields 4. A non-digit first character throws
        // NumberFormatException.
        return Integer.parseInt(category.substring(0, 1));
    }

    static int imageNumberFromPriority(int priority) {
        // Inverts representativePriority for image numbers from 1 to 1000. For example, 41997 %
        // 1000 = 997, and 1000 - 997 gives back 3.
        return 1000 - (priority % 1000);
    }

    static List<Integer> resolveGroupImageNumbers(List<Integer> priorities) {
        // Copies the list before sorting, so the caller's list keeps its order.
        List<Integer> sorted = new ArrayList<>(priorities);
        // Sorting descending puts the highest-priority image first in the result.
        sorted.sort(Collections.reverseOrder());

        List<Integer> result = new ArrayList<>(sorted.size());
        for (int p : sorted) {
            result.add(imageNumberFromPriority(p));
        }
        return result;
    }
}
