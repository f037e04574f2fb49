package pt.elsif.vautil;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button whose compound images shrink to fit it: left and right images to the inner height, top
 * and bottom ones to the inner width, keeping their proportions and never growing past their own
 * size. _setAutoResizeImgs(false) keeps the images at their own size.
 */
public class EButton extends Button {

	private boolean m_autoresize;

	public EButton(Context context) {
		super(context);
		Init();
	}

	public EButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}

	public EButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Init();
	}

	private void Init() {
		m_autoresize = true;
	}

	public void _setAutoResizeImgs(boolean value) {
		m_autoresize = value;
		AplicaImagens();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		AplicaImagens();
	}

	@Override
	public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		int altura = getHeight() - getPaddingTop() - getPaddingBottom();
		int largura = getWidth() - getPaddingLeft() - getPaddingRight();
		Ajusta(left, altura, true);
		Ajusta(right, altura, true);
		Ajusta(top, largura, false);
		Ajusta(bottom, largura, false);
		super.setCompoundDrawables(left, top, right, bottom);
	}

	private void AplicaImagens() {
		Drawable[] d = getCompoundDrawables();
		setCompoundDrawables(d[0], d[1], d[2], d[3]);
	}

	// Sets the bounds of one image: its own size, or scaled down so the given side fits in limite.
	private void Ajusta(Drawable d, int limite, boolean pelaAltura) {
		if (d == null) return;
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		if (w <= 0 || h <= 0) return;
		int lado = pelaAltura ? h : w;
		if (m_autoresize && limite > 0 && lado > limite) {
			w = w * limite / lado;
			h = h * limite / lado;
		}
		d.setBounds(0, 0, w, h);
	}
}
