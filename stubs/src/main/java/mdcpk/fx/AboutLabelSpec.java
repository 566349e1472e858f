// Replacement for the absent mdcpk library: the version lines an about box shows.
package mdcpk.fx;

import java.util.ArrayList;
import java.util.List;

import mdcpk.cmn.Config;

public final class AboutLabelSpec {
	private final List<String> lines;

	private AboutLabelSpec(List<String> lines) {
		this.lines = List.copyOf(lines);
	}

	/** Version, patch and build date of this program, as the shipped settings state them. */
	public static AboutLabelSpec forCurrentProduct() {
		Config cfg = Config.getInstance();
		List<String> l = new ArrayList<>();
		String version = cfg.getVersion();
		String patch = cfg.getVersionPatch();
		if (!version.isBlank())
			l.add("Version " + version + (patch.isBlank() ? "" : " (" + patch + ")"));
		if (!cfg.getBuildDateString().isBlank())
			l.add("Build " + cfg.getBuildDateString());
		l.add("Java " + System.getProperty("java.version") + ", JavaFX " + System.getProperty("javafx.runtime.version", "?"));
		return new AboutLabelSpec(l);
	}

	public List<String> getLines() {
		return lines;
	}
}
