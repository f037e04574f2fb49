package pt.elsif.vautil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the tests and the launcher share: the permissions, waiting for the app's background work, the screen's texts and pictures. */
public class Ecra {

	/**
	 * The device as a user who already allowed the app's permissions has it. The app writes its downloads to
	 * "//data/data/<package>/databases/", which on a device is the folder its databases open from: here that
	 * path is linked to the folder Robolectric gives the app.
	 */
	public static void concedePermissoes() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(MainMod.checkPermissions(app));
		File dbs = app.getDatabasePath("x").getParentFile();
		dbs.mkdirs();
		Path link = new File("/data/data/" + app.getPackageName(), "databases").toPath();
		Files.createDirectories(link.getParent());
		Files.deleteIfExists(link);
		Files.createSymbolicLink(link, dbs.toPath());
	}

	/** Runs the main looper until the condition holds (the app's AsyncTasks work on real threads). */
	public static boolean espera(BooleanSupplier condicao, long ms) {
		long fim = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condicao.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > fim)
				return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** The texts a user sees in a view tree, in order. */
	public static List<String> textos(View v) {
		List<String> l = new ArrayList<String>();
		junta(v, l);
		return l;
	}

	private static void junta(View v, List<String> l) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof Spinner) {
			Object sel = ((Spinner) v).getSelectedItem();
			if (sel != null)
				l.add("[" + sel + "]");
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0)
				l.add(t.toString());
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				junta(((ViewGroup) v).getChildAt(i), l);
	}

	public static void guardaPng(View v, File f) throws Exception {
		int w = v.getWidth() > 0 ? v.getWidth() : 720, h = v.getHeight() > 0 ? v.getHeight() : 1280;
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bmp));
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	public static <T extends View> T procura(View v, Class<T> k) {
		if (k.isInstance(v))
			return k.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T r = procura(((ViewGroup) v).getChildAt(i), k);
				if (r != null)
					return r;
			}
		return null;
	}

	/** Touch on a Valor: its alert, the value typed, Ok. */
	public static void digitaValor(Valor v, String valor) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
		Valor dentro = procura(a.getWindow().getDecorView(), Valor.class);
		dentro.requestFocus();
		dentro.setText(valor);
		a.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		espera(() -> false, 50);
	}

	/** A button of the screens that build their A-Z grid in code (a TableLayout of buttons). */
	public static Button botao(Activity a, String texto) {
		TableLayout t = procura(a.getWindow().getDecorView(), TableLayout.class);
		for (int i = 0; i < t.getChildCount(); i++) {
			TableRow r = (TableRow) t.getChildAt(i);
			for (int j = 0; j < r.getChildCount(); j++)
				if (r.getChildAt(j) instanceof Button && ((Button) r.getChildAt(j)).getText().toString().equals(texto))
					return (Button) r.getChildAt(j);
		}
		throw new AssertionError("no button " + texto);
	}
}
