// Replacement for the absent mdcpk library: annotation styles and geometry helpers.
package mdcpk.ams;

import java.util.List;

import javafx.scene.effect.DropShadow;
import javafx.scene.effect.Effect;
import javafx.scene.paint.Color;

public class AmGlobal
{
	public enum AM_LINE_STYLE { SOLID, DASH, DOT, DASH_DOT }

	/** RECT: small hollow square handle; BLACK_TRI: filled triangle whose tip sits on the point. */
	public enum AM_POINT_STYLE { RECT, BLACK_TRI }

	public enum AM_SHAPE { ARROW }

	/** Angle of the segment (x1,y1)→(x2,y2) in degrees, -180..180, y pointing down as on screen. */
	public static double slope2degree(double x1, double y1, double x2, double y2)
	{
		return Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
	}

	/** True when the point lies within tol of the segment. */
	public static boolean IsPointOnLineSegment(double px, double py, double x1, double y1, double x2, double y2, double tol)
	{
		double dx = x2 - x1;
		double dy = y2 - y1;
		double len2 = dx * dx + dy * dy;
		double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((px - x1) * dx + (py - y1) * dy) / len2));
		return Math.hypot(px - (x1 + t * dx), py - (y1 + t * dy)) <= tol;
	}

	/** Stroke dash array for the style, scaled by the line width; empty for SOLID. */
	public static List<Double> getType2DashArray(AM_LINE_STYLE style, double width)
	{
		double u = Math.max(1, width);
		return switch(style)
		{
			case DASH -> List.of(6 * u, 4 * u);
			case DOT -> List.of(u, 3 * u);
			case DASH_DOT -> List.of(6 * u, 3 * u, u, 3 * u);
			case SOLID -> List.of();
		};
	}

	/** Highlight of a selected annotation. */
	public static Effect getSelectionEffect()
	{
		return new DropShadow(8, Color.DEEPSKYBLUE);
	}
}
