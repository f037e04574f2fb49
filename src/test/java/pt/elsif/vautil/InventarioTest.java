/*
 * Exercises the inventory count flow: opening frmRecolhaInventario from the menu or directly,
 * counting by scanner or through the grid with A-Z product picking, reviewing, and sending counts
 * to a Servidor whose database sits in pasta. CONTADOS reads the device's counted rows as one
 * string that each test compares. conta writes a count straight through
 * MainMod.ActualizaRegistoInventario, as the grid would. seguinte captures the next activity
 * started for a result and builds it, and resposta and toca collect whichever toast or alert an
 * action ends in.
 */
package pt.elsif.vautil;

import static pt.elsif.vautil.EmpresaTeste.servidor;
import static pt.elsif.vautil.EmpresaTeste.consulta;
import static pt.elsif.vautil.Ecra.digitaValor;
import static pt.elsif.vautil.Ecra.botao;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.servidor.Servidor;

/** Inventory count (frmRecolhaInventario and the screens it opens), with the service stand-in in-process. */
@RunWith(RobolectricTestRunner.class)
public class InventarioTest {

	/** The counted rows of the device, as "product/lot@location=count:Inventariado". */
	private static final String CONTADOS = "Select Group_Concat(Codigo||'/'||Ref0||'@'||Localizacao||'='||Quantidade||':'||Inventariado, ' ') "
			+ "From (Select * From ProdutosInventario Where Inventariado<>0 Order By Codigo, Ref0, Localizacao)";

	private Servidor srv;
	private File pasta;
	private Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Ecra.concedePermissoes();
		pasta = Files.createTempDirectory("servidor").toFile();
		srv = Servidor.inicia(0, pasta);
		EmpresaTeste.criaEmpresa(srv.getPort());
		// m_nregistos_browse is static on MainMod and outlives each test, so it is emptied before
		// each one.
		MainMod.m_nregistos_browse.clear();
	}

	@After
	public void tearDown() {
		if (srv != null)
			srv.stop();
	}

	/** The main menu's inventory button for admin, past the password; the screen it opens, its locations loaded. */
	private frmRecolhaInventario doMenu(WMenu menu) {
		Intent it = EmpresaTeste.entraPeloMenu(menu, R.id.butRecolhaInventario, MainMod.FRMRECOLHAINVENTARIO);
		return carrega(Robolectric.buildActivity(frmRecolhaInventario.class, it).setup().visible().get());
	}

	/** The screen started with the intent WMenu builds for admin. */
	private frmRecolhaInventario abre() {
		Intent it = frmRecolhaInventario.GetBaseIntent(ctx, MainMod.GetUtilizadorFromLogin(ctx, "ADM"), "");
		return carrega(Robolectric.buildActivity(frmRecolhaInventario.class, it).setup().visible().get());
	}

	private frmRecolhaInventario carrega(frmRecolhaInventario inv) {
		Esel loc = inv.findViewById(R.id.frmrecolhainventario_eselLocalizacao);
		// Waits for the location selector to load and settle on 001, the location every test here
		// counts at.
		assertTrue(Ecra.espera(() -> loc.getCount() > 0 && loc.GetChave().equals("001"), 5000));
		return inv;
	}

	private <T extends Activity> T seguinte(Activity a, Class<T> k) {
		IntentForResult p = shadowOf(a).getNextStartedActivityForResult();
		// Fails unless the started activity is of the expected class.
		assertEquals(k.getName(), p.intent.getComponent().getClassName());
		T r = Robolectric.buildActivity(k, p.intent).setup().visible().get();
		// The condition is never true, so this just waits 300 ms for the new screen's start-up
		// work.
		Ecra.espera(() -> false, 300);
		return r;
	}

	/** The code typed (or read by a keyboard-wedge scanner) and Enter. */
	private void lanca(frmRecolhaInventarioScanner s, String codigo) {
		// Clearing toasts first lets resposta tell this read's toast apart from an earlier one.
		ShadowToast.reset();
		EditText txt = s.findViewById(R.id.frmrecolhasinventario_scanner_txtProduto);
		txt.setText(codigo);
		// Both the down and the up of Enter are sent, as a real key press would send them.
		txt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		txt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	/** The toast or the alert (not a progress dialog) an action ends in. */
	private String resposta() {
		// A toast is accepted as soon as it appears; otherwise the wait needs a non-progress alert
		// with text, for up to 20 seconds.
		assertTrue(Ecra.espera(() -> ShadowToast.getTextOfLatestToast() != null
				|| !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) && !EmpresaTeste.mensagem().isEmpty(), 20000));
		String r = ShadowToast.getTextOfLatestToast() != null ? ShadowToast.getTextOfLatestToast() : EmpresaTeste.mensagem();
		// The alert is closed so the next action starts with none open.
		EmpresaTeste.fechaAlerta();
		return r;
	}

	/** A button pressed; the toast or the alert it ends in. */
	private String toca(Activity a, int id) {
		ShadowToast.reset();
		a.findViewById(id).performClick();
		return resposta();
	}

	/** A count as the grid writes it (+/- and typed quantities). */
	private void conta(String produto, String localizacao, double quant) {
		Inventario inv = new Inventario();
		// The first row by Ref0 for that product and location is the one counted, so for a product
		// with lots it is the lowest lot.
		inv.NumRegisto = Integer.parseInt(consulta("Select NumRegisto From ProdutosInventario Where Codigo='" + produto + "' and Localizacao='"
				+ localizacao + "' Order By Ref0 Limit 1"));
		// Inventariado 1 marks the row counted, which CONTADOS shows as :1 until the row is sent.
		inv.Inventariado = 1;
		MainMod.ActualizaRegistoInventario(ctx, inv, quant, new Utilizador());
	}

	@Test
	public void contaPorCodigoNoLeitor() {
		WMenu menu = EmpresaTeste.importa("<@>001;<@>002;").get();
		frmRecolhaInventario inv = doMenu(menu);
		inv.findViewById(R.id.frmrecolhainventario_butScanner).performClick();
		frmRecolhaInventarioScanner s = seguinte(inv, frmRecolhaInventarioScanner.class);

		// One reference: each read adds the quantity
		lanca(s, "1001");
		assertEquals("Registo efectuado com sucesso!", resposta());
		// A second read of the same code adds again, giving 2 in the check below.
		lanca(s, "1001");
		assertEquals("Registo efectuado com sucesso!", resposta());

		// Two lots of 2001 at 001: the list, each row's count set on it
		lanca(s, "2001");
		ListView lvw = s.findViewById(R.id.frmrecolhasinventario_scanner_lvwReferencias);
		assertTrue(Ecra.espera(() -> lvw.getAdapter() != null && lvw.getAdapter().getCount() == 2, 5000));
		// Row 0 (lot L2401) gets 1 through +, and row 1 (lot L2405) has 5 typed in.
		lvw.getAdapter().getView(0, null, lvw).findViewById(R.id.frmrecolhasinventario_scanner_row_butMais).performClick();
		digitaValor(lvw.getAdapter().getView(1, null, lvw).findViewById(R.id.frmrecolhasinventario_scanner_row_evalQuantidade), "5");

		assertEquals("1001/@001=2.0:1 2001/L2401@001=1.0:1 2001/L2405@001=5.0:1", consulta(CONTADOS));

		// The review lists what is counted at the location
		shadowOf(inv).receiveResult(s.getIntent(), Activity.RESULT_CANCELED, null);
		inv.findViewById(R.id.frmrecolhainventario_butRever).performClick();
		frmBrowseLancamentos b = seguinte(inv, frmBrowseLancamentos.class);
		ListViewManager lista = b.findViewById(R.id.frmbrowselancamentos_lvwtabela);
		assertTrue(Ecra.espera(() -> lista._getRecordCount() > 0, 5000));
		String linhas = "";
		for (int i = 0; i < lista._getRecordCount(); i++)
			linhas += lista._getStringColumnValue(i, "Codigo") + " " + lista._getStringColumnValue(i, "Ref0") + " "
					+ lista._getStringColumnValue(i, "Quantidade") + ";";
		// The empty Ref0 of 1001 shows as two spaces between code and count.
		assertEquals("1001  2;2001 L2401 1;2001 L2405 5;", linhas);
	}

	@Test
	public void codigoInterno654321ContaSoOSeuLote() {
		EmpresaTeste.importa("<@>001;");
		DB_Empresa emp = new DB_Empresa(ctx, EmpresaTeste.FICHEIRO);
		emp.open();
		// Only lot L2405 gets this barcode, so reading it counts that lot alone and not 2001's
		// other lot.
		emp.ExecSQL("Update ProdutosInventario Set CodigoBarras='6543210000017' Where Codigo='2001' and Ref0='L2405'");
		emp.close();
		frmRecolhaInventario inv = abre();
		inv.findViewById(R.id.frmrecolhainventario_butScanner).performClick();
		frmRecolhaInventarioScanner s = seguinte(inv, frmRecolhaInventarioScanner.class);

		lanca(s, "6543210000017");
		assertEquals("Registo efectuado com sucesso!", resposta());
		assertEquals("2001/L2405@001=1.0:1", consulta(CONTADOS));
	}

	@Test
	public void grelhaEliminaAsRecolhasQueMostra() {
		EmpresaTeste.importa("<@>001;");
		conta("1001", "001", 3);
		frmRecolhaInventario inv = abre();
		inv.findViewById(R.id.frmrecolhainventario_butGrelha).performClick();
		frmLancaProdutos g = seguinte(inv, frmLancaProdutos.class);
		ListView lvw = g.findViewById(R.id.inventario_lvwProdutos);
		assertTrue(Ecra.espera(() -> g.findViewById(R.id.inventario_butSelProdutos).isEnabled(), 5000));

		// A-Z: C, then CH: the screwdriver, counted 2 in the grid
		g.findViewById(R.id.inventario_butSelProdutos).performClick();
		IntentForResult paz = shadowOf(g).getNextStartedActivityForResult();
		frmProdutosAZ az = Robolectric.buildActivity(frmProdutosAZ.class, paz.intent).setup().visible().get();
		botao(az, "C").performClick();
		IntentForResult paazz = shadowOf(az).getNextStartedActivityForResult();
		frmProdutosAAZZ aazz = Robolectric.buildActivity(frmProdutosAAZZ.class, paazz.intent).setup().visible().get();
		botao(aazz, "CH").performClick();
		// Results are handed back innermost first, AAZZ's to AZ and then AZ's to the grid, as the
		// activity stack would deliver them.
		shadowOf(az).receiveResult(paazz.intent, shadowOf(aazz).getResultCode(), shadowOf(aazz).getResultIntent());
		shadowOf(g).receiveResult(paz.intent, shadowOf(az).getResultCode(), shadowOf(az).getResultIntent());
		assertTrue(Ecra.espera(() -> lvw.getAdapter().getCount() == 1 && "1003".equals(((TextView) lvw.getAdapter().getView(0, null, lvw)
				.findViewById(R.id.invlista_txtcodigo)).getText().toString()), 5000));
		View linha = lvw.getAdapter().getView(0, null, lvw);
		// Two presses of + give 1003 a count of 2.
		linha.findViewById(R.id.invlista_butMais).performClick();
		linha.findViewById(R.id.invlista_butMais).performClick();
		assertEquals("1001/@001=3.0:1 1003/@001=2.0:1", consulta(CONTADOS));

		// Options menu: delete the counts on the grid, confirmed
		Menu menu = new RoboMenu(g);
		g.onCreateOptionsMenu(menu);
		MenuItem item = menu.getItem(0);
		assertEquals("Eliminar recolhas existentes na grelha", item.getTitle().toString());
		// The item opens a confirmation, and after fechaAlerta closes it the wait below sees the
		// deletion happen.
		g.onOptionsItemSelected(item);
		assertEquals("Confirma a eliminação das recolhas existentes na grelha?", EmpresaTeste.mensagem());
		EmpresaTeste.fechaAlerta();
		assertTrue(Ecra.espera(() -> "0".equals(consulta("Select Count(*) From ProdutosInventario Where Codigo='1003' and Inventariado<>0")), 5000));

		// The count for 1001, which the grid does not show, is kept.
		assertEquals("1001/@001=3.0:1", consulta(CONTADOS));
		// The quantity of 1003 is reset to 0, and the grid row shows 0 as well.
		assertEquals("1", consulta("Select Quantidade=0 From ProdutosInventario Where Codigo='1003' and Localizacao='001'"));
		assertEquals(0, ((Valor) lvw.getAdapter().getView(0, null, lvw).findViewById(R.id.invlista_evalQuantidade)).getValor(), 0);
	}

	@Test
	public void enviaAsContagensAoServico() throws Exception {
		WMenu menu = EmpresaTeste.importa("<@>001;<@>002;").get();
		frmRecolhaInventario inv = doMenu(menu);
		Esel util = menu.findViewById(R.id.eselUtilizadores);

		// Nothing counted: nothing is sent
		assertEquals("Não tem recolhas de inventário para enviar!", toca(inv, R.id.frmrecolhainventario_butEnviar));
		// No recebidos folder on the server side means nothing was sent.
		assertFalse(new File(pasta, "recebidos").exists());

		conta("1001", "001", 7);
		// A count of 0 is still a count and is sent like any other.
		conta("1002", "002", 0);
		shadowOf(menu).receiveResult(inv.getIntent(), Activity.RESULT_CANCELED, null);
		// Back on the menu with unsent counts, the user selector is disabled.
		assertFalse(util.isEnabled());

		// Back on the inventory screen: send
		assertEquals("Recolhas de inventário enviadas com sucesso!", toca(inv, R.id.frmrecolhainventario_butEnviar));

		// Server stock now equals the counts for the counted rows: 7 for 1001 at 001 and 0 for
		// 1002 at 002.
		assertEquals("1001@001=7.0 1001@002=35.0 1002@001=80.0 1002@002=0.0", servidor(pasta, "Select Group_Concat(Codigo||'@'||Localizacao||'='||Existencia, ' ') "
				+ "From (Select * From ProdutosInventario Where Codigo In ('1001','1002') And Localizacao In ('001','002') Order By Codigo, Localizacao)"));
		// Sent rows keep their count, now with Inventariado 2.
		assertEquals("1001/@001=7.0:2 1002/@002=0.0:2", consulta(CONTADOS));
		// The staging database's ProdutosInventario is empty after the send.
		DB_Transf tmp = new DB_Transf(ctx, MainMod.DB_EmpresaNameTempTransf);
		tmp.open();
		Cursor c = tmp.Database().rawQuery("Select Count(*) From ProdutosInventario", null);
		c.moveToFirst();
		assertEquals(0, c.getInt(0));
		c.close();
		tmp.close();

		shadowOf(menu).receiveResult(inv.getIntent(), Activity.RESULT_CANCELED, null);
		// With nothing left to send, the menu's user and seller selectors are enabled again.
		assertTrue(util.isEnabled());
		assertTrue(((Esel) menu.findViewById(R.id.eselVendedores)).isEnabled());
	}

	@Test
	public void servicoParadoNadaFicaEnviado() {
		EmpresaTeste.importa("<@>001;");
		conta("1001", "001", 7);
		frmRecolhaInventario inv = abre();
		// The service is stopped after the screen has opened and set to null so tearDown skips it.
		srv.stop();
		srv = null;
		// The send ends in an alert rather than a toast, and the count keeps Inventariado 1.
		assertFalse(toca(inv, R.id.frmrecolhainventario_butEnviar).isEmpty());
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals("1001/@001=7.0:1", consulta(CONTADOS));
	}
}
