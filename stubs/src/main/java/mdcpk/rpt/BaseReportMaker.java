// Replacement for the absent mdcpk library: builds the report item tree and lays it out on screen pages and in a PDF.
package mdcpk.rpt;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import javax.imageio.ImageIO;

import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfWriter;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import mdcpk.cmn.Config;
import mdcpk.cmn.DicomImage;
import mdcpk.cmn.Enums;
import mdcpk.mod.StudyModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The subclass fills the mass lists in {@link #AnalyzeData()} and gives the diagram in
 * {@link #MakeBreastImage()}; {@link #makeReport()} then builds the tree (header, study options,
 * findings per side, diagram, conclusion, signature) and lays it out on A4 pages of JavaFX nodes.
 * {@link #publishPdf(File)} writes the same tree as a PDF, its text in the embedded TrueType font that
 * the setting bus/report/pdfFont names (one holding Hangul), in Helvetica when that file is missing.
 * Each findings and conclusion section can carry an additional text, keyed by the section's item
 * name ("rightbreast", "leftbreast", "rightaxilla", "leftaxilla", "others", "method", "summary",
 * "comment", "impression", "assessment", "recommendation"); it is edited in place when
 * {@link #editable} is set.
 */
public abstract class BaseReportMaker
{
	/** Labels of the overall BI-RADS choices (C1..C6). */
	public static final List<String> OVERALL_BIRADS_OPTIONS = List.of(Enums.Category.getStrings());

	public static final double PAGE_W = 595;
	public static final double PAGE_H = 842;
	private static final double MARGIN = 40;
	private static final double CONTENT_W = PAGE_W - 2 * MARGIN;
	private static final double SPACING = 3;
	private static final double IMAGE_W = 272;
	private static final double SIGNATURE_W = 150;

	protected final Logger log = LoggerFactory.getLogger(getClass());

	/** Thin frames around the laid-out text items. */
	public final BooleanProperty showBound = new SimpleBooleanProperty(false);
	/** The ultrasound images of the mass items. */
	public final BooleanProperty showImage = new SimpleBooleanProperty(true);
	/** A "no abnormal finding" line for a side without masses and text. */
	public final BooleanProperty showEmptystring = new SimpleBooleanProperty(false);
	/** The three summary findings (microcalcification, duct dilatation, lymph node) unless hidden. */
	public final BooleanProperty showSummary = new SimpleBooleanProperty(false);
	/** Additional texts as text areas on the pages. */
	public final BooleanProperty editable = new SimpleBooleanProperty(false);

	protected BaseReportData reportdata;
	protected StudyModel study;
	protected Font SmallFont = Font.font(10);
	protected Font NormalFont = Font.font(11);
	protected Font BoldFont = Font.font(null, FontWeight.BOLD, 11);
	protected Font TitleFont = Font.font(null, FontWeight.BOLD, 16);

	protected List<RMItem> mass_desc_left = new ArrayList<>();
	protected List<RMItem> mass_desc_right = new ArrayList<>();
	protected List<RMItem> mass_desc_ax_left = new ArrayList<>();
	protected List<RMItem> mass_desc_ax_right = new ArrayList<>();
	protected List<RMItem> mass_desc_error = new ArrayList<>();
	protected BufferedImage breastimg;

	private RMItem root;
	private final List<Pane> pages = new ArrayList<>();
	private VBox page;
	private double used;
	private final HashMap<String, String> additionalText = new HashMap<>();
	private final Set<String> annotatable = new HashSet<>();
	/** The PDF's text font while a PDF is written; null for Helvetica. */
	private BaseFont pdfFont;

	/** Fills the mass lists from the subclass's data. */
	protected abstract void AnalyzeData();

	/** The diagram container (with a BREASTIMAGE child); sets {@link #breastimg}. */
	protected abstract RMItem MakeBreastImage();

	/** Forgets the built report, its pages and the additional texts. */
	public void Clear()
	{
		clearLists();
		root = null;
		pages.clear();
		page = null;
		additionalText.clear();
	}

	private void clearLists()
	{
		mass_desc_left.clear();
		mass_desc_right.clear();
		mass_desc_ax_left.clear();
		mass_desc_ax_right.clear();
		mass_desc_error.clear();
		breastimg = null;
	}

	/** The additional texts by section name; edits on the pages write into this map. */
	public HashMap<String, String> getAdditionalText()
	{
		return additionalText;
	}

	/** Replaces the additional texts and lays the pages out again. */
	public void setAdditionalText(HashMap<String, String> text)
	{
		HashMap<String, String> copy = text == null ? new HashMap<>() : new HashMap<>(text);
		additionalText.clear();
		additionalText.putAll(copy);
		if(root != null)
		{
			publishPages();
		}
	}

	/** The laid-out A4 pages (595x842). */
	public List<Pane> getPages()
	{
		return Collections.unmodifiableList(pages);
	}

	/** Builds the item tree from {@link #reportdata} and {@link #study} and lays out the pages. */
	protected void makeReport()
	{
		clearLists();
		AnalyzeData();
		root = buildTree();
		publishPages();
	}

	// ---- tree

	private RMItem buildTree()
	{
		annotatable.clear();
		RMItem top = new RMItem(RMItem.Type.CONTAINER, "report");
		top.addChild(line("title", "Breast Ultrasound Report", TitleFont, 0));
		if(study != null)
		{
			RMItem patient = new RMItem(RMItem.Type.CONTAINER, "patient");
			patient.addChild(line("patient.name", fields("Patient", study.getFullPatientName(), "ID", study.getPatientId(),
					"Sex", study.getSex(), "Age", study.getAge()), NormalFont, 0));
			patient.addChild(line("patient.study", fields("Study date", BaseReportData.studyDataFormat(study.getStudyDate()),
					"Modality", study.getModality(), "Body part", study.getBodypart()), NormalFont, 0));
			patient.addChild(line("patient.physician", fields("Referring physician", study.getRefPhysicianNameDisplay()), NormalFont, 0));
			top.addChild(patient);
		}
		BaseReportData rd = reportdata;
		if(rd != null)
		{
			RMItem options = new RMItem(RMItem.Type.CONTAINER, "studyinfo");
			options.addChild(line("studyinfo.purpose", "Purpose of study: " + purposeText(rd.getProposeOfStudy()), NormalFont, 0));
			options.addChild(line("studyinfo.composition", "Tissue composition: " + compositionText(rd.getBreastComposition()), NormalFont, 0));
			options.addChild(line("studyinfo.duct", "Duct dilatation: " + ductText(rd.getDuctDilatration()), NormalFont, 0));
			top.addChild(options);
			addTextSection(top, "method", "Method", rd.getMethodSentence());
		}

		RMItem findings = new RMItem(RMItem.Type.CONTAINER, "findings");
		findings.addChild(line("findings.title", "Findings", BoldFont, 0));
		top.addChild(findings);
		addSide(top, "rightbreast", "Right breast", mass_desc_right, rd == null ? "" : rd.getRightBreastTextArea());
		addSide(top, "leftbreast", "Left breast", mass_desc_left, rd == null ? "" : rd.getLeftBreastTextArea());
		addSide(top, "rightaxilla", "Right axilla", mass_desc_ax_right, rd == null ? "" : rd.getRightAxillaTextArea());
		addSide(top, "leftaxilla", "Left axilla", mass_desc_ax_left, rd == null ? "" : rd.getLeftAxillaTextArea());
		if(!mass_desc_error.isEmpty())
		{
			addSide(top, "others", "Other findings", mass_desc_error, "");
		}

		try
		{
			top.addChild(MakeBreastImage());
		}
		catch(RuntimeException e)
		{
			log.warn("Breast diagram not made: {}", e.getMessage());
		}

		if(rd != null)
		{
			if(showSummary.get())
			{
				RMItem summary = new RMItem(RMItem.Type.CONTAINER, "summary");
				summary.addChild(line("summary.title", "Summary", BoldFont, 0));
				addSummaryLine(summary, "Microcalcification", rd.getSummaryMicrocalcification(), rd.isHideSummaryMicrocalcification());
				addSummaryLine(summary, "Duct dilatation", rd.getSummaryDuctDilatation(), rd.isHideSummaryDuctDilatation());
				addSummaryLine(summary, "Abnormal enlarged lymph node", rd.getSummaryAbnormalLymphNode(), rd.isHideSummaryAbnormalLymphNode());
				addSection(top, summary);
			}
			addTextSection(top, "comment", "Comment", rd.getComment());
			addTextSection(top, "impression", "Impression", rd.getImpression());
			if(rd.getOverallCategory() != Enums.Category.C0)
			{
				addTextSection(top, "assessment", "Overall assessment", overallBiradsText(rd.getOverallCategory()));
			}
			addTextSection(top, "recommendation", "Recommendation", rd.getRecommendation());
			top.addChild(signature(rd));
		}
		return top;
	}

	/** "Label: value" pairs with a value, separated by wide spaces. */
	private static String fields(String... labelValue)
	{
		StringJoiner sj = new StringJoiner("    ");
		for(int i = 0; i + 1 < labelValue.length; i += 2)
		{
			if(labelValue[i + 1] != null && !labelValue[i + 1].isBlank())
			{
				sj.add(labelValue[i] + ": " + labelValue[i + 1].strip());
			}
		}
		return sj.toString();
	}

	private RMItem line(String name, String text, Font font, int indent)
	{
		RMItem item = new RMItem(RMItem.Type.CONTEXT, name);
		item.text.set(text);
		item.font.set(font);
		item.indent.set(indent);
		return item;
	}

	private void addTextSection(RMItem top, String name, String title, String text)
	{
		if(text == null || text.isBlank())
		{
			return;
		}
		RMItem section = new RMItem(RMItem.Type.CONTAINER, name);
		section.addChild(line(name + ".title", title, BoldFont, 0));
		section.addChild(line(name + ".text", text.strip(), NormalFont, 2));
		addSection(top, section);
	}

	/** A section that can carry an additional text. */
	private void addSection(RMItem top, RMItem section)
	{
		annotatable.add(section.item_name.get());
		top.addChild(section);
	}

	private void addSide(RMItem top, String name, String title, List<RMItem> masses, String text)
	{
		boolean noText = text == null || text.isBlank();
		if(masses.isEmpty() && noText && !showEmptystring.get())
		{
			return;
		}
		RMItem section = new RMItem(RMItem.Type.CONTAINER, name);
		section.addChild(line(name + ".title", title, BoldFont, 0));
		masses.forEach(section::addChild);
		if(!noText)
		{
			section.addChild(line(name + ".text", text.strip(), NormalFont, 2));
		}
		else if(masses.isEmpty())
		{
			section.addChild(line(name + ".empty", "No abnormal finding.", NormalFont, 2));
		}
		addSection(top, section);
	}

	private void addSummaryLine(RMItem summary, String title, String value, boolean hidden)
	{
		if(!hidden && value != null && !value.isBlank())
		{
			summary.addChild(line("summary." + title, title + " : " + value, NormalFont, 2));
		}
	}

	private RMItem signature(BaseReportData rd)
	{
		RMItem sig = new RMItem(RMItem.Type.CONTAINER, "signature");
		sig.addChild(line("signature.date", "Report date: " + rd.getReportDate(), NormalFont, 0));
		String physician = rd.getPhysicianName().isBlank() && study != null ? study.getRefPhysicianNameDisplay() : rd.getPhysicianName();
		if(!physician.isBlank())
		{
			sig.addChild(line("signature.physician", "Physician: " + physician, NormalFont, 0));
		}
		RMItem text = line("signature.text", rd.getSignatureText(), NormalFont, 0);
		BufferedImage image = decode(rd.getSignatureImageB64());
		if(image != null)
		{
			text.images.add(new DicomImage(image, null, "signature"));
		}
		sig.addChild(text);
		return sig;
	}

	private BufferedImage decode(String b64)
	{
		if(b64 == null || b64.isBlank())
		{
			return null;
		}
		try
		{
			return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(b64)));
		}
		catch(Exception e)
		{
			log.warn("Signature image not readable: {}", e.getMessage());
			return null;
		}
	}

	private static String purposeText(Enums.ProposeOfStudy p)
	{
		return p == Enums.ProposeOfStudy.TARGET ? "Target" : "Screening";
	}

	private static String compositionText(Enums.BreastComposition c)
	{
		return switch(c)
		{
			case HOMOGENEOUS_FAT -> "Homogeneous background echotexture - fat";
			case HOMOGENEOUS_FIBROGLANDULAR -> "Homogeneous background echotexture - fibroglandular";
			case HEREROGENEOUS -> "Heterogeneous background echotexture";
		};
	}

	private static String ductText(Enums.DuctDilatration d)
	{
		return switch(d)
		{
			case LEFT -> "Left";
			case RIGHT -> "Right";
			case BILATERAL -> "Bilateral";
			case NONE -> "None";
		};
	}

	// ---- screen pages

	private void publishPages()
	{
		pages.clear();
		page = null;
		used = 0;
		publish(root, 0);
	}

	private void publish(RMItem item, int depth)
	{
		switch(item.getType())
		{
			case CONTAINER ->
			{
				item.getChildren().forEach(c -> publish(c, depth + 1));
				if(depth == 1 && annotatable.contains(item.item_name.get()))
				{
					publishAdditional(item.item_name.get());
				}
			}
			case CONTEXT ->
			{
				if(!item.text.get().isBlank())
				{
					addText(item.text.get(), item.font.get(), item.indent.get());
				}
				if(showImage.get() && !item.getImages().isEmpty())
				{
					try
					{
						_publish_imp_dicomimg(item);
					}
					catch(RuntimeException e)
					{
						log.warn("Images of {} not laid out: {}", item.item_name.get(), e.getMessage());
					}
				}
			}
			case BREASTIMAGE ->
			{
				if(breastimg != null)
				{
					double w = Math.min(breastimg.getWidth(), CONTENT_W);
					ImageView iv = new ImageView(SwingFXUtils.toFXImage(breastimg, null));
					iv.setPreserveRatio(true);
					iv.setFitWidth(w);
					addtopage(iv, w * breastimg.getHeight() / breastimg.getWidth());
				}
			}
		}
	}

	private void addText(String text, Font font, int indent)
	{
		Text t = new Text(text);
		t.setFont(font == null ? NormalFont : font);
		t.setWrappingWidth(CONTENT_W - indent * 5);
		StackPane box = new StackPane(t);
		StackPane.setAlignment(t, Pos.TOP_LEFT);
		box.setPadding(new Insets(0, 0, 0, indent * 5));
		if(showBound.get())
		{
			box.setStyle("-fx-border-color: #b0b0b0; -fx-border-width: 0.5;");
		}
		addtopage(box, t.getLayoutBounds().getHeight());
	}

	private void publishAdditional(String name)
	{
		String value = additionalText.getOrDefault(name, "");
		if(editable.get())
		{
			TextArea area = new TextArea(value);
			area.setPromptText("Additional text");
			area.setWrapText(true);
			area.setPrefRowCount(2);
			area.setPrefHeight(44);
			area.textProperty().addListener((obs, oldV, v) -> {
				if(v == null || v.isBlank())
				{
					additionalText.remove(name);
				}
				else
				{
					additionalText.put(name, v);
				}
			});
			addtopage(area, 44);
		}
		else if(!value.isBlank())
		{
			addText(value.strip(), NormalFont, 2);
		}
	}

	/** Puts the node on the current page, or on a new one when it would not fit. */
	protected void addtopage(Node node, double height)
	{
		if(page == null || (used > 0 && used + height > PAGE_H - 2 * MARGIN))
		{
			page = new VBox(SPACING);
			page.setPadding(new Insets(MARGIN));
			page.setMinSize(PAGE_W, PAGE_H);
			page.setPrefSize(PAGE_W, PAGE_H);
			page.setMaxSize(PAGE_W, PAGE_H);
			page.setStyle("-fx-background-color: white;");
			pages.add(page);
			used = 0;
		}
		page.getChildren().add(node);
		used += height + SPACING;
	}

	/** Lays out the item's images at up to 272 wide, indented like the item. */
	protected boolean _publish_imp_dicomimg(RMItem item)
	{
		double max = "signature.text".equals(item.item_name.get()) ? SIGNATURE_W : IMAGE_W;
		for(DicomImage img : item.getImages())
		{
			if(img == null || img.getBi() == null)
			{
				continue;
			}
			BufferedImage bi = img.getBi();
			double w = Math.min(max, bi.getWidth());
			ImageView iv = new ImageView(SwingFXUtils.toFXImage(bi, null));
			iv.setPreserveRatio(true);
			iv.setFitWidth(w);
			StackPane box = new StackPane(iv);
			StackPane.setAlignment(iv, Pos.TOP_LEFT);
			box.setPadding(new Insets(0, 0, 0, item.indent.get() * 5));
			addtopage(box, w * bi.getHeight() / bi.getWidth());
		}
		return true;
	}

	// ---- PDF

	/** Writes the built report as an A4 PDF; false when nothing is built or writing fails. */
	public boolean publishPdf(File file)
	{
		if(root == null || file == null)
		{
			return false;
		}
		Document doc = new Document(PageSize.A4, (float) MARGIN, (float) MARGIN, (float) MARGIN, (float) MARGIN);
		try(FileOutputStream out = new FileOutputStream(file))
		{
			pdfFont = pdfBaseFont();
			PdfWriter.getInstance(doc, out);
			doc.open();
			publishPdf(doc, root, 0);
			doc.close();
			return true;
		}
		catch(Exception e)
		{
			log.error("PDF not written to {}", file, e);
			return false;
		}
		finally
		{
			if(doc.isOpen())
			{
				doc.close();
			}
		}
	}

	private void publishPdf(Document doc, RMItem item, int depth) throws Exception
	{
		switch(item.getType())
		{
			case CONTAINER ->
			{
				for(RMItem c : item.getChildren())
				{
					publishPdf(doc, c, depth + 1);
				}
				String extra = additionalText.getOrDefault(item.item_name.get(), "");
				if(depth == 1 && annotatable.contains(item.item_name.get()) && !extra.isBlank())
				{
					doc.add(paragraph(extra.strip(), NormalFont, 2));
				}
			}
			case CONTEXT ->
			{
				if(!item.text.get().isBlank())
				{
					doc.add(paragraph(item.text.get(), item.font.get(), item.indent.get()));
				}
				if(showImage.get() && !item.getImages().isEmpty() && !_publishpdf_imp_dicomimg(doc, item))
				{
					log.warn("Images of {} not written to the PDF", item.item_name.get());
				}
			}
			case BREASTIMAGE ->
			{
				if(breastimg != null)
				{
					Image img = Image.getInstance(breastimg, null);
					img.scaleToFit((float) Math.min(breastimg.getWidth(), CONTENT_W), (float) PAGE_H);
					doc.add(img);
				}
			}
		}
	}

	/** The font file of the setting bus/report/pdfFont, embedded with Unicode (Identity-H) encoding; null when it is missing. */
	private BaseFont pdfBaseFont() throws Exception
	{
		String path = Config.getInstance().getString("bus/report/pdfFont");
		if(!new File(path).isFile())
		{
			log.warn("PDF font '{}' not found; the PDF is written in Helvetica, without Hangul", path);
			return null;
		}
		return BaseFont.createFont(path, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
	}

	private Paragraph paragraph(String text, Font font, int indent)
	{
		Font f = font == null ? NormalFont : font;
		boolean bold = f == BoldFont || f == TitleFont || f.getStyle().toLowerCase().contains("bold");
		int style = bold ? com.lowagie.text.Font.BOLD : com.lowagie.text.Font.NORMAL;
		Paragraph p = new Paragraph(text, pdfFont != null ? new com.lowagie.text.Font(pdfFont, (float) f.getSize(), style)
				: new com.lowagie.text.Font(com.lowagie.text.Font.HELVETICA, (float) f.getSize(), style));
		p.setIndentationLeft(indent * 5);
		p.setSpacingAfter((float) SPACING);
		return p;
	}

	/** Writes the item's images at up to 272 points wide; false on the first failure. */
	protected boolean _publishpdf_imp_dicomimg(Document doc, RMItem item)
	{
		double max = "signature.text".equals(item.item_name.get()) ? SIGNATURE_W : IMAGE_W;
		try
		{
			for(DicomImage img : item.getImages())
			{
				if(img == null || img.getBi() == null)
				{
					continue;
				}
				Image pdf = Image.getInstance(img.getBi(), null);
				pdf.scaleToFit((float) Math.min(max, img.getBi().getWidth()), (float) PAGE_H);
				pdf.setIndentationLeft(item.indent.get() * 5);
				doc.add(pdf);
			}
			return true;
		}
		catch(Exception e)
		{
			log.warn("PDF image of {}: {}", item.item_name.get(), e.getMessage());
			return false;
		}
	}

	// ---- lexicon text

	/**
	 * One mass in BI-RADS terms, e.g. "Right breast, 10 o'clock, 3 cm from the nipple: 1.2x0.8 cm
	 * oval, parallel, circumscribed, hypoechoic mass; posterior: enhancement (BI-RADS 4A)". EMPTY
	 * descriptors are left out; side 1 is left, 2 right, other unknown; clock and distance count only
	 * above 0.
	 */
	protected String getBiRadsDescription(int side, double clock, double distance, String size, Enums.Nature nature,
			Enums.Category category, Enums.EchoPattern echo, Enums.Shape shape, Enums.Orientation orientation,
			Enums.Margin margin, Enums.LesionBoundary boundary, Enums.AcousticPosterior acoustic,
			Enums.Vascularity vascularity, Enums.Calcification calcification, Enums.LymphNode lymphNode,
			List<Enums.SurroundingTissue> tissue, boolean saArea, boolean axArea, boolean scar)
	{
		String sideName = side == 1 ? "Left" : side == 2 ? "Right" : "";
		StringBuilder sb = new StringBuilder();
		if(axArea)
		{
			sb.append((sideName + " axilla").trim());
		}
		else
		{
			sb.append((sideName + " breast").trim());
			if(saArea)
			{
				sb.append(", subareolar");
			}
			else
			{
				if(clock > 0)
				{
					sb.append(", ").append(clockText(clock)).append(" o'clock");
				}
				if(distance > 0)
				{
					sb.append(", ").append(number(distance)).append(" cm from the nipple");
				}
			}
		}
		if(scar)
		{
			sb.append(", scar site");
		}
		sb.append(':');
		if(size != null && !size.isBlank())
		{
			String s = size.trim();
			sb.append(' ').append(s).append(s.matches(".*[a-zA-Z]$") ? "" : " cm");
		}
		StringJoiner form = new StringJoiner(", ");
		addLabel(form, shape);
		addLabel(form, orientation);
		addLabel(form, margin);
		addLabel(form, echo);
		if(form.length() > 0)
		{
			sb.append(' ').append(form);
		}
		sb.append(' ').append(lower(nature == null ? Enums.Nature.MASS.toString() : nature.toString()));

		StringJoiner more = new StringJoiner("; ");
		addNamed(more, "boundary", boundary);
		addNamed(more, "posterior", acoustic);
		addNamed(more, "calcification", calcification);
		addNamed(more, "vascularity", vascularity);
		addNamed(more, "lymph node", lymphNode);
		if(tissue != null)
		{
			StringJoiner t = new StringJoiner(", ");
			tissue.forEach(e -> addLabel(t, e));
			if(t.length() > 0)
			{
				more.add("surrounding tissue: " + t);
			}
		}
		if(more.length() > 0)
		{
			sb.append("; ").append(more);
		}
		if(category != null && category != Enums.Category.C0)
		{
			sb.append(" (BI-RADS ").append(category).append(')');
		}
		return sb.toString();
	}

	/** The '|'-separated comment tokens as a " - a, b" suffix; "" when there is none. */
	protected String GetSegmentComment(String comment)
	{
		StringJoiner sj = new StringJoiner(", ");
		if(comment != null)
		{
			for(String token : comment.split("\\|"))
			{
				if(!token.isBlank())
				{
					sj.add(token.strip());
				}
			}
		}
		return sj.length() == 0 ? "" : " - " + sj;
	}

	private static void addLabel(StringJoiner sj, Object value)
	{
		if(value != null && !value.toString().isEmpty())
		{
			sj.add(lower(value.toString()));
		}
	}

	private static void addNamed(StringJoiner sj, String name, Object value)
	{
		if(value != null && !value.toString().isEmpty())
		{
			sj.add(name + ": " + lower(value.toString()));
		}
	}

	private static String lower(String s)
	{
		return s.isEmpty() ? s : Character.toLowerCase(s.charAt(0)) + s.substring(1);
	}

	private static String clockText(double clock)
	{
		int hour = (int) Math.floor(clock);
		int minute = (int) Math.round((clock - hour) * 60);
		return minute == 0 ? Integer.toString(hour) : String.format("%d:%02d", hour, minute);
	}

	private static String number(double d)
	{
		return d == Math.rint(d) ? Long.toString((long) d) : Double.toString(d);
	}

	/** The impression sentence of an overall category, e.g. "BI-RADS category 4A: Low suspicion for malignancy."; "" for C0. */
	public static String overallBiradsText(Enums.Category category)
	{
		if(category == null || category == Enums.Category.C0)
		{
			return "";
		}
		return "BI-RADS category " + category + ": " + category.getDescription() + ".";
	}

	/** Styles with the summary findings aggregate the associated features (duct changes etc.) per report. */
	public static boolean usesAssociatedFeatureAggregate(ReportStyle style)
	{
		return style != null && style.isSummaryFindings();
	}
}
