// Replacement for the absent mdcpk library: a text field that reads like a label until it is made editable.
package mdcpk.rpt;

import javafx.scene.control.TextField;

/** Carries the mass whose comment it shows. */
public class EditableLabel extends TextField
{
	private static final String LABEL_STYLE = "-fx-background-color: transparent; -fx-background-insets: 0; -fx-padding: 1 2 1 2;";

	private MassBaseModel curModel;

	public EditableLabel(double width, double height)
	{
		if(width > 0)
		{
			setPrefWidth(width);
		}
		if(height > 0)
		{
			setPrefHeight(height);
		}
		setEditable(false);
		setStyle(LABEL_STYLE);
		editableProperty().addListener((obs, oldV, editable) -> setStyle(editable ? "" : LABEL_STYLE));
	}

	public MassBaseModel getCurModel()
	{
		return curModel;
	}

	public void setCurModel(MassBaseModel model)
	{
		curModel = model;
	}
}
