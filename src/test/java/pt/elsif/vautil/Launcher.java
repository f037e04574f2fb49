package pt.elsif.vautil;

import android.app.Dialog;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Starts the program: README's start command runs this class alone. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

	@Test
	public void inicia() throws Exception {
		Ecra.concedePermissoes();
		WMenu menu = Robolectric.buildActivity(WMenu.class).setup().visible().get();
		Ecra.espera(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog), 5000);
		View ecra = menu.getWindow().getDecorView();
		System.out.println("== " + menu.getTitle());
		for (String t : Ecra.textos(ecra))
			System.out.println(t);
		Ecra.guardaPng(ecra, new File("target/screen-wmenu.png"));
		Dialog dlg = ShadowDialog.getLatestDialog();
		if (dlg != null && dlg.isShowing()) {
			System.out.println("== dialog");
			for (String t : Ecra.textos(dlg.getWindow().getDecorView()))
				System.out.println(t);
			Ecra.guardaPng(dlg.getWindow().getDecorView(), new File("target/screen-dialog.png"));
		}
	}
}
