package pt.elsif.vautil;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stub.servidor.Servidor;

/**
 * Starts the program: README's start command runs this class alone. It starts the service stand-in,
 * then WMenu. With -Dimporta=001,003 it first makes a company pointing at the stand-in and imports those
 * locations (begun behind the licence check, which the stand-in refuses).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

	@Test
	public void inicia() throws Exception {
		Ecra.concedePermissoes();
		Servidor srv = EmpresaTeste.iniciaServidor();
		System.out.println("== service stand-in: http://127.0.0.1:" + srv.getPort() + "/");
		try {
			String importa = System.getProperty("importa", "");
			WMenu menu;
			if (importa.isEmpty()) {
				menu = Robolectric.buildActivity(WMenu.class).setup().visible().get();
				Ecra.espera(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 5000);
			} else {
				EmpresaTeste.criaEmpresa(srv.getPort());
				menu = EmpresaTeste.importa("<@>" + importa.replace(",", ";<@>") + ";").get();
			}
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
		} finally {
			srv.stop();
		}
	}
}
