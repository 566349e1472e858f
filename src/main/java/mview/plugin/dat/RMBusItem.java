/*
 * Report item that pairs one DICOM image with a segmentation, and setDicom replaces both together.
 */
package mview.plugin.dat;

import mdcpk.cmn.DicomImage;
import mdcpk.rpt.RMItem;

public class RMBusItem extends RMItem {
	protected Segmentation seg = null;

	public RMBusItem(Type type, String name) {
		super(type, name);
	}

	void setDicom(DicomImage dcmImg, Segmentation seg) {
		// Clearing first leaves only the given image in the inherited list.
		images.clear();
		images.add(dcmImg);
		this.seg = seg;
	}

	Segmentation getSegmentation() {
		return seg;
	}

}
