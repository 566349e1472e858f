// Replacement for the absent mdcpk library: picker of a mass's associated features.
package mdcpk.rpt;

import java.util.EnumSet;

import javafx.fxml.FXMLLoader;

import mdcpk.cmn.Enums.AssociatedFeature;

/** Controller of /vw/AssociatedFeatureWindow.fxml. */
public class AssociatedFeatureWindow extends FlagWindow<AssociatedFeature>
{
	public AssociatedFeatureWindow()
	{
		super(AssociatedFeature.class, AssociatedFeature.EMPTY, AssociatedFeature::getDescription);
	}

	public static FXMLLoader CreateAssociatedFeatureWindowLoader()
	{
		return new FXMLLoader(AssociatedFeatureWindow.class.getResource("/vw/AssociatedFeatureWindow.fxml"));
	}

	public void setFeatures(EnumSet<AssociatedFeature> features)
	{
		setFlags(features);
	}

	public EnumSet<AssociatedFeature> getFeatures()
	{
		return getFlags();
	}
}
