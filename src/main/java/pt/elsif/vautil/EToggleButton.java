package pt.elsif.vautil;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ToggleButton;

/**
 * On/off button that tells its onClicou listener when the user switches it (after the state has
 * changed, so isChecked() gives the new state).
 */
public class EToggleButton extends ToggleButton {

	private onClicouListener onClicou = null;

	public interface onClicouListener {
		void onClicou();
	}

	public void setOnClicouListener(onClicouListener listener) {
		onClicou = listener;
	}

	public EToggleButton(Context context) {
		super(context);
		Init();
	}

	public EToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}

	public EToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Init();
	}

	private void Init() {
		// A click has already toggled the state when this runs.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onClicou != null) onClicou.onClicou();
			}
		});
	}

	/**
	 * Sets the state from code; with notify true the onClicou listener is told as for a click.
	 */
	public void setChecked(boolean checked, boolean notify) {
		setChecked(checked);
		if (notify && onClicou != null) onClicou.onClicou();
	}
}
