package mview.plugin.ctr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static mview.plugin.BusTestSupport.fx;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelFormat;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import mdcpk.cmn.Config;
import mview.plugin.BusTestSupport;
import mview.plugin.bus.GlobalBUS;
import mview.plugin.dat.BUSData;

/** The study from the host again, local DICOM files and folders, then File > Close. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainDataTest {
	static BreastUsController main;

	@BeforeAll
	static void start() throws Exception {
		main = MainWindowFixture.start();
	}

	/**
	 * Index i into the host's US images; the copied sample files map onto them by number minus
	 * one, so img2.dcm matches hostSop(1).
	 */
	static String hostSop(int i) throws Exception {
		return BusTestSupport.host.plugin_getDcmImgs("US").get(i).getDcmImg().getSopInstUid();
	}

	static Set<String> shownSops() throws Exception {
		// A set, so neither the order of the list nor any duplicates affect the comparison.
		return fx(() -> BUSData.getInstance().getDicomImage().stream().map(d -> d.getSopInstUid()).collect(Collectors.toSet()));
	}

	static File copy(String name, File to) throws Exception {
		// Creates parent folders for targets such as sub/b.dcm; the copy throws if the target
		// already exists.
		to.getParentFile().mkdirs();
		return Files.copy(new File(BusTestSupport.STUDY, name).toPath(), to.toPath()).toFile();
	}

	static int[] pixels(Image img) {
		// Pixels come back as ARGB ints, row by row, with a scanline stride equal to the width.
		int w = (int) img.getWidth(), h = (int) img.getHeight();
		int[] px = new int[w * h];
		img.getPixelReader().getPixels(0, 0, w, h, PixelFormat.getIntArgbInstance(), px, 0, w);
		return px;
	}

	/** Whether every row of the list shows its own image as thumbnail (FX thread). */
	static boolean thumbnailsAreTheImages() {
		// lookupAll also returns empty or not-yet-filled cells, so only cells with an item and a
		// graphic are kept.
		List<ListCell<?>> cells = main.listView.lookupAll(".list-cell").stream().<ListCell<?>>map(n -> (ListCell<?>) n)
				.filter(c -> !c.isEmpty() && c.getGraphic() != null).toList();
		// The size check makes every item have a rendered cell before any pixels are compared.
		return cells.size() == main.listView.getItems().size() && cells.stream().allMatch(c -> Arrays.equals(
				pixels(((ImageView) c.getGraphic().lookup(".image-view")).getImage()),
				pixels(SwingFXUtils.toFXImage(BUSData.getInstance().getBUSData(c.getIndex()).getDcmImg().getBufferedImage(), null))));
	}

	@Test
	@Order(1)
	void openFilesAndFolderSkippingWhatIsNotDicom(@TempDir File dir) throws Exception {
		// a.dcm holds img2, so the list must show exactly hostSop(1).
		File a = copy("img2.dcm", new File(dir, "a.dcm"));
		copy("img1.dcm", new File(dir, "sub/b.dcm"));
		File notes = new File(dir, "notes.txt");
		Files.writeString(notes.toPath(), "not an image");

		fx(() -> main.openFiles(List.of(a, notes)));
		assertTrue(fx(BusTestSupport::toasts).contains("File 'notes.txt' is not a dicom"));
		// Row 0 showed the host's first image before: its thumbnail now is the file's.
		BusTestSupport.waitFor(() -> main.listView.getItems().size() == 1 && thumbnailsAreTheImages(), 10);
		assertEquals(Set.of(hostSop(1)), shownSops());
		// The remembered load path is the folder of the opened file, not the file itself.
		assertEquals(dir.getPath(), Config.getInstance().getString("bus/lastpath/loadfile"));
		assertEquals("Opened Directory : " + dir.getPath(), fx(() -> main.openedDirectoryLabel.getText()));

		// A folder: every DICOM file below it, sub-folders included. The scan is posted, so the next call sees its toast.
		fx(() -> List.copyOf(Window.getWindows()).forEach(w -> { if (w instanceof Popup) w.hide(); }));
		// The scan finds a.dcm and sub/b.dcm (img1, so hostSop(0)) and reports notes.txt again.
		fx(() -> main.openFolder(dir));
		assertTrue(fx(BusTestSupport::toasts).contains("File 'notes.txt' is not a dicom"));
		BusTestSupport.waitFor(() -> main.listView.getItems().size() == 2 && thumbnailsAreTheImages(), 10);
		assertEquals(Set.of(hostSop(0), hostSop(1)), shownSops());

		// Nothing readable at all.
		fx(() -> main.openFiles(List.of(notes)));
		// With no readable file the program asks rather than opening, and the list ends empty.
		BusTestSupport.awaitDialog("No data found");
		BusTestSupport.answerDialogs(ButtonType.OK);
		// and the host's study is not taken in its place
		assertEquals(0, fx(() -> BUSData.getInstance().size()));
	}

	@Test
	@Order(2)
	void reloadFromHostAsksFirst(@TempDir File dir) throws Exception {
		// img3 corresponds to hostSop(2).
		File one = copy("img3.dcm", new File(dir, "one.dcm"));
		fx(() -> main.openFiles(List.of(one)));
		BusTestSupport.waitFor(() -> main.listView.getItems().size() == 1, 10);

		// Posted without waiting, so the test can answer the dialog it opens.
		Platform.runLater(() -> main.menuReloadHost.fire());
		BusTestSupport.awaitDialog("erase existing data");
		// Cancel leaves the local file shown, and exactly one dialog was answered.
		assertEquals(1, BusTestSupport.answerDialogs(ButtonType.CANCEL));
		assertEquals(Set.of(hostSop(2)), shownSops());

		// In a small window the drawn boxes reach past the image area, which is resized while the study reloads.
		List<Throwable> thrown = new ArrayList<>();
		fx(() -> {
			// Collects any exception thrown on the FX thread during the reload; the list must stay
			// empty.
			Thread.currentThread().setUncaughtExceptionHandler((t, e) -> thrown.add(e));
			GlobalBUS.getInstance().getStage().setMaximized(false);
			// A 400 pixel high window makes the image area small during the reload.
			GlobalBUS.getInstance().getStage().setHeight(400);
		});
		Platform.runLater(() -> main.menuReloadHost.fire());
		BusTestSupport.awaitDialog("erase existing data");
		assertEquals(1, BusTestSupport.answerDialogs(ButtonType.OK));
		BusTestSupport.waitFor(() -> main.listView.getItems().size() == 3, 20);
		assertEquals(Set.of(hostSop(0), hostSop(1), hostSop(2)), shownSops());
		assertEquals(List.of(), fx(() -> List.copyOf(thrown)));
		// After the reload the study itself comes from the host.
		assertEquals(BusTestSupport.host.plugin_getStudyInstanceUID(), fx(() -> BUSData.getInstance().getStudy().getStudyInstanceUID()));
	}

	@Test
	@Order(3)
	void closeSavesTheWindowPlaceAndExits() throws Exception {
		// Taken before the close, since the FX thread ends in it.
		Thread fxThread = BusTestSupport.fxThread();
		fx(() -> {
			Stage stage = GlobalBUS.getInstance().getStage();
			stage.setMaximized(false);
			stage.setX(40);
			stage.setY(30);
			stage.setWidth(1000);
			stage.setHeight(700);
			// Fired in the same FX call, right after the sizing, so the saved place is exactly 40,
			// 30, 1000 by 700.
			main.menuClose.fire();
		});
		BusTestSupport.awaitEnd(fxThread);
		assertFalse(GlobalBUS.getInstance().getStage().isShowing());
		// The place is stored in the home folder's window-positions.json under the key
		// bus_plugin/bus_main.
		JsonObject place = JsonParser.parseString(Files.readString(new File(BusTestSupport.home, "window-positions.json").toPath()))
				.getAsJsonObject().getAsJsonObject("bus_plugin/bus_main");
		assertEquals(List.of(40.0, 30.0, 1000.0, 700.0), List.of(place.get("x").getAsDouble(), place.get("y").getAsDouble(),
				place.get("w").getAsDouble(), place.get("h").getAsDouble()));
	}
}
