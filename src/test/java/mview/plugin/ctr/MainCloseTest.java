package mview.plugin.ctr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import mview.plugin.BusTestSupport;
import mview.plugin.bus.GlobalBUS;

/** M23: File > Close saves the window's place and ends the program. */
class MainCloseTest {
	@Test
	void closeSavesTheWindowPlaceAndExits() throws Exception {
		BreastUsController main = MainWindowFixture.start();
		BusTestSupport.fx(() -> {
			Stage stage = GlobalBUS.getInstance().getStage();
			stage.setMaximized(false);
			stage.setX(40);
			stage.setY(30);
			stage.setWidth(1000);
			stage.setHeight(700);
			main.menuClose.fire();
		});
		Thread fxThread = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().equals("JavaFX Application Thread")).findFirst().orElse(null);
		if (fxThread != null)
			fxThread.join(10_000);
		assertFalse(fxThread != null && fxThread.isAlive(), "the program did not end");
		assertFalse(GlobalBUS.getInstance().getStage().isShowing());

		File saved = new File(BusTestSupport.home, "window-positions.json");
		assertTrue(saved.isFile());
		JsonObject place = JsonParser.parseString(Files.readString(saved.toPath())).getAsJsonObject()
				.getAsJsonObject("bus_plugin/bus_main");
		assertEquals(40, place.get("x").getAsDouble());
		assertEquals(30, place.get("y").getAsDouble());
		assertEquals(1000, place.get("w").getAsDouble());
		assertEquals(700, place.get("h").getAsDouble());
	}
}
