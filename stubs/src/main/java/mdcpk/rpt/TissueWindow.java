// Replacement for the absent mdcpk library: picker of a mass's surrounding-tissue findings.
package mdcpk.rpt;

import java.util.EnumSet;

import javafx.fxml.FXMLLoader;

import mdcpk.cmn.Enums.SurroundingTissue;

/** Controller of /vw/TissueWindow.fxml. */
public class TissueWindow extends FlagWindow<SurroundingTissue>
{
	public TissueWindow()
	{
		super(SurroundingTissue.class, SurroundingTissue.EMPTY, SurroundingTissue::getDescription);
	}

	public static FXMLLoader CreateTissueWindowLoader()
	{
		return new FXMLLoader(TissueWindow.class.getResource("/vw/TissueWindow.fxml"));
	}

	public void setTissue(EnumSet<SurroundingTissue> tissue)
	{
		setFlags(tissue);
	}

	public EnumSet<SurroundingTissue> getTissue()
	{
		return getFlags();
	}
}
