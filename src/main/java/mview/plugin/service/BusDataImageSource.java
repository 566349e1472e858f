/*
 * Serves report images by index from the shared BUSData singleton, returning null when the index
 * is not below its size or the item there is null.
 */
package mview.plugin.service;

import mview.plugin.dat.IReportImageSource;
import mdcpk.cmn.DicomImage;

import mview.plugin.dat.BUSData;
import mview.plugin.dat.BUSDataItem;

public class BusDataImageSource implements IReportImageSource{

	@Override
	public DicomImage getImage(int order) {
		BUSData bd = BUSData.getInstance();
		if (order < bd.size()) {
			BUSDataItem busData = bd.getBUSData(order);
			if(busData != null) {
				return busData.getDcmImg();
			}
		}
		return null;
	}
	

}
