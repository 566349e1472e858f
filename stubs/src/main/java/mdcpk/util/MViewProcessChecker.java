// Replacement for the absent mdcpk library: tells whether a helper program is running.
package mdcpk.util;

import java.util.Locale;

public final class MViewProcessChecker {
	private MViewProcessChecker() {
	}

	/** True when a running process's executable has this name (".exe" optional, case ignored). */
	public static boolean isProcessRunning(String exeName) {
		String want = stripExe(exeName.toLowerCase(Locale.ROOT));
		return ProcessHandle.allProcesses().anyMatch(p -> p.info().command()
				.map(c -> stripExe(fileName(c).toLowerCase(Locale.ROOT)).equals(want))
				.orElse(false));
	}

	/**
	 * True when a running program carries the window title: there is no portable window list, so the
	 * title is looked for in the command lines, with spaces also read as '_' (e.g. "BUS Receiver" finds
	 * bus_receiver).
	 */
	public static boolean isWindowRunning(String windowTitle) {
		String t = windowTitle.toLowerCase(Locale.ROOT);
		String u = t.replace(' ', '_');
		return ProcessHandle.allProcesses().anyMatch(p -> p.info().commandLine()
				.map(c -> {
					String l = c.toLowerCase(Locale.ROOT);
					return l.contains(t) || l.contains(u);
				})
				.orElse(false));
	}

	private static String fileName(String path) {
		String p = path.replace('\\', '/');
		return p.substring(p.lastIndexOf('/') + 1);
	}

	private static String stripExe(String s) {
		return s.endsWith(".exe") ? s.substring(0, s.length() - 4) : s;
	}
}
