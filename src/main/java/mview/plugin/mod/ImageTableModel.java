/*
 * Holds one image row for a table: an id, a BufferedImage, a view index and an lrIdx, plus BI-RADS
 * data and image models attached later through setters. The id, view and lrIdx are JavaFX
 * properties, and their setters replace the whole property object rather than its value, so
 * listeners or bindings on the old property do not see later values.
 */
package mview.plugin.mod;

import java.awt.image.BufferedImage;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import mview.plugin.dat.BiRadsDataModel;
import mview.plugin.dat.BiRadsImageModel;

public class ImageTableModel {

	private StringProperty id;
	/**
	 * Never set by the constructors, so getImageTable returns null until setImageTable is called;
	 * it is separate from the BufferedImage returned by getImage.
	 */
	private StringProperty image;
	private IntegerProperty view;
	private BufferedImage _bufImg = null;
	private IntegerProperty lrIdx;

	private BiRadsDataModel biradsDataModel = null;
	private BiRadsImageModel biradsImgModel = null;
	
	public ImageTableModel(String id, BufferedImage _bufImg, Integer view, Integer lrIdx) {
		this.id = new SimpleStringProperty(id);
		this._bufImg = _bufImg;
		// view and lrIdx are unboxed into the properties, so a null Integer throws a
		// NullPointerException.
		this.view = new SimpleIntegerProperty(view);
		this.lrIdx = new SimpleIntegerProperty(lrIdx);
	}
	
	public ImageTableModel() {
		// Gives a null id and image with view and lrIdx at 0.
		this(null, null, 0, 0);
	}
	
	public BiRadsImageModel getBiRadsImageModel() {
		return biradsImgModel;
	}

	public void setBiRadsImageModel(BiRadsImageModel biradsImgModel) {
		this.biradsImgModel = biradsImgModel;
	}
	public BiRadsDataModel getBiRadsDataModel() {
		return biradsDataModel;
	}

	public void setBiRadsDataModel(BiRadsDataModel biradsDataModel) {
		this.biradsDataModel = biradsDataModel;
	}
	public StringProperty getId() {
		return id;
	}

	public void setId(StringProperty id) {
		this.id = id;
	}

	public StringProperty getImageTable() {
		return image;
	}

	public void setImageTable(StringProperty image) {
		this.image = image;
	}

	public BufferedImage getImage() {
		return _bufImg;
	}

	public void setImage(BufferedImage bufImg) {
		this._bufImg = bufImg;
	}

	public IntegerProperty getView() {
		return view;
	}

	public void setView(IntegerProperty view) {
		this.view = view;
	}

	public IntegerProperty getLrIdx() {
		return lrIdx;
	}

	public void setLrIdx(IntegerProperty lrIdx) {
		this.lrIdx = lrIdx;
	}

}
