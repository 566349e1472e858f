// Replacement for the absent mdcpk library: remembers window positions per window and group, and centres dialogs.
package mdcpk.ui.manager;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import javafx.beans.InvalidationListener;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Dialog;
import javafx.stage.Screen;
import javafx.stage.Stage;

import mdcpk.cmn.Config;
import mdcpk.util.ui.JavaFXUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Positions are kept in {@code window-positions.json} in the settings folder, keyed
 * "group/window". A saved stage is followed afterwards: every move or resize is written
 * shortly after it happens, and {@link #flushPendingSaves()} writes at once.
 */
public final class WindowPositionManager {
	private static final Logger log = LoggerFactory.getLogger(WindowPositionManager.class);
	private static final long SAVE_DELAY_MS = 500;
	private static WindowPositionManager instance;

	static final class Bounds {
		double x, y, w, h;
		boolean maximized;
	}

	private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
	private final Map<String, Bounds> positions = new LinkedHashMap<>();
	private final Set<Stage> tracked = Collections.newSetFromMap(new WeakHashMap<>());
	private final ScheduledExecutorService saver = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "window-positions");
		t.setDaemon(true);
		return t;
	});
	private ScheduledFuture<?> pending;

	private WindowPositionManager() {
		load();
	}

	public static synchronized WindowPositionManager getInstance() {
		if (instance == null)
			instance = new WindowPositionManager();
		return instance;
	}

	private static File file() {
		return new File(Config.getHomeDir(), "window-positions.json");
	}

	private static String key(String windowId, String groupId) {
		return groupId + "/" + windowId;
	}

	private synchronized void load() {
		File f = file();
		if (!f.isFile())
			return;
		try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
			Map<String, Bounds> m = gson.fromJson(r, new TypeToken<LinkedHashMap<String, Bounds>>() {}.getType());
			if (m != null)
				positions.putAll(m);
		} catch (Exception e) {
			log.warn("Window positions not readable ({}): {}", f, e.toString());
		}
	}

	public synchronized boolean hasSavedPosition(String windowId, String groupId) {
		return positions.containsKey(key(windowId, groupId));
	}

	/** Records the stage's bounds now, keeps following them, and writes them out shortly. */
	public void saveWindowPosition(Stage stage, String windowId, String groupId) {
		if (stage == null)
			return;
		record(stage, key(windowId, groupId));
		track(stage, key(windowId, groupId));
	}

	private void record(Stage stage, String key) {
		synchronized (this) {
			Bounds b = positions.computeIfAbsent(key, k -> new Bounds());
			b.maximized = stage.isMaximized();
			// While maximized the normal bounds are kept, so un-maximizing later restores them.
			if (!stage.isMaximized() && !stage.isIconified() && stage.getWidth() > 0 && stage.getHeight() > 0) {
				b.x = stage.getX();
				b.y = stage.getY();
				b.w = stage.getWidth();
				b.h = stage.getHeight();
			}
		}
		scheduleSave();
	}

	private void track(Stage stage, String key) {
		synchronized (this) {
			if (!tracked.add(stage))
				return;
		}
		InvalidationListener l = o -> record(stage, key);
		stage.xProperty().addListener(l);
		stage.yProperty().addListener(l);
		stage.widthProperty().addListener(l);
		stage.heightProperty().addListener(l);
		stage.maximizedProperty().addListener(l);
	}

	/** Puts the stage where it was saved, kept inside the visible screens; else at the fallback bounds when given. */
	public boolean restoreWindowPosition(Stage stage, String windowId, String groupId, Rectangle2D fallback) {
		Bounds b;
		synchronized (this) {
			b = positions.get(key(windowId, groupId));
		}
		Rectangle2D r = (b != null && b.w > 0 && b.h > 0) ? new Rectangle2D(b.x, b.y, b.w, b.h) : fallback;
		if (r != null) {
			Rectangle2D vis = visibleArea(r);
			double w = Math.min(r.getWidth(), vis.getWidth()), h = Math.min(r.getHeight(), vis.getHeight());
			double x = Math.max(vis.getMinX(), Math.min(r.getMinX(), vis.getMaxX() - w));
			double y = Math.max(vis.getMinY(), Math.min(r.getMinY(), vis.getMaxY() - h));
			stage.setX(x);
			stage.setY(y);
			stage.setWidth(w);
			stage.setHeight(h);
		}
		if (b != null)
			stage.setMaximized(b.maximized);
		track(stage, key(windowId, groupId));
		return b != null;
	}

	/** The visual bounds of the screen the rectangle overlaps most, the primary screen when none. */
	private static Rectangle2D visibleArea(Rectangle2D r) {
		Screen best = Screen.getPrimary();
		double bestArea = 0;
		for (Screen s : Screen.getScreens()) {
			Rectangle2D v = s.getVisualBounds();
			double iw = Math.min(v.getMaxX(), r.getMaxX()) - Math.max(v.getMinX(), r.getMinX());
			double ih = Math.min(v.getMaxY(), r.getMaxY()) - Math.max(v.getMinY(), r.getMinY());
			if (iw > 0 && ih > 0 && iw * ih > bestArea) {
				best = s;
				bestArea = iw * ih;
			}
		}
		return best.getVisualBounds();
	}

	public void centerOnOwnerScreen(Dialog<?> dialog) {
		JavaFXUtil.setupAlertForCenteredDisplay_Dialog(dialog);
	}

	public void centerOnOwnerScreen(Stage stage, Stage owner) {
		JavaFXUtil.centerWhenShown(stage, owner);
	}

	private synchronized void scheduleSave() {
		if (pending != null && !pending.isDone())
			return;
		pending = saver.schedule(this::write, SAVE_DELAY_MS, TimeUnit.MILLISECONDS);
	}

	/** Writes any recorded but unwritten positions now. */
	public void flushPendingSaves() {
		ScheduledFuture<?> p;
		synchronized (this) {
			p = pending;
			pending = null;
		}
		if (p != null && p.cancel(false))
			write();
		else if (p != null) {
			try {
				p.get(2, TimeUnit.SECONDS);
			} catch (Exception e) {
				log.debug("waiting for position save: {}", e.toString());
			}
		}
	}

	private void write() {
		String json;
		synchronized (this) {
			// Changes recorded from here on schedule a new write.
			pending = null;
			json = gson.toJson(positions);
		}
		File f = file();
		try {
			f.getParentFile().mkdirs();
			File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
			try (Writer w = Files.newBufferedWriter(tmp.toPath(), StandardCharsets.UTF_8)) {
				w.write(json);
			}
			Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			log.warn("Window positions not written ({}): {}", f, e.toString());
		}
	}
}
