package mview.plugin.bus;

import java.io.File;
import java.util.List;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import mdcpk.cmn.Enums;
import mdcpk.cmn.Global;
import mdcpk.cmn.I18nUtil;
import mdcpk.mview.plugin.PluginStubClt;
import mdcpk.ui.manager.WindowPositionManager;
import mview.plugin.ctr.BreastUsController;
import mview.plugin.ctr.BreastUsSplashController;
import mview.plugin.ctr.BusCloseContext;
import mview.plugin.ctr.BusCloseStrategy;
import mview.plugin.ctr.BusShellController;
import mview.plugin.ctr.BusView;
import mview.plugin.ctr.BusViewManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Start class of the BUS plug-in, as the host launches it.
 * Arguments: {@code --mode=<APP_MODE>} (default normal) and {@code --surgical-consent}.
 */
public class BusMain {

	static {
		// The log goes to bus.log in the settings home (shown by the log viewer) unless the launch names a
		// target. Set before the first logger exists; the home is worked out as Config.getHomeDir() does,
		// since Config's own logger would start the logging first.
		if (System.getProperty("org.slf4j.simpleLogger.logFile") == null) {
			String home = System.getProperty("bus.home", "");
			File dir = home.isBlank() ? new File(System.getProperty("user.home"), ".mview-bus") : new File(home);
			dir.mkdirs();
			System.setProperty("org.slf4j.simpleLogger.logFile", new File(dir, "bus.log").getPath());
		}
	}

	private static final Logger log = LoggerFactory.getLogger(BusMain.class);

	public static void main(String[] args) {
		// Started once the toolkit runs, so that pulses (the splash painting) go on during the start.
		Platform.startup(() -> Platform.runLater(() -> {
			try {
				start(new Stage(), List.of(args));
			} catch (Exception e) {
				log.error("BUS plug-in could not start", e);
				Platform.exit();
			}
		}));
	}

	/** Builds the shell, the main view and the splash, pulls the study from the host and shows the view its mode asks for. */
	public static BreastUsController start(Stage stage, List<String> args) throws Exception {
		Enums.APP_MODE mode = Enums.APP_MODE.normal;
		for (String a : args) {
			if (a.startsWith("--mode="))
				mode = Enums.APP_MODE.valueOf(a.substring(7));
		}
		Global.getInstance().setAppMode(mode);
		BusSessionContext.getInstance().setIsSurgicalConsentMode(args.contains("--surgical-consent"));
		PluginStubClt.getInstance().connect();
		PluginStubSvr.getInstance().start();

		FXMLLoader splashLoader = new FXMLLoader(BusMain.class.getResource("/vw/BreastUsSplash.fxml"), I18nUtil.getBundle());
		Stage splash = new Stage(StageStyle.UNDECORATED);
		splash.setScene(new Scene(splashLoader.load()));
		BreastUsSplashController splashCtr = splashLoader.getController();
		splashCtr.setSplashStage(splash);
		splash.show();
		letPulsesRun();

		FXMLLoader shellLoader = new FXMLLoader(BusMain.class.getResource("/vw/BusShell.fxml"), I18nUtil.getBundle());
		stage.setScene(new Scene(shellLoader.load()));
		stage.setTitle(I18nUtil.get("bus.title"));
		stage.getIcons().add(new Image(BusMain.class.getResourceAsStream("/ico/Pregnant_Icon_64.png")));
		GlobalBUS.getInstance().setStage(stage);
		BusViewManager viewManager = ((BusShellController) shellLoader.getController()).getViewManager();
		GlobalBUS.getInstance().setViewManager(viewManager);

		FXMLLoader mainLoader = new FXMLLoader(BusMain.class.getResource("/vw/BreastUs.fxml"), I18nUtil.getBundle());
		Parent mainRoot = mainLoader.load();
		BreastUsController mainCtr = mainLoader.getController();
		viewManager.register(BusView.BUS_MAIN, mainRoot);
		mainCtr.setSplashController(splashCtr);
		mainCtr.setThisStage(stage);
		stage.setOnCloseRequest(e -> {
			if (!BusCloseStrategy.forView(viewManager.currentView()).handleClose(new BusCloseContext(mainCtr,
					BusSmartReportCache.getInstance().getController_SmartReport(), GlobalBUS.getInstance().getController_Preview()))) {
				e.consume();
				return;
			}
			WindowPositionManager.getInstance().flushPendingSaves();
			PluginStubSvr.getInstance().unbindFromRegistry();
			// After the request is done, so the window is hidden while the toolkit still runs.
			Platform.runLater(Platform::exit);
		});

		// afterInit sizes each image's viewport from the image area, so the window first takes its place
		// (setThisStage restores it through runLater) and comes up with the main view, laid out at its size,
		// the splash in front.
		viewManager.navigate(BusView.BUS_MAIN);
		Platform.runLater(() -> Platform.exitNestedEventLoop(stage, null));
		Platform.enterNestedEventLoop(stage);
		stage.show();
		letPulsesRun();
		splash.toFront();
		letPulsesRun();
		BreastUsController.RUN_MODE runMode = mainCtr.afterInit();
		switch (runMode) {
		case loadReport -> mainCtr.afterinit_loadReport();
		case loadSmartReport -> {
			// The smart report sizes its images from its panes as it fills them (before its own navigation):
			// it is shown, and so laid out, first.
			BusSmartReportCache.getInstance().ensureSmartReportLoaded();
			viewManager.navigate(BusView.SMART_REPORT);
			mainCtr.afterInit_loadSmartReport();
		}
		default -> GlobalBUS.getInstance().navigateTo(BusView.BUS_MAIN);
		}
		splash.close();
		return mainCtr;
	}

	/** Lets a few pulses lay out and paint the windows shown before the rest of the start holds the FX thread. */
	private static void letPulsesRun() {
		Object painted = new Object();
		PauseTransition pause = new PauseTransition(Duration.millis(150));
		pause.setOnFinished(e -> Platform.exitNestedEventLoop(painted, null));
		pause.play();
		Platform.enterNestedEventLoop(painted);
	}
}
