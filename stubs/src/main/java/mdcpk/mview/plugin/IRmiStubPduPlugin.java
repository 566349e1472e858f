// Replacement for the absent mdcpk library: the remote interface the host viewer serves to its plug-ins.
package mdcpk.mview.plugin;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import mdcpk.cmn.SerializableDicomImage;
import mdcpk.geom.Size;
import mdcpk.rpt.LoadedReport;

public interface IRmiStubPduPlugin extends Remote {
	/** Keys: sessionId, id, pw, role, name, group, dns, expiration. */
	Map<String, String> plugin_getUserInfo() throws RemoteException;

	/** Pixel spacing in mm (w, h); 1.0 means unknown. */
	Size plugin_getPixelSpacing() throws RemoteException;

	List<String> plugin_getListFilePath() throws RemoteException;

	String plugin_getStudyInstanceUID() throws RemoteException;
	String plugin_getPatientName() throws RemoteException;
	String plugin_getPatientId() throws RemoteException;
	String plugin_getPatientSex() throws RemoteException;
	String plugin_getPatientAge() throws RemoteException;
	String plugin_getModality() throws RemoteException;
	String plugin_getBodyPart() throws RemoteException;
	String plugin_getStudyDate() throws RemoteException;
	String plugin_getStudyTime() throws RemoteException;
	String plugin_getRefPhysicianName() throws RemoteException;
	String plugin_getInstitutionName() throws RemoteException;
	String plugin_getStudyDescription() throws RemoteException;
	String plugin_getSeriesDescription() throws RemoteException;
	String plugin_getManufacturer() throws RemoteException;
	String plugin_getManufacturerModelname() throws RemoteException;

	/** Saved reports the host asks the plug-in to open. */
	List<LoadedReport> plugin_getUserReportToShow() throws RemoteException;
	void plugin_clearUserReportToShow() throws RemoteException;

	/** Images of the current study with the given modality (e.g. "US"). */
	List<SerializableDicomImage> plugin_getDcmImgs(String modality) throws RemoteException;

	void plugin_refreshStudyList(String stdInstUid) throws RemoteException;
	void plugin_refrehWorklist(String stdInstUid) throws RemoteException;

	/**
	 * Signs a report. Keys: errorcode (Integer), errormsg, showerror (Boolean), retry (Boolean),
	 * signature, certPem; an empty map means the host does not sign.
	 */
	Map<String, Object> plugin_GenerateDigitalSignature(String stdInstUid, String jsonReport) throws RemoteException;
}
