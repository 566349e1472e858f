/*
 * Maps a malignancy score to a category using thresholds checked from most to least severe, and
 * picks the most severe of several categories by enum ordinal.
 */
package mview.plugin.alg;

import mdcpk.cmn.Enums;

/**
 * malScore + 카테고리 임계값 → {@link Enums.Category} 매핑.
 */
public final class BiRadsCategoryResolver {

    private BiRadsCategoryResolver() {}

    /**
     * malScore를 카테고리 임계값과 비교하여 Category 결정.
     */
    public static Enums.Category resolve(double malScore,
                                          double c5, double c4c, double c4b, double c4a) {
        Enums.Category category = Enums.Category.C0;
        // Comparisons are strict and the first match wins. With c5=0.9, c4c=0.7, c4b=0.5 and
        // c4a=0.3, a score of 0.7 gives C4B, and any score at or below c4a stays C0.
        if (malScore > c5) {
            category = Enums.Category.C5;
        } else if (malScore > c4c) {
            category = Enums.Category.C4C;
        } else if (malScore > c4b) {
            category = Enums.Category.C4B;
        } else if (malScore > c4a) {
            category = Enums.Category.C4A;
        }
        return category;
    }

    /**
     * 여러 카테고리 중 가장 높은(심각한) 카테고리 선택. UI 부수효과 없는 순수 계산.
     */
    public static Enums.Category aggregateHighest(Iterable<Enums.Category> categories,
                                                   Enums.Category floor) {
        Enums.Category primary = floor;
        if (categories != null) {
            for (Enums.Category c : categories) {
                if (c == null) continue;
                // Severity follows declaration order, with a larger ordinal meaning more severe.
                // Null entries are skipped, and a null or empty iterable returns floor.
                if (primary.ordinal() < c.ordinal()) {
                    primary = c;
                }
            }
        }
        return primary;
    }
}
