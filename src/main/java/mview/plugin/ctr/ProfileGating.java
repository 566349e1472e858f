package mview.plugin.ctr;

/**
 * Decides whether a (category mode, preset) pair is a non-classic profile.
 * No JavaFX / Config / mdcpk dependency, so it is unit-testable as a pure function.
 */
final class ProfileGating {
	/** The classic preset name. */
	static final String CLASSIC_PRESET = "medicalpark";

	private ProfileGating() {}

	/**
	 * @return true if the given (mode, preset) is a NON-classic profile.
	 *     overall_single is always non-classic; per_mass is always classic;
	 *     any other mode is classic only when the preset is medicalpark.
	 */
	static boolean isNonClassic(String categoryMode, String activePreset) {
		// Mode is checked before preset, so these two modes ignore the preset. Any other mode,
		// including null, falls through to the preset test.
		if ("overall_single".equals(categoryMode)) return true;
		if ("per_mass".equals(categoryMode)) return false;
		// other modes: classic only when the preset is exactly medicalpark
		return !CLASSIC_PRESET.equals(activePreset);
	}
}
