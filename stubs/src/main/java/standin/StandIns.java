// Stand-in launcher: starts the login/report, OCR and AI servers and the host viewer on the loopback ports of the settings.
package standin;

import java.io.File;
import java.net.URI;

import mdcpk.cmn.Config;
import mdcpk.ocr.OCREngine;

/**
 * Usage: {@code StandIns <study folder> [--data <folder>] [--user <id>] [--password <pw>] [--reopen-last-report]}.
 * The data folder (default {@code <home>/standin}) keeps the login/report server's files and, in
 * {@code host/}, the host's signing key. The host logs in as the given user (default admin/admin).
 */
public final class StandIns {
	private StandIns() {
	}

	public static void main(String[] args) throws Exception {
		File study = null;
		File data = new File(Config.getHomeDir(), "standin");
		String id = "admin";
		String pw = "admin";
		boolean reopen = false;
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
				case "--data" -> data = new File(args[++i]);
				case "--user" -> id = args[++i];
				case "--password" -> pw = args[++i];
				case "--reopen-last-report" -> reopen = true;
				default -> study = new File(args[i]);
			}
		}
		if (study == null) {
			System.err.println("Usage: StandIns <study folder> [--data <folder>] [--user <id>] [--password <pw>] [--reopen-last-report]");
			System.exit(2);
		}
		Config cfg = Config.getInstance();
		int loginPort = port(cfg.server().getLoginReportUrl());
		int ocrPort = port(OCREngine.getURL4bus());
		int aiPort = port(cfg.getString("common/server/AI/connect"));
		LoginReportServer login = LoginReportServer.start(loginPort, data);
		System.out.println("Login/report server: http://127.0.0.1:" + loginPort + " (data " + data + ")");
		OcrServer ocr = OcrServer.start(ocrPort);
		System.out.println("OCR server:          http://127.0.0.1:" + ocrPort);
		AiServer ai = AiServer.start(aiPort);
		System.out.println("AI server:           http://127.0.0.1:" + aiPort);
		HostViewer host;
		try {
			host = HostViewer.start(study, new File(data, "host"), id, pw, reopen);
		} catch (Exception e) {
			ai.stop();
			ocr.stop();
			login.stop();
			throw e;
		}
		System.out.println("Host viewer:         rmi://127.0.0.1:" + cfg.getInt("mview/rmi/port", 18099) + "/"
				+ cfg.getString("mview/rmi/name", "MViewPdu") + " (study " + study + ", user " + id + ")");
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			host.stop();
			ai.stop();
			ocr.stop();
			login.stop();
		}));
	}

	/** The port of "http://host:port" or "host:port". */
	private static int port(String address) {
		return URI.create(address.contains("://") ? address : "http://" + address).getPort();
	}
}
