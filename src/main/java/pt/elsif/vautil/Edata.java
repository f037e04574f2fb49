package pt.elsif.vautil;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date field. It holds the date as "yyyy-MM-dd" ("" when none), shows it through Funcoes.gData or
 * the "not set" text, and opens a date picker when tapped; the picker's Limpar button clears it.
 */
public class Edata extends Button {

	private String m_data = "";
	private String m_textonaodefinido;

	public Edata(Context context) {
		super(context);
		Init();
	}

	public Edata(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}

	public Edata(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Init();
	}

	// A text given in the layout is the first "not set" text.
	private void Init() {
		m_textonaodefinido = getText().toString();
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MostraCalendario();
			}
		});
		Mostra();
	}

	/**
	 * Takes "yyyy-MM-dd" or "yyyyMMdd"; "" clears the date.
	 */
	public void setDataAMD(String data) {
		String s = data.trim().replace("-", "");
		if (s.length() == 8) m_data = s.substring(0, 4) + "-" + s.substring(4, 6) + "-" + s.substring(6, 8);
		else m_data = "";
		Mostra();
	}

	/**
	 * The date as "yyyy-MM-dd", or "" when none is set.
	 */
	public String getDataAMD() {
		return m_data;
	}

	public void setTextoNaoDefinido(String texto) {
		m_textonaodefinido = texto;
		Mostra();
	}

	private void Mostra() {
		if (m_data.length() == 0) setText(m_textonaodefinido);
		else setText(Funcoes.gData(m_data));
	}

	// Starts on the date held, or on today when there is none.
	private void MostraCalendario() {
		Calendar cal = Calendar.getInstance();
		if (m_data.length() != 0) {
			cal.set(Integer.parseInt(m_data.substring(0, 4)),
					Integer.parseInt(m_data.substring(5, 7)) - 1,
					Integer.parseInt(m_data.substring(8, 10)));
		}
		DatePickerDialog dlg = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				setDataAMD(String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth));
			}
		}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		dlg.setButton(DialogInterface.BUTTON_NEUTRAL, "Limpar", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setDataAMD("");
			}
		});
		dlg.show();
	}
}
