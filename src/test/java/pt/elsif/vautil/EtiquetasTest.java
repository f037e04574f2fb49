/*
 * Tests label printing from the menu's label buttons through frmImpEtiquetas and
 * frmImpEtiquetasResult, ending either in a PDF handed to a printing app or in bytes written to a
 * Bluetooth printer, with a Servidor from EmpresaTeste behind the app. The PdfDocument shadow
 * records the texts drawn on each page, so pdfImpresso can turn the written file back into pages
 * of text lines. A test goes through pedido, pesquisa, conta and imprime, then reads the output.
 * setUp chooses printer model "2" with PapelCont 1, and imprimeNaImpressoraBluetooth replaces that
 * with model "0" and a bonded device.
 */
package pt.elsif.vautil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.view.View;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stub.servidor.Servidor;

/**
 * The Config line installs SombraPdfDocument for every test in the class, so any PdfDocument the
 * app creates uses it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EtiquetasTest.SombraPdfDocument.class)
public class EtiquetasTest {

	/**
	 * Stands in for the native part of Android's PdfDocument, which Robolectric does not have: each page is a
	 * canvas on a bitmap that keeps the texts drawn on it, and writeTo writes those texts, one "%%Pagina"
	 * line before each page's.
	 */
	@Implements(PdfDocument.class)
	public static class SombraPdfDocument {
		/**
		 * One list per startPage call, in call order; writeTo emits them in the same order, so
		 * page order in the output matches drawing order.
		 */
		private final List<List<String>> m_paginas = new ArrayList<List<String>>();

		@Implementation
		protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws Exception {
			List<String> textos = new ArrayList<String>();
			m_paginas.add(textos);
			// The bitmap takes the page's own size so drawing behaves as on a real page; only the
			// drawText(String, float, float, Paint) overload adds to the page's texts.
			Canvas c = new Canvas(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888)) {
				@Override
				public void drawText(String text, float x, float y, Paint paint) {
					textos.add(text);
					super.drawText(text, x, y, paint);
				}
			};
			// The Page constructor taking a Canvas and a PageInfo is not public, so it is reached
			// by reflection, and the returned Page carries the recording canvas.
			Constructor<PdfDocument.Page> k = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
			k.setAccessible(true);
			return k.newInstance(c, info);
		}

		/**
		 * Nothing to finish, since texts are captured as they are drawn.
		 */
		@Implementation
		protected void finishPage(PdfDocument.Page page) {
		}

		@Implementation
		protected void writeTo(OutputStream out) throws IOException {
			// Each page is written as its marker line followed by its texts joined by newlines.
			for (List<String> p : m_paginas)
				out.write(("%%Pagina\n" + String.join("\n", p) + "\n").getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Address saved as BluAddr and used to look up the bonded device in the Bluetooth test.
	 */
	private static final String IMPRESSORA = "00:11:22:AA:BB:CC";

	private Servidor srv;
	private Context ctx = RuntimeEnvironment.getApplication();
	private WMenu menu;

	@Before
	public void setUp() throws Exception {
		Ecra.concedePermissoes();
		srv = EmpresaTeste.iniciaServidor();
		EmpresaTeste.criaEmpresa(srv.getPort());
		// Imports locations 001 and 002; get() yields the WMenu that pedido enters through.
		menu = EmpresaTeste.importa("<@>001;<@>002;").get();
		// Sets the default every test starts from: the PDF path, which only
		// imprimeNaImpressoraBluetooth replaces.
		SaveSettings.setStringSetting(ctx, "ModeloImp", "2");
		SaveSettings.setIntSetting(ctx, "PapelCont", 1);
	}

	@After
	public void tearDown() {
		srv.stop();
	}

	/** The menu's label button for admin (password 1234), the group chosen, "Pesquisar": the result screen's intent. */
	private Intent pedido(int botao, String grupo) {
		Intent menuIt = EmpresaTeste.entraPeloMenu(menu, botao, MainMod.FRMIMPETIQUETAS);
		frmImpEtiquetas f = Robolectric.buildActivity(frmImpEtiquetas.class, menuIt).setup().visible().get();
		Esel eGrupo = f.findViewById(R.id.eselGrupo);
		// The group selector fills asynchronously, so this waits for its three entries before
		// choosing one.
		assertTrue(Ecra.espera(() -> eGrupo.getCount() == 3, 10000));
		eGrupo.SetChave(grupo);
		f.findViewById(R.id.butPesquisar).performClick();
		// Pesquisar starts the result screen for a result; its intent and request code are
		// captured here instead of being launched.
		IntentForResult it = shadowOf(f).getNextStartedActivityForResult();
		assertEquals(MainMod.FRMIMPETIQUETASRESULT, it.requestCode);
		return it.intent;
	}

	/** The same, then the result screen with its rows. */
	private frmImpEtiquetasResult pesquisa(int botao, String grupo, int linhas) {
		frmImpEtiquetasResult r = Robolectric.buildActivity(frmImpEtiquetasResult.class, pedido(botao, grupo)).setup().visible().get();
		ListView lvw = r.findViewById(R.id.lvwEtiquetasImprimir);
		// Rows load off the main thread, so the count is polled for up to 20 seconds.
		assertTrue(Ecra.espera(() -> lvw.getAdapter().getCount() == linhas, 20000));
		return r;
	}

	/** "+" pressed on each row as many times as asked. */
	private void conta(frmImpEtiquetasResult r, int... etiquetas) {
		ListView lvw = r.findViewById(R.id.lvwEtiquetasImprimir);
		for (int i = 0; i < etiquetas.length; i++)
			for (int n = 0; n < etiquetas[i]; n++)
				lvw.getAdapter().getView(i, null, lvw).findViewById(R.id.butRowMais).performClick();
	}

	/** "Imprimir", then in the dialog the label model and the customer, and its "Imprimir". */
	private void imprime(frmImpEtiquetasResult r, String modelo, String cliente) {
		r.findViewById(R.id.butImprimir).performClick();
		Dialog d = null;
		// The last Dlg_SelEtiqueta among the shown dialogs is the one used, so Imprimir must have
		// opened one.
		for (Dialog x : ShadowDialog.getShownDialogs())
			if (x instanceof Dlg_SelEtiqueta)
				d = x;
		Esel eModelo = d.findViewById(R.id.eselModeloEtiqueta), eCliente = d.findViewById(R.id.eselCliCalculos);
		// Two label models and three customers must be loaded before the keys can be chosen.
		assertTrue(Ecra.espera(() -> eModelo.getCount() == 2 && eCliente.getCount() == 3, 10000));
		eModelo.SetChave(modelo);
		eCliente.SetChave(cliente);
		d.findViewById(R.id.butImprimir).performClick();
	}

	/** The pages of the PDF handed to the PDF printing app, each page's texts. */
	private List<List<String>> pdfImpresso(frmImpEtiquetasResult r) throws Exception {
		Intent[] it = new Intent[1];
		assertTrue(Ecra.espera(() -> {
			// Drains every started activity and keeps the last ACTION_VIEW intent, since other
			// activities may have been started before it.
			for (Intent i; (i = shadowOf(r).getNextStartedActivity()) != null;)
				if (Intent.ACTION_VIEW.equals(i.getAction()))
					it[0] = i;
			return it[0] != null;
		}, 20000));
		assertEquals("com.happy2print.premium", it[0].getPackage());
		// The intent's data path names the file written through the shadow, so its contents are
		// marker and text lines.
		String pdf = new String(Files.readAllBytes(new File(it[0].getData().getPath()).toPath()), StandardCharsets.UTF_8);
		List<List<String>> paginas = new ArrayList<List<String>>();
		// Splitting on the marker leaves an empty first piece, which is dropped.
		for (String p : pdf.split("%%Pagina\n"))
			if (!p.isEmpty())
				paginas.add(Arrays.asList(p.split("\n")));
		return paginas;
	}

	private static String preco(double p) {
		// Builds the expected price with the app's own two-decimal formatting plus the euro sign,
		// so the check follows whatever decimal separator that formatting uses.
		return Funcoes.FDNum(p, 2) + " €";
	}

	@Test
	public void imprimeEtiquetasContadasEmPdf() throws Exception {
		frmImpEtiquetasResult r = pesquisa(R.id.butEtiquetas, "G02", 2);
		// Two labels for row 0 and one for row 1, so three pages are expected.
		conta(r, 2, 1);
		imprime(r, "E01", "C0002");

		// continuous paper: a page per label; Mercearia Silva buys at price 3
		List<List<String>> paginas = pdfImpresso(r);
		assertEquals(3, paginas.size());
		for (int i = 0; i < 2; i++)
			assertEquals(Arrays.asList("Água mineral 1,5 L", "Cód.: 2001", preco(0.40)), paginas.get(i));
		assertEquals(Arrays.asList("Sumo de laranja 1 L", "Cód.: 2002", preco(1.79)), paginas.get(2));
	}

	@Test
	public void imprimeNaImpressoraBluetooth() throws Exception {
		SaveSettings.setStringSetting(ctx, "ModeloImp", "0");
		SaveSettings.setStringSetting(ctx, "BluAddr", IMPRESSORA);
		BluetoothAdapter adp = ((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// The adapter is enabled and the device marked bonded so the app can find the printer by
		// the stored address.
		shadowOf(adp).setEnabled(true);
		BluetoothDevice impressora = adp.getRemoteDevice(IMPRESSORA);
		shadowOf(adp).setBondedDevices(Set.of(impressora));
		// The socket shadow's output sink gives back what the app writes to this device's socket
		// for that service record.
		InputStream recebe = shadowOf(impressora.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")))
				.getOutputStreamSink();

		frmImpEtiquetasResult r = pesquisa(R.id.butEtiquetas, "G02", 2);
		conta(r, 2, 1);
		imprime(r, "E01", "C0003");

		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Reads the bytes available so far until three PRINT terminators have arrived; split with
		// limit -1 keeps the trailing empty piece, so three terminators give four pieces.
		assertTrue(Ecra.espera(() -> {
			try {
				while (recebe.available() > 0)
					b.write(recebe.read());
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			return b.toString(StandardCharsets.ISO_8859_1).split("PRINT\r\n", -1).length == 4;
		}, 20000));
		// Splitting just after each PRINT line keeps the terminator with its own label, giving one
		// string per label.
		String[] etiquetas = b.toString(StandardCharsets.ISO_8859_1).split("(?<=PRINT\r\n)");
		for (int i = 0; i < 3; i++) {
			// Labels 0 and 1 are the two counted for 2001, and label 2 is the one for 2002.
			String produto = i < 2 ? "2001" : "2002";
			assertTrue(etiquetas[i], etiquetas[i].startsWith("! 0 200 200 240 1\r\n"));
			assertTrue(etiquetas[i], etiquetas[i].contains(" " + (i < 2 ? "Água mineral 1,5 L" : "Sumo de laranja 1 L") + "\r\n"));
			assertTrue(etiquetas[i], etiquetas[i].contains(" Cód.: " + produto + "\r\n"));
			assertTrue(etiquetas[i], etiquetas[i].contains("BARCODE 128 1 1 ") && etiquetas[i].endsWith(" " + produto + "\r\nPRINT\r\n"));
		}
	}

	@Test
	public void semEtiquetasContadasNaoImprime() {
		frmImpEtiquetasResult r = pesquisa(R.id.butEtiquetas, "G02", 2);
		r.findViewById(R.id.butImprimir).performClick();
		// With no label counted, Imprimir shows this toast and opens no label dialog.
		assertEquals("Não indicou registos a imprimir", ShadowToast.getTextOfLatestToast());
		for (Dialog x : ShadowDialog.getShownDialogs())
			assertTrue(!(x instanceof Dlg_SelEtiqueta));
	}

	@Test
	public void listaSoMudaNoEcraELinhasReaproveitadas() throws Exception {
		Intent it = pedido(R.id.butEtiquetas, "G01");
		// the rows are read on a worker thread: until the screen's thread takes them, the list and its adapter agree
		List<Runnable> tarefas = new ArrayList<Runnable>();
		// Queued tasks are collected instead of run, so the row-reading task can be started on a
		// thread of the test's choosing.
		ShadowPausedAsyncTask.overrideExecutor(tarefas::add);
		frmImpEtiquetasResult r = Robolectric.buildActivity(frmImpEtiquetasResult.class, it).setup().visible().get();
		ListView lvw = r.findViewById(R.id.lvwEtiquetasImprimir);
		// Runs the first queued task, the row reading, to completion on its own thread before any
		// UI update is processed.
		Thread fundo = new Thread(tarefas.get(0));
		fundo.start();
		fundo.join();
		// Right after the worker ends, the ListView and its adapter must still report the same
		// count, which holds only if the rows reach the list on the UI thread.
		assertEquals(lvw.getCount(), lvw.getAdapter().getCount());
		assertTrue(Ecra.espera(() -> lvw.getCount() == 3, 5000));

		// the row of 1001 (no reference control) shown again for 3001 (references)
		View linha = lvw.getAdapter().getView(2, lvw.getAdapter().getView(0, null, lvw), lvw);
		assertEquals(View.VISIBLE, linha.findViewById(R.id.loRowRef).getVisibility());
	}

	@Test
	public void etiquetasOnlineDoServico() throws Exception {
		// The company's own labelled products are gone: what follows can only come from the service
		DB_Empresa emp = new DB_Empresa(ctx, EmpresaTeste.FICHEIRO);
		emp.open();
		emp.ExecSQL("Delete From EtiqProdutos");
		emp.close();

		// The online label button must still list three products for G01 even though the local
		// label table is empty.
		frmImpEtiquetasResult r = pesquisa(R.id.butEtiquetas_Ol, "G01", 3);
		ListView lvw = r.findViewById(R.id.lvwEtiquetasImprimir);
		List<String> produtos = new ArrayList<String>();
		for (int i = 0; i < 3; i++)
			produtos.add(Ecra.textos(lvw.getAdapter().getView(i, null, lvw)).get(0));
		assertEquals(Arrays.asList("1001", "1003", "3001"), produtos);
		// No labels for 1001 and one each for 1003 and 3001, hence two pages.
		conta(r, 0, 1, 1);
		imprime(r, "E02", "C0001");

		List<List<String>> paginas = pdfImpresso(r);
		assertEquals(2, paginas.size());
		assertEquals(Arrays.asList("Chave de fendas 6 mm", "Cód.: 1003", preco(6.50)), paginas.get(0));
		assertEquals(Arrays.asList("Luvas de trabalho", "Cód.: 3001", preco(3.30)), paginas.get(1));
	}
}
