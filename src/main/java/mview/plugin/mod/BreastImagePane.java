/*
 * Draws a breast position diagram: a fixed background image with marks for masses, each either a
 * coloured ellipse sized from the mass's size text or the mass's own outline scaled onto the
 * diagram. Update resets the pane to the background image. For each mass it then hands position,
 * category, breast radius, outline and size text to drawOnStandard2. That method parses the
 * position through ReportData, skips categories C0 and C1, and chooses between drawEllipse and
 * segmentAttach. The outline is used only when real_segmentation finds the size text within 30% of
 * the outline bounds. Legend clipping and display scale act on the pane's own clip and transforms,
 * apart from redraws.
 */
package mview.plugin.mod;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Group;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeType;
import javafx.scene.transform.Scale;

import mdcpk.cmn.DicomImage;
import mdcpk.cmn.Enums;
import mdcpk.cmn.Viewport;
import mdcpk.geom.Point;
import mdcpk.util.core.NumberUtil;

import mview.plugin.dat.ReportData;
import mview.plugin.dat.ReportDataSet;
import mview.plugin.dat.Segmentation;
import mview.plugin.mod.diagram.BreastDiagramVectorRenderer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Children are rebuilt on each Update; index 0 is always the background ImageView, because drawing
 * only appends after Background adds it.
 */
public class BreastImagePane extends Pane {
	protected static Logger log = LoggerFactory.getLogger(BreastImagePane.class);
	/**
	 * Used to size the Viewport in drawOnStandard2, while Background hard-codes the same 401 and
	 * 155.
	 */
	protected final int IMAGEVIEW_WIDTH = 401;
	protected final int IMAGEVIEW_HEIGHT = 155;
	/**
	 * Replaced by a new ImageView on every Background call; getBreastImage reads from it.
	 */
	protected ImageView ivw = null;
	// Size factor of the mass marks: 24 draws a mark at the scale of the mark distances.
	protected double massScale = 24.0;
	protected boolean diagramLegend = true;
	/**
	 * Uniform factor for the Scale transform set in applyView; 1.0 draws at natural size.
	 */
	protected double displayScale = 1.0;
	/**
	 * Compared by reference in Update, so it must be the same MassModel instance as the one in the
	 * list passed there.
	 */
	protected MassModel selectedMass = null;

	public BreastImagePane() {
		super();
		Clear();
	}

	/**
	 * Accepts exactly the text that NumberUtil.safeCastDouble parses without a
	 * NumberFormatException; null is rejected up front, and other exception types are not caught.
	 */
	public static boolean isNumeric(String strNum) {
		if (strNum == null)
			return false;
		try {
			NumberUtil.safeCastDouble(strNum);
		} catch (NumberFormatException nfe) {
			log.trace("is numeric : " + nfe.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Reads only the part before the first comma. Its one value (width) or two x-separated values
	 * (width and height) must each be within 30% of the outline bounds in millimetres divided by
	 * 10. Example: an outline width of 25 mm gives 2.5; text "2" gives |2.5/2 - 1| = 0.25, true;
	 * "1.8" gives 0.39, false. Non-numeric text, or text whose first part splits to nothing (such
	 * as ","), gives false; a null size throws.
	 */
	public static boolean real_segmentation(Segmentation seg, String size) {
		String[] sizeExtend = size.split(",");

		if (sizeExtend.length > 0) {
			String baseSize = sizeExtend[0];
			String[] baseSizeExtend = baseSize.split("x");

			double compareSize = seg.getBoundWidthAsMm() / 10;
			double compareSizeHeight = seg.getBoundHeightAsMm() / 10;

			if (baseSizeExtend.length == 1) {
				if (isNumeric(baseSize)) {
					double baseSizeNum = NumberUtil.safeCastDouble(baseSize);
					// A base of zero makes the rate infinite and so false, except when the outline
					// width is also zero: the NaN rate fails the >= test and the result is true.
					double rate = Math.abs(compareSize / baseSizeNum - 1);
					return (rate >= 0.3) ? false : true;
				} else
					return false;
			} else if (baseSizeExtend.length > 1) {
				if (isNumeric(baseSizeExtend[0]) && isNumeric(baseSizeExtend[1])) {
					double baseSizeWidth = NumberUtil.safeCastDouble(baseSizeExtend[0]);
					double baseSizeHeight = NumberUtil.safeCastDouble(baseSizeExtend[1]);

					// Each axis is checked on its own, so the test fails if either one differs by
					// 30% or more.
					double width_rate = Math.abs(compareSize / baseSizeWidth - 1);
					double height_rate = Math.abs(compareSizeHeight / baseSizeHeight - 1);

					return (width_rate >= 0.3 || height_rate >= 0.3) ? false : true;
				} else
					return false;
			} else
				return false;

		} else {
			return false;
		}

	}

	public void Clear() {
		Background();
	}

	public void setMassScale(double scale) {
		this.massScale = scale;
	}

	/** Without the legend only the breast area is shown; applies with the display scale. */
	public void setDiagramConfig(boolean legend) {
		this.diagramLegend = legend;
		applyView();
	}

	/** Scales the whole diagram; the caller sizes the container to 155 x scale. */
	public void setDisplayScale(double scale) {
		this.displayScale = scale;
		applyView();
	}

	/** The mass drawn highlighted by the next Update, or null for none. */
	public void setSelectedMass(MassModel mass) {
		this.selectedMass = mass;
	}

	/**
	 * The clip is in unscaled coordinates because the Scale transform applies to the pane itself;
	 * setAll replaces any earlier scale, so repeated calls do not compound.
	 */
	protected void applyView() {
		setClip(diagramLegend ? null
				: new Rectangle(0, 0, BreastDiagramVectorRenderer.canvasWidth(false), IMAGEVIEW_HEIGHT));
		getTransforms().setAll(new Scale(displayScale, displayScale, 0, 0));
	}

	/**
	 * Returns only the background image; marks are separate child nodes and are not part of it.
	 */
	public Image getBreastImage() {
		Image breastPaneImg = ivw.getImage();
		return breastPaneImg;
	}

	/**
	 * Clears and redraws everything. A mass is drawn when it has size text or an outline, and a
	 * mass with neither adds nothing. The loop sits inside one try, so an exception escaping the
	 * per-mass work stops the remaining masses and is only logged.
	 */
	public void Update(final ReportData srdm, final ObservableList<MassModel> data) {
		Background();

		Enums.Category type = Enums.Category.C1;
		try {

			int breast_radius = srdm.getBreastRadius();

			for (MassModel tm : data) {
				// Child count before this mass, so only the nodes it adds get the highlight below;
				// a mass that adds nothing leaves the range empty.
				int drawnFrom = getChildren().size();
				if (!tm.getSizeAsMm_UserDefined().get().isEmpty()) {

					Pattern positionTextPattern = Pattern.compile("[0-9]*");
					Matcher positionTextMatcher = positionTextPattern.matcher(tm.getModifiableCategory().toString());
					positionTextMatcher.find();
					type = tm.getModifiableCategory();
					drawOnStandard2(srdm, tm.getPosition().get(), type, breast_radius, tm.getSegmentation(), this,
							tm.getSizeAsMm_UserDefined().get());
				} else if (tm.getSegmentation() != null) {
					type = tm.getModifiableCategory();
					drawOnStandard2(srdm, tm.getPosition().get(), type, breast_radius, tm.getSegmentation(), this,
							tm.getSizeAsMm_UserDefined().get());
				}
				// Everything drawn for the selected mass gets a glow.
				if (tm == selectedMass) {
					for (int i = drawnFrom; i < getChildren().size(); i++) {
						getChildren().get(i).setEffect(new DropShadow(6.0, Color.DODGERBLUE));
					}
				}
			}
		} catch (Exception ex) {
			log.trace("update :" + ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Must run before any drawing, since drawOnStandard2 reads child 0 as the background. The
	 * image is fitted to 401 wide with its aspect ratio kept, and the pane is held to 401 wide and
	 * at least 155 high.
	 */
	protected void Background() {
		getChildren().clear();
		String imgPath = this.getClass().getResource("/img/standard.png").toString();
		ivw = new ImageView(imgPath);
		ivw.setPreserveRatio(true);

		getChildren().add(ivw);
		ivw.setFitWidth(401);
		this.setMaxWidth(401);

		this.setMinHeight(155);

	}

	// Breast Pane 배경 이미지 위에 세그먼트를 그리기 위한 Viewport 생성
	protected Viewport loadAttach(BufferedImage bi, final double w, final double h) {
		// Built for every drawn mass from a fresh AWT copy of the background image; only
		// segmentAttach uses the result.
		Viewport vp = new Viewport(null, w, h);
		vp.setDcmImg(new DicomImage(bi, null, null), true);
		vp.fit(false);
		return vp;
	}

	/**
	 * Moves the outline's bounding-box centre onto the mark centre and multiplies each vertex
	 * offset per axis by pt3. With pixel spacing 0.1, radius 10, rate 1 and massScale 24 the
	 * factor is 0.1 * 130 * 1 / 100 = 0.13, so an outline extent of 10 after pixel spacing spans
	 * one distance unit of getMarkCenter. The category is stored on the segmentation before it
	 * attaches itself to the pane through the viewport.
	 */
	protected void segmentAttach(Segmentation seg, int posrl, int pos2nd, double distance, double radius,
			double width_rate, double height_rate, final Enums.Category type, Pane pane, Viewport vp) {
		Point pt1 = getMarkCenter(posrl, pos2nd, distance, radius);
		Point pt2 = findSegmentCenter(seg.getVertices());
		Point pt3 = new Point();
		pt3.x = seg.getPixelSpacing().x * 130.0 * width_rate / (10.0 * radius) * massScale / 24.0; // 너비 스케일
		pt3.y = seg.getPixelSpacing().y * 130.0 * height_rate / (10.0 * radius) * massScale / 24.0; // 높이 스케일

		seg.setType(type);
		seg.attachBreastPane(pane, vp, transformSegment(pt1, pt2, pt3, seg.getVertices()));
	}

	/**
	 * Mark centre in the outline coordinate space: (230, 230) for the left side, or (589, 230)
	 * when posrl is 1, offset by 130 / radius per distance unit. Direction steps run 30 degrees
	 * clockwise from straight up, as x follows sine and y decreases with cosine. Example: radius
	 * 10, distance 5 and pos2nd 3 give 90 degrees and (230 + 65, 230) = (295, 230).
	 */
	protected Point getMarkCenter(final int posrl, final double pos2nd, final double distance, final double radius) {
		Point ret = new Point(230.0, 230.0);
		if (posrl == 1) {
			ret.x = 589.0;
		}
		// pi / 6 : 30 degrees per direction step
		ret.x += 130.0 / radius * (distance) * Math.sin(0.5235987755982988 * pos2nd);
		ret.y -= 130.0 / radius * (distance) * Math.cos(0.5235987755982988 * pos2nd);

		return ret;
	}

	/**
	 * Centre of the axis-aligned bounding box, not the vertex average. An empty list leaves min
	 * and max at their start values, so the result is (0, 0).
	 */
	protected Point findSegmentCenter(List<Point> vtx) {
		Point min = new Point(Double.MAX_VALUE, Double.MAX_VALUE);
		Point max = new Point(-Double.MAX_VALUE, -Double.MAX_VALUE);

		for (Point pt : vtx) {
			if (pt.x < min.x) {
				min.x = pt.x;
			}
			if (pt.y < min.y) {
				min.y = pt.y;
			}
			if (pt.x > max.x) {
				max.x = pt.x;
			}
			if (pt.y > max.y) {
				max.y = pt.y;
			}
		}
		Point ret = new Point((min.x + max.x) / 2.0, (min.y + max.y) / 2.0);

		return ret;
	}

	/**
	 * Returns a new list; each vertex keeps its offset from center_s, scaled per axis by spacing,
	 * around center_m.
	 */
	protected List<Point> transformSegment(final Point center_m, final Point center_s, final Point spacing,
			final List<Point> vtx) {
		List<Point> ret = new ArrayList<Point>();

		for (Point data : vtx) {
			ret.add(new Point(center_m.x + (data.x - center_s.x) * spacing.x,
					center_m.y + (data.y - center_s.y) * spacing.y));
		}

		return ret;
	}

	/**
	 * Draws into this pane's own children in pane coordinates. The centre is (87, 88.5) for the
	 * left side or (223, 88.5) when posrl is 1, shifted by 48 / radius per distance unit in the
	 * same 30-degree directions as getMarkCenter. Radii come to size * massScale * rate / radius;
	 * size 2, massScale 24, rate 1 and radius 10 give 4.8.
	 */
	protected void drawEllipse(Ellipse ellipse, final int posrl, final int pos2nd, final double distance,
			final double radius, final Enums.Category type, final double width_rate, final double height_rate,
			final double ellipse_width, final double ellipse_height) {
		final double center = 87.0;
		final double middle = 88.5;

		final double center_r = 223.0;
		final double middle_r = 88.5;

		double real_center = center, real_middle = middle;
		if (posrl == 1) {
			real_center = center_r;
			real_middle = middle_r;
		}

		final double real_ecllipse_width = ellipse_width * massScale * width_rate / (10.0 * radius); // 너비 스케일
		final double real_ecllipse_height = ellipse_height * massScale * height_rate / (10.0 * radius); // 높이 스케일

		// A zero distance keeps the side centre whatever the direction.
		if (distance != 0.0) {
			real_center += 48.0 * (double) distance / radius * Math.sin(0.5235987755982988 * pos2nd);
			real_middle -= 48.0 * (double) distance / radius * Math.cos(0.5235987755982988 * pos2nd);
		}

		ellipse = new Ellipse(real_center, real_middle, real_ecllipse_width * 10, real_ecllipse_height * 10);
		ellipse.setCenterX(real_center);
		ellipse.setCenterY(real_middle);
		ellipse.setStroke(Color.BLACK);
		ellipse.setStrokeWidth(0.5);
		ellipse.setStrokeType(StrokeType.OUTSIDE);
		ellipse.setFill(type.getColor());

		// A category without a colour gets neither fill nor outline, so nothing shows.
		if (type.getColor() == null) {
			ellipse.setStrokeWidth(0.0);
		}

		// The Group is the single child per ellipse that Update's highlight sets its effect on.
		Group ecllipseGroup = new Group(ellipse);
		getChildren().add(ecllipseGroup);
	}

	/**
	 * Position text of three or more characters is parsed through ReportData; shorter text leaves
	 * direction and distance at -1 and returns, as do categories C0 and C1. Exceptions inside the
	 * try are logged and end only this mass.
	 */
	protected void drawOnStandard2(final ReportData srdm, String position, final Enums.Category type,
			final double radius, Segmentation seg, Pane pane, String size) {
		// A mass without an outline gets a new Segmentation with an id from ReportDataSet, so the
		// bounds and vertices below can be read from it.
		if (seg == null) {
			seg = new Segmentation();
			seg.setId(ReportDataSet.getInstance().make_new_segment_id());
		}

		// A constant false, so every DEBUG_DRAW test below takes its drawEllipse path;
		// segmentAttach is reached only from the outline branch.
		final boolean DEBUG_DRAW = false;
		try {
			// Reads child 0 of the given pane as the background, so Background must already have
			// run on that pane.
			Viewport vp = loadAttach(SwingFXUtils.fromFXImage(((ImageView) pane.getChildren().get(0)).getImage(), null),
					IMAGEVIEW_WIDTH, IMAGEVIEW_HEIGHT);
			int posrl = -1;
			int pos2nd = -1;
			int distance = -1;
			boolean ax_chk = false;
			if (position.length() > 2) {
				posrl = srdm.leftRightPosition(position);
				pos2nd = srdm.directionPosition(position);
				distance = srdm.distancePosition(position);
				ax_chk = srdm.axPosition(position);
				if (ax_chk) {
					size = "";
				}
			}
			if (pos2nd < 0 || distance < 0)
				return;

			if (type == Enums.Category.C0 || type == Enums.Category.C1) {
				return;
			}

			double width_rate = 1, height_rate = 1;
			double ellipse_width = 0;
			double ellipse_height = 0;

			String default_size = "";

			// The same outline value that real_segmentation compares against, and the base of the
			// rates in the outline branch.
			default_size = Double.toString(seg.getBoundWidthAsMm() / 10);
			// An outline without size text is drawn at its own width. An axilla position keeps
			// its empty size and is not drawn.
			if (size.equals("") && !ax_chk && seg.getBoundWidthAsMm() > 0) {
				size = default_size;
			}

			String[] seg_width = size.split(",");

			Ellipse ellipse = new Ellipse();

			boolean ellipseDrawingStart = false, isDrawed = false;

			try {
				// No vertices, or vertices that cannot be read, means there is no outline, so the
				// ellipse branch is taken.
				ellipseDrawingStart = (seg.getVertices().size() <= 0) ? true : false;
			} catch (Exception ex) {
				log.trace("ellipse drawing : " + ex.getMessage());
				ex.printStackTrace();
				ellipseDrawingStart = true;
			}

			// Also falls back to an ellipse when the size text is empty (no outline) or not within
			// 30% of the outline.
			if (size.equals("")) {
				ellipseDrawingStart = true;
			} else if (!real_segmentation(seg, size)) {
				ellipseDrawingStart = true;
			}

			if (ellipseDrawingStart) {
				// A single part "a" draws a circle from size a, and "axb" an ellipse from a by b.
				// Non-numeric values draw at zero radius, and empty text draws nothing.
				if (seg_width.length == 1) {
					String ellipse_width_str, ellipse_height_str;
					String[] size_ellipse = size.split("x");

					if (size_ellipse.length == 1) {
						ellipse_width_str = size_ellipse[0];
						if (!ellipse_width_str.equals("")) {
							if (isNumeric(ellipse_width_str)) {
								try {
									ellipse_width = NumberUtil.safeCastDouble(ellipse_width_str);
								} catch (Exception ex) {
									log.trace("ellipse width : " + ex.getMessage());
									ex.printStackTrace();
									ellipse_width = 0.0;
								}

								try {
									ellipse_height = NumberUtil.safeCastDouble(ellipse_width_str);
								} catch (Exception ex) {
									log.trace("ellipse height : " + ex.getMessage());
									ex.printStackTrace();
									ellipse_height = 0.0;
								}
							} else {
								ellipse_width = 0.0;
								ellipse_height = 0.0;
							}

							if (DEBUG_DRAW) {
								segmentAttach(seg, posrl, pos2nd, distance, radius, width_rate, height_rate, type, pane,
										vp);
							} else {
								drawEllipse(ellipse, posrl, pos2nd, distance, radius, type, width_rate, width_rate,
										ellipse_width, ellipse_height);
							}
						}
					} else {
						ellipse_width_str = size_ellipse[0];
						ellipse_height_str = size_ellipse[1];
						if (!ellipse_width_str.equals("") && !ellipse_height_str.equals("")) {
							if (isNumeric(ellipse_width_str) && isNumeric(ellipse_height_str)) {
								try {
									ellipse_width = NumberUtil.safeCastDouble(ellipse_width_str);
								} catch (Exception ex) {
									log.trace("ellipse width : " + ex.getMessage());
									ex.printStackTrace();
									ellipse_width = 0.0;
								}

								try {
									ellipse_height = NumberUtil.safeCastDouble(ellipse_height_str);
								} catch (Exception ex) {
									log.trace("ellipse height : " + ex.getMessage());
									ex.printStackTrace();
									ellipse_height = 0.0;
								}
							} else {
								ellipse_width = 0.0;
								ellipse_height = 0.0;
							}

							if (DEBUG_DRAW) {
								segmentAttach(seg, posrl, pos2nd, distance, radius, width_rate, height_rate, type, pane,
										vp);
							} else {
								drawEllipse(ellipse, posrl, pos2nd, distance, radius, type, width_rate, width_rate,
										ellipse_width, ellipse_height);
							}
						}
					}
				} else if (seg_width.length > 1) {
					for (int i = 0; i < seg_width.length; i++) {
						String regExpX_PatternGet = "[^\\d*.?\\d*x{1}\\d*.?\\d*]";

						String x_patternGet = seg_width[i].replaceAll(regExpX_PatternGet, "");
						if (x_patternGet.equals("")) {
							String regExpPatternGet = "[^\\d*.?\\d*]";
							size.replaceAll(regExpPatternGet, "");
						} else {
							String[] size_list = x_patternGet.split("x");
							if (size_list.length > 1 && !isDrawed) {
								ellipse_width = NumberUtil.safeCastDouble(size_list[0]);
								ellipse_height = NumberUtil.safeCastDouble(size_list[1]);

								if (DEBUG_DRAW) {
									segmentAttach(seg, posrl, pos2nd, distance, radius, width_rate, height_rate, type,
											pane, vp);
								} else {
									drawEllipse(ellipse, posrl, pos2nd, distance, radius, type, width_rate, width_rate,
											ellipse_width, ellipse_height);
								}

								isDrawed = true;
							}
						}
					}
				}
			} else {
				// real_segmentation compared outline over text, but this check compares text over
				// outline. Outline 0.75 with text "1" passes there at 0.25, yet gives |1 / 0.75 -
				// 1| = 0.33 here, so a circle is drawn; text "0.8" gives 0.07 and scales the
				// outline by 1.07.
				if (seg_width.length == 1) {
					String[] xList = seg_width[0].split("x");
					if (xList.length == 1) {
						if (isNumeric(seg_width[0])) {
							double ocr_size = NumberUtil.safeCastDouble(seg_width[0]);
							double base_size = NumberUtil.safeCastDouble(default_size);
							double rate_chk = Math.abs((ocr_size / base_size) - 1);

							if (rate_chk >= 0.3) {
								ellipse_width = ocr_size;
								ellipse_height = ocr_size;

								if (DEBUG_DRAW) {
									segmentAttach(seg, posrl, pos2nd, distance, radius, width_rate, height_rate, type,
											pane, vp);
								} else {
									drawEllipse(ellipse, posrl, pos2nd, distance, radius, type, width_rate, width_rate,
											ellipse_width, ellipse_height);
								}
							} else {
								width_rate = ocr_size / base_size;
								height_rate = width_rate;

								segmentAttach(seg, posrl, pos2nd, distance, radius, width_rate, height_rate, type, pane,
										vp);
							}
						}
					} else {
						// For "axb" text the rate comes from the whole first part only if
						// isNumeric accepts it, otherwise the outline is drawn at rate 1. Either
						// way height follows width, so the outline keeps its aspect ratio.
						if (isNumeric(seg_width[0])) {
							double ocr_size = NumberUtil.safeCastDouble(seg_width[0]);
							double base_size = NumberUtil.safeCastDouble(default_size);
							width_rate = ocr_size / base_size;
							height_rate = width_rate;

							segmentAttach(seg, posrl, pos2nd, distance, radius, width_rate, height_rate, type, pane,
									vp);
						} else {
							segmentAttach(seg, posrl, pos2nd, distance, radius, width_rate, height_rate, type, pane,
									vp);
						}
					}

				} else {
					// Only the first part is checked, as in the single-number case, except that a
					// match draws the outline at rate 1 rather than at the text-to-outline rate.
					if (isNumeric(seg_width[0])) {
						double ocr_size = NumberUtil.safeCastDouble(seg_width[0]);
						double base_size = NumberUtil.safeCastDouble(default_size);
						double rate_chk = Math.abs((ocr_size / base_size) - 1);

						if (rate_chk >= 0.3) {
							ellipse_width = ocr_size;
							ellipse_height = ocr_size;

							if (DEBUG_DRAW) {
								segmentAttach(seg, posrl, pos2nd, distance, radius, width_rate, height_rate, type,
										pane, vp);
							} else {
								drawEllipse(ellipse, posrl, pos2nd, distance, radius, type, width_rate, width_rate,
										ellipse_width, ellipse_height);
							}
						} else {
							segmentAttach(seg, posrl, pos2nd, distance, radius, width_rate, height_rate, type, pane,
									vp);
						}
					} else {
						segmentAttach(seg, posrl, pos2nd, distance, radius, width_rate, height_rate, type, pane, vp);
					}
				}
			}

		} catch (Exception ex) {
			log.trace("ellipse draw : " + ex.getMessage());
			ex.printStackTrace();
		}
	}
}
