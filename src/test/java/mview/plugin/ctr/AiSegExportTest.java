/*
 * Starts the main window with OCR areas set and segmentation export enabled, fires the export
 * button and waits for the success dialog. It then reads the segmentation folder under the
 * configured cache directory. For each of the three images it checks the PNG named after the
 * image's SOP instance UID and the AI host: the width is 640, the pixel at the mean of the outline
 * vertices is white, a corner pixel is black, and the count of lit pixels is close to the
 * outline's area. Finally it checks that the folder holds exactly three files.
 */
package mview.plugin.ctr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import mdcpk.cmn.Config;
import mdcpk.geom.Point;
import mview.plugin.BusTestSupport;
import mview.plugin.dat.BUSData;

/** "Export segmentation" diagnoses when needed and writes one mask PNG per image. */
class AiSegExportTest {
	static BreastUsController main;

	@BeforeAll
	static void start() throws Exception {
		main = MainWindowFixture.startWithAreas("bus/exportsegmentation/enable=true");
	}

	@Test
	void exportWritesOnePngPerImageWithTheLesionFilled() throws Exception {
		assertTrue(BusTestSupport.fx(() -> main.fxExportSegmentationMaskBtn.isVisible()));
		Platform.runLater(main.fxExportSegmentationMaskBtn::fire);
		BusTestSupport.awaitDialog("Export has been successful");
		// The success dialog is answered with NO before any file is read.
		BusTestSupport.answerDialogs(ButtonType.NO);

		File dir = new File(Config.getInstance().getString("mView/file/cache/dir"), "segmentation");
		String host = Config.getInstance().getString("common/server/AI/connect").split("//")[1].replace(':', '_');
		for (int i = 0; i < 3; i++) {
			var item = BUSData.getInstance().getBUSData(i);
			File png = new File(dir, item.getDcmImg().getSopInstUid() + "_AI_" + host + ".png");
			assertTrue(png.isFile(), png.getName());
			BufferedImage mask = ImageIO.read(png);
			assertEquals(640, mask.getWidth());
			List<Point> vtx = item.getBiRadsImage().getBiRadsData().get(0).getSegmentation().getVertices();
			double cx = vtx.stream().mapToDouble(p -> p.x).average().orElseThrow();
			double cy = vtx.stream().mapToDouble(p -> p.y).average().orElseThrow();
			// Masking with 0xffffff drops the alpha byte, so only the RGB value is compared.
			assertEquals(0xffffff, mask.getRGB((int) cx, (int) cy) & 0xffffff, "lesion filled white");
			assertEquals(0, mask.getRGB(5, 5) & 0xffffff, "background black");
			long white = 0;
			for (int y = 0; y < mask.getHeight(); y++)
				for (int x = 0; x < mask.getWidth(); x++)
					white += (mask.getRGB(x, y) & 0xff) > 0 ? 1 : 0;
			double area = item.getBiRadsImage().getBiRadsData().get(0).getSegmentation().getArea();
			// The count of filled pixels may differ from the outline area by up to 15% of that
			// area.
			assertEquals(area, white, area * 0.15, "filled area matches the outline");
		}
		// Nothing but the three masks may be in the folder.
		assertEquals(3, dir.list().length);
	}
}
