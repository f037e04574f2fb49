/*
 * Checks the product search and product sheet screens, offline and online, against a local service
 * started for each test, with a company imported for locations 001 and 002. Each test builds
 * frmPesqProdutos, types a code and clicks "Ver" through ficha. ficha catches the started intent,
 * builds frmDadosProdutos from it by hand and waits for its locations list. The texto, preco,
 * quant, localizacao and referencias helpers turn labels and list rows into strings for the
 * assertions. Background loading is awaited with Ecra.espera under timeouts, and referencias holds
 * back AsyncTask work to inspect the screen between a loader's end and the delivery of its result.
 */
package pt.elsif.vautil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.servidor.Servidor;

/**
 * Product queries on a company imported with locations 001 and 002: offline from the menu's button,
 * online begun behind the licence check (at frmPesqProdutos, offline false) against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsultasTest {

	/**
	 * Started anew in setUp for each test; its port goes into the company so the online screens
	 * reach it, and tearDown stops it.
	 */
	private Servidor srv;
	private Context ctx = RuntimeEnvironment.getApplication();
	private WMenu menu;

	@Before
	public void setUp() throws Exception {
		Ecra.concedePermissoes();
		// The service must be running before criaEmpresa, which takes its port.
		srv = EmpresaTeste.iniciaServidor();
		EmpresaTeste.criaEmpresa(srv.getPort());
		// get() on what importa returns is the menu; fichaOfflineDeUmProduto is the only test that
		// enters through it.
		menu = EmpresaTeste.importa("<@>001;<@>002;").get();
	}

	@After
	public void tearDown() {
		srv.stop();
	}

	private frmPesqProdutos pesquisa(boolean offline) {
		// setup() takes the activity to resumed and visible() attaches its window, so views can be
		// found and clicked; the flag is passed to GetBaseIntent as offline.
		return Robolectric.buildActivity(frmPesqProdutos.class, frmPesqProdutos.GetBaseIntent(ctx, offline)).setup().visible().get();
	}

	/** The code typed and "Ver": the sheet it opens, once its locations are loaded. */
	private ActivityController<frmDadosProdutos> ficha(frmPesqProdutos pesq, String codigo, int locs) {
		((EditText) pesq.findViewById(R.id.frmPesqProdutos_txtProduto)).setText(codigo);
		// Robolectric records the sheet's start but does not launch it, so the intent is picked
		// out of the queue below.
		pesq.findViewById(R.id.frmPesqProdutos_butVerProduto).performClick();
		// (the menu may have asked Android to turn Bluetooth on, for the labels)
		Intent[] it = new Intent[1];
		assertTrue(Ecra.espera(() -> {
			// Each pass drains every queued started activity and keeps only one aimed at
			// frmDadosProdutos, so other intents in the queue neither end the wait nor block it.
			for (Intent i; (i = shadowOf(pesq).getNextStartedActivity()) != null;)
				if (i.getComponent() != null && i.getComponent().getClassName().equals(frmDadosProdutos.class.getName()))
					it[0] = i;
			return it[0] != null;
		}, 20000));
		// The caught intent is built into the sheet here, and the controller is returned so tests
		// can pause and destroy it.
		ActivityController<frmDadosProdutos> c = Robolectric.buildActivity(frmDadosProdutos.class, it[0]).setup().visible();
		ListView lvw = c.get().findViewById(R.id.frmdadosproduto_lvwlocalizacoes);
		// Ends only when there are exactly locs rows; with any other count the assertion fails
		// after 20 seconds.
		assertTrue(Ecra.espera(() -> lvw.getAdapter() != null && lvw.getAdapter().getCount() == locs, 20000));
		return c;
	}

	private static String texto(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String texto(Activity a, int id) {
		// Searches from the decor view, so any view in the activity's window can be read.
		return texto(a.getWindow().getDecorView(), id);
	}

	private static String preco(double p) {
		// Formats as the sheet does, with two decimals and then the euro sign, so the expected
		// strings use whatever separator FDNum gives rather than a hard-coded one.
		return Funcoes.FDNum(p, 2) + "€";
	}

	private static String quant(double q) {
		// Stock figures use the same two-decimal format, without the sign.
		return Funcoes.FDNum(q, 2);
	}

	/** Row i of the locations list: code, description, stock. */
	private static List<String> localizacao(frmDadosProdutos f, int i) {
		ListView lvw = f.findViewById(R.id.frmdadosproduto_lvwlocalizacoes);
		// A fresh row from the adapter (null convertView), so the adapter's data are read whether
		// or not the row is on screen.
		View r = lvw.getAdapter().getView(i, null, lvw);
		return Arrays.asList(texto(r, R.id.frmdadosprodutos_lvwloc_codigo), texto(r, R.id.frmdadosprodutos_lvwloc_descricao),
				texto(r, R.id.frmdadosprodutos_lvwloc_existencia));
	}

	/**
	 * The location tapped: the references shown, "Ref0 Ref1 validity stock" per row. Once the loader's work
	 * is done, and until the main thread has its result, the list view still shows the rows it was told of.
	 */
	private static List<String> referencias(frmDadosProdutos f, int loc, String primeira) {
		ListView lvl = f.findViewById(R.id.frmdadosproduto_lvwlocalizacoes);
		ListView lvr = f.findViewById(R.id.frmdadosproduto_lvwreferencias);
		// Before the tap, the references list must exist and the latest dialog, the loading one,
		// must be closed.
		assertTrue(Ecra.espera(() -> lvr.getAdapter() != null && !ShadowDialog.getLatestDialog().isShowing(), 10000));
		// Kept so the check below can prove the adapter's first item was not swapped when the
		// loader's background part ended.
		Object antes = lvr.getAdapter().getItem(0);
		List<Runnable> fila = new ArrayList<Runnable>();
		// Tasks started by the tap are queued in fila instead of run; the executor is reset right
		// after, so later loaders run normally.
		ShadowPausedAsyncTask.overrideExecutor(fila::add);
		lvl.performItemClick(null, loc, loc);
		ShadowPausedAsyncTask.overrideExecutor(null);
		// Runs the tapped location's loader on this thread; its result still has to pass through
		// the main looper.
		fila.get(0).run();
		// The list view's count must still match its adapter's, so the adapter was not changed
		// behind the view.
		assertEquals(lvr.getCount(), lvr.getAdapter().getCount());
		assertSame(antes, lvr.getAdapter().getItem(0));
		// The suffix after ':' in the header names the location shown, so this waits until the
		// result for the tapped location has reached the screen.
		assertTrue(Ecra.espera(() -> texto(f, R.id.frmdadosprodutos_ReferenciasHead).endsWith(":" + primeira)
				&& !ShadowDialog.getLatestDialog().isShowing(), 10000));
		String[] l = new String[lvr.getAdapter().getCount()];
		for (int i = 0; i < l.length; i++) {
			View r = lvr.getAdapter().getView(i, null, lvr);
			// An empty Ref1 leaves two spaces, as in "L2401  2025-12-31".
			l[i] = texto(r, R.id.frmdadosproduto_lvwreferencias_ref0) + " " + texto(r, R.id.frmdadosproduto_lvwreferencias_ref1) + " "
					+ texto(r, R.id.frmdadosproduto_lvwreferencias_refdtvalidade) + " " + texto(r, R.id.frmdadosproduto_lvwreferencias_existe);
		}
		return Arrays.asList(l);
	}

	@Test
	public void fichaOfflineDeUmProduto() {
		// admin (1234), who may see costs
		Intent it = EmpresaTeste.entraPeloMenu(menu, R.id.butConsultasOffLine, MainMod.FRMPESQPRODUTOS);
		// entraPeloMenu returns the intent the menu started for the search screen, which is built
		// here as ficha needs.
		frmPesqProdutos pesq = Robolectric.buildActivity(frmPesqProdutos.class, it).setup().visible().get();

		// Two location rows, because 2001 is held in both 001 and 002.
		frmDadosProdutos f = ficha(pesq, "2001", 2).get();
		assertEquals("2001 - Água mineral 1,5 L", texto(f, R.id.frmdadosprodutos_DescricaoProduto));
		// 0.45 .. 0.38 with 6% VAT included, shown without it (the tick starts off)
		assertEquals(Arrays.asList(preco(0.42), preco(0.40), preco(0.38), preco(0.36)),
				Arrays.asList(texto(f, R.id.frmdadosprodutos_Preco1), texto(f, R.id.frmdadosprodutos_Preco2),
						texto(f, R.id.frmdadosprodutos_Preco3), texto(f, R.id.frmdadosprodutos_Preco4)));
		// The costs block is shown for this user.
		assertEquals(View.VISIBLE, f.findViewById(R.id.loDadosProdutoCustos).getVisibility());
		assertEquals(preco(0.18), texto(f, R.id.tvUPCompra));
		// The sheet loaded a picture for the product.
		assertNotNull(((ImageView) f.findViewById(R.id.frmdadosprodutos_imgImagem)).getDrawable());
		assertEquals(Arrays.asList("001", "Armazém Central", quant(450)), localizacao(f, 0));
		assertEquals(Arrays.asList("002", "Loja Porto", quant(60)), localizacao(f, 1));
		// Location 002 is read first, then 001; each call returns that location's reference rows
		// once the header shows its code.
		assertEquals(Arrays.asList("L2401  2025-12-31 " + quant(60)), referencias(f, 1, "002"));
		assertEquals(Arrays.asList("L2401  2025-12-31 " + quant(300), "L2405  2026-06-30 " + quant(150)), referencias(f, 0, "001"));
	}

	@Test
	public void tickIvaMudaOsPrecosEFicaGuardado() {
		frmPesqProdutos pesq = pesquisa(true);
		ActivityController<frmDadosProdutos> c = ficha(pesq, "2002", 1);
		frmDadosProdutos f = c.get();
		CheckBox iva = f.findViewById(R.id.frmdadosprodutos_chkIVA);
		assertEquals(preco(1.62), texto(f, R.id.frmdadosprodutos_Preco1)); // 1.99 with 23% included
		// 1.99 / 1.23 = 1.6179…, shown as 1.62; ticking switches the price to the VAT-inclusive
		// 1.99.
		iva.performClick();
		assertEquals(preco(1.99), texto(f, R.id.frmdadosprodutos_Preco1));
		// The first sheet is destroyed, so the second one below reads the tick from storage and
		// not from a live instance.
		c.pause().stop().destroy();

		// Same search screen, new sheet: the tick and the VAT-inclusive price must carry over.
		f = ficha(pesq, "2002", 1).get();
		assertTrue(((CheckBox) f.findViewById(R.id.frmdadosprodutos_chkIVA)).isChecked());
		assertEquals(preco(1.99), texto(f, R.id.frmdadosprodutos_Preco1));
	}

	@Test
	public void fichaOnlineComOsDadosDoServico() {
		// Online search (offline false): the sheet's data come from the service.
		frmDadosProdutos f = ficha(pesquisa(false), "2002", 2).get();
		assertEquals("2002 - Sumo de laranja 1 L", texto(f, R.id.frmdadosprodutos_DescricaoProduto));
		assertEquals(preco(1.62), texto(f, R.id.frmdadosprodutos_Preco1));
		assertEquals(Arrays.asList("001", "Armazém Central", quant(90)), localizacao(f, 0));
		// location 003 was not imported: the service's stock
		assertEquals(Arrays.asList("003", "Loja Lisboa", quant(24)), localizacao(f, 1));
		// The reference rows for 003 also come from the service, because this location has no
		// local data.
		assertEquals(Arrays.asList("L2410  2026-03-31 " + quant(24)), referencias(f, 1, "003"));
	}

	@Test
	public void ecraRodadoAntesDasLocalizacoesVoltaALe() {
		// A product built by hand with reference control on, so the sheet opens without a search.
		Produto p = new Produto();
		p.Codigo = "2001";
		p.ControloRef = 1;
		// the first screen's loaders never end: turned before the locations were read
		ShadowPausedAsyncTask.overrideExecutor(r -> { });
		// The no-op executor drops every loader the first instance starts.
		ActivityController<frmDadosProdutos> c = Robolectric.buildActivity(frmDadosProdutos.class, frmDadosProdutos.GetBaseIntent(ctx, p, true)).setup().visible();
		// Reset before the recreate, so the new instance's loaders do run.
		ShadowPausedAsyncTask.overrideExecutor(null);
		// The first instance's loading dialog, kept so it can be checked after the recreate.
		Dialog carregando = ShadowDialog.getLatestDialog();
		c.recreate();
		// its progress dialog went with the window; the new screen reads the locations again
		assertFalse(carregando.isShowing());
		ListView lvw = c.get().findViewById(R.id.frmdadosproduto_lvwlocalizacoes);
		// Two rows show that the recreated screen read the locations itself.
		assertTrue(Ecra.espera(() -> lvw.getAdapter() != null && lvw.getAdapter().getCount() == 2, 20000));
		assertEquals(Arrays.asList("002", "Loja Porto", quant(60)), localizacao(c.get(), 1));
	}

	@Test
	public void fichaOnlineSemServicoNaoMostraOProdutoAnterior() {
		// A sheet is opened online while the service runs, so the next sheet has a previous
		// product it could show by mistake.
		ficha(pesquisa(false), "2001", 2);
		srv.stop();
		Produto p = new Produto();
		p.Codigo = "2002";
		// With the service stopped, the sheet for 2002 is opened straight from an intent.
		frmDadosProdutos f = Robolectric.buildActivity(frmDadosProdutos.class, frmDadosProdutos.GetBaseIntent(ctx, p, false)).setup().visible().get();
		assertTrue(Ecra.espera(() -> EmpresaTeste.mensagem().startsWith("Ocorreu um erro"), 10000));
		EmpresaTeste.fechaAlerta();
		// Closing the error alert ends the sheet, instead of leaving it on screen with old data.
		assertTrue(f.isFinishing());
	}

	@Test
	public void filtrosContamSoALocalizacaoDada() {
		// of the locations imported, 2002 is in 001 only
		Intent it = new Intent(ctx, frmProdutosFiltros.class).putExtra("localizacao", "002").putExtra("codigo", "2002");
		// Built straight from the intent, with the location and product extras.
		frmProdutosFiltros f = Robolectric.buildActivity(frmProdutosFiltros.class, it).setup().visible().get();
		Esel loc = f.findViewById(R.id.invsel_eselLocalizacao);
		// The location selector must first take the key 002 from the extras.
		assertTrue(Ecra.espera(() -> loc.GetChave().equals("002"), 5000));
		f.findViewById(R.id.invsel_butSeleccionar).performClick();
		assertEquals("Não existem produtos nestas condições!", EmpresaTeste.mensagem());
		// After the empty result, the filters screen stays open.
		assertFalse(f.isFinishing());
	}
}
