// Replacement for the absent mdcpk library: window that shows the program's log file.
package mdcpk.ctr;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;

import mdcpk.fx.MyFxSceneController;

/**
 * Shows the end of the file the log goes to (slf4j-simple's {@code org.slf4j.simpleLogger.logFile}),
 * read again each time the window is shown and on Reload.
 */
public class LogViewerController extends MyFxSceneController {
	private static final String LOG_FILE_PROPERTY = "org.slf4j.simpleLogger.logFile";
	/** At most this many bytes from the end of the file are shown. */
	private static final int MAX_BYTES = 1 << 20;

	@FXML private Label fileLabel;
	@FXML private TextArea logText;

	@Override
	public void onShown(boolean bShow) {
		if (bShow)
			onReload();
	}

	@FXML
	private void onReload() {
		String path = System.getProperty(LOG_FILE_PROPERTY);
		if (path == null || path.startsWith("System.")) {
			fileLabel.setText("The log goes to the console, not to a file.");
			logText.clear();
			return;
		}
		File file = new File(path);
		fileLabel.setText(file.getAbsolutePath());
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			long start = Math.max(0, in.length() - MAX_BYTES);
			byte[] buf = new byte[(int) (in.length() - start)];
			in.seek(start);
			in.readFully(buf);
			logText.setText(new String(buf, StandardCharsets.UTF_8));
			logText.positionCaret(logText.getLength());
		} catch (IOException e) {
			logText.setText("The log cannot be read: " + e.getMessage());
		}
	}

	@FXML
	private void onClose() {
		getStage().close();
	}
}
