// Replacement for the absent mdcpk library: file-system helpers.
package mdcpk.util.system;

import java.io.File;

public final class SysUtil
{
	private SysUtil()
	{
	}

	/**
	 * The path with the characters that are not allowed in a file name (\ / : * ? " < > | and
	 * control characters) replaced by '_' in its last component; the folder part is kept.
	 */
	public static String validPathname(String path)
	{
		if(path == null)
		{
			return null;
		}
		int cut = Math.max(path.lastIndexOf('/'), path.lastIndexOf(File.separatorChar)) + 1;
		StringBuilder sb = new StringBuilder(path.substring(0, cut));
		for(char c : path.substring(cut).toCharArray())
		{
			sb.append(c < 0x20 || "\\/:*?\"<>|".indexOf(c) >= 0 ? '_' : c);
		}
		return sb.toString();
	}
}
