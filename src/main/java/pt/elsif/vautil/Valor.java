/*
 * Numeric input field that keeps a double value and shows it in the default locale's grouped
 * format with a set number of decimals. Gaining focus turns the text into a plain editable number.
 * Losing focus parses it back with CheckInput, rounds it and re-formats it through FormatValue,
 * which also fires the change listener. With edit-on-alert on, a touch opens a dialog holding a
 * second Valor, and its OK button copies that value back and calls the three listeners. getValor
 * re-parses pending keyboard text while the field has focus.
 */
package pt.elsif.vautil;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Valor extends EditText {

	private double m_value = 0.0 ;
	/**
	 * Decimal places used both for display and for rounding in CheckInput.
	 */
	private int m_numdec = 4 ;

	/**
	 * Locale separators read in Init; parsing compares the text against them and replaces them.
	 */
	private String m_decsep = "" ;
	private String m_thousep = "" ;
	private Valor thisInstance ;
	/**
	 * True only while the dialog's OK handler runs, so a listener calling getValor gets m_value
	 * without re-parsing, and FormatValue skips the change listener.
	 */
	private boolean m_onRetAlert ;
	/**
	 * Non-null while a dialog is open, so repeated touches do not stack dialogs; OK, Cancel and
	 * dismissal each set it back to null.
	 */
	private AlertDialog.Builder alertbuilder ;

	private onValorAlertWithTagListener onValorWithTagAlert = null ;
	private onValorChangedListener onValorChange = null ;
	private onValorAlertListener onValorAlert = null ;

	private boolean m_editonalert ;
	public static int ValorInputType = (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED) ;

	/**
	 * Set true on the dialog's inner field; here it is only stored and returned.
	 */
	private boolean m_AlertValue ;

	public interface onValorChangedListener
	{
		void onValorChanged(View Valor) ;
	}

	public interface onValorAlertWithTagListener
	{
		void onValorAlertWithTag(double Value,Object tag) ;
	}	

	public interface onValorAlertListener
	{
		void onValorAlert(double Value) ;
	}	

	public void setOnValorChangedListener(onValorChangedListener listener)
	{
		onValorChange = listener ;
	} 

	public void setOnValorAlertListener(onValorAlertListener listener)
	{
		onValorAlert = listener ;
	} 

	public void setOnValorAlertWithTagListener(onValorAlertWithTagListener listener)
	{
		onValorWithTagAlert = listener ;	
	} 

	@Override
	public void setEnabled(boolean enabled) {
		
		// A disabled field gets TYPE_NULL so no soft keyboard opens; re-enabling restores the
		// numeric, decimal, signed type.
		if (!enabled) {SetInputTypeToNull() ;}else{ setInputType(ValorInputType) ; }
		
		super.setEnabled(enabled);
	}

	public void SetInputTypeToNull(){
		setInputType(InputType.TYPE_NULL)  ;
	}
	
	public void ResetInputType(){
		// A disabled field stays without keyboard input even when onTouchEvent calls this.
		if (!this.isEnabled()){return ;}
		setInputType(ValorInputType)  ;
	}
	
	private void Init()
	{
		
		setGravity(Gravity.RIGHT| Gravity.CENTER_VERTICAL) ;
		setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED) ;

		DecimalFormatSymbols  sym = new DecimalFormatSymbols(Locale.getDefault()) ;
		m_thousep = String.valueOf(sym.getGroupingSeparator()) ;
		m_decsep = String.valueOf(sym.getDecimalSeparator()) ;

		OnLongClickListener longclick = new OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v) {
				
				String alvo = ((EditText) v).getEditableText().toString() ;

				// The long press is taken only when the text holds both separators, as "1,234.50"
				// does and "12.50" does not; the text then switches to edit form, otherwise
				// default long-press handling runs.
				if (!alvo.contains(m_thousep) || !alvo.contains(m_decsep)){return false ;}

				PreparaTextoInput() ;
				return true ;
			}
		} ;
		setOnLongClickListener(longclick) ;

		OnFocusChangeListener focuschange = new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus)
				{
					// In alert mode the formatted text stays, because editing happens in the
					// dialog.
					if (m_editonalert)
					{
						setText(getFormatedString()) ;
					}
					else
					{
						PreparaTextoInput() ;
						selectAll();
					}
				}
				else
				{
					try
					{
						CheckInput() ;
						FormatValue() ;
					}
					catch(Exception ex)
					{
						// If checking or formatting throws, the last stored value is shown again.
						setValor(m_value) ;
					}
				}
			}
		} ;
		setOnFocusChangeListener(focuschange) ;

		// Shows the starting 0.0 with four decimals; no change listener is set yet, so none fires.
		FormatValue() ;
		// The dialog callbacks in onTouchEvent use this to reach the outer field.
		thisInstance = this ;
	}

	public Valor(Context context) {
		super(context);
		Init() ;
	}

	public Valor(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init() ;
	}

	public Valor(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Init() ;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Only a touch with no dialog open builds one; while one is open, touches fall through to
		// normal handling.
		if (m_editonalert && alertbuilder==null)
		{
			alertbuilder = new AlertDialog.Builder(getContext()) ;

			final Valor val = new Valor(getContext()) ;
			val.setNumDec(m_numdec) ;
			alertbuilder.setView(val) ;

			val.ResetInputType() ;

			val.setValor(thisInstance.m_value) ;
			val.setAlertValue(true) ;

			final Object tag = thisInstance.getTag() ;

			alertbuilder.setMessage("Introduza o Valor:") ;

			AlertDialog.Builder builder = alertbuilder.setPositiveButton("Ok", new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					// Set before the value is written, so listener calls to getValor on this field
					// return m_value and do not re-parse its text.
					m_onRetAlert = true ;			

					thisInstance.m_value = val.getValor() ;
					// The text is set directly, and the change listener is then called explicitly,
					// because FormatValue would skip it while m_onRetAlert is true.
					thisInstance.setText(thisInstance.getFormatedString()) ;

					if (thisInstance.onValorChange!=null){thisInstance.onValorChange.onValorChanged(thisInstance) ;}
					if (thisInstance.onValorAlert!=null){thisInstance.onValorAlert.onValorAlert(val.getValor()) ;}
					if (thisInstance.onValorWithTagAlert!=null){thisInstance.onValorWithTagAlert.onValorAlertWithTag(val.getValor(),tag) ;}
					m_onRetAlert = false ;
					alertbuilder = null ;
				}
			}) ;

			builder = builder.setNegativeButton("Cancelar", new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					alertbuilder = null ;
				}
			}) ;

			builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					alertbuilder = null ;
				}
			}) ;

			AlertDialog alert = alertbuilder.create() ;
			
			alert.setOnShowListener(new DialogInterface.OnShowListener() {
				
				@Override
				public void onShow(DialogInterface dialog) {

					InputMethodManager mgr = (InputMethodManager) val.getContext().getSystemService(Context.INPUT_METHOD_SERVICE) ;
					mgr.showSoftInput(val,InputMethodManager.SHOW_IMPLICIT);
				}
			}) ;
			
			alert.show() ;
		}
		
		// A touch on an enabled field left with TYPE_NULL brings keyboard input back.
		if (this.getInputType()==InputType.TYPE_NULL){ResetInputType();}

		return super.onTouchEvent(event);
	}

	private void CheckInput(){

		String alvo = getEditableText().toString().trim() ;

		double val = 0.0 ;

		// Empty text stores 0.0.
		if (alvo.equals("")) {m_value = 0.0; return ;}

		try
		{
			// Only the formatted text holds grouping: as PreparaTextoInput and the keyboard leave it, a
			// "." is the decimal point even where the locale groups with "."
			if (alvo.equals(getFormatedString())) {alvo = alvo.replace(m_thousep, "") ;}
			alvo = alvo.replace(m_decsep, ".") ;

			// When there are more decimals than m_numdec and the last digit is 5, a 1 is appended
			// so the tie rounds away from zero: with 2 decimals "1.125" becomes "1.1251" and gives
			// 1.13, where HALF_EVEN on 1.125 would give 1.12.
			if (alvo.contains("."))
			{
				if (alvo.length()>1){
					String decs = alvo.substring(alvo.indexOf(".") + 1) ;
					if (decs.length()>m_numdec){
						String lastdec = alvo.substring(alvo.length()-1, alvo.length()) ;
						if (lastdec.equals("5")){
							alvo = alvo + "1" ;
						}
					}
				}
			}

			val = new Double(alvo) ;
		}
		catch(Exception ex)
		{
			// A parse failure is only logged; val stays 0.0, so unreadable text stores 0.0.
			ex.printStackTrace() ;
		}

		// The exact binary value of the double is rounded to m_numdec places and turned back into
		// a double.
		BigDecimal bd = new BigDecimal(val).setScale(m_numdec, RoundingMode.HALF_EVEN);
		m_value = bd.doubleValue() ;

	}

	private void PreparaTextoInput()
	{
		// A zero value shows as empty text, so typing starts on a blank field.
		if (m_value==0.0){
			setText("") ;
		}
		else
		{
			// Puts the display text in parseable form: with "." grouping and "," decimals,
			// "1.234,50" becomes "1234,50" and then "1234.50".
			setText(getEditableText().toString().replace(m_thousep, "").replace(m_decsep, ".")) ;
		}
	}

	private String getFormatedString(){
		// Groups digits per the default locale: m_numdec 2 and m_value 1234.5 give "1,234.50" in
		// an English locale.
		return String.format("%,." + String.valueOf(m_numdec) + "f" , m_value) ;
	}

	private void FormatValue()
	{
		try
		{
			setText(getFormatedString()) ;
		}
		catch(Exception ex)
		{
			ex.printStackTrace() ;
		}
		if(!m_onRetAlert){
			if (onValorChange!=null){onValorChange.onValorChanged(this);}
		}
	}

	public void setEditOnAlert(boolean value){
		m_editonalert = value ;
	}

	public boolean getEditOnAlert(){
		return m_editonalert ;
	}
	
	public void setAlertValue(boolean value){
		m_AlertValue = value ;
	}

	public boolean getAlertValue(){
		return m_AlertValue ;
	}
	
	public int getNumDec(){
		return m_numdec ;
	}

	public void setNumDec(int value)
	{
		m_numdec = value ;
		// Only the display changes; m_value keeps its digits until CheckInput runs again.
		FormatValue() ;
	}

	public double getValor()		// Valida o input antes de devolver o valor
	{
		// Only a focused field can hold unparsed keyboard text; otherwise the stored value is
		// current.
		if (this.hasFocus() && !m_onRetAlert)
		{
			CheckInput() ;
			FormatValue() ;
		}

		return m_value ;
	}

	public double getValor(boolean uselasthecked)	// Se uselasthecked for false, atualiza o valor com as alterações feitas por teclado
	{
		if (!uselasthecked && this.hasFocus() && !m_onRetAlert)
		{
			CheckInput() ;
			FormatValue() ;
		}

		return m_value ;
	}

	public void setValor(double value)
	{
		// The value is stored unrounded; only the shown text is rounded to m_numdec places.
		m_value = value ;
		FormatValue() ;
		// A focused field is put back in edit form so further typing starts from plain digits.
		if (this.hasFocus()){PreparaTextoInput();}		
	}
}
