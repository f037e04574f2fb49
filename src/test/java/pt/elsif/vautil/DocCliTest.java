/*
 * Drives the offline customer-document screens: the document list frmRecolhaDocCli, the line
 * screen frmRecolhaDocCli_Ins, and the send of marked documents to the service. Lines are either
 * typed through the screens or put straight into DocCli by linha. They are checked with SQL
 * through EmpresaTeste.consulta and against the texts of list rows. Activities the screens start
 * are caught from their shadows and built by hand, and handing their result back with
 * receiveResult is what makes the list reload. The send test makes three attempts on the same
 * marked document: with an unusable transfer file, with the service stopped, and with the service
 * restarted on the same port with a new folder whose received table is read back.
 */
package pt.elsif.vautil;

import static pt.elsif.vautil.EmpresaTeste.consulta;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class DocCliTest {

	private Servidor srv;
	private Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * The ADM user, read after the import and passed into the screens' intents.
	 */
	private Utilizador util;

	@Before
	public void setUp() throws Exception {
		Ecra.concedePermissoes();
		srv = EmpresaTeste.iniciaServidor();
		EmpresaTeste.criaEmpresa(srv.getPort());
		EmpresaTeste.importa("<@>001;<@>002;");
		util = MainMod.GetUtilizadorFromLogin(ctx, "ADM");
		// A static of MainMod, emptied before each test rather than left with earlier contents.
		MainMod.m_nregistos_browse.clear();
	}

	@After
	public void tearDown() {
		srv.stop();
	}

	private void linha(String tipo, String cliente, String produto, double quant) {
		DB_Empresa emp = new DB_Empresa(ctx, EmpresaTeste.FICHEIRO);
		emp.open();
		// Product code and description are copied from Produtos, so an unknown code matches no row
		// and inserts nothing. Identifica is {product+type}, for example {1004FAC}. Enviado 0
		// marks the line as unsent, and the location is always 001.
		emp.Database().execSQL("Insert Into DocCli (Utilizador, Tipo, Cliente, Localizacao, Produto, Descricao, Quantidade, Identifica, Enviado) "
				+ "Select 'ADM', ?, ?, '001', Codigo, Descricao, ?, ?, 0 From Produtos Where Codigo=?",
				new Object[] { tipo, cliente, quant, "{" + produto + tipo + "}", produto });
		emp.close();
	}

	private ActivityController<frmRecolhaDocCli> lista() {
		ActivityController<frmRecolhaDocCli> c = Robolectric.buildActivity(frmRecolhaDocCli.class,
				frmRecolhaDocCli.GetBaseIntent(ctx, util, "")).setup().visible();
		Esel tipos = c.get().findViewById(R.id.frmRecolhaDocCli_eselTipoMov);
		// Three types in the selector show that the screen has loaded its lookups.
		assertTrue(Ecra.espera(() -> tipos.getCount() == 3, 5000));
		return c;
	}

	private frmRecolhaDocCli_Ins abre(Intent it) {
		// Fails early if the intent targets another screen.
		assertEquals(frmRecolhaDocCli_Ins.class.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(frmRecolhaDocCli_Ins.class, it).setup().visible().get();
	}

	/** Types the code, validates it and waits for the product's locations. */
	private ListView produto(frmRecolhaDocCli_Ins ins, String codigo, int locais) {
		((EditText) ins.findViewById(R.id.frmRecolhaDocCli_Adicionar_txtProduto)).setText(codigo);
		// locais is the expected row count of the references list; any other count fails the wait
		// after 5 seconds.
		ins.findViewById(R.id.frmRecolhaDocCli_Adicionar_butVerProduto).performClick();
		ListView refs = ins.findViewById(R.id.frmRecolhaDocCli_Adicionar_lvwReferencias);
		assertTrue(Ecra.espera(() -> refs.getAdapter() != null && refs.getCount() == locais, 5000));
		return refs;
	}

	/**
	 * Depth-first: returns the first ListView in the tree, counting the view itself, or null when
	 * there is none.
	 */
	private static ListView listaDentro(View v) {
		if (v instanceof ListView)
			return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = listaDentro(((ViewGroup) v).getChildAt(i));
				if (l != null)
					return l;
			}
		return null;
	}

	@Test
	public void novaLinhaPeloEcraDaLista() {
		frmRecolhaDocCli frm = lista().get();
		((Esel) frm.findViewById(R.id.frmRecolhaDocCli_eselTipoMov)).SetChave("FAC");
		// With type FAC chosen, New first asks for the customer in a search dialog.
		frm.findViewById(R.id.frmRecolhaDocCli_butNovo).performClick();

		// O cliente pela pesquisa genérica sobre Clientes
		Dialog dlg = ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(R.id.txtPesqDescricao)).setText("Merc");
		dlg.findViewById(R.id.butPesq).performClick();
		ListViewManager clientes = dlg.findViewById(R.id.lvwTabela);
		// Exactly one customer matches "Merc"; its list is found inside the ListViewManager with
		// listaDentro.
		assertTrue(Ecra.espera(() -> clientes._getRecordCount() == 1, 5000));
		listaDentro(clientes).performItemClick(null, 0, 0);
		dlg.findViewById(R.id.butSeleccionar).performClick();

		// Selecting the customer starts the line screen, which is caught here.
		Intent itIns = shadowOf(frm).getNextStartedActivity();
		frmRecolhaDocCli_Ins ins = abre(itIns);
		produto(ins, "1001", 2);
		Valor quant = ins.findViewById(R.id.frmRecolhaDocCli_Adicionar_evalQuantidade);
		// 200 exceeds the 120 in stock that the message quotes, so the save is refused.
		quant.setValor(200);
		ins.findViewById(R.id.frmRecolhaDocCli_Adicionar_butGravar).performClick();
		assertEquals("Não pode lançar mais do que o stock existente (ex:120.0) !", EmpresaTeste.mensagem());
		EmpresaTeste.fechaAlerta();

		// 3 fits within the stock and is saved at once as one unsent line.
		quant.setValor(3);
		ins.findViewById(R.id.frmRecolhaDocCli_Adicionar_butGravar).performClick();
		assertEquals("FAC|C0002|001|1001|3.0|0|ADM",
				consulta("Select Tipo||'|'||Cliente||'|'||Localizacao||'|'||Produto||'|'||Quantidade||'|'||Enviado||'|'||Utilizador From DocCli"));

		// Handing the line screen's result back makes the list reload.
		shadowOf(frm).receiveResult(itIns, Activity.RESULT_CANCELED, null);
		ListView lvw = frm.findViewById(R.id.frmRecolhaDocCli_lvwDocumentos);
		// 3 × 4.50 = 13.50; without the 23% VAT that is 13.50 / 1.23 = 10.98, which leaves 2.52 of
		// VAT.
		assertTrue(Ecra.espera(() -> lvw.getCount() == 1, 5000));
		// 3 x 4,50 com IVA de 23% incluído (nível de preço 1 do utilizador)
		assertEquals("[C0002 - Mercearia Silva, FAC - Fatura (1 linha), Merc. 10.98  Desc. 0.00  IVA 2.52  Total 13.50]",
				Ecra.textos(lvw.getAdapter().getView(0, null, lvw)).toString());
	}

	@Test
	public void codigoDeBarrasComQuantidade() {
		// Opened straight from GetBaseIntent, for customer C0001 and type FAC.
		Intent it = frmRecolhaDocCli_Ins.GetBaseIntent(ctx, "N", 0, util, "", "FAC", new Cliente(ctx, "C0001"));
		frmRecolhaDocCli_Ins ins = abre(it);
		// '29', o produto 1001 e 250 milésimas, lido duas vezes: a mesma linha com 0,5
		for (int i = 0; i < 2; i++) {
			// The product field is rewritten to 1001 and the quantity to 0.25, both taken from the
			// scanned value.
			produto(ins, "2910010000250", 2);
			assertEquals("1001", ((EditText) ins.findViewById(R.id.frmRecolhaDocCli_Adicionar_txtProduto)).getText().toString());
			assertEquals(0.25, ((Valor) ins.findViewById(R.id.frmRecolhaDocCli_Adicionar_evalQuantidade)).getValor(), 0);
			ins.findViewById(R.id.frmRecolhaDocCli_Adicionar_butGravar).performClick();
		}
		// Group_Concat would list two entries had the second read made a new row; a single entry
		// of 0.5 is 0.25 + 0.25 on the same line.
		assertEquals("C0001|001|1001|0.5", consulta("Select Group_Concat(Cliente||'|'||Localizacao||'|'||Produto||'|'||Quantidade) From DocCli"));
	}

	@Test
	public void alteraALinhaQueLevaTodoOStock() {
		linha("FAC", "C0001", "1004", 10); // todo o stock do 001
		frmRecolhaDocCli frm = lista().get();
		ListView lvw = frm.findViewById(R.id.frmRecolhaDocCli_lvwDocumentos);
		assertTrue(Ecra.espera(() -> lvw.getCount() == 1, 5000));
		// Tapping the document opens a chooser rather than the line screen.
		lvw.performItemClick(null, 0, 0);
		// The first item is chosen in each of the two dialogs shown in turn; the second choice
		// starts the line screen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Editar Lançamento

		Intent itIns = shadowOf(frm).getNextStartedActivity();
		frmRecolhaDocCli_Ins ins = abre(itIns);
		ListView refs = ins.findViewById(R.id.frmRecolhaDocCli_Adicionar_lvwReferencias);
		// Two location rows; the first shows the 10.00 that the line already takes.
		assertTrue(Ecra.espera(() -> refs.getAdapter() != null && refs.getCount() == 2, 5000));
		assertTrue(Ecra.textos(refs.getAdapter().getView(0, null, refs)).contains("10.00"));
		((Valor) ins.findViewById(R.id.frmRecolhaDocCli_Adicionar_evalQuantidade)).setValor(8);
		// 8 is within the stock, so the save closes the screen.
		ins.findViewById(R.id.frmRecolhaDocCli_Adicionar_butGravar).performClick();
		assertTrue(ins.isFinishing());
		// Identifica still reads {1004FAC}, as linha set it, so the line was changed in place.
		assertEquals("1004|001|8.0|0|{1004FAC}", consulta("Select Produto||'|'||Localizacao||'|'||Quantidade||'|'||Enviado||'|'||Identifica From DocCli"));
	}

	@Test
	public void enviaOsDocumentosMarcados() throws Exception {
		linha("FAC", "C0001", "1001", 2);
		linha("FAC", "C0001", "1003", 1);
		// The two FAC lines of C0001 make one document and the ENC line of C0002 another, hence
		// two rows.
		linha("ENC", "C0002", "2001", 4);
		frmRecolhaDocCli frm = lista().get();
		ListView lvw = frm.findViewById(R.id.frmRecolhaDocCli_lvwDocumentos);
		assertTrue(Ecra.espera(() -> lvw.getCount() == 2, 5000));
		View doc = lvw.getAdapter().getView(0, null, lvw);
		// Row 0 is C0001's document, which is marked for sending.
		assertTrue(Ecra.textos(doc).contains("C0001 - Café Central, Lda"));
		((CheckBox) doc.findViewById(R.id.frmRecolhaDocCli_row_chkEnviar)).setChecked(true);

		// Ficheiro de transferência ilegível: nada fica enviado
		Files.delete(new File("/data/data/" + ctx.getPackageName(), "databases").toPath());
		// With the databases folder just deleted, the transfer file cannot be used, and the toast
		// names it.
		frm.findViewById(R.id.frmRecolhaDocCli_butEnviar).performClick();
		assertTrue(Ecra.espera(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(MainMod.DB_EmpresaNameTempTransf), 10000));
		// Permissions are granted again before the next attempt.
		Ecra.concedePermissoes();
		assertEquals("0", consulta("Select Count(*) From DocCli Where Enviado=1"));

		// Serviço parado: nada fica enviado
		int porta = srv.getPort();
		// The port is kept, so the restarted service listens on the one the company points at.
		srv.stop();
		frm.findViewById(R.id.frmRecolhaDocCli_butEnviar).performClick();
		// Waits for a message other than the sending progress, that is, the failure.
		assertTrue(Ecra.espera(() -> EmpresaTeste.mensagem().length() > 0 && !EmpresaTeste.mensagem().startsWith("Enviando"), 10000));
		EmpresaTeste.fechaAlerta();
		assertEquals("0", consulta("Select Count(*) From DocCli Where Enviado=1"));

		File pasta = Files.createTempDirectory("servidor").toFile();
		// A new folder gives the service an empty database to receive into.
		srv = Servidor.inicia(porta, pasta);
		frm.findViewById(R.id.frmRecolhaDocCli_butEnviar).performClick();
		// Both FAC lines are marked sent; the ENC document was not marked.
		assertTrue(Ecra.espera(() -> "2".equals(consulta("Select Count(*) From DocCli Where Enviado=1")), 10000));
		assertEquals("FAC", consulta("Select Group_Concat(Distinct Tipo) From DocCli Where Enviado=1"));
		// The sent document leaves the list.
		assertTrue(Ecra.espera(() -> lvw.getCount() == 1, 5000));
		// A DocCli da base de transferência fica vazia depois do envio
		assertEquals("0", consulta(MainMod.DB_EmpresaNameTempTransf, "Select Count(*) From DocCli"));

		// The service's own database, read to see what it received.
		SQLiteDatabase s = SQLiteDatabase.openDatabase(new File(pasta, "servidor.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = s.rawQuery("Select Group_Concat(DataEnvio||' '||Tipo||' '||Cliente||' '||Produto||' '||Quantidade, ',') From DocCliRecebidos", null);
		c.moveToFirst();
		String hoje = Funcoes.getCurrentDateAMD();
		// Each received row carries the send date, in the format getCurrentDateAMD gives.
		assertEquals(hoje + " FAC C0001 1001 2.0," + hoje + " FAC C0001 1003 1.0", c.getString(0));
		c.close();
		s.close();
	}
}
