package mview.plugin.dat;

import mdcpk.cmn.DicomImage;

/** Hands the report the ultrasound image at a given list order. */
public interface IReportImageSource {

	/** Returns the image at order, or null when there is none. */
	DicomImage getImage(int order);
}
