// Replacement for the absent mdcpk library: copies the breast diagram to the clipboard or saves it as PNG.
package mdcpk.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.stage.FileChooser;
import javafx.stage.Window;

public final class BreastImageExporter {
	private BreastImageExporter() {
	}

	public static void copyToClipboard(WritableImage image) {
		ClipboardContent content = new ClipboardContent();
		content.putImage(image);
		if (!Clipboard.getSystemClipboard().setContent(content))
			throw new IllegalStateException("clipboard refused the image");
	}

	/** "breast_diagram", then the patient id and the study date when known, made safe for file names. */
	public static String buildDefaultFileName(String patientId, String studyDate) {
		StringBuilder sb = new StringBuilder("breast_diagram");
		if (patientId != null && !patientId.isBlank())
			sb.append('_').append(patientId.trim());
		if (studyDate != null && !studyDate.isBlank())
			sb.append('_').append(studyDate.trim());
		return sb.toString().replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
	}

	/** Asks for a file (PNG) and writes the image there; does nothing when the user cancels. */
	public static void saveToFile(Window owner, BufferedImage image, String baseName) throws IOException {
		FileChooser fc = new FileChooser();
		fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("PNG", "*.png"));
		fc.setInitialFileName(baseName + ".png");
		File file = fc.showSaveDialog(owner);
		if (file == null)
			return;
		if (!file.getName().toLowerCase().endsWith(".png"))
			file = new File(file.getParentFile(), file.getName() + ".png");
		if (!ImageIO.write(image, "png", file))
			throw new IOException("no PNG writer for the image");
	}
}
