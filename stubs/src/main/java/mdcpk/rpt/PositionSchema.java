// Replacement for the absent mdcpk library: tells whether a report's mass positions are all in the current (v2) form.
package mdcpk.rpt;

import java.util.List;

import mdcpk.ocr.PositionMigration;
import mdcpk.ocr.PositionParser;

public class PositionSchema
{
	/**
	 * True when every position parses and is already what migration from the legacy form would
	 * give; a null, blank or legacy position makes it false. An empty list is true.
	 */
	public static boolean allMassesNormalized(List<String> positions)
	{
		if(positions == null)
		{
			return false;
		}
		for(String p : positions)
		{
			if(p == null || p.isBlank() || !PositionParser.parse(p).isSuccess()
					|| !p.trim().equals(PositionMigration.migrate(p.trim())))
			{
				return false;
			}
		}
		return true;
	}
}
