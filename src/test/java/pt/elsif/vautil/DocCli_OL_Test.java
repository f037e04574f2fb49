/*
 * Covers online customer documents, whose lines are written to the service's database instead of
 * locally. setUp starts the service on a free port with its own folder, imports the company, and
 * picks user U02 and seller V02 on the menu. bloqueia runs the menu's user-lock task by
 * reflection, and documentoAberto drains the menu's for-result starts looking for the document
 * screen. abreLinhas goes through type, customer search and "Lançar" to reach the lines screen.
 * Results are read with EmpresaTeste.servidor from the database in pasta, mostly through the
 * LINHAS join of document headers and lines.
 */
package pt.elsif.vautil;

import static pt.elsif.vautil.EmpresaTeste.servidor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.servidor.Servidor;

/**
 * Online customer documents with the service stand-in in-process, begun behind the menu's licence
 * check: at the user lock (WMenu's AUtil_OL_LockUser) or at frmRecolha_OL_DocCli.
 */
@RunWith(RobolectricTestRunner.class)
public class DocCli_OL_Test {

	/**
	 * Each line reads
	 * Tipo|Cliente|Utilizador|Vendedor|Produto|Localizacao|Quantidade|Preco|PVP|Desconto1, and
	 * lines are joined by " ; "; with no lines the aggregate is null, which the refusal tests
	 * assert.
	 */
	private static final String LINHAS = "Select Group_Concat(d.Tipo||'|'||d.Cliente||'|'||d.Utilizador||'|'||d.Vendedor||'|'||l.Produto||'|'"
			+ "||l.Localizacao||'|'||l.Quantidade||'|'||l.Preco||'|'||l.PVP||'|'||l.Desconto1, ' ; ') From DocCliOnlineLinhas l"
			+ " Join DocCliOnline d On d.NumDoc=l.NumDoc";

	private Servidor srv;
	/**
	 * The service's folder, where servidor reads its database.
	 */
	private File pasta;
	private Context ctx = RuntimeEnvironment.getApplication();
	private WMenu menu;

	@Before
	public void setUp() throws Exception {
		Ecra.concedePermissoes();
		pasta = Files.createTempDirectory("servidor").toFile();
		// Port 0 leaves the choice to the service; getPort gives the port taken, and the company
		// is set to it.
		srv = Servidor.inicia(0, pasta);
		EmpresaTeste.criaEmpresa(srv.getPort());
		menu = EmpresaTeste.importa("<@>001;<@>002;").get();
		((Esel) menu.findViewById(R.id.eselUtilizadores)).setSelection(3); // maria: U02, price level 2
		((Esel) menu.findViewById(R.id.eselVendedores)).SetChave("V02");
		// Waits for the menu to store the user and seller in MainMod; the outcome of the wait is
		// not asserted.
		Ecra.espera(() -> "U02".equals(MainMod.Utilizador) && "V02".equals(MainMod.Vendedor), 5000);
	}

	@After
	public void tearDown() {
		// srv is null if setUp failed before starting it.
		if (srv != null)
			srv.stop();
	}

	/** What the online button does once the licence check passes. */
	@SuppressWarnings("unchecked")
	private void bloqueia() throws Exception {
		// The task class is private and nested in WMenu, so its constructor is reached by
		// reflection; as an inner class it takes the menu as its first parameter.
		Constructor<?> k = Class.forName("pt.elsif.vautil.WMenu$AUtil_OL_LockUser").getDeclaredConstructor(WMenu.class, String.class);
		k.setAccessible(true);
		((AsyncTask<Void, ?, ?>) k.newInstance(menu, "F")).execute();
	}

	/** The document screen the menu opened (other requests, such as Bluetooth's, are passed over), or null. */
	private IntentForResult documentoAberto(long ms) {
		// One slot, filled from the lambda.
		IntentForResult[] doc = { null };
		Ecra.espera(() -> {
			// Drains every queued for-result start and keeps only one for frmRecolha_OL_DocCli,
			// dropping other requests. The wait's outcome is not asserted, so a timeout returns
			// null.
			for (IntentForResult i; (i = shadowOf(menu).getNextStartedActivityForResult()) != null;)
				if (i.intent.getComponent() != null && i.intent.getComponent().getClassName().equals(frmRecolha_OL_DocCli.class.getName()))
					doc[0] = i;
			return doc[0] != null;
		}, ms);
		return doc[0];
	}

	/** The document screen for customer C0001 and type FAC, and its lines screen opened from it. */
	private frmRecolha_OL_DocCli_Ins abreLinhas() {
		// U02 and V02 are the user and seller chosen in setUp.
		Intent it = frmRecolha_OL_DocCli.GetBaseIntent(ctx, MainMod.GetUtilizadorFromLogin(ctx, "U02"), "V02");
		frmRecolha_OL_DocCli doc = Robolectric.buildActivity(frmRecolha_OL_DocCli.class, it).setup().visible().get();
		Esel tipo = doc.findViewById(R.id.frmRecolha_OL_DocCli_eselTipoMov);
		// Three types must be loaded before FAC can be chosen.
		assertTrue(Ecra.espera(() -> tipo.getCount() == 3, 5000));
		tipo.SetChave("FAC");
		Button cliente = doc.findViewById(R.id.frmRecolha_OL_DocCli_butCliente);
		cliente.performClick();

		// The customer button started frmPesquisa_OL for a result; it is built by hand below.
		IntentForResult pedido = shadowOf(doc).getNextStartedActivityForResult();
		frmPesquisa_OL pesq = Robolectric.buildActivity(frmPesquisa_OL.class, pedido.intent).setup().visible().get();
		ListView lvw = pesq.findViewById(R.id.frmPesquisa_OL_lvwRegistos);
		// Both counts are needed, because performItemClick takes child view 0, which must already
		// be laid out.
		assertTrue(Ecra.espera(() -> lvw.getAdapter().getCount() == 3 && lvw.getChildCount() == 3, 10000));
		lvw.performItemClick(lvw.getChildAt(0), 0, 0); // ordered by name: Café Central, Lda
		// The search's own result code and intent are handed back, as Android would hand them.
		shadowOf(doc).receiveResult(pedido.intent, shadowOf(pesq).getResultCode(), shadowOf(pesq).getResultIntent());
		assertEquals("C0001 - Café Central, Lda", cliente.getText().toString());

		// Lançar starts the lines screen with a plain start, not one for a result.
		doc.findViewById(R.id.frmRecolha_OL_DocCli_butLancar).performClick();
		frmRecolha_OL_DocCli_Ins ins = Robolectric.buildActivity(frmRecolha_OL_DocCli_Ins.class,
				shadowOf(doc).getNextStartedActivity()).setup().visible().get();
		// Four price levels in eselPrecos mark the lines screen as ready.
		assertTrue(Ecra.espera(() -> ins.eselPrecos.getCount() == 4, 10000));
		return ins;
	}

	/** Types the product and asks the service for it, as Enter on the field does. */
	private void produto(frmRecolha_OL_DocCli_Ins ins, String codigo) {
		((EditText) ins.findViewById(R.id.frmRecolha_ol_Adicionar_txtProduto)).setText(codigo);
		// The description is read right after the click, and the wait needs a different, non-empty
		// one plus an enabled save, so a description left over from an earlier product cannot end
		// it.
		ins.findViewById(R.id.frmRecolha_ol_Adicionar_butVerProduto).performClick();
		TextView desc = ins.findViewById(R.id.frmRecolha_ol_Adicionar_txtDescricaoProduto);
		String antes = desc.getText().toString();
		assertTrue(Ecra.espera(() -> desc.getText().length() > 0 && !desc.getText().toString().equals(antes) && ins.butGravar.isEnabled(), 10000));
	}

	@Test
	public void bloqueiaRecusaOutroBloqueioEDesbloqueiaASaida() throws Exception {
		// First lock: the menu opens the document screen and the service records U02.
		bloqueia();
		IntentForResult doc = documentoAberto(10000);
		assertNotNull(doc);
		assertEquals("U02", servidor(pasta, "Select Group_Concat(Utilizador) From UtilizadoresOnline"));

		// A second lock of the same user is refused while the first one holds.
		bloqueia();
		// (its "Verificando Utilizador" ProgressDialog is an AlertDialog too)
		assertTrue(Ecra.espera(() -> EmpresaTeste.mensagem().contains("em uso"), 10000));
		assertEquals("O utilizador U02 já está em uso noutro equipamento!", EmpresaTeste.mensagem());
		EmpresaTeste.fechaAlerta();
		// With 0 ms, only what is already queued is checked, and no document screen may be there.
		assertNull(documentoAberto(0));

		// Leaving the document screen brings the menu back, which unlocks the user
		frmRecolha_OL_DocCli ecra = Robolectric.buildActivity(frmRecolha_OL_DocCli.class, doc.intent).setup().get();
		// Back finishes the screen; the menu is then given its result by hand.
		ecra.onBackPressed();
		assertTrue(ecra.isFinishing());
		shadowOf(menu).receiveResult(doc.intent, Activity.RESULT_CANCELED, null);
		assertTrue(Ecra.espera(() -> {
			// servidor throws checked exceptions, which the lambda has to wrap.
			try {
				return servidor(pasta, "Select Count(*) From UtilizadoresOnline").equals("0");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, 10000));
	}

	@Test
	public void linhasGravadasNoServidorComDescontoENivelDePreco() throws Exception {
		frmRecolha_OL_DocCli_Ins ins = abreLinhas();

		produto(ins, "1001");
		assertEquals(4.20, ins.evalPreco.getValor(), 0.001); // the user's level, PV2
		// A 5% discount, within the user's 10% limit, stored as Desconto1 5.0.
		ins.evalD1.setValor(5);
		ins.butGravar.performClick();
		// The description clears once the line is saved and the form is reset for the next
		// product.
		assertTrue(Ecra.espera(() -> ins.lblDescProduto.getText().length() == 0, 10000));

		produto(ins, "1003");
		ins.eselPrecos.setSelection(2); // PV3
		// Level 3 prices 1003 at 6.20.
		assertTrue(Ecra.espera(() -> ins.evalPreco.getValor() == 6.20, 5000));
		ins.butGravar.performClick();
		assertTrue(Ecra.espera(() -> ins.lblDescProduto.getText().length() == 0, 10000));

		// PVP holds the price level used, 2 and then 3, and only 1001 carries the 5% discount.
		assertEquals("FAC|C0001|U02|V02|1001|001|1.0|4.2|2|5.0 ; FAC|C0001|U02|V02|1003|001|1.0|6.2|3|0.0", servidor(pasta, LINHAS));
	}

	@Test
	public void produtoComComposicaoLancaOsComponentesEscolhidos() throws Exception {
		frmRecolha_OL_DocCli_Ins ins = abreLinhas();
		produto(ins, "5001"); // kit: 1 x 1001 and 2 x 1002 a kit
		// Two kits, so the quantity of each component is doubled.
		ins.evalQuantidade.setValor(2);
		ins.butGravar.performClick();

		// The components for 2 kits, ticked: 1002 unticked, the rest sent
		assertTrue(Ecra.espera(() -> ShadowDialog.getLatestDialog().findViewById(R.id.frmrecolha_ol_adicionar_composicao_lvwTabela) != null, 10000));
		// The composition dialog has one row per component.
		Dialog d = ShadowDialog.getLatestDialog();
		ListView lvw = d.findViewById(R.id.frmrecolha_ol_adicionar_composicao_lvwTabela);
		assertEquals(2, lvw.getAdapter().getCount());
		// Clicking the box in row 1 unticks 1002.
		lvw.getAdapter().getView(1, null, lvw).findViewById(R.id.frmrecolha_ol_adicionar_composicao_row_Sel).performClick();
		d.findViewById(R.id.frmrecolha_ol_adicionar_composicao_butContinuar).performClick();
		assertTrue(Ecra.espera(() -> "Composição registada com sucesso!".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// The kit line at 11.5 and a single 1001 line of 2.0 (2 kits × 1); the unticked 1002 sent
		// nothing.
		assertEquals("FAC|C0001|U02|V02|5001|001|2.0|11.5|2|0.0 ; FAC|C0001|U02|V02|1001|001|2.0|4.2|2|0.0", servidor(pasta, LINHAS));
	}

	@Test
	public void descontoAcimaDoLimiteERecusado() throws Exception {
		frmRecolha_OL_DocCli_Ins ins = abreLinhas();
		produto(ins, "1001");
		// 15% exceeds the 10% limit that the message names.
		ins.evalD1.setValor(15);
		ins.butGravar.performClick();
		assertTrue(Ecra.espera(() -> EmpresaTeste.mensagem().length() > 0, 5000));
		assertEquals("Desconto 1 superior ao permitido (10.0%)!", EmpresaTeste.mensagem());
		// Nothing reaches the service.
		assertNull(servidor(pasta, LINHAS));
	}

	@Test
	public void outrasUnidadesComCustosELoteExpiradoRecusado() throws Exception {
		// 2001 também com outras unidades e o lote L2401 já expirado; maria não pode lançar lotes expirados
		try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + new File(pasta, "servidor.db"))) {
			// The service's database is changed directly through JDBC, before the lines screen
			// opens.
			con.createStatement().executeUpdate("Update ProdutosInventario Set OutUnidades=1, OutUniCod='KG',"
					+ " RefDtValidade=Case Ref0 When 'L2401' Then '2020-01-31' Else RefDtValidade End Where Codigo='2001'");
		}
		// The local setting for U02 forbids expired lots.
		EmpresaTeste.executa("Update UtilConfGeral Set NaoPermiteLanRefExpirada=1 Where Utilizador='U02'");
		frmRecolha_OL_DocCli_Ins ins = abreLinhas();

		// Os custos com cêntimos no passo das outras unidades
		produto(ins, "1002");
		// Saving 1002 opens the other-units step, which shows its costs.
		ins.butGravar.performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(1.50, ((Valor) d.findViewById(R.id.frmRecolha_ol_Adicionar_outuni_pmcdiv_evalPCusto)).getValor(), 0.001);
		assertEquals(1.40, ((Valor) d.findViewById(R.id.frmRecolha_ol_Adicionar_outuni_pmcdiv_evalPCompra)).getValor(), 0.001);
		// Cancelled, so 1002 is not saved.
		d.findViewById(R.id.frmRecolha_ol_Adicionar_outuni_pmcdiv_butCancelar).performClick();

		produto(ins, "2001");
		ins.butGravar.performClick();
		assertEquals("Produto fora do prazo de validade\nNão pode continuar!", EmpresaTeste.mensagem());
		// Neither 1002 nor 2001 reached the service.
		assertNull(servidor(pasta, LINHAS));
	}
}
