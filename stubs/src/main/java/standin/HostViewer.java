// Stand-in for the host image viewer: serves one study, read from a folder of DICOM files, to the plug-in over RMI.
package standin;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import mdcpk.cmn.Config;
import mdcpk.cmn.DicomImage;
import mdcpk.cmn.SerializableDicomImage;
import mdcpk.dcm.DcmDataSet;
import mdcpk.dcm.DcmVtkLib;
import mdcpk.geom.Size;
import mdcpk.mod.ReportArchiver;
import mdcpk.mview.plugin.IRmiStubPduPlugin;
import mdcpk.net.APIResult;
import mdcpk.net.HttpPostMessenger;
import mdcpk.rpt.LoadedReport;

/**
 * The study is every readable DICOM file directly in the folder (by file name); its header fields
 * come from the first one. The user is logged in at the login/report server, so the session is
 * real. Bound under {@code mview/rmi/name} in a registry it creates on {@code mview/rmi/port}.
 */
public class HostViewer implements IRmiStubPduPlugin {
	private static final Logger log = LoggerFactory.getLogger(HostViewer.class);

	private final List<String> paths = new ArrayList<>();
	private final List<DicomImage> images = new ArrayList<>();
	private final Map<String, String> user = new HashMap<>();
	private final List<LoadedReport> reportsToShow = new CopyOnWriteArrayList<>();
	private DcmDataSet header;
	private KeyPair keys;
	private Registry registry;
	private String name;

	private HostViewer() {
	}

	/**
	 * Reads the study, logs in as userId/password, optionally takes the study's last archived v1
	 * report as the report to reopen, and binds the viewer. The signing key pair is kept in dataDir.
	 */
	public static HostViewer start(File studyDir, File dataDir, String userId, String password, boolean reopenLastReport)
			throws IOException, GeneralSecurityException {
		HostViewer h = new HostViewer();
		h.loadStudy(studyDir);
		h.login(userId, password);
		h.keys = loadOrCreateKeys(dataDir);
		if (reopenLastReport) {
			ReportArchiver archiver = new ReportArchiver(h.user.get("sessionId"));
			LoadedReport last = archiver.downloadLastReport_v1(h.plugin_getStudyInstanceUID());
			if (last != null)
				h.reportsToShow.add(last);
			else
				log.warn("No report to reopen: {}", archiver.getLastError());
		}
		Config cfg = Config.getInstance();
		int port = cfg.getInt("mview/rmi/port", 18099);
		h.name = cfg.getString("mview/rmi/name", "MViewPdu");
		if (System.getProperty("java.rmi.server.hostname") == null)
			System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		RMIServerSocketFactory loopback = p -> new ServerSocket(p, 50, InetAddress.getLoopbackAddress());
		h.registry = LocateRegistry.createRegistry(port, null, loopback);
		h.registry.rebind(h.name, UnicastRemoteObject.exportObject(h, 0, null, loopback));
		log.info("Host viewer {} on RMI port {}: {} image(s) of study {}", h.name, port, h.images.size(),
				h.plugin_getStudyInstanceUID());
		return h;
	}

	/** Unbinds and stops serving, registry included. */
	public void stop() {
		try {
			registry.unbind(name);
		} catch (Exception e) {
			log.debug("unbind: {}", e.toString());
		}
		try {
			UnicastRemoteObject.unexportObject(this, true);
			UnicastRemoteObject.unexportObject(registry, true);
		} catch (Exception e) {
			log.debug("unexport: {}", e.toString());
		}
	}

	private void loadStudy(File dir) throws IOException {
		File[] files = dir.listFiles(File::isFile);
		if (files == null)
			throw new IOException("Not a folder: " + dir);
		Arrays.sort(files);
		DcmVtkLib lib = new DcmVtkLib();
		for (File f : files) {
			lib.setFile(f);
			if (!lib.isValid())
				continue;
			paths.add(f.getAbsolutePath());
			images.addAll(lib.loadImgs(null));
		}
		if (images.isEmpty())
			throw new IOException("No readable DICOM image in " + dir);
		header = images.get(0).getDataSet();
	}

	private void login(String id, String pw) throws IOException {
		JsonObject req = new JsonObject();
		req.addProperty("id", id);
		req.addProperty("pw", pw);
		APIResult res = new HttpPostMessenger(HttpPostMessenger.MethodType.POST,
				Config.getInstance().server().getLoginReportUrl(), "/login").requestPost(req);
		JsonObject reply = res.isSuccess() ? res.getResultAsJsonObject() : null;
		if (reply == null || !reply.has("result") || !reply.get("result").getAsBoolean())
			throw new IOException("Login of " + id + " failed: " + (reply != null ? reply : res.getErrorAsString()));
		for (String key : List.of("sessionId", "id", "role", "name", "group", "dns", "expiration")) {
			JsonElement v = reply.get(key);
			user.put(key, v == null || v.isJsonNull() ? "" : v.getAsString());
		}
		user.put("pw", pw);
	}

	private static KeyPair loadOrCreateKeys(File dir) throws IOException, GeneralSecurityException {
		File priv = new File(dir, "host-signing-key.der");
		File pub = new File(dir, "host-signing-pub.der");
		KeyFactory kf = KeyFactory.getInstance("RSA");
		if (priv.isFile() && pub.isFile())
			return new KeyPair(kf.generatePublic(new X509EncodedKeySpec(Files.readAllBytes(pub.toPath()))),
					kf.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(priv.toPath()))));
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair kp = gen.generateKeyPair();
		Files.createDirectories(dir.toPath());
		Files.write(priv.toPath(), kp.getPrivate().getEncoded());
		Files.write(pub.toPath(), kp.getPublic().getEncoded());
		return kp;
	}

	private String field(String keyword) {
		return header.findValue(keyword, "");
	}

	@Override
	public Map<String, String> plugin_getUserInfo() {
		return new HashMap<>(user);
	}

	/** PixelSpacing is "row\column" in mm: w = column spacing, h = row spacing; 1.0 when unknown. */
	@Override
	public Size plugin_getPixelSpacing() {
		String[] v = field("PixelSpacing").split("\\\\");
		try {
			return new Size(Double.parseDouble(v[v.length > 1 ? 1 : 0].trim()), Double.parseDouble(v[0].trim()));
		} catch (NumberFormatException e) {
			return new Size(1.0, 1.0);
		}
	}

	@Override
	public List<String> plugin_getListFilePath() {
		return new ArrayList<>(paths);
	}

	@Override
	public String plugin_getStudyInstanceUID() {
		return field("StudyInstanceUID");
	}

	@Override
	public String plugin_getPatientName() {
		return field("PatientName");
	}

	@Override
	public String plugin_getPatientId() {
		return field("PatientID");
	}

	@Override
	public String plugin_getPatientSex() {
		return field("PatientSex");
	}

	@Override
	public String plugin_getPatientAge() {
		return field("PatientAge");
	}

	@Override
	public String plugin_getModality() {
		return field("Modality");
	}

	@Override
	public String plugin_getBodyPart() {
		return field("BodyPartExamined");
	}

	@Override
	public String plugin_getStudyDate() {
		return field("StudyDate");
	}

	@Override
	public String plugin_getStudyTime() {
		return field("StudyTime");
	}

	@Override
	public String plugin_getRefPhysicianName() {
		return field("ReferringPhysicianName");
	}

	@Override
	public String plugin_getInstitutionName() {
		return field("InstitutionName");
	}

	@Override
	public String plugin_getStudyDescription() {
		return field("StudyDescription");
	}

	@Override
	public String plugin_getSeriesDescription() {
		return field("SeriesDescription");
	}

	@Override
	public String plugin_getManufacturer() {
		return field("Manufacturer");
	}

	@Override
	public String plugin_getManufacturerModelname() {
		return field("ManufacturerModelName");
	}

	@Override
	public List<LoadedReport> plugin_getUserReportToShow() {
		return new ArrayList<>(reportsToShow);
	}

	@Override
	public void plugin_clearUserReportToShow() {
		reportsToShow.clear();
	}

	/** The images whose Modality matches (all of them for a blank argument). */
	@Override
	public List<SerializableDicomImage> plugin_getDcmImgs(String modality) {
		List<SerializableDicomImage> list = new ArrayList<>();
		for (DicomImage img : images) {
			String m = img.getDataSet() == null ? "" : img.getDataSet().findValue("Modality", "");
			if (modality == null || modality.isBlank() || modality.equalsIgnoreCase(m))
				list.add(new SerializableDicomImage(img));
		}
		return list;
	}

	@Override
	public void plugin_refreshStudyList(String stdInstUid) {
		log.info("Refresh study list for {}", stdInstUid);
	}

	@Override
	public void plugin_refrehWorklist(String stdInstUid) {
		log.info("Refresh worklist for {}", stdInstUid);
	}

	/**
	 * SHA256withRSA over the UTF-8 bytes of the report text. Success: signature (Base64) and
	 * certPem (the public key as PEM); the plug-in reads any errorcode/errormsg/showerror or a retry
	 * key as a failure, so those come only when signing fails.
	 */
	@Override
	public Map<String, Object> plugin_GenerateDigitalSignature(String stdInstUid, String jsonReport) throws RemoteException {
		Map<String, Object> reply = new HashMap<>();
		try {
			Signature s = Signature.getInstance("SHA256withRSA");
			s.initSign(keys.getPrivate());
			s.update(jsonReport.getBytes(StandardCharsets.UTF_8));
			reply.put("signature", Base64.getEncoder().encodeToString(s.sign()));
			reply.put("certPem", "-----BEGIN PUBLIC KEY-----\n"
					+ Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(keys.getPublic().getEncoded())
					+ "\n-----END PUBLIC KEY-----\n");
			log.info("Signed a report of study {}", stdInstUid);
		} catch (GeneralSecurityException | RuntimeException e) {
			reply.put("errorcode", 1);
			reply.put("errormsg", e.toString());
			reply.put("showerror", false);
			reply.put("retry", false);
		}
		return reply;
	}
}
