/*
 * Robolectric tests of user passwords on the menu and of the app update offered by the menu's
 * status control. Each test gets its own Servidor serving files from a new temporary folder, and a
 * company that points at it. The menu comes from importing location 001, with the activities it
 * starts at startup drained, so that the later assertions on started activities only see what the
 * test itself caused.
 */
package pt.elsif.vautil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class UtilizadorTest {

	private Servidor srv;
	/**
	 * Kept so that descarregaOPacoteEAbreOInstalador can place the package file the service hands
	 * out.
	 */
	private File pastaSrv;
	private Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Ecra.concedePermissoes();
		pastaSrv = Files.createTempDirectory("servidor").toFile();
		srv = Servidor.inicia(0, pastaSrv);
		EmpresaTeste.criaEmpresa(srv.getPort());
	}

	@After
	public void tearDown() {
		srv.stop();
	}

	/** The menu of a company imported with location 001, past the start's own requests (Bluetooth on). */
	private WMenu menuImportado() {
		WMenu menu = EmpresaTeste.importa("<@>001;").get();
		// Drains every activity the menu started at startup, so assertNull and peek below see only
		// the test's own starts.
		while (shadowOf(menu).getNextStartedActivity() != null)
			;
		return menu;
	}

	private long dialogosPassword() {
		// Counts every password dialog shown during the test, not only the open ones.
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof Dlg_ValidaPassword).count();
	}

	private void validaPassword(Dialog d, String pass) {
		((EditText) d.findViewById(R.id.txtPassword)).setText(pass);
		d.findViewById(R.id.butValidar).performClick();
	}

	/** The status control's update button, once the service has answered. */
	private Button botaoUpdate(WMenu menu) {
		LinearLayout upd = menu.findViewById(R.id.updClientMenu);
		// The button is the second child of the status control; it is enabled only after the
		// service has answered, and on a timeout the assertion message lists the control's texts.
		Button b = (Button) upd.getChildAt(1);
		assertTrue(Ecra.textos(upd).toString(), Ecra.espera(b::isEnabled, 10000));
		return b;
	}

	@Test
	public void passwordErradaNaoAbreACertaAbreEValeParaOutroBotao() {
		WMenu menu = menuImportado();
		Esel util = menu.findViewById(R.id.eselUtilizadores);
		// Position 2 is the user U01, and the selection is applied asynchronously, hence the wait.
		util.setSelection(2); // joao (0000)
		Ecra.espera(() -> util.GetChave().equals("U01"), 2000);

		menu.findViewById(R.id.butEtiquetas).performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(dlg instanceof Dlg_ValidaPassword && dlg.isShowing());
		validaPassword(dlg, "1234");
		assertTrue(Ecra.espera(() -> EmpresaTeste.mensagem().equals("Password Inválida!"), 5000));
		EmpresaTeste.fechaAlerta();
		// A wrong password starts nothing and leaves the dialog open for another try.
		assertNull(shadowOf(menu).getNextStartedActivity());
		assertTrue(dlg.isShowing());

		validaPassword(dlg, "0000");
		assertTrue(Ecra.espera(() -> !dlg.isShowing(), 5000));
		assertEquals(frmImpEtiquetas.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

		// A second protected button opens without asking again, which is why only one password
		// dialog is counted.
		menu.findViewById(R.id.butRecolhaDocFor).performClick();
		assertTrue(Ecra.espera(() -> shadowOf(menu).peekNextStartedActivity() != null, 5000));
		assertEquals(frmRecolhaDocFor.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, dialogosPassword());
	}

	@Test
	public void recusaActualizacaoComInventarioPorEnviar() {
		WMenu menu = menuImportado();
		DB_Empresa emp = new DB_Empresa(ctx, EmpresaTeste.FICHEIRO);
		emp.open();
		// One inventoried row with quantity 3 becomes one pending inventory entry, which makes the
		// update refuse.
		emp.ExecSQL("Update ProdutosInventario Set Inventariado=1, Quantidade=3 Where rowid=(Select Min(rowid) From ProdutosInventario)");
		emp.close();

		botaoUpdate(menu).performClick();
		assertTrue(Ecra.espera(() -> EmpresaTeste.mensagem().startsWith("A actualização não é possível neste momento"), 5000));
		assertTrue(EmpresaTeste.mensagem().contains("Existem 1 lançamentos de inventário por enviar."));
	}

	@Test
	public void descarregaOPacoteEAbreOInstalador() throws Exception {
		WMenu menu = menuImportado();
		byte[] pacote = new byte[150000];
		// A fixed seed gives the same 150000 bytes on every run.
		new Random(5).nextBytes(pacote);
		File noServico = new File(pastaSrv, "ficheiros/" + ctx.getPackageName() + ".apk");
		Files.write(noServico.toPath(), pacote);

		botaoUpdate(menu).performClick();
		// Waits up to 20 s for the download to finish and the installer to be started.
		assertTrue(Ecra.espera(() -> shadowOf(menu).peekNextStartedActivity() != null, 20000));
		Intent it = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("application/vnd.android.package-archive", it.getType());
		assertArrayEquals(pacote, Files.readAllBytes(new File(it.getData().getPath()).toPath()));
		// The package is checked byte for byte, and its file on the service side is gone after the
		// download.
		assertFalse(noServico.exists());
	}
}
