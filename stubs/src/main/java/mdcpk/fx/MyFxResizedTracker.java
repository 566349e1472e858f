// Replacement for the absent mdcpk library: reports a region's size changes to one callback.
package mdcpk.fx;

import javafx.scene.layout.Region;

public class MyFxResizedTracker {
	@FunctionalInterface
	public interface IResizedTracker {
		void onResized(double w, double h);
	}

	private final Region region;
	private IResizedTracker callback;

	public MyFxResizedTracker(Region region) {
		this.region = region;
		region.widthProperty().addListener((o, a, b) -> refresh());
		region.heightProperty().addListener((o, a, b) -> refresh());
	}

	public void tracking(IResizedTracker callback) {
		this.callback = callback;
	}

	/** Reports the current size (again). */
	public void refresh() {
		if (callback != null)
			callback.onResized(region.getWidth(), region.getHeight());
	}
}
