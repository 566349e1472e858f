/*
 * Picks dropdown options: a profile whitelist, trimmed and de-duplicated in first-seen order,
 * replaces the global default unless it yields nothing.
 */
package mview.plugin.dat;

import java.util.ArrayList;
import java.util.List;

public final class DropdownOptionResolver {

    private DropdownOptionResolver() {
    }


    public static String[] resolve(String[] globalDefault, List<String> profileWhitelist) {
        if (profileWhitelist == null || profileWhitelist.isEmpty()) {
            return globalDefault;
        }
        List<String> result = new ArrayList<>();
        for (String opt : profileWhitelist) {
            if (opt == null) {
                continue;
            }
            String trimmed = opt.trim();
            // Duplicates are checked after trimming, so " a" and "a " collapse into one entry.
            if (trimmed.isEmpty() || result.contains(trimmed)) {
                continue;
            }
            result.add(trimmed);
        }
        // A whitelist of only nulls or blanks falls back to the globalDefault array itself.
        return result.isEmpty() ? globalDefault : result.toArray(new String[0]);
    }
}
