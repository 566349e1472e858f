// Replacement for the absent mdcpk library: common part of the small check-box pickers of a mass's flag sets.
package mdcpk.rpt;

import java.net.URL;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * One check box per value except EMPTY. The window closes when it loses focus, on OK or on Esc,
 * and {@link #lostFocused} then turns true so the caller reads the choice back.
 */
abstract class FlagWindow<E extends Enum<E>> implements Initializable
{
	public final BooleanProperty lostFocused = new SimpleBooleanProperty(false);

	@FXML
	private VBox flagBox;

	private final Class<E> type;
	private final E empty;
	private final Function<E, String> description;
	private final Map<E, CheckBox> boxes;
	private int pos;

	FlagWindow(Class<E> type, E empty, Function<E, String> description)
	{
		this.type = type;
		this.empty = empty;
		this.description = description;
		this.boxes = new EnumMap<>(type);
	}

	@Override
	public void initialize(URL location, ResourceBundle resources)
	{
		for(E e : type.getEnumConstants())
		{
			if(e != empty)
			{
				CheckBox cb = new CheckBox(e.toString());
				cb.setTooltip(new Tooltip(description.apply(e)));
				boxes.put(e, cb);
				flagBox.getChildren().add(cb);
			}
		}
	}

	/** Row index of the mass being edited. */
	public void setPos(int pos)
	{
		this.pos = pos;
	}

	public int getPos()
	{
		return pos;
	}

	protected void setFlags(EnumSet<E> flags)
	{
		boxes.forEach((e, cb) -> cb.setSelected(flags != null && flags.contains(e)));
	}

	/** The checked values, or {EMPTY} when none is checked. */
	protected EnumSet<E> getFlags()
	{
		EnumSet<E> set = EnumSet.noneOf(type);
		boxes.forEach((e, cb) -> {
			if(cb.isSelected())
			{
				set.add(e);
			}
		});
		return set.isEmpty() ? EnumSet.of(empty) : set;
	}

	/** Call once the window is shown. */
	public void afterInit()
	{
		Window w = flagBox.getScene().getWindow();
		w.focusedProperty().addListener((obs, was, focused) -> {
			if(!focused)
			{
				close();
			}
		});
		flagBox.getScene().setOnKeyPressed(ev -> {
			if(ev.getCode() == KeyCode.ESCAPE)
			{
				close();
			}
		});
		w.requestFocus();
	}

	@FXML
	protected void onOk()
	{
		close();
	}

	private void close()
	{
		lostFocused.set(true);
		Window w = flagBox.getScene() == null ? null : flagBox.getScene().getWindow();
		if(w != null)
		{
			Platform.runLater(w::hide);
		}
	}
}
