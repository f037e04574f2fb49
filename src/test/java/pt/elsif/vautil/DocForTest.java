/*
 * Covers the offline supplier-document screens: the list frmRecolhaDocFor, the supplier search
 * frmFornecedoresPesquisa, the line screen frmRecolhaDocFor_Ins, the line editor
 * frmRecolhaDocForEditar, the new-product and lot-search dialogs, and the send through
 * EnvioRecolhaDocFor. Each screen is built from the intent the previous one started, and results
 * go back through receiveResult, which makes lists reload. Lines come either from the screens or
 * from linha, straight into DocFor, and are read back with EmpresaTeste.consulta. The send test
 * also opens the service's servidor.db. setUp imports the company with locations 001 and 002 and
 * reads the ADM user that every screen is opened with.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import stub.servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class DocForTest {

	private Servidor srv;
	private Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * ADM, passed into each screen's intent.
	 */
	private Utilizador util;

	@Before
	public void setUp() throws Exception {
		Ecra.concedePermissoes();
		srv = EmpresaTeste.iniciaServidor();
		EmpresaTeste.criaEmpresa(srv.getPort());
		EmpresaTeste.importa("<@>001;<@>002;");
		util = MainMod.GetUtilizadorFromLogin(ctx, "ADM");
		// A static of MainMod, emptied before each test.
		MainMod.m_nregistos_browse.clear();
	}

	@After
	public void tearDown() {
		srv.stop();
	}

	private void linha(String tipo, String fornecedor, String produto, double quant) {
		DB_Empresa emp = new DB_Empresa(ctx, EmpresaTeste.FICHEIRO);
		emp.open();
		// Copies code and description from Produtos, so an unknown code inserts nothing.
		// Identifica is {product+type}, Enviado is 0 and the location is always 001.
		emp.Database().execSQL("Insert Into DocFor (Utilizador, Tipo, Fornecedor, Localizacao, Produto, Descricao, Quantidade, Identifica, Enviado) "
				+ "Select 'ADM', ?, ?, '001', Codigo, Descricao, ?, ?, 0 From Produtos Where Codigo=?",
				new Object[] { tipo, fornecedor, quant, "{" + produto + tipo + "}", produto });
		emp.close();
	}

	private ActivityController<frmRecolhaDocFor> lista() {
		ActivityController<frmRecolhaDocFor> c = Robolectric.buildActivity(frmRecolhaDocFor.class,
				frmRecolhaDocFor.GetBaseIntent(ctx, util, "")).setup().visible();
		Esel tipos = c.get().findViewById(R.id.frmRecolhaDocFor_eselTipoMov);
		// Three types loaded mark the list as ready.
		assertTrue(Ecra.espera(() -> tipos.getCount() == 3, 5000));
		return c;
	}

	private <T extends Activity> T abre(Class<T> classe, Intent it) {
		// Checks the intent's target before building, so a wrong start fails here.
		assertEquals(classe.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(classe, it).setup().visible().get();
	}

	/** Types the product, validates it and waits for its description. */
	private void produto(frmRecolhaDocFor_Ins ins, String codigo) {
		((EditText) ins.findViewById(R.id.frmRecolhaDocFor_Adicionar_txtProduto)).setText(codigo);
		// The wait only needs a non-empty description, so one already on screen would end it at
		// once; each screen calls this once at most.
		ins.findViewById(R.id.frmRecolhaDocFor_Adicionar_butVerProduto).performClick();
		TextView desc = ins.findViewById(R.id.frmRecolhaDocFor_Adicionar_txtDescricaoProduto);
		assertTrue(Ecra.espera(() -> desc.getText().length() > 0, 5000));
	}

	@Test
	public void novaLinhaPeloEcraDaLista() {
		frmRecolhaDocFor frm = lista().get();
		((Esel) frm.findViewById(R.id.frmRecolhaDocFor_eselTipoMov)).SetChave("FCF");
		// New starts the supplier search before any line screen.
		frm.findViewById(R.id.frmRecolhaDocFor_butNovo).performClick();

		Intent itForn = shadowOf(frm).getNextStartedActivity();
		frmFornecedoresPesquisa forn = abre(frmFornecedoresPesquisa.class, itForn);
		ListView lvf = forn.findViewById(R.id.frmFornecedoresPesquisa_lvwFornecedores);
		// Two suppliers; row 1 is the one picked.
		assertTrue(Ecra.espera(() -> lvf.getCount() == 2, 5000));
		assertEquals("F0002 - Ferragens do Vale, Lda", lvf.getItemAtPosition(1));
		lvf.performItemClick(null, 1, 1);
		// The search's result makes the list start the line screen.
		shadowOf(frm).receiveResult(itForn, shadowOf(forn).getResultCode(), shadowOf(forn).getResultIntent());

		Intent itIns = shadowOf(frm).getNextStartedActivity();
		frmRecolhaDocFor_Ins ins = abre(frmRecolhaDocFor_Ins.class, itIns);
		Esel locs = ins.findViewById(R.id.frmRecolhaDocFor_Adicionar_eselLocalizacao);
		// Five entries must be in the location selector before 001 is chosen.
		assertTrue(Ecra.espera(() -> locs.getCount() == 5, 5000));
		locs.SetChave("001");
		produto(ins, "1001");
		ins.findViewById(R.id.frmRecolhaDocFor_Adicionar_butGravar).performClick();
		// The quantity starts at zero, so the save is refused.
		assertEquals("A Quantidade não pode ser igual ou inferior a Zero!", EmpresaTeste.mensagem());
		EmpresaTeste.fechaAlerta();

		((Valor) ins.findViewById(R.id.frmRecolhaDocFor_Adicionar_evalQuantidade)).setValor(3);
		// 3 is saved as one unsent line of F0002.
		ins.findViewById(R.id.frmRecolhaDocFor_Adicionar_butGravar).performClick();
		assertEquals("FCF|F0002|001|1001|3.0|0|ADM",
				consulta("Select Tipo||'|'||Fornecedor||'|'||Localizacao||'|'||Produto||'|'||Quantidade||'|'||Enviado||'|'||Utilizador From DocFor"));

		// The line screen's result makes the list reload.
		shadowOf(frm).receiveResult(itIns, Activity.RESULT_CANCELED, null);
		ListView lvw = frm.findViewById(R.id.frmRecolhaDocFor_lvwDocumentos);
		assertTrue(Ecra.espera(() -> lvw.getCount() == 1, 5000));
		assertTrue(Ecra.textos(lvw.getAdapter().getView(0, null, lvw)).contains("FCF - Fatura de fornecedor (1 linha)"));
	}

	@Test
	public void editarEApagarLinhas() {
		linha("FCF", "F0001", "1001", 2);
		linha("FCF", "F0001", "1002", 4);
		linha("FCF", "F0001", "1003", 1);
		// Three lines of one supplier and type make a single document.
		frmRecolhaDocFor frm = lista().get();
		ListView lvw = frm.findViewById(R.id.frmRecolhaDocFor_lvwDocumentos);
		assertTrue(Ecra.espera(() -> lvw.getCount() == 1, 5000));
		// Tapping the document goes straight to the editor.
		lvw.performItemClick(null, 0, 0);

		Intent itEd = shadowOf(frm).getNextStartedActivity();
		frmRecolhaDocForEditar ed = abre(frmRecolhaDocForEditar.class, itEd);
		ListView linhas = ed.findViewById(R.id.frmrecolhadocforeditar_lvwTabela);
		assertTrue(Ecra.espera(() -> linhas.getAdapter() != null && linhas.getCount() == 3, 5000));

		// Editar Lançamento da segunda linha
		linhas.performItemClick(null, 1, 1);
		// After row 1 is selected, the context menu's handler is called directly with item id 1.
		ed.onContextItemSelected(new RoboMenuItem(1));
		Intent itIns = shadowOf(ed).getNextStartedActivity();
		frmRecolhaDocFor_Ins ins = abre(frmRecolhaDocFor_Ins.class, itIns);
		TextView desc = ins.findViewById(R.id.frmRecolhaDocFor_Adicionar_txtDescricaoProduto);
		assertTrue(Ecra.espera(() -> desc.getText().length() > 0, 5000));
		((Valor) ins.findViewById(R.id.frmRecolhaDocFor_Adicionar_evalQuantidade)).setValor(7);
		ins.findViewById(R.id.frmRecolhaDocFor_Adicionar_butGravar).performClick();
		// A valid change closes the line screen.
		assertTrue(ins.isFinishing());
		// Its result makes the editor reload, so row 1 then shows 7.00.
		shadowOf(ed).receiveResult(itIns, shadowOf(ins).getResultCode(), shadowOf(ins).getResultIntent());
		assertTrue(Ecra.espera(() -> Ecra.textos(linhas.getAdapter().getView(1, null, linhas)).contains("7.00"), 5000));

		// Eliminar Lançamento da terceira
		linhas.performItemClick(null, 2, 2);
		// Item id 2 on row 2; closing the alert that follows removes the line.
		ed.onContextItemSelected(new RoboMenuItem(2));
		EmpresaTeste.fechaAlerta();
		assertEquals(2, linhas.getCount());
		// In NumRegisto order: 1001 unchanged, 1002 now at 7.0, and 1003 gone.
		assertEquals("1001:2.0,1002:7.0", consulta("Select Group_Concat(Produto||':'||Quantidade) From (Select * From DocFor Order By NumRegisto)"));
	}

	@Test
	public void criaProduto() {
		Intent it = frmRecolhaDocFor_Ins.GetBaseIntent(ctx, "N", 0, util, "", "FCF", new Fornecedor(ctx, "F0001"));
		frmRecolhaDocFor_Ins ins = abre(frmRecolhaDocFor_Ins.class, it);
		// The add-product button opens the creation dialog over the line screen.
		ins.findViewById(R.id.frmRecolhaDocFor_Adicionar_butAddProd).performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		EditText codigo = dlg.findViewById(R.id.criaregistotabelaprodutos_txtCodigo);
		((EditText) dlg.findViewById(R.id.criaregistotabelaprodutos_txtDescricao)).setText("Caixa de cartão");
		((RadioButton) dlg.findViewById(R.id.criaregistotabelaprodutos_Referencias)).setChecked(true);

		// 1001 already exists, so it is refused.
		codigo.setText("1001");
		dlg.findViewById(R.id.criaregistotabelaprodutos_butGravar).performClick();
		assertEquals("Este código já existe!", EmpresaTeste.mensagem());
		EmpresaTeste.fechaAlerta();

		codigo.setText("9001");
		dlg.findViewById(R.id.criaregistotabelaprodutos_butGravar).performClick();
		// Choosing references stores ControloRef 1 and ControloRef_DtValidade 0.
		assertEquals("Caixa de cartão|1|0", consulta("Select Descricao||'|'||ControloRef||'|'||ControloRef_DtValidade From Produtos Where Codigo='9001'"));
		TextView desc = ins.findViewById(R.id.frmRecolhaDocFor_Adicionar_txtDescricaoProduto);
		// The new product is loaded into the line screen.
		assertTrue(Ecra.espera(() -> desc.getText().toString().equals("Caixa de cartão"), 5000));
		// Its reference field shows because the product controls references.
		assertEquals(View.VISIBLE, ins.findViewById(R.id.loRef0).getVisibility());
	}

	@Test
	public void referenciasDoProduto() {
		frmRecolhaDocFor_Ins ins = abre(frmRecolhaDocFor_Ins.class,
				frmRecolhaDocFor_Ins.GetBaseIntent(ctx, "N", 0, util, "", "FCF", new Fornecedor(ctx, "F0001")));
		// 2001 has lots to search.
		produto(ins, "2001");
		// Lotes pelo início do código
		ins.findViewById(R.id.frmRecolhaDocFor_Adicionar_butPesqRef0).performClick();
		// The Ref0 search dialog lists lots whose code starts with the text typed.
		Dialog dlg = ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(R.id.txtPesqCodigo)).setText("L24");
		dlg.findViewById(R.id.butPesq).performClick();
		ListViewManager lotes = dlg.findViewById(R.id.lvwTabela);
		// Two lots start with L24.
		assertTrue(Ecra.espera(() -> lotes._getRecordCount() == 2, 5000));
		dlg.dismiss();

		// Código desconhecido (o produto fica por validar) e depois um lote escrito
		((EditText) ins.findViewById(R.id.frmRecolhaDocFor_Adicionar_txtProduto)).setText("9999");
		// 9999 does not exist, so the product stays unvalidated.
		ins.findViewById(R.id.frmRecolhaDocFor_Adicionar_butVerProduto).performClick();
		assertTrue(Ecra.espera(() -> EmpresaTeste.mensagem().startsWith("Produto Inexistente"), 5000));
		EmpresaTeste.fechaAlerta();
		EditText lote = ins.findViewById(R.id.frmRecolhaDocFor_Adicionar_txtAddRef0);
		lote.setText("L9");
		// The focus listener is called by hand to act as leaving the field; the wait then needs
		// the latest dialog closed.
		lote.getOnFocusChangeListener().onFocusChange(lote, false);
		assertTrue(Ecra.espera(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000));
	}

	@Test
	public void enviaOsDocumentosMarcados() throws Exception {
		linha("FCF", "F0001", "1001", 2);
		linha("FCF", "F0001", "2001", 5);
		// The two FCF lines of F0001 form one document and the GRF line of F0002 another.
		linha("GRF", "F0002", "1003", 1);
		frmRecolhaDocFor frm = lista().get();
		ListView lvw = frm.findViewById(R.id.frmRecolhaDocFor_lvwDocumentos);
		assertTrue(Ecra.espera(() -> lvw.getCount() == 2, 5000));
		View doc = lvw.getAdapter().getView(0, null, lvw);
		// Row 0 is F0001's document, which is marked for sending.
		assertTrue(Ecra.textos(doc).contains("F0001 - Distribuidora do Norte, SA"));
		((CheckBox) doc.findViewById(R.id.frmRecolhaDocFor_row_chkEnviar)).setChecked(true);

		// Ficheiro de transferência ilegível: nada fica enviado
		Files.delete(new File("/data/data/" + ctx.getPackageName(), "databases").toPath());
		// The databases folder was just deleted, so the transfer file cannot be made; this screen
		// reports it in an alert naming the file.
		frm.findViewById(R.id.frmRecolhaDocFor_butEnviar).performClick();
		assertTrue(Ecra.espera(() -> EmpresaTeste.mensagem().contains(MainMod.DB_EmpresaNameTempTransf), 10000));
		EmpresaTeste.fechaAlerta();
		// Permissions are granted again before the next attempt.
		Ecra.concedePermissoes();

		// Serviço parado: nada fica enviado
		int porta = srv.getPort();
		// The port is kept, so the restart below reuses it.
		srv.stop();
		frm.findViewById(R.id.frmRecolhaDocFor_butEnviar).performClick();
		assertTrue(Ecra.espera(() -> EmpresaTeste.mensagem().startsWith("Não foi possível enviar os documentos."), 10000));
		EmpresaTeste.fechaAlerta();
		// Nothing is marked sent after either failure.
		assertEquals("0", consulta("Select Count(*) From DocFor Where Enviado=1"));

		File pasta = Files.createTempDirectory("servidor").toFile();
		// A new folder gives the service an empty database.
		srv = Servidor.inicia(porta, pasta);
		frm.findViewById(R.id.frmRecolhaDocFor_butEnviar).performClick();
		// Only the two FCF lines are sent.
		assertTrue(Ecra.espera(() -> "2".equals(consulta("Select Count(*) From DocFor Where Enviado=1")), 10000));
		assertEquals("FCF", consulta("Select Group_Concat(Distinct Tipo) From DocFor Where Enviado=1"));
		// The sent document leaves the list of unsent ones.
		assertTrue(Ecra.espera(() -> lvw.getCount() == 1, 5000));

		// Nenhum documento marcado: nada a copiar, e o envio acaba sem erro
		boolean[] ok = { false };
		// A send whose list holds one blank DocFor; the listener's success flag must turn true.
		EnvioRecolhaDocFor envio = new EnvioRecolhaDocFor(frm, Funcoes.getCurrentDateAMD(), new ArrayList<DocFor>(List.of(new DocFor())));
		envio.setOnFinishedListener((sucesso, lista, msg) -> ok[0] = sucesso);
		envio.EnviaDocumentos();
		assertTrue(Ecra.espera(() -> ok[0], 10000));

		SQLiteDatabase s = SQLiteDatabase.openDatabase(new File(pasta, "servidor.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = s.rawQuery("Select Group_Concat(DataEnvio||' '||Tipo||' '||Fornecedor||' '||Produto||' '||Quantidade, ',') From DocForRecebidos", null);
		c.moveToFirst();
		String hoje = Funcoes.getCurrentDateAMD();
		// The service holds only the two FCF lines; the blank document added none.
		assertEquals(hoje + " FCF F0001 1001 2.0," + hoje + " FCF F0001 2001 5.0", c.getString(0));
		c.close();
		s.close();

		((CheckBox) frm.findViewById(R.id.frmRecolhaDocFor_chkEnviados)).setChecked(true);
		// With sent documents shown, the single FCF document lists its two lines.
		assertTrue(Ecra.espera(() -> lvw.getCount() == 1
				&& Ecra.textos(lvw.getAdapter().getView(0, null, lvw)).contains("FCF - Fatura de fornecedor (2 linhas)"), 5000));
	}
}
