/*
 * Tests the company import driven from WMenu: choosing locations in the import dialog, refusing an
 * import while supplier documents are unsent, and reporting a network failure at each step of the
 * copy. setUp only creates the company on a Servidor, so the menu starts unregistered.
 * abreLocalizacoes runs the menu's location-fetching task directly to reach the dialog. redeFalha
 * places an HttpServer between the app and the server that forwards requests and answers 503 to
 * chosen ones, and tearDown stops both.
 */
package pt.elsif.vautil;

import static pt.elsif.vautil.EmpresaTeste.consulta;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import stub.servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ImportacaoTest {

	private Servidor srv;
	/**
	 * Created only by redeFalha and null otherwise, hence tearDown's check.
	 */
	private HttpServer rede;
	private Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Ecra.concedePermissoes();
		srv = EmpresaTeste.iniciaServidor();
		EmpresaTeste.criaEmpresa(srv.getPort());
	}

	@After
	public void tearDown() {
		srv.stop();
		if (rede != null)
			rede.stop(0);
	}

	/** The app's calls go through a network that answers 503 to every request the pattern finds and passes the rest to the stand-in. */
	private void redeFalha(String marca) throws Exception {
		// Each call replaces the previous proxy, since the failure test calls this once per
		// pattern.
		if (rede != null)
			rede.stop(0);
		// Port 0 on loopback lets the system pick a free port, which is read back below for the
		// service address.
		rede = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		rede.createContext("/", ex -> {
			byte[] pedido = ex.getRequestBody().readAllBytes(), r = new byte[0];
			// The pattern is matched against the whole body, and (?s) lets it span lines; a match
			// leaves r empty, so the request is never forwarded.
			if (!new String(pedido, "UTF-8").matches("(?s).*" + marca + ".*")) {
				HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + srv.getPort() + "/").openConnection();
				c.setDoOutput(true);
				// The SOAPAction header is copied so the server receives the same call the app
				// made.
				c.setRequestProperty("SOAPAction", ex.getRequestHeaders().getFirst("SOAPAction"));
				c.getOutputStream().write(pedido);
				r = c.getInputStream().readAllBytes();
			}
			// An empty answer becomes 503 with no body (length -1), and a forwarded answer becomes
			// 200 with its bytes, so an empty reply from the server also turns into 503.
			ex.sendResponseHeaders(r.length > 0 ? 200 : 503, r.length > 0 ? r.length : -1);
			ex.getResponseBody().write(r);
			ex.close();
		});
		rede.start();
		// Points the app's service calls at the proxy for the rest of the test.
		MainMod.WS_VAUtilService_ServerAddress = "http://127.0.0.1:" + rede.getAddress().getPort() + "/AndroidImportService";
	}

	/** The menu as the licence check's success leaves it: the locations fetched and their dialog open. */
	private ListView abreLocalizacoes(WMenu menu) throws Exception {
		EmpresaTeste.fechaAlerta();
		// The inner task class is reached by name and reflection, with the enclosing WMenu as its
		// constructor argument.
		Constructor<?> k = Class.forName("pt.elsif.vautil.WMenu$GetData_OL_Localizacoes").getDeclaredConstructor(WMenu.class);
		k.setAccessible(true);
		@SuppressWarnings("unchecked")
		AsyncTask<Void, ?, ?> t = (AsyncTask<Void, ?, ?>) k.newInstance(menu);
		t.execute();
		// Waits until the latest dialog is the one holding the locations list.
		assertTrue(Ecra.espera(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.frmwmenu_importaarm_lvwLocalizacoes) != null, 10000));
		return ShadowDialog.getLatestDialog().findViewById(R.id.frmwmenu_importaarm_lvwLocalizacoes);
	}

	@Test
	public void importaAsLocalizacoesEscolhidas() throws Exception {
		WMenu menu = Robolectric.buildActivity(WMenu.class).setup().visible().get();
		// The menu first reports the device as not registered, and abreLocalizacoes closes that
		// alert.
		assertTrue(Ecra.espera(() -> EmpresaTeste.mensagem().contains("não registado"), 10000));
		ListView lvw = abreLocalizacoes(menu);
		// The server offers four locations; positions 0 and 2 are picked, and the final check
		// finds 001 and 003 in the stock table.
		assertEquals(4, lvw.getAdapter().getCount());
		for (int pos : new int[] { 0, 2 })
			lvw.performItemClick(lvw.getAdapter().getView(pos, null, lvw), pos, pos);
		ShadowDialog.getLatestDialog().findViewById(R.id.frmwmenu_importaarm_butImportar).performClick();

		assertTrue(Ecra.espera(() -> EmpresaTeste.mensagem().contains("Importação Terminada!"), 30000));
		EmpresaTeste.fechaAlerta();
		Esel util = menu.findViewById(R.id.eselUtilizadores);
		assertTrue(Ecra.espera(() -> util.getCount() > 1, 10000));
		assertEquals(consulta("Select NomeEmpresa From ParamGeral"), ((TextView) menu.findViewById(R.id.txtEmpresa)).getText().toString());
		// After the import, the user selector starts with [Log Off] and the seller selector with
		// Não definido.
		assertEquals("[Log Off]", util.getItemAtPosition(0));
		assertEquals("Não definido", ((Esel) menu.findViewById(R.id.eselVendedores)).getItemAtPosition(0));
		assertEquals("001,003", consulta("Select Group_Concat(Localizacao) From (Select Distinct Localizacao From ProdutosInventario Order By 1)"));
	}

	@Test
	public void semLocalizacaoNaoImporta() throws Exception {
		WMenu menu = Robolectric.buildActivity(WMenu.class).setup().visible().get();
		// The wait's result is not asserted; it only gives the first message time to show.
		Ecra.espera(() -> !EmpresaTeste.mensagem().isEmpty(), 10000);
		abreLocalizacoes(menu);
		Dialog dlg = ShadowDialog.getLatestDialog();
		dlg.findViewById(R.id.frmwmenu_importaarm_butImportar).performClick();
		assertTrue(Ecra.espera(() -> EmpresaTeste.mensagem().equals("Não Selecionou nenhuma localização!"), 5000));
		// No ParamGeral table exists, so nothing of the company was imported.
		assertEquals("0", consulta("Select Count(*) From sqlite_master Where name='ParamGeral'"));
	}

	@Test
	public void recusaComDocumentosPorEnviar() {
		WMenu menu = EmpresaTeste.importa("<@>001;").get();
		DB_Empresa emp = new DB_Empresa(ctx, EmpresaTeste.FICHEIRO);
		emp.open();
		// An unsent supplier document (Enviado 0) is what makes the next import be refused.
		emp.ExecSQL("Insert Into DocFor (Tipo, Fornecedor, Produto, Localizacao, Quantidade, Enviado) Values ('CF', 'F1', 'P1', '001', 2, 0)");
		emp.close();
		// The inner ImportaDados task is started on the menu directly with the location string,
		// without the dialog.
		menu.new ImportaDados().execute("<@>001;<@>002;");
		assertTrue(Ecra.espera(() -> EmpresaTeste.mensagem().contains("fornecedores efectuados e ainda por enviar"), 5000));
		assertEquals("1", consulta("Select Count(*) From DocFor"));
		// Only 001 is still present, so the refused import did not add 002.
		assertEquals("001", consulta("Select Group_Concat(Distinct Localizacao) From ProdutosInventario"));
	}

	/** The size asked, the company's parts or the staging file's parts lost on the way: the import ends in an error, not "Terminada". */
	@Test
	public void falhaDeRedeNaCopiaNaoDaImportacaoPorTerminada() throws Exception {
		WMenu menu = Robolectric.buildActivity(WMenu.class).setup().visible().get();
		Ecra.espera(() -> EmpresaTeste.mensagem().contains("não registado"), 10000);
		// Each pattern fails a different request: the size query, a company chunk, or any request
		// naming the staging file.
		for (String marca : new String[] { "GetFileSize", "GetFileChunk_New.*>Empresa", "WUtilTempTransf" }) {
			EmpresaTeste.fechaAlerta();
			redeFalha(marca);
			menu.new ImportaDados().execute("<@>001;");
			// Waits until the progress dialog is gone and a message is showing, and then requires
			// HTTP 503 in that message.
			assertTrue(Ecra.espera(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
					&& !EmpresaTeste.mensagem().isEmpty(), 30000));
			assertTrue(marca + ": " + EmpresaTeste.mensagem(), EmpresaTeste.mensagem().contains("HTTP 503"));
		}
	}

	/** LocalDBToSrv off the UI thread, as its comment allows, for a file that is not there: false, not a crash. */
	@Test
	public void enviaBaseDeDadosInexistenteDevolveFalso() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		Boolean[] r = new Boolean[1];
		// Runs on a plain thread rather than the UI thread, and the result is passed out through
		// the array.
		Thread t = new Thread(() -> r[0] = new ServiceConnect(act, act, "").LocalDBToSrv("127.0.0.1", "Empresa", "sa", "", "Nenhuma.db"));
		t.start();
		t.join();
		assertEquals(Boolean.FALSE, r[0]);
	}
}
