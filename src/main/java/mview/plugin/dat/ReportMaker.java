/*
 * Builds the breast ultrasound report on top of BaseReportMaker. Make stores the report data, mass
 * list and study, then runs the base makeReport. The AnalyzeData override turns each mass into a
 * numbered BI-RADS text item with its DICOM image and segmentation. Each item is filed under the
 * left or right breast, the left or right axilla, or an error list when the side is unknown.
 * MakeBreastImage stores a snapshot of a BreastImagePane in breastimg. The two publish overrides
 * lay out the images of RMBusItem items at 272 wide, on screen or in a PDF, and hand every other
 * item to the base class.
 */
package mview.plugin.dat;

import com.lowagie.text.Document;
import com.lowagie.text.Image;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;

import mdcpk.cmn.DicomImage;
import mdcpk.cmn.Enums;
import mdcpk.cmn.Viewport;
import mdcpk.fx.MyFxGui;
import mdcpk.mod.StudyModel;
import mdcpk.ocr.OCRParsingUtil;
import mdcpk.rpt.BaseReportMaker;
import mdcpk.rpt.RMItem;

import mview.plugin.mod.BreastImagePane;
import mview.plugin.mod.MassModel;

public class ReportMaker extends BaseReportMaker {

	/**
	 * When true, screen publishing draws the segmentation over each image; the PDF path does not
	 * draw it.
	 */
	public BooleanProperty showSegmentation = new SimpleBooleanProperty(false);

	/**
	 * This is set by Make, and AnalyzeData and MakeBreastImage read it, so Make must run first.
	 */
	ObservableList<MassModel> busmass = null;
	private IReportImageSource imageSource = null;

	public ReportMaker() {
		super();
	}

	/** Where AnalyzeData takes each mass's image from; without one it reads BUSData. */
	public void setImageSource(IReportImageSource source) {
		this.imageSource = source;
	}

    ///////////////////////////////////////////////////////////////////////////


	public Boolean Make(final ReportData srdm
						, final ObservableList<MassModel> data
						, final StudyModel smo ) {

		// Any null input returns false and leaves the stored report, masses and study unchanged.
		if (srdm == null || data == null || smo == null)
			return false;

		this.reportdata = srdm;
		this.busmass = data;
		this.study = smo;

        // The three fields are assigned before makeReport because report generation reads them.
        makeReport();
		return true;
	}

	/**
	 * @see mdcpk.rpt.BaseReportMaker#AnalyzeData() <br>
	 */
	protected void AnalyzeData() {

		// The index i gives the item names and the visible numbering i + 1, so the first mass is
		// shown as "1.".
		for (int i = 0; i < busmass.size(); ++i) {

			MassModel dataModel = (MassModel) busmass.get(i);
			DicomImage dcmImg = null;

			try {
				if (dataModel != null) {
					// image는, BUSData에 넣어진 순서와 1<->1로 대응이 된다.
					int nOrder = dataModel.getImage_number() - 1;

					// image_number is 1-based, so image 3 reads index 2. A supplied source is
					// asked directly, while the BUSData path checks only the upper bound.
					if (imageSource != null) {
						dcmImg = imageSource.getImage(nOrder);
					} else if( nOrder < BUSData.getInstance().size() ) {
						
						BUSDataItem busData = BUSData.getInstance().getBUSData(nOrder);

						if( busData != null )
							dcmImg = busData.getDcmImg(); // DicomImage
					} 
				}
			} catch (Exception e) {
				// If the lookup fails, the mass is still reported, with dcmImg left null.
				log.warn("get item image (bufferedImage) : ", e);
			}

			// bus_data items.

			Enums.Nature enumNature = dataModel.getNature();
			Enums.Category enumCategory = dataModel.getModifiableCategory();

			// Each _B flag decides whether its attribute goes into the description; an unchecked
			// flag gives EMPTY, which leaves that term out.
			Enums.EchoPattern enumEchoPattern = dataModel.getEcho_pattern_B().get() ? 
				dataModel.getEchoPattern() : Enums.EchoPattern.EMPTY;
			
			Enums.Shape enumShape = dataModel.getShape_B().get() ? 
				dataModel.getShape() : Enums.Shape.EMPTY;
			
			Enums.Orientation enumOrientation = dataModel.getOrientation_B().get() ? 
				dataModel.getOrientation() : Enums.Orientation.EMPTY;
			
			Enums.Margin enumMargin = dataModel.getMargin_B().get() ? 
				dataModel.getMargin() : Enums.Margin.EMPTY;
			
			Enums.LesionBoundary enumLesionBoundary = dataModel.getLesion_boundary_B().get() ? 
				dataModel.getLesionBoundary() : Enums.LesionBoundary.EMPTY;
			
			Enums.AcousticPosterior enumAcoustic = dataModel.getAcoustic_posterior_B().get() ? 
				dataModel.getAcousticPosterior() : Enums.AcousticPosterior.EMPTY;
			
			Enums.Calcification enumCalcification = dataModel.getCalcifications_B().get() ? 
				dataModel.getCalcifications() : Enums.Calcification.EMPTY;
			
			Enums.LymphNode enumLymphNode = dataModel.getLymph_nodes_B().get() ? 
				dataModel.getLymphNodes() : Enums.LymphNode.EMPTY;
			
			Enums.Vascularity enumVascularity = dataModel.getVascularity_B().get() ? 
				dataModel.getVascularity() : Enums.Vascularity.EMPTY;

			// position 분석.

			String strPosition = (String) dataModel.getPosition().get(); // Lt.B.10h 5cmAR
			String strSize = (String) dataModel.getSizeAsMm_UserDefined().get();

			String iLr = ""; // left/right/others.

			// The first character picks the side: "Lt.B.10h" gives 'L' and 1, "Rt..." gives 2, and
			// an empty or other start gives 0, which sends the mass to the error list.
			if( strPosition.length() > 0)
				iLr = strPosition.substring(0, 1);

			int idxLR = 0; // left : 1, right : 2, others : 0.

			if( iLr.equalsIgnoreCase("l") )
				idxLR = 1;
			else if( iLr.equalsIgnoreCase("r") )
				idxLR = 2;
			else idxLR = 0;

			double dMassDirectionClock = 0.0;
			double dMassDistance = 0.0;
			
			try {

				// Clock direction and distance as the position parser reads them ("Right 10:00 3cm" or
				// "R 10-3" give 10 and 3); a position without them leaves both at 0.0. The clock is
				// taken in the precision the mass table shows: 7:30 gives 8, or 7.5 with minute precision.
				boolean minutePrecision = ReportDataSet.getInstance().getReportStyle() != null
						&& ReportDataSet.getInstance().getReportStyle().isClockMinutePrecision();
				// A negative parser result is clamped to 0. An exception keeps both values at 0.0.
				dMassDirectionClock = Math.max(0, OCRParsingUtil.PositionDir(
						OCRParsingUtil.Position(strPosition, minutePrecision).getFirst()));
				dMassDistance = Math.max(0, OCRParsingUtil.PositionDistance(strPosition));
			}
			catch(Exception ex) { // if error occurs, data is not set.
				
				log.warn("position parsing failed ", ex);
			}

			List<Enums.SurroundingTissue> listTissue = new ArrayList<>();

			// The tissue list stays empty unless the surrounding-tissue flag is set.
			if (dataModel.getSurrounding_tissue_B().get())
				listTissue.addAll(dataModel.getSurroundingTissueFlags());

			boolean sa_position_chk = ((MassModel) busmass.get(i)).getSAArea_B().get();
			boolean ax_position_chk = ((MassModel) busmass.get(i)).getAXArea_B().get();

			// Scar is true when the raw position text contains "scar" in any case, for example "Rt
			// Scar 2cm".
			boolean scar = ((MassModel) busmass.get(i)).getRawPosition().toString()
					.toLowerCase().contains("scar");

			String strBiRadsTerm = getBiRadsDescription(
					idxLR,
					dMassDirectionClock,
					dMassDistance,
					strSize,
					enumNature,
					enumCategory,
					enumEchoPattern,
					enumShape,
					enumOrientation,
					enumMargin,
					enumLesionBoundary,
					enumAcoustic,
					enumVascularity,
					enumCalcification,
					enumLymphNode,
					listTissue,
					sa_position_chk,
					ax_position_chk,
					scar);
			// The segment comment is appended right after the BI-RADS text in every branch.
			String cmt = GetSegmentComment(dataModel.getSegmentComment());
			
			// The axilla flag is checked first, then the side. The item names are axleft-i,
			// axright-i, brleft-i or brright-i, and error-i is used for an unknown side whatever
			// the axilla flag is.
			if( ax_position_chk ) {
				
				if( idxLR == 1 ) {
					
					RMBusItem item = new RMBusItem( RMItem.Type.CONTEXT, String.format("axleft-%d",i) );

					item.text.set( String.format("%d.",i + 1) + " " 
									+ strBiRadsTerm + cmt );
					item.font.set(SmallFont);
					item.setDicom(dcmImg, dataModel.getSegmentation());
					// An indent of 4 becomes 20 units of left padding when published, since indent
					// * 5 is used.
					item.indent.set(4);
					mass_desc_ax_left.add(item);
				}
				else if( idxLR == 2 ) {
					
					RMBusItem item = new RMBusItem( RMItem.Type.CONTEXT, String.format("axright-%d",i) );

					item.text.set( String.format("%d.",i + 1) + " " 
									+ strBiRadsTerm + cmt );
					item.font.set(SmallFont);
					item.setDicom(dcmImg, dataModel.getSegmentation());
					item.indent.set(4);
					mass_desc_ax_right.add(item);
				}
				else {
					
					RMBusItem item = new RMBusItem( RMItem.Type.CONTEXT, String.format("error-%d",i) );

					item.text.set( String.format("%d.",i + 1) + " " 
									+ strBiRadsTerm + cmt );
					item.font.set(SmallFont);
					item.setDicom(dcmImg, dataModel.getSegmentation());
					item.indent.set(4);
					mass_desc_error.add(item);
				}
			}
			else {
				
				if( idxLR == 1 ) {
					
					RMBusItem item = new RMBusItem( RMItem.Type.CONTEXT, String.format("brleft-%d",i) );

					item.text.set( String.format("%d.",i + 1) + " " 
									+ strBiRadsTerm + cmt );
					item.font.set(SmallFont);
					item.setDicom(dcmImg, dataModel.getSegmentation());
					item.indent.set(4);
					mass_desc_left.add(item);
				}
				else if( idxLR == 2 ) {
					
					RMBusItem item = new RMBusItem( RMItem.Type.CONTEXT, String.format("brright-%d",i) );

					item.text.set( String.format("%d.",i + 1) + " " 
									+ strBiRadsTerm + cmt );
					item.font.set(SmallFont);
					item.setDicom(dcmImg, dataModel.getSegmentation());
					item.indent.set(4);
					mass_desc_right.add(item);
				}
				else {
					
					RMBusItem item = new RMBusItem( RMItem.Type.CONTEXT, String.format("error-%d",i) );

					item.text.set( String.format("%d.",i + 1) + " " 
									+ strBiRadsTerm + cmt );
					item.font.set(SmallFont);
					item.setDicom(dcmImg, dataModel.getSegmentation());
					item.indent.set(4);
					mass_desc_error.add(item);
				}
			}
		}
	}
	
	protected RMItem MakeBreastImage() {

		// The returned container holds only the BREASTIMAGE placeholder; the picture itself goes
		// into breastimg as a side effect.
		RMItem breastimageContext = new RMItem( RMItem.Type.CONTAINER, "breastimageContext" );
		RMItem breastimage = new RMItem( RMItem.Type.BREASTIMAGE, "breast image" );
		BreastImagePane breastpane = new BreastImagePane();

		breastpane.Update( (ReportData) reportdata, busmass );
		breastimg = SwingFXUtils.fromFXImage( breastpane.snapshot(new SnapshotParameters(), null), null );

		breastimageContext.addChild(breastimage);

		return breastimageContext;
	}

	@Override
	protected boolean _publish_imp_dicomimg(RMItem _item) {

		if( _item instanceof RMBusItem ) {
			
			RMBusItem item = (RMBusItem)_item;
			List<DicomImage> dcmImgs =item.getImages();
			
			// An RMBusItem without images falls back to the base rendering.
			if( dcmImgs.isEmpty() )
				return super._publish_imp_dicomimg(_item);
			
			int count = 0;
			
			for( DicomImage dcmImg : dcmImgs ) {
				
				AnchorPane pane4Padding = new AnchorPane();
				// The left padding is indent * 5, so the usual indent of 4 gives 20 px.
				pane4Padding.setPadding(new Insets(0,0,0,item.indent.get() * 5));
				Pane pane = new Pane();
				ImageView ivw = new ImageView( SwingFXUtils.toFXImage( dcmImg.getBi(), null ) );

				ivw.setPreserveRatio(true);
				ivw.setFitWidth(272); // 리포트에서 이미지 폭 크기.
				
				pane.getChildren().add(ivw);
				pane.setMaxWidth(ivw.getFitWidth());
				pane.setPrefWidth(ivw.getFitWidth());
				pane.setMinWidth(ivw.getFitWidth());
				
				// The height keeps the aspect ratio: an 800x600 image gives 272 * 600 / 800 = 204.
				double calcHeight = ivw.getFitWidth() * dcmImg.getBi().getHeight() / dcmImg.getBi().getWidth();
				pane.setMinHeight( calcHeight );
				pane.setPrefHeight( calcHeight );
				pane.setMaxHeight( calcHeight );
				// The tag is the item name plus "_image" and a running count, for example
				// "brleft-0_image0".
				pane.setUserData( (String)item.item_name.get() + "_image" + count++ );

				// create Viewport for fitting image.
				Viewport vp = new Viewport(null, ivw.getFitWidth(), calcHeight);
				vp.setDcmImg(dcmImg, true);
				vp.fit(false);
		
				// set segmentation data.
				if( showSegmentation.get() && item.getSegmentation() != null ) {
					Segmentation seg = new Segmentation( item.getSegmentation() );
					seg.attachPane(pane, vp, true, true, Enums.SegType.AI);				    	
				}

				pane4Padding.getChildren().add( pane );
				MyFxGui.setAnchor( pane, 0 );
				// The page advances by the viewport's destination height.
				addtopage(pane4Padding, vp.getDstH());
			}			
	
			return true;
		}
		
		return super._publish_imp_dicomimg(_item);
	}

	@Override
	protected boolean _publishpdf_imp_dicomimg(Document doc, RMItem _item) {
		
		if( _item instanceof RMBusItem ) {
			
			RMBusItem item = (RMBusItem)_item;
			List<DicomImage> dcmImgs = item.getImages();
			
			if( dcmImgs.isEmpty() )
				return super._publishpdf_imp_dicomimg(doc, _item);

			for( DicomImage dcmImg : dcmImgs ) {
				try {
					
					Image pdfimage = Image.getInstance( dcmImg.getBi() , null , false );
					// scalePercent takes a percentage: a 544-pixel-wide image gives 50, which
					// makes it 272 wide.
					float scaleRatio =  ( 272f / dcmImg.getBi().getWidth()) * 100f;
					pdfimage.scalePercent(scaleRatio);
	
					// This uses the same indent * 5 left indentation as the screen layout.
					pdfimage.setIndentationLeft( item.indent.get() * 5 );
					doc.add( pdfimage );			    		
				}
				catch (Exception e) {
					log.warn("pdf image : " + e.getMessage() );
		    		e.printStackTrace();
		    		// The first image that fails stops the remaining images and returns false.
		    		return false;
				}						
			}
			
			return true;	
		}
			
		return super._publishpdf_imp_dicomimg(doc, _item);
	}
}
