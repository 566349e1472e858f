package mview.plugin.dat;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Text form of the hidden mass-table columns kept in Config: the column keys joined by commas,
 * e.g. "shape,margin". An empty text means every column is shown.
 */
public final class HiddenColumnsCodec {

    private HiddenColumnsCodec() {
    }

    /** Splits the stored text into keys; null, blanks and empty entries give no key. */
    public static Set<String> parse(String text) {
        Set<String> keys = new LinkedHashSet<>();
        if (text == null) {
            return keys;
        }
        for (String part : text.split(",")) {
            String key = part.trim();
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }

    /** Joins the keys in iteration order, skipping null and blank ones. */
    public static String serialize(Set<String> keys) {
        StringBuilder sb = new StringBuilder();
        if (keys == null) {
            return "";
        }
        for (String key : keys) {
            if (key == null || key.isBlank()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(key.trim());
        }
        return sb.toString();
    }
}
