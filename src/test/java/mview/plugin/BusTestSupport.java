package mview.plugin;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;

import mdcpk.cmn.Config;
import mview.plugin.bus.BusMain;
import mview.plugin.ctr.BreastUsController;
import standin.AiServer;
import standin.HostViewer;
import standin.LoginReportServer;
import standin.OcrServer;

/**
 * Runs the program as its start class joins it, beside the stand-ins on free loopback ports, in a fresh
 * settings home (each test class runs in its own JVM).
 */
public final class BusTestSupport {
	public static final File STUDY = new File("stubs/data/study1");

	public static File home;
	public static LoginReportServer loginReport;
	public static OcrServer ocr;
	public static AiServer ai;
	public static HostViewer host;

	private BusTestSupport() {}

	/** An empty settings home: the code reads the shipped defaults. */
	public static void useFreshHome() {
		try {
			home = Files.createTempDirectory("bus-home").toFile();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("bus.home", home.getPath());
		Config.reload();
	}

	/** Fresh home, then the login/report, OCR and AI servers and the host viewer serving the sample study. */
	public static void startStandIns(boolean reopenLastReport) throws Exception {
		useFreshHome();
		Config cfg = Config.getInstance();
		loginReport = LoginReportServer.start(0, new File(home, "standin"));
		String lr = "http://127.0.0.1:" + loginReport.getPort();
		cfg.setString("common/server/Login_Report/connect", lr);
		cfg.setString("common/server/LoginReport/connect", lr);
		cfg.setString("common/server/WEB/connect", lr);
		ocr = OcrServer.start(0);
		cfg.setString("common/server/OCR/paddle/connect", "127.0.0.1:" + ocr.getPort());
		ai = AiServer.start(0);
		cfg.setString("common/server/AI/connect", "http://127.0.0.1:" + ai.getPort());
		cfg.setString("mview/rmi/port", Integer.toString(freePort()));
		startHost(reopenLastReport);
	}

	public static void startHost(boolean reopenLastReport) throws Exception {
		host = HostViewer.start(STUDY, new File(home, "host"), "admin", "admin", reopenLastReport);
	}

	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Starts the program with the host's launch arguments and returns its main controller. */
	public static BreastUsController startProgram(String... args) throws Exception {
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
			// toolkit already up
		}
		Platform.setImplicitExit(false);
		return fx(() -> BusMain.start(new Stage(), List.of(args)));
	}

	/** Runs on the FX thread and waits for the result. */
	public static <T> T fx(Callable<T> work) throws Exception {
		CompletableFuture<T> f = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				f.complete(work.call());
			} catch (Throwable t) {
				f.completeExceptionally(t);
			}
		});
		return f.get(60, TimeUnit.SECONDS);
	}

	public static void fx(Runnable work) throws Exception {
		fx(() -> {
			work.run();
			return null;
		});
	}

	/** Waits until the condition, checked on the FX thread, holds. */
	public static void waitFor(BooleanSupplier cond, long seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000;
		while (!fx(cond::getAsBoolean)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met within " + seconds + " s");
			Thread.sleep(100);
		}
	}

	/** Texts of the dialogs now open. */
	public static List<String> openDialogs() throws Exception {
		return fx(BusTestSupport::dialogTexts);
	}

	private static List<String> dialogTexts() {
		return Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene() != null
				&& w.getScene().getRoot() instanceof DialogPane).map(w -> {
					DialogPane p = (DialogPane) w.getScene().getRoot();
					return p.getHeaderText() + " " + p.getContentText();
				}).toList();
	}

	/** Waits (off the FX thread) for an open dialog whose text holds the part ("" for any) and returns its text. */
	public static String awaitDialog(String part) throws Exception {
		try {
			waitFor(() -> dialogTexts().stream().anyMatch(t -> t.contains(part)), 30);
		} catch (AssertionError e) {
			throw new AssertionError("no dialog with '" + part + "' in " + openDialogs());
		}
		return openDialogs().stream().filter(t -> t.contains(part)).findFirst().orElseThrow();
	}

	/** On the FX thread: the texts of the toasts now showing. */
	public static List<String> toasts() {
		return Window.getWindows().stream().filter(w -> w instanceof Popup && w.isShowing())
				.flatMap(w -> ((Popup) w).getContent().stream()).filter(n -> n instanceof Label).map(n -> ((Label) n).getText()).toList();
	}

	/** On the FX thread: a primary-button mouse event at the node's point (the button is down while pressed or dragged). */
	public static void mouse(Node n, EventType<MouseEvent> type, double x, double y, int clicks) {
		Point2D s = n.localToScene(x, y);
		boolean down = type == MouseEvent.MOUSE_PRESSED || type == MouseEvent.MOUSE_DRAGGED;
		Event.fireEvent(n, new MouseEvent(type, s.getX(), s.getY(), s.getX(), s.getY(), MouseButton.PRIMARY, clicks,
				false, false, false, false, down, false, false, false, false, false, null));
	}

	/** The settings the program has written to the home's file (empty before the first write). */
	public static Properties savedSettings() {
		Properties p = new Properties();
		try (FileReader r = new FileReader(new File(home, "config.properties"))) {
			p.load(r);
		} catch (IOException notWrittenYet) {
			// nothing saved yet
		}
		return p;
	}

	/** The FX thread, to see the program end with {@link #awaitEnd}. */
	public static Thread fxThread() throws Exception {
		return fx(Thread::currentThread);
	}

	/** Waits until the program has ended its FX thread. */
	public static void awaitEnd(Thread fxThread) throws InterruptedException {
		fxThread.join(30_000);
		if (fxThread.isAlive())
			throw new AssertionError("the program did not end");
	}

	/** On the FX thread: the root of the showing window that holds a node matching the selector (e.g. "#fxTreeVw"), else null. */
	public static Parent rootWith(String selector) {
		for (Window w : List.copyOf(Window.getWindows()))
			if (w.isShowing() && w.getScene() != null && w.getScene().getRoot().lookup(selector) != null)
				return w.getScene().getRoot();
		return null;
	}

	/** On the FX thread: the node matching the selector in the showing window that holds it. */
	@SuppressWarnings("unchecked")
	public static <T extends Node> T find(String selector) {
		return (T) rootWith(selector).lookup(selector);
	}

	/** Presses the given button on every open dialog; returns how many were answered. */
	public static int answerDialogs(ButtonType type) throws Exception {
		return fx(() -> {
			int n = 0;
			for (Window w : List.copyOf(Window.getWindows())) {
				if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane p
						&& p.lookupButton(type) instanceof Button b) {
					b.fire();
					n++;
				}
			}
			return n;
		});
	}
}
