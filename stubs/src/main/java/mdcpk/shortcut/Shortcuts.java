// Replacement for the absent mdcpk library: the program's keyboard shortcuts, per group, overridable in the settings.
package mdcpk.shortcut;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.scene.input.KeyCombination;

import mdcpk.cmn.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A shortcut's key is read from the setting {@code common/shortcut/<group>/<name without spaces>}
 * in {@link KeyCombination#valueOf} form (e.g. "F3", "Shortcut+S"); "none" switches it off.
 */
public final class Shortcuts {
	private static final Logger log = LoggerFactory.getLogger(Shortcuts.class);
	private static Shortcuts instance;

	public enum Group {
		SMARTREPORT
	}

	private final Map<Group, Map<String, ShortcutItem>> items = new EnumMap<>(Group.class);

	private Shortcuts() {
		Map<String, String> report = new LinkedHashMap<>();
		report.put("Save", "Shortcut+S");
		report.put("Save Close", "F5");
		report.put("Back", "F3");
		report.put("Forward", "F4");
		report.put("Copy Breast Image", "Shortcut+Shift+C");
		report.put("Save Breast Image", "Shortcut+Shift+S");
		load(Group.SMARTREPORT, report);
	}

	public static synchronized Shortcuts getInstance() {
		if (instance == null)
			instance = new Shortcuts();
		return instance;
	}

	private void load(Group group, Map<String, String> defaults) {
		Map<String, ShortcutItem> map = new LinkedHashMap<>();
		for (Map.Entry<String, String> e : defaults.entrySet()) {
			String key = "common/shortcut/" + group.name().toLowerCase() + "/" + e.getKey().replace(" ", "");
			String value = Config.getInstance().getString(key, e.getValue());
			KeyCombination kc = null;
			if (value != null && !value.isBlank() && !value.trim().equalsIgnoreCase("none")) {
				try {
					kc = KeyCombination.valueOf(value.trim());
				} catch (IllegalArgumentException ex) {
					log.warn("Bad shortcut {}={}, using {}", key, value, e.getValue());
					kc = KeyCombination.valueOf(e.getValue());
				}
			}
			map.put(e.getKey(), new ShortcutItem(kc));
		}
		items.put(group, map);
	}

	/** The shortcut of that name, or null when the group has none. */
	public ShortcutItem getShortcut(Group group, String name) {
		Map<String, ShortcutItem> map = items.get(group);
		return map == null ? null : map.get(name);
	}
}
