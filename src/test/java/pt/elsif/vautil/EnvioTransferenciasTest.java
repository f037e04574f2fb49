/*
 * Runs the transfer-sending screen end to end against a Servidor on a free port with its own
 * temporary folder, so each test can query both the device's company database (consulta) and the
 * server's (servidor, reading pasta). Each test first records waiting transfer lines with lanca.
 * It then opens the screen with abre, ticks rows with marca and presses send with envia. The
 * assertions compare stock and transfer tables on both sides after accepted, refused, empty and
 * failed sends. tearDown stops srv only when a test has not already stopped and nulled it.
 */
package pt.elsif.vautil;

import static pt.elsif.vautil.EmpresaTeste.servidor;
import static pt.elsif.vautil.EmpresaTeste.consulta;
import static pt.elsif.vautil.EmpresaTeste.executa;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.servidor.Servidor;

/**
 * Sending the waiting transfers (frmEnvioTransferenciasArmazemSeleciona), begun where frmTranfArmVend's
 * licence check would open it, with the service stand-in in-process.
 */
@RunWith(RobolectricTestRunner.class)
public class EnvioTransferenciasTest {

	/** Stock of the products moved below, as "product@location=stock", the same query on both sides. */
	private static final String EXISTENCIAS = "Select Group_Concat(Codigo||'@'||Localizacao||'='||Existencia, ' ') From "
			+ "(Select * From ProdutosInventario Where Codigo In ('1001','1003') And Localizacao In ('001','002','004') Order By Codigo, Localizacao)";

	/**
	 * Set to null by chamadaFalhadaNaoApagaNada once it has been stopped, which is why tearDown
	 * checks for null before stopping it.
	 */
	private Servidor srv;
	/**
	 * Temporary folder handed to Servidor.inicia; servidor(pasta, ...) reads the server's database
	 * from it.
	 */
	private File pasta;
	private Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Its Utilizador field is set to ADM in setUp, and that name is what the server stores as
	 * UtilizadorEnvio, as enviaSoOParMarcado checks.
	 */
	private Utilizador util = new Utilizador();

	@Before
	public void setUp() throws Exception {
		Ecra.concedePermissoes();
		pasta = Files.createTempDirectory("servidor").toFile();
		// Port 0 lets the server take any free port, which criaEmpresa then receives through
		// getPort.
		srv = Servidor.inicia(0, pasta);
		EmpresaTeste.criaEmpresa(srv.getPort());
		// Imports locations 001, 002 and 004, the three that the transfers below move between.
		EmpresaTeste.importa("<@>001;<@>002;<@>004;");
		util.Utilizador = "ADM";
	}

	@After
	public void tearDown() {
		if (srv != null)
			srv.stop();
	}

	/** A line waiting to be sent, entered as the transfer screens enter it. */
	private void lanca(String ori, String dest, String produto, double quant) {
		Inventario inv = new Inventario();
		inv.Produto = produto;
		// The 1 passed here is the same value abre passes to GetBaseIntent.
		MainMod.ActualizaRegistoTransferencias(ctx, 1, inv, quant, util, ori, dest);
	}

	private ListView abre() {
		frmEnvioTransferenciasArmazemSeleciona act = Robolectric.buildActivity(frmEnvioTransferenciasArmazemSeleciona.class,
				frmEnvioTransferenciasArmazemSeleciona.GetBaseIntent(ctx, 1, util)).setup().visible().get();
		ListView lvw = act.findViewById(R.id.EnvioTransferenciasSelecionar_lvwTabela);
		// Waits up to 10 seconds until every adapter row has a child view, because marca and erro
		// reach rows through getChildAt and would get null for a row not yet laid out.
		assertTrue(Ecra.espera(() -> lvw.getAdapter() != null && lvw.getChildCount() == lvw.getAdapter().getCount(), 10000));
		return lvw;
	}

	private void marca(ListView lvw, int linha) {
		lvw.getChildAt(linha).findViewById(R.id.EnvioTransferenciasSelecionar_row_chkSel).performClick();
	}

	private void envia(ListView lvw) {
		lvw.getRootView().findViewById(R.id.EnvioTransferenciasSelecionar_butEnviar).performClick();
	}

	private TextView erro(ListView lvw, int linha) {
		return lvw.getChildAt(linha).findViewById(R.id.EnvioTransferenciasSelecionar_row_msgerro);
	}

	@Test
	public void enviaSoOParMarcado() throws Exception {
		// Two lines share the pair 001→002 and one goes 001→004, and the screen lists one row per
		// origin/destination pair, hence the count of 2 asserted below.
		lanca("001", "002", "1001", 10);
		lanca("001", "002", "1003", 2);
		lanca("001", "004", "1002", 5);
		ListView lvw = abre();
		assertEquals(2, lvw.getAdapter().getCount());
		// Only row 0, the 001→002 pair, is ticked; the 001→004 pair stays behind and is the single
		// row left once the list shrinks.
		marca(lvw, 0);
		envia(lvw);
		assertTrue(Ecra.espera(() -> lvw.getAdapter().getCount() == 1, 20000));

		// Stock on both sides reflects the 10 units of 1001 and the 2 of 1003 moved from 001 to
		// 002, and the query leaves out 1002, which was not sent.
		String movido = "1001@001=110.0 1001@002=45.0 1003@001=23.0 1003@002=2.0 1003@004=3.0";
		assertEquals(movido, servidor(pasta, EXISTENCIAS));
		// Group_Concat yields a single record because only one pair was sent: pair 001002 with
		// both products, today's date and ADM as sender.
		assertEquals("001002:1001=10.0,1003=2.0:" + Funcoes.getCurrentDateAMD() + ":ADM", servidor(pasta, "Select LocalizacaoOri||LocalizacaoDest||':'||"
				+ "Group_Concat(Produto||'='||Quantidade)||':'||DataEnvio||':'||UtilizadorEnvio From TransferenciasRecebidas"));
		assertEquals(movido, consulta(EXISTENCIAS));
		// Only the unsent 001→004 line remains in the device's waiting table.
		assertEquals("001004", consulta("Select Group_Concat(Distinct LocalizacaoOri||LocalizacaoDest) From TransferenciasLocalizacao"));
		assertTrue(Ecra.textos(lvw).contains("004"));
	}

	@Test
	public void parRecusadoFicaComAMensagem() throws Exception {
		lanca("001", "002", "1001", 10);
		lanca("004", "001", "1003", 5); // 004 holds 3
		ListView lvw = abre();
		marca(lvw, 0);
		marca(lvw, 1);
		envia(lvw);
		// Waits for the accepted pair to leave the list and for the refused row's error text to
		// become visible.
		assertTrue(Ecra.espera(() -> lvw.getAdapter().getCount() == 1 && lvw.getChildCount() == 1
				&& erro(lvw, 0).getVisibility() == View.VISIBLE, 20000));

		assertEquals("Produto 1003: a localização 004 só tem 3 (pedido 5).", erro(lvw, 0).getText().toString());
		// The refused line is kept with its original quantity of 5.
		assertEquals("004001:5.0", consulta("Select Group_Concat(LocalizacaoOri||LocalizacaoDest||':'||Quantidade) From TransferenciasLocalizacao"));
		// Only 001→002 reached the server, so one refused pair does not stop the other ticked pair
		// from being sent.
		assertEquals("001002", servidor(pasta, "Select Group_Concat(Distinct LocalizacaoOri||LocalizacaoDest) From TransferenciasRecebidas"));
		String semMovimento1003 = "1003@001=25.0 1003@004=3.0";
		// Stock of 1003 at 001 and 004 is unchanged on both sides, checked as the tail of the
		// ordered concatenation.
		assertTrue(servidor(pasta, EXISTENCIAS).endsWith(semMovimento1003));
		assertTrue(consulta(EXISTENCIAS).endsWith(semMovimento1003));

		// Corrected to what 004 holds and sent again: taken, the old message no longer holds
		executa("Update TransferenciasLocalizacao Set Quantidade=3");
		// No row is ticked again here; the resend succeeds because the row's earlier selection
		// still holds.
		envia(lvw);
		assertTrue(Ecra.espera(() -> lvw.getAdapter().getCount() == 0, 20000));
		assertEquals("0", consulta("Select Count(*) From TransferenciasLocalizacao"));
	}

	@Test
	public void mensagemComOsCaracteresDoSeparador() throws Exception {
		lanca("004", "001", "TUB#20", 1); // 004 has none
		ListView lvw = abre();
		marca(lvw, 0);
		envia(lvw);
		assertTrue(Ecra.espera(() -> erro(lvw, 0).getVisibility() == View.VISIBLE, 20000));
		// The product code containing '#' comes back whole in the message.
		assertEquals("Produto TUB#20: a localização 004 só tem 0 (pedido 1).", erro(lvw, 0).getText().toString());
	}

	@Test
	public void semNadaMarcadoNaoEnvia() throws Exception {
		lanca("001", "002", "1001", 10);
		ListView lvw = abre();
		// Send is pressed with no row ticked.
		envia(lvw);
		assertTrue(Ecra.espera(() -> EmpresaTeste.mensagem().equals("Tem que seleccionar pelo menos uma transferência para enviar!"), 10000));
		// The waiting line stays on the device and the server's TransferenciasRecebidas stays
		// empty.
		assertEquals("1", consulta("Select Count(*) From TransferenciasLocalizacao"));
		assertEquals("0", servidor(pasta, "Select Count(*) From TransferenciasRecebidas"));
	}

	@Test
	public void chamadaFalhadaNaoApagaNada() throws Exception {
		lanca("001", "002", "1001", 10);
		ListView lvw = abre();
		String antes = consulta(EXISTENCIAS);
		marca(lvw, 0);
		// The service goes away once its check has passed, as the send begins
		ShadowPausedAsyncTask.overrideExecutor(tarefa -> {
			Dialog d = ShadowDialog.getLatestDialog();
			if (d instanceof ProgressDialog && "Enviando Transferências".equals(String.valueOf(shadowOf((ProgressDialog) d).getMessage()))
					&& srv != null) {
				srv.stop();
				srv = null;
			}
			AsyncTask.THREAD_POOL_EXECUTOR.execute(tarefa);
		});
		envia(lvw);
		assertTrue(Ecra.espera(() -> erro(lvw, 0).getVisibility() == View.VISIBLE, 20000));

		// Shows the executor reached the sending step and stopped the server.
		assertTrue(srv == null);
		assertFalse(EmpresaTeste.mensagem().isEmpty());
		assertEquals(1, lvw.getAdapter().getCount());
		assertEquals("1", consulta("Select Count(*) From TransferenciasLocalizacao"));
		// Device stock is unchanged, so the failed call applied nothing locally.
		assertEquals(antes, consulta(EXISTENCIAS));
	}
}
