package mview.plugin.ctr;

import static mview.plugin.BusTestSupport.fx;
import static mview.plugin.BusTestSupport.rootWith;
import static mview.plugin.BusTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import mdcpk.cmn.Global;
import mview.plugin.BusTestSupport;
import standin.LoginReportServer;

/** Login, the log viewer and the helper programs, in the local stand-alone mode (no user until one logs in). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BusLoginAndToolsTest {
	/**
	 * Shared by every test; set once in start.
	 */
	static BreastUsController main;
	static Path logFile;

	@BeforeAll
	static void start() throws Exception {
		// As the start class does before anything logs: the log goes to a file.
		logFile = Files.createTempFile("bus", ".log");
		// Set before anything is started, since the simple logger reads its settings when it first
		// initialises; set later, the log viewer test would find its lines elsewhere.
		System.setProperty("org.slf4j.simpleLogger.logFile", logFile.toString());
		BusTestSupport.startStandIns(false);
		main = BusTestSupport.startProgram("--mode=standaloneLocal");
	}

	@Test
	@Order(1)
	void loginRefusesAWrongPasswordAndTakesTheRightOne() throws Exception {
		// In this mode nobody is logged in until the dialog succeeds.
		assertNull(Global.getInstance().getLoginUsr());
		assertFalse(fx(() -> main.menuLog.isVisible()));
		MainWindowFixture.openLogin(main);
		MainWindowFixture.enterLogin("admin", "wrong");
		// A refused login keeps the dialog open and shows the message in it.
		assertEquals("Wrong ID or password.", fx(() -> BusTestSupport.<Label>find("#messageLabel").getText()));
		assertNull(Global.getInstance().getLoginUsr());
		MainWindowFixture.enterLogin("admin", "admin");
		// The dialog closing, so its button is no longer found, marks the successful login.
		waitFor(() -> rootWith("#loginBtn") == null, 10);
		assertEquals("admin", Global.getInstance().getLoginUsr().getId());
		assertTrue(fx(() -> main.menuLog.isVisible()), "the log viewer is for admins");
		// Switching to a non-admin user must hide the log viewer entry again.
		MainWindowFixture.logIn(main, "doctor", "doctor");
		assertEquals("doctor", Global.getInstance().getLoginUsr().getId());
		assertFalse(fx(() -> main.menuLog.isVisible()));
	}

	@Test
	@Order(2)
	void logViewerShowsTheProgramLog() throws Exception {
		MainWindowFixture.logIn(main, "admin", "admin");
		Platform.runLater(main::onLogViewer);
		waitFor(() -> rootWith("#logText") != null, 10);
		// The viewer names the same file the setup pointed the logger at, as an absolute path.
		assertEquals(logFile.toFile().getAbsolutePath(), fx(() -> BusTestSupport.<Label>find("#fileLabel").getText()));
		assertTrue(fx(() -> BusTestSupport.<TextArea>find("#logText").getText()).contains("login_success for user admin"));
		// Closes the viewer so later lookups by id do not find its nodes.
		fx(() -> rootWith("#logText").getScene().getWindow().hide());
	}

	@Test
	@Order(3)
	void helperProgramsStartFromTheReleaseFolderAndGreyOutWhileRunning() throws Exception {
		assertTrue(fx(() -> main.menuLaunchPaddleOCR.isVisible() && main.menuLaunchBUSReceiver.isVisible()));
		// Started from <root>/mViewSystems/app/plugin/bus, the programs are looked for in <root>/mViewSystems/build/release.
		Path root = Files.createTempDirectory("bus-tools");
		Path release = Files.createDirectories(root.resolve("mViewSystems/build/release"));
		Path pluginDir = Files.createDirectories(root.resolve("mViewSystems/app/plugin/bus"));
		Path ocrProgram = release.resolve("PaddleOCR.exe");
		// A shell script under the helper's name; when started it creates PaddleOCR.exe.started
		// next to itself, which proves the launch.
		Files.writeString(ocrProgram, "#!/bin/sh\ntouch \"$0.started\"\n");
		// Without the executable bit the program start would fail on a POSIX system.
		ocrProgram.toFile().setExecutable(true);
		String userDir = System.getProperty("user.dir");
		// The launcher resolves the release folder from user.dir; it is restored in finally so it
		// is put back even if the launch throws.
		System.setProperty("user.dir", pluginDir.toString());
		try {
			fx(main::onLaunchPaddleOCR);
		} finally {
			System.setProperty("user.dir", userDir);
		}
		waitFor(() -> new File(ocrProgram + ".started").exists(), 10);

		// The list is [BUS receiver, OCR]; both stay enabled while no process of those names runs.
		assertEquals(List.of(false, false), launchItemsDisabled());
		List<Process> running = List.of(run(root, "PaddleOCR.exe"), run(root, "bus_receiver.exe"));
		try {
			assertEquals(List.of(true, true), launchItemsDisabled(), "running programs are not started again");
		} finally {
			// Waiting for each process to end keeps the final check from still seeing them.
			for (Process p : running) {
				p.destroy();
				p.waitFor();
			}
		}
		assertEquals(List.of(false, false), launchItemsDisabled());
	}

	/** A program under the given name that runs until it is stopped. */
	static Process run(Path dir, String name) throws Exception {
		// REPLACE_EXISTING is needed because PaddleOCR.exe already holds the script written by the
		// test.
		Path exe = Files.copy(Path.of("/bin/sleep"), dir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
		// Sleeps 60 seconds, long enough for the checks; the caller destroys it.
		return new ProcessBuilder(exe.toString(), "60").start();
	}

	/** Opens the launch menu and reads whether its BUS receiver and OCR program items are greyed out. */
	static List<Boolean> launchItemsDisabled() throws Exception {
		return fx(() -> {
			// The menu's showing handler is called directly, with no event, so the disable states
			// are recomputed before they are read.
			main.menuLaunch.getOnShowing().handle(null);
			return List.of(main.menuLaunchBUSReceiver.isDisable(), main.menuLaunchPaddleOCR.isDisable());
		});
	}

	@Test
	@Order(4)
	void closingTheLoginWithoutALiveSessionEndsTheProgram() throws Exception {
		// The login server restarts, so the logged-in user's session is gone.
		int port = BusTestSupport.loginReport.getPort();
		// Restarting on the same port keeps the program's server address valid, but the new server
		// has no record of the old session.
		BusTestSupport.loginReport.stop();
		BusTestSupport.loginReport = LoginReportServer.start(port, new File(BusTestSupport.home, "standin"));
		MainWindowFixture.openLogin(main);
		// Taken before the close, since the thread ends during it.
		Thread fxThread = BusTestSupport.fxThread();
		// Not waited for through fx(...): the FX thread ends inside the button's action.
		Platform.runLater(() -> BusTestSupport.<Button>find("#closeBtn").fire());
		BusTestSupport.awaitEnd(fxThread);
		// Read off the FX thread, once that thread has ended.
		assertFalse(main.thisStage.isShowing());
	}
}
