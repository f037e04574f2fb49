/*
 * Robolectric tests of moving stock between two locations, driven as a user would drive the
 * transfers screen (frmTranfArmVend), its scanner, the product grid and the review list. Each test
 * gets a fresh local Servidor and a company pointing at it, then imports locations with
 * EmpresaTeste.importa before opening any screen. The helpers chain: transferencias builds the
 * screen and escolhe picks the locations, leitor opens the scanner from it, and lanca types a code
 * while resposta waits for the reply. Results are checked through toasts, alerts, labels and rows
 * in TransferenciasLocalizacao.
 */
package pt.elsif.vautil;

import static pt.elsif.vautil.EmpresaTeste.consulta;
import static pt.elsif.vautil.EmpresaTeste.executa;
import static pt.elsif.vautil.Ecra.digitaValor;
import static pt.elsif.vautil.Ecra.procura;
import static pt.elsif.vautil.Ecra.botao;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class TransferenciasTest {

	/**
	 * A new server per test, stopped in tearDown.
	 */
	private Servidor srv;
	/**
	 * The application context, used to build intents and to open the config database.
	 */
	private Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Ecra.concedePermissoes();
		srv = EmpresaTeste.iniciaServidor();
		EmpresaTeste.criaEmpresa(srv.getPort());
		// m_nregistos_browse is static, so without this the review lines of one test would carry
		// into the next; revisaoListaOsLancamentosDaVolta checks that it ends empty.
		MainMod.m_nregistos_browse.clear();
	}

	@After
	public void tearDown() {
		// Stopped even when the test fails, so no server thread outlives the test.
		srv.stop();
	}

	/** frmTranfArmVend started with the intent WMenu builds for admin, its lists loaded, the locations chosen. */
	private frmTranfArmVend transferencias(String ori, String dest) {
		Intent it = frmTranfArmVend.GetBaseIntent(ctx, MainMod.GetUtilizadorFromLogin(ctx, "ADM"), 1);
		return escolhe(Robolectric.buildActivity(frmTranfArmVend.class, it).setup().visible().get(), ori, dest);
	}

	/**
	 * The location lists load in the background, so a key set too early would find no entry.
	 */
	private frmTranfArmVend escolhe(frmTranfArmVend t, String ori, String dest) {
		Esel eOri = t.findViewById(R.id.frmtransfarmvend_eselLocOri), eDest = t.findViewById(R.id.frmtransfarmvend_eselLocDest);
		// Waits up to 20 s until the destination list holds its 4 entries and is enabled.
		assertTrue(Ecra.espera(() -> eDest.getCount() == 4 && eDest.isEnabled(), 20000));
		eOri.SetChave(ori);
		eDest.SetChave(dest);
		// A condition that is never true makes espera a plain 200 ms pause, which lets the
		// selection handlers run; its result is ignored.
		Ecra.espera(() -> false, 200);
		return t;
	}

	/** The scanner screen as the transfers screen's button opens it. */
	private frmTransArmVendScanner leitor(frmTranfArmVend t) {
		t.findViewById(R.id.frmtransfarmvend_butTransfArmVendScanner).performClick();
		// Robolectric records the start instead of running it, so the recorded intent is checked
		// for its request code and the scanner is built from it by hand.
		IntentForResult p = shadowOf(t).getNextStartedActivityForResult();
		assertEquals(MainMod.FRMTRANSFARMVENDSCANNER, p.requestCode);
		frmTransArmVendScanner s = Robolectric.buildActivity(frmTransArmVendScanner.class, p.intent).setup().visible().get();
		// A short pause so the scanner finishes loading before the first code is typed.
		Ecra.espera(() -> false, 300);
		return s;
	}

	/** The code typed (or read by a keyboard-wedge scanner) and Enter; waits for the toast or the alert. */
	private String lanca(frmTransArmVendScanner s, String codigo) {
		// Clears the last toast, so the wait below cannot be satisfied by a toast left from an
		// earlier entry.
		ShadowToast.reset();
		EditText txt = s.findViewById(R.id.frmtranfarmvend_scanner_txtProduto);
		txt.setText(codigo);
		// Enter is sent as a down and an up event, as a keyboard-wedge scanner sends it.
		txt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		txt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		return resposta();
	}

	/** The toast or the alert (not a progress dialog) the entry ends in. */
	private String resposta() {
		// Because && binds tighter than ||, this waits up to 10 s for either a toast, or an alert
		// that is not a progress dialog and already has a message.
		assertTrue(Ecra.espera(() -> ShadowToast.getTextOfLatestToast() != null
				|| !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) && !EmpresaTeste.mensagem().isEmpty(), 10000));
		// A toast takes precedence over an alert message.
		String r = ShadowToast.getTextOfLatestToast() != null ? ShadowToast.getTextOfLatestToast() : EmpresaTeste.mensagem();
		// Closing the alert leaves the screen ready for the next entry.
		EmpresaTeste.fechaAlerta();
		return r;
	}

	@Test
	public void lancaPorCodigoNoLeitor() {
		WMenu menu = EmpresaTeste.importa("<@>001;<@>002;").get();
		// Marks product 1004 as not moving stock, which is what makes its entry answer "Produto
		// Bloqueado !" below.
		executa("Update Produtos Set Movimenta=0 Where Codigo='1004'");
		// Takes the intent the menu's own transfers button starts, instead of building it directly
		// as transferencias does.
		Intent it = EmpresaTeste.entraPeloMenu(menu, R.id.butTransfArmComVend, MainMod.FRMTRANSFARMVEND);

		frmTranfArmVend t = Robolectric.buildActivity(frmTranfArmVend.class, it).setup().visible().get();
		escolhe(t, "001", "001");
		// With origin and destination both 001, the scanner button only shows a toast and opens
		// nothing.
		t.findViewById(R.id.frmtransfarmvend_butTransfArmVendScanner).performClick();
		assertEquals("A Localização Origem não pode ser igual a de Destino!", ShadowToast.getTextOfLatestToast());
		escolhe(t, "001", "002");
		frmTransArmVendScanner s = leitor(t);

		// Pressed before the first entry; the final query expects 1001 at 2.0 from this single
		// entry.
		s.findViewById(R.id.frmtranfarmvend_scanner_butMais).performClick();
		assertEquals("Registo efectuado com sucesso!", lanca(s, "1001"));
		// A quantity of 30 is more than the stock of 1003, so that entry is refused.
		digitaValor(s.findViewById(R.id.frmtranfarmvend_scanner_evalQuantidade), "30");
		String r = lanca(s, "1003");
		assertTrue(r, r.startsWith("Não pode lançar mais do que o stock existente"));
		digitaValor(s.findViewById(R.id.frmtranfarmvend_scanner_evalQuantidade), "1");
		assertEquals("Produto Bloqueado !", lanca(s, "1004"));

		// Reset so that resposta waits for the toast of the search, not for the one left by 1004.
		ShadowToast.reset();
		s.findViewById(R.id.frmtranfarmvend_scanner_PesqProDesc).performClick();
		Dialog pesq = ShadowDialog.getLatestDialog();
		((EditText) pesq.findViewById(R.id.cpesqdescricao_txtPesq)).setText("Sumo");
		pesq.findViewById(R.id.cpesqdescricao_butPesquisar).performClick();
		ListView lvw = procura(pesq.findViewById(R.id.cpesqdescricao_lvwtabela), ListView.class);
		// The search for "Sumo" must return exactly one row before it is clicked.
		assertTrue(Ecra.espera(() -> lvw.getAdapter().getCount() == 1, 5000));
		lvw.performItemClick(lvw.getAdapter().getView(0, null, lvw), 0, 0);
		assertEquals("Registo efectuado com sucesso!", resposta());

		// Only the accepted entries are stored, so refused 1003 and blocked 1004 leave no rows;
		// ordering by Produto fixes the Group_Concat order.
		assertEquals("1001:2.0,2002:1.0", consulta("Select Group_Concat(Produto||':'||Quantidade) From (Select * From TransferenciasLocalizacao "
				+ "Where TipoOpcao=1 and LocalizacaoOri='001' and LocalizacaoDest='002' Order By Produto)"));
		// Returning from the scanner with RESULT_CANCELED makes the screen recount its pending
		// work; the two lines count as one transfer.
		shadowOf(t).receiveResult(s.getIntent(), Activity.RESULT_CANCELED, null);
		TextView enviar = t.findViewById(R.id.frmtransfarmvend_txtbutEnviaTransferenciasLabel);
		assertTrue(Ecra.espera(() -> enviar.getText().toString().equals("Tem 1 transferências para enviar!"), 5000));
	}

	@Test
	public void codigoInterno654321LancaSoOSeuLote() {
		EmpresaTeste.importa("<@>001;<@>002;");
		// Gives lot L2405 of product 2001 its own barcode, so a scan of that code must record that
		// lot alone.
		executa("Update ProdutosInventario Set CodigoBarras='6543210000017' Where Codigo='2001' and Ref0='L2405'");
		frmTransArmVendScanner s = leitor(transferencias("001", "002"));
		assertEquals("Registo efectuado com sucesso!", lanca(s, "6543210000017"));
		// A single row, carrying the lot in Ref0, and quantity 1.
		assertEquals("2001/L2405:1.0", consulta("Select Group_Concat(Produto||'/'||Ref0||':'||Quantidade) From TransferenciasLocalizacao"));
	}

	@Test
	public void vendedorSemLocalizacaoEscolheODestino() {
		EmpresaTeste.importa("<@>001;");
		// Removes the location of seller V01, whose user U01 then opens the screen.
		executa("Update ConfiguraExportVendedores Set Localizacao=Null Where Vendedor='V01'");
		Intent it = frmTranfArmVend.GetBaseIntent(ctx, MainMod.GetUtilizadorFromLogin(ctx, "U01"), 1);
		// escolhe still succeeds, so the destination list ends up enabled even though the seller
		// has no location.
		escolhe(Robolectric.buildActivity(frmTranfArmVend.class, it).setup().visible().get(), "001", "002");
		// The seller check (the last progress dialog) has ended, the destination free
		assertTrue(Ecra.espera(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
	}

	@Test
	public void grelhaMaisMenosAteAExistencia() {
		EmpresaTeste.importa("<@>001;<@>002;");
		// From 002 to 001, since the stock being checked is in 002.
		frmTranfArmVend t = transferencias("002", "001");
		t.findViewById(R.id.frmtransfarmvend_butTransfArmVendPesqPro).performClick();
		frmLancaProdutos g = Robolectric.buildActivity(frmLancaProdutos.class, shadowOf(t).getNextStartedActivityForResult().intent).setup().visible().get();
		ListView lvw = g.findViewById(R.id.inventario_lvwProdutos);
		// The filters button is enabled only once the grid has loaded.
		assertTrue(Ecra.espera(() -> g.findViewById(R.id.inventario_butFiltros).isEnabled(), 5000));

		// Filters: the group Ferragens
		g.findViewById(R.id.inventario_butFiltros).performClick();
		IntentForResult pf = shadowOf(g).getNextStartedActivityForResult();
		frmProdutosFiltros f = Robolectric.buildActivity(frmProdutosFiltros.class, pf.intent).setup().visible().get();
		Esel grupo = f.findViewById(R.id.invsel_eselGrupo);
		assertTrue(Ecra.espera(() -> grupo.getCount() == 3, 5000));
		grupo.SetChave("G01");
		f.findViewById(R.id.invsel_butSeleccionar).performClick();
		// Robolectric does not deliver results between activities, so the filter result is handed
		// to the grid by hand.
		shadowOf(g).receiveResult(pf.intent, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());

		// A-Z opens by itself with the filters: the letter B, then BE
		IntentForResult paz = shadowOf(g).getNextStartedActivityForResult();
		frmProdutosAZ az = Robolectric.buildActivity(frmProdutosAZ.class, paz.intent).setup().visible().get();
		botao(az, "B").performClick();
		IntentForResult paazz = shadowOf(az).getNextStartedActivityForResult();
		frmProdutosAAZZ aazz = Robolectric.buildActivity(frmProdutosAAZZ.class, paazz.intent).setup().visible().get();
		botao(aazz, "BE").performClick();
		// Results travel back innermost first, from frmProdutosAAZZ to frmProdutosAZ and then to
		// the grid.
		shadowOf(az).receiveResult(paazz.intent, shadowOf(aazz).getResultCode(), shadowOf(aazz).getResultIntent());
		shadowOf(g).receiveResult(paz.intent, shadowOf(az).getResultCode(), shadowOf(az).getResultIntent());
		// Group G01 narrowed to "BE" leaves a single product.
		assertTrue(Ecra.espera(() -> lvw.getAdapter() != null && lvw.getAdapter().getCount() == 1, 5000));

		// Berbequim 500 W: 4 in 002
		View linha = lvw.getAdapter().getView(0, null, lvw);
		assertEquals("1004", ((TextView) linha.findViewById(R.id.invlista_txtcodigo)).getText().toString());
		// Five presses against a stock of 4 give quantity 4, so the fifth press is refused.
		for (int i = 0; i < 5; i++)
			linha.findViewById(R.id.invlista_butMais).performClick();
		assertEquals("4", consulta("Select Quantidade From TransferenciasLocalizacao Where Produto='1004' and LocalizacaoOri='002' and LocalizacaoDest='001'"));
		// With all 4 units moved, the existence shown drops to 0, formatted with
		// Config_CasaDecQuant decimals.
		assertEquals(Funcoes.FDNum(0, MainMod.Config_CasaDecQuant), ((TextView) linha.findViewById(R.id.invlista_lblExistencia)).getText().toString());
		// One minus press gives back a unit: quantity 3 and existence 1.
		linha.findViewById(R.id.invlista_butMenos).performClick();
		assertEquals("3", consulta("Select Quantidade From TransferenciasLocalizacao Where Produto='1004'"));
		assertEquals(Funcoes.FDNum(1, MainMod.Config_CasaDecQuant), ((TextView) linha.findViewById(R.id.invlista_lblExistencia)).getText().toString());
	}

	@Test
	public void limiteDeQuatroTaxasDeIva() {
		EmpresaTeste.importa("<@>001;<@>002;");
		// Seeds four lines with the VAT codes 1, 2, 4 and 5, reaching the limit before any scan.
		for (String iva : new String[] { "1", "2", "4", "5" })
			executa("Insert Into TransferenciasLocalizacao (TipoOpcao, Produto, IvaTabVenda, LocalizacaoOri, LocalizacaoDest, Quantidade) "
					+ "Values (1, 'X" + iva + "', '" + iva + "', '001', '002', 1)");
		frmTransArmVendScanner s = leitor(transferencias("001", "002"));

		// 1001 is refused at the limit, while the assertions expect 2003 to pass, which means its
		// rate is one of the four already present.
		assertTrue(lanca(s, "1001").startsWith("Chegou ao limite de 4 ivas diferentes"));
		assertEquals("Registo efectuado com sucesso!", lanca(s, "2003"));
		// Not Like 'X%' leaves out the seeded rows.
		assertEquals("2003", consulta("Select Group_Concat(Produto) From TransferenciasLocalizacao Where Produto Not Like 'X%'"));
	}

	@Test
	public void revisaoListaOsLancamentosDaVolta() {
		DB_Config cfg = new DB_Config(ctx, MainMod.DB_ConfigName);
		cfg.open();
		// VerLancaRapidoVoltar=1 makes the review open by itself on returning from the scanner; it
		// is set in the config before the import.
		cfg.Database().execSQL("Update Configura Set VerLancaRapidoVoltar=1");
		cfg.close();
		EmpresaTeste.importa("<@>001;<@>002;");

		frmTranfArmVend t = transferencias("001", "002");
		frmTransArmVendScanner s = leitor(t);
		lanca(s, "1001");
		// Finishing the review goes back, which clears the static list of review lines.
		revisao(t, s).get().finish();
		assertTrue(MainMod.m_nregistos_browse.isEmpty());

		s = leitor(t);
		lanca(s, "1001");
		lanca(s, "2003");
		ActivityController<frmBrowseLancamentos> b = revisao(t, s);
		// Recreating the activity, as a rotation does, builds a new one whose list must load the
		// same two lines again.
		b.recreate(); // turned: the same lines again
		assertTrue(Ecra.espera(() -> lista(b)._getRecordCount() > 0, 5000));
		ListViewManager lista = lista(b);
		assertEquals(2, lista._getRecordCount());
		// 1001 was already on the transfer from the first round, so it shows as Alt. with quantity
		// 2, while 2003 is new and shows as Ins. with quantity 1.
		assertEquals("Alt. 1001 Parafuso inox M6x20 (cx 100) 2", linha(lista, 0));
		assertEquals("Ins. 2003 Atum em azeite 120 g 1", linha(lista, 1));
	}

	/** Back from the scanner: the review opens by itself and shows the lines (its back forgets them). */
	private ActivityController<frmBrowseLancamentos> revisao(frmTranfArmVend t, frmTransArmVendScanner s) {
		shadowOf(t).receiveResult(s.getIntent(), Activity.RESULT_CANCELED, null);
		IntentForResult p = shadowOf(t).getNextStartedActivityForResult();
		// Checks that the activity started on return is the review.
		assertEquals(MainMod.FRMBROWSELANCAMENTOS, p.requestCode);
		ActivityController<frmBrowseLancamentos> b = Robolectric.buildActivity(frmBrowseLancamentos.class, p.intent).setup().visible();
		assertTrue(Ecra.espera(() -> lista(b)._getRecordCount() > 0, 5000));
		return b;
	}

	private static ListViewManager lista(ActivityController<frmBrowseLancamentos> b) {
		// The table view of the review is a ListViewManager.
		return b.get().findViewById(R.id.frmbrowselancamentos_lvwtabela);
	}

	/** Where "." groups and "," marks decimals: a value focused and left, or typed with the keyboard's ".", keeps its size. */
	@Test
	public void valorNumLocalComVirgulaDecimal() {
		Locale antes = Locale.getDefault();
		// The default locale belongs to the whole JVM, so it is put back in finally even when an
		// assertion fails.
		Locale.setDefault(Locale.GERMANY);
		try {
			Activity a = Robolectric.buildActivity(Activity.class).setup().visible().get();
			LinearLayout l = new LinearLayout(a);
			Valor v = new Valor(a);
			EditText outro = new EditText(a);
			l.addView(v);
			l.addView(outro);
			a.setContentView(l);
			v.setNumDec(2);
			v.setValor(1234.5);
			v.requestFocus();
			// Moving focus away formats the value: 1234.5 with 2 decimals in German style becomes
			// "1.234,50".
			outro.requestFocus();
			assertEquals("1.234,50", v.getText().toString());
			v.requestFocus();
			// A "." typed from the keyboard is read as the decimal mark, so the value reads 2.5
			// and not 25.
			v.setText("2.5");
			outro.requestFocus();
			assertEquals(2.5, v.getValor(), 0);
		} finally {
			Locale.setDefault(antes);
		}
	}

	private static String linha(ListViewManager l, int i) {
		// Each column gets a leading space and trim removes the first one, giving "Modo Produto
		// DescProduto Quantidade".
		String r = "";
		for (String col : new String[] { "Modo", "Produto", "DescProduto", "Quantidade" })
			r += " " + l._getStringColumnValue(i, col);
		return r.trim();
	}
}
