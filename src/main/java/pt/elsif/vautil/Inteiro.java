package pt.elsif.vautil;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * EditText for a whole number kept between m_minimo and m_maximo; the integer counterpart of Valor.
 * It cannot extend Valor, whose getValor() returns a double. In alert mode a touch opens a dialog
 * with another Inteiro, and Ok passes the new value and this field's tag to the listener.
 */
public class Inteiro extends EditText {

	private int m_valor = 0;
	private int m_minimo = Integer.MIN_VALUE;
	private int m_maximo = Integer.MAX_VALUE;
	private boolean m_editonalert;
	private AlertDialog m_alert;

	private onInteiroAlertWithTagListener onInteiroWithTagAlert = null;

	public static int InteiroInputType = InputType.TYPE_CLASS_NUMBER;

	public interface onInteiroAlertWithTagListener
	{
		void onInteiroAlertWithTag(int Valor, Object Tag);
	}

	public void setOnInteiroAlertWithTagListener(onInteiroAlertWithTagListener listener)
	{
		onInteiroWithTagAlert = listener;
	}

	public Inteiro(Context context) {
		super(context);
		Init();
	}

	public Inteiro(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}

	public Inteiro(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Init();
	}

	private void Init()
	{
		setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		setInputType(InteiroInputType);
		setText(String.valueOf(m_valor));
	}

	public void SetInputTypeToNull() {
		setInputType(InputType.TYPE_NULL);
	}

	public void _setEditOnAlert(boolean value) {
		m_editonalert = value;
	}

	public void setMinimo(int value) {
		m_minimo = value;
	}

	public void setMaximo(int value) {
		m_maximo = value;
	}

	public void setValor(int value)
	{
		m_valor = Limita(value);
		setText(String.valueOf(m_valor));
	}

	/**
	 * While focused, the text may hold typed input, so it is read and put back in range first.
	 */
	public int getValor()
	{
		if (hasFocus()) CheckInput();
		return m_valor;
	}

	// The focus listener is left to the callers; leaving the field validates what was typed.
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (!focused) CheckInput();
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (m_editonalert)
		{
			if (event.getAction() == MotionEvent.ACTION_UP && m_alert == null) MostraAlert();
			return true;
		}
		// Typing comes back after SetInputTypeToNull once the field is touched.
		if (getInputType() == InputType.TYPE_NULL && isEnabled()) setInputType(InteiroInputType);
		return super.onTouchEvent(event);
	}

	private void MostraAlert()
	{
		final Inteiro val = new Inteiro(getContext());
		val.setMinimo(m_minimo);
		val.setMaximo(m_maximo);
		val.setValor(m_valor);

		final Object tag = getTag();

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage("Introduza o Valor:");
		builder.setView(val);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setValor(val.getValor());
				if (onInteiroWithTagAlert != null) onInteiroWithTagAlert.onInteiroAlertWithTag(m_valor, tag);
			}
		});
		builder.setNegativeButton("Cancelar", null);

		m_alert = builder.create();
		// One dialog at a time; any way of closing it allows the next one.
		m_alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				m_alert = null;
			}
		});
		m_alert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				val.requestFocus();
				val.selectAll();
				InputMethodManager mgr = (InputMethodManager) val.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(val, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		m_alert.show();
	}

	// Empty input counts as zero; input that is not a number keeps the last value.
	private void CheckInput()
	{
		String alvo = getText().toString().trim();
		int val = m_valor;
		if (alvo.length() == 0) {
			val = 0;
		} else {
			try {
				val = Integer.parseInt(alvo);
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
			}
		}
		m_valor = Limita(val);
		if (!alvo.equals(String.valueOf(m_valor))) setText(String.valueOf(m_valor));
	}

	private int Limita(int value)
	{
		if (value < m_minimo) return m_minimo;
		if (value > m_maximo) return m_maximo;
		return value;
	}
}
