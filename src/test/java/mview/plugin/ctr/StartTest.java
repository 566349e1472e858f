package mview.plugin.ctr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.ImageView;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import mdcpk.cmn.Config;
import mdcpk.cmn.Global;
import mdcpk.cmn.I18nUtil;
import mview.plugin.BusTestSupport;
import mview.plugin.bus.GlobalBUS;
import mview.plugin.dat.BUSData;

/** The start as the host launches the plug-in. */
class StartTest {
	static BreastUsController main;
	static final List<Window> opened = new ArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		BusTestSupport.startStandIns(false);
		// Splash progress is pushed only when server AI results are in use.
		Config.getInstance().setBoolean("bus/ai/breast/enableairesult", true, false);
		Platform.startup(() -> Window.getWindows().addListener((ListChangeListener<Window>) c -> {
			while (c.next())
				opened.addAll(c.getAddedSubList());
		}));
		main = BusTestSupport.startProgram();
	}

	@Test
	void startShowsTheHostStudyInTheMainWindow() throws Exception {
		BusTestSupport.waitFor(() -> GlobalBUS.getInstance().getStage().isShowing() && main.listView.getItems().size() == 3, 20);
		BusTestSupport.fx(() -> {
			assertEquals(I18nUtil.get("bus.title"), GlobalBUS.getInstance().getStage().getTitle());
			assertEquals(BusView.BUS_MAIN, GlobalBUS.getInstance().getViewManager().currentView());
			assertTrue(main.fxContApn.getScene().getWindow() == GlobalBUS.getInstance().getStage());
			// The user, header and pixel spacing the host serves.
			assertEquals("admin", Global.getInstance().getLoginUsr().getId());
			assertEquals(BusTestSupport.host.plugin_getStudyInstanceUID(), BUSData.getInstance().getStudy().getStudyInstanceUID());
			assertEquals("DOE JANE", BUSData.getInstance().getStudy().getPatientName());
			assertEquals(0.1, BUSData.getInstance().getPixelSpacingX(), 1e-9);
			// Each image a cell with its thumbnail.
			assertEquals(List.of("0", "1", "2"), main.listView.getItems());
			assertEquals(3, main.listView.lookupAll(".list-cell").stream().filter(n -> ((ListCell<?>) n).getGraphic() != null
					&& ((ListCell<?>) n).getGraphic().lookup(".image-view") instanceof ImageView iv && iv.getImage() != null).count());
			// Each image fitted to the image area, and the log viewer for the admin the host hands over.
			MainWindowFixture.assertImagesFit(main);
			assertTrue(main.menuLog.isVisible());
		});
		// The splash was shown, then closed; its bar ends full and hidden.
		BusTestSupport.fx(() -> {
			Window splash = opened.stream().filter(w -> w.getScene().getRoot().lookup("#BUSSProgressbar") != null).findFirst().orElseThrow();
			assertFalse(splash.isShowing());
			assertEquals(I18nUtil.get("bus.title"), ((Label) splash.getScene().getRoot().lookup(".label")).getText());
			ProgressBar bar = (ProgressBar) splash.getScene().getRoot().lookup("#BUSSProgressbar");
			assertEquals(1.0, bar.getProgress());
			assertFalse(bar.isVisible());
		});
		BusTestSupport.waitFor(() -> main.fxLbMemory.getText().startsWith("heap:") && main.fxPbMemory.getProgress() > 0, 5);
	}
}
