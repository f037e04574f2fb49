/*
 * Prints labels from a queue table. Callers empty EtiqImprimir, append one row per copy, then
 * start the print task. The task reads the label size, the client's price level and every queued
 * row, closes the database, and then either lays the labels out in a PDF or streams them to a
 * Bluetooth printer. The listener gets one callback with an error text ("" on success) and the PDF
 * path, which is "" when no PDF was written. The constructor's layout options are read by the
 * output methods while the task runs.
 */
package pt.elsif.vautil;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Impressão de etiquetas. As etiquetas a imprimir ficam na tabela EtiqImprimir da base de dados dada
 * (a da empresa, ou a das etiquetas online), um registo por etiqueta. InitPrintEtiq imprime-as no modelo de
 * impressora das definições (ModeloImp): 2 desenha-as num documento PDF, cujo caminho vai para o listener;
 * 0 (CPCL), 3 (TSPL) e 4 (ZPL) enviam cada etiqueta, em texto de impressora, à impressora Bluetooth do
 * endereço guardado (BluAddr). O tamanho vem do modelo de etiqueta (Etiq, em mm); o preço é o do nível
 * de preço do cliente escolhido (Clientes.PrecoStock, 1 quando não tem).
 */
public class PrintEtiquetas {

	/**
	 * Standard Serial Port Profile UUID, used for the RFCOMM connection that carries the printer
	 * text.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final int PONTOS_MM = 8;				// impressoras de 203 dpi
	/**
	 * PDF units are 1/72 inch, so one millimetre is 72/25.4 ≈ 2.835 points, and a 50 mm label is
	 * about 141.7 points wide.
	 */
	private static final float PDF_PONTOS_MM = 72f / 25.4f;

	public interface onImprimiuListener {
		void onImprimiu(String errorMsg, String PdfFile);
	}

	private onImprimiuListener m_listener = null;

	private Context m_ctx;
	private String m_modeloEtiq;
	private String m_cliente;
	private boolean m_onLine;
	/**
	 * These are the 1-based column (H) and row (V) of the first label on an A4 sheet. CriaPdf caps
	 * them to the grid and ignores them on continuous paper.
	 */
	private int m_primEtiqH;
	private int m_primEtiqV;
	/**
	 * Only the value 1 turns an option on: m_imprimeContorno draws a border, m_imprimeVazio sends
	 * a trailing blank label in TSPL, and m_roda inverts the ZPL output.
	 */
	private int m_imprimeContorno;
	private int m_imprimeVazio;
	private int m_roda;

	// flag: o único chamador passa false e nada mostra o que true pediria; não é usado.
	public PrintEtiquetas(Context ctx, String modeloetiq, String cliente, boolean onLine, boolean flag, int primEtiqH,
			int primEtiqV, int imprimeContorno, int imprimeVazio, int roda) {
		m_ctx = ctx;
		m_modeloEtiq = modeloetiq;
		m_cliente = cliente;
		m_onLine = onLine;
		m_primEtiqH = primEtiqH;
		m_primEtiqV = primEtiqV;
		m_imprimeContorno = imprimeContorno;
		m_imprimeVazio = imprimeVazio;
		m_roda = roda;
	}

	public void setOnImprimiuListener(onImprimiuListener listener) {
		m_listener = listener;
	}

	/**
	 * Creates the queue table on first use and empties it. Call it before a new batch of
	 * AppendRecImprimir so rows from an earlier batch are not printed again.
	 */
	public void DeleteChavesEtiquetas(DB_Empresa db) {
		db.ExecSQL("Create Table If Not Exists EtiqImprimir (NumRegisto INTEGER PRIMARY KEY AUTOINCREMENT, Produto TEXT, "
				+ "CodigoBarras TEXT, Localizacao TEXT, Ref0 TEXT, Ref1 TEXT, RefDtValidade TEXT)");
		db.ExecSQL("Delete From EtiqImprimir");
	}

	/** Um registo por etiqueta. */
	public void AppendRecImprimir(DB_Empresa db, String codProduto, String codigoBarras, String localizacao, String ref0,
			String ref1, String refDtValidade, int quantidade) {
		ContentValues v = new ContentValues();
		v.put("Produto", codProduto);
		v.put("CodigoBarras", codigoBarras);
		v.put("Localizacao", localizacao);
		v.put("Ref0", ref0);
		v.put("Ref1", ref1);
		v.put("RefDtValidade", refDtValidade);
		// Inserts the same values quantidade times, and each row gets its own NumRegisto. Zero or
		// a negative quantity queues nothing. Printing orders by NumRegisto, so copies come out in
		// the order they were added.
		for (int i = 0; i < quantidade; i++)
			db.Insert("EtiqImprimir", v);
	}

	public void InitPrintEtiq() {
		new AT_Imprime().execute();
	}

	private class Etiqueta {
		String Codigo, Descricao, CodigoBarras, Refs;
		double Preco;

		/**
		 * A label has three or four lines, because the references line is added only when it is
		 * non-empty.
		 */
		String[] Linhas() {
			ArrayList<String> l = new ArrayList<String>();
			l.add(Descricao);
			l.add("Cód.: " + Codigo);
			l.add(Funcoes.FDNum(Preco, MainMod.Config_CasaDecPreco) + " €");
			if (Refs.length() != 0)
				l.add(Refs);
			return l.toArray(new String[0]);
		}

		/**
		 * Falls back to the product code when the row has no barcode.
		 */
		String Barras() {
			return CodigoBarras.length() != 0 ? CodigoBarras : Codigo;
		}
	}

	private class AT_Imprime extends AsyncTask<Void, Void, String> {
		private ProgressDialog pgdial;
		/**
		 * Stays "" unless the PDF branch succeeds, and is handed to the listener together with the
		 * result.
		 */
		private String mPdf = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pgdial = ProgressDialog.show(m_ctx, "Aguarde por Favor!", "Imprimindo etiquetas...", true);
		}

		@Override
		protected String doInBackground(Void... params) {
			ArrayList<Etiqueta> etiquetas = new ArrayList<Etiqueta>();
			float largura = 0, altura = 0;
			DB_Empresa db = new DB_Empresa(m_ctx, m_onLine ? MainMod.DB_EtiquetasTransfName : MainMod.DB_EmpresaName);
			try {
				db.open();
				Cursor c = db.Database().rawQuery("Select Largura, Altura from Etiq Where Codigo=?", new String[] { m_modeloEtiq });
				if (c.moveToFirst()) {
					largura = c.getFloat(0);
					altura = c.getFloat(1);
				}
				c.close();
				// A missing model row leaves both sizes at 0, which this check also rejects. The
				// finally block still closes the database.
				if (largura <= 0 || altura <= 0)
					return "O modelo de etiqueta " + m_modeloEtiq + " não tem tamanho definido!";

				// The level stays "1" for an unknown client or a NULL PrecoStock. In the query
				// below, level "3" selects PrecoVenda3, and any value other than "2", "3" or "4"
				// falls back to PrecoVenda1.
				String nivel = "1";
				c = db.Database().rawQuery("Select PrecoStock from Clientes Where Codigo=?", new String[] { m_cliente });
				if (c.moveToFirst() && c.getString(0) != null)
					nivel = c.getString(0);
				c.close();

				// The left joins keep a queued row whose product is missing. Its description
				// becomes "" and its price column is NULL, which getDouble reads as 0.
				c = db.Database().rawQuery("Select e.Produto, IfNull(p.Descricao,'') as Descricao, e.CodigoBarras, e.Ref0, e.Ref1, e.RefDtValidade, "
						+ "Case ? When '2' Then r.PrecoVenda2 When '3' Then r.PrecoVenda3 When '4' Then r.PrecoVenda4 Else r.PrecoVenda1 End as Preco "
						+ "From EtiqImprimir e Left Join EtiqProdutos p On p.Codigo=e.Produto Left Join Produtos r On r.Codigo=e.Produto "
						+ "Order By e.NumRegisto", new String[] { nivel });
				while (c.moveToNext()) {
					Etiqueta e = new Etiqueta();
					e.Codigo = c.getString(0);
					e.Descricao = c.getString(1);
					e.CodigoBarras = c.getString(2);
					// Ref0 and Ref1 are joined and trimmed, then the formatted expiry date is
					// added and the result trimmed again, so empty parts leave no stray spaces.
					e.Refs = ((c.getString(3) + " " + c.getString(4)).trim() + " " + Funcoes.gData(c.getString(5))).trim();
					e.Preco = c.getDouble(6);
					etiquetas.add(e);
				}
				c.close();
			} catch (Exception e) {
				return e.getMessage();
			} finally {
				// The database is closed before printing starts, so a slow Bluetooth send keeps no
				// database open. The check skips closing when open() failed.
				if (db.Database() != null && db.Database().isOpen())
					db.close();
			}

			// ModeloImp is stored as text and parsed here. The value 2 means PDF; any other value
			// takes the Bluetooth path, where TextoImpressora treats anything but 3 and 4 as CPCL.
			int modelo = Integer.valueOf(SaveSettings.getStringSetting(m_ctx, "ModeloImp", "0"));
			boolean continuo = SaveSettings.getIntSetting(m_ctx, "PapelCont", 0) == 1;
			try {
				if (modelo == 2)
					mPdf = CriaPdf(etiquetas, largura, altura, continuo);
				else
					EnviaBluetooth(modelo, etiquetas, largura, altura, continuo);
			} catch (Exception e) {
				return "Não foi possível imprimir as etiquetas!\n" + e.getMessage();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pgdial.dismiss();
			if (m_listener != null)
				m_listener.onImprimiu(result, mPdf);
		}
	}

	/**
	 * Papel contínuo: uma página do tamanho da etiqueta por etiqueta. Folhas A4: as etiquetas em grelha,
	 * a primeira na linha e coluna indicadas.
	 */
	private String CriaPdf(ArrayList<Etiqueta> etiquetas, float largura, float altura, boolean continuo) throws Exception {
		// On continuous paper the page is the label itself. Otherwise it is an A4 page of 595 ×
		// 842 points.
		float lw = largura * PDF_PONTOS_MM, lh = altura * PDF_PONTOS_MM;
		int pw = continuo ? Math.round(lw) : 595, ph = continuo ? Math.round(lh) : 842;
		// The grid is rounded down, and Math.max keeps at least one cell when the label is larger
		// than the page. A 50 × 30 mm label is 141.7 × 85.0 points, which gives 4 columns and 9
		// rows on A4.
		int colunas = Math.max(1, (int) (pw / lw)), linhas = Math.max(1, (int) (ph / lh));
		int pos = 0;
		// Cell index of the first label, counted row by row from 0. Row 2, column 3 on a 4-column
		// grid gives (2-1)*4 + 3-1 = 6.
		if (!continuo)
			pos = (Math.min(m_primEtiqV, linhas) - 1) * colunas + Math.min(m_primEtiqH, colunas) - 1;

		PdfDocument doc = new PdfDocument();
		PdfDocument.Page pag = null;
		int npag = 0;
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		for (Etiqueta e : etiquetas) {
			// Pages are opened only when a label needs one, so an empty list produces a document
			// with no pages.
			if (pag == null)
				pag = doc.startPage(new PdfDocument.PageInfo.Builder(pw, ph, ++npag).create());
			Canvas c = pag.getCanvas();
			float x = (pos % colunas) * lw, y = (pos / colunas) * lh;
			if (m_imprimeContorno == 1) {
				p.setStyle(Paint.Style.STROKE);
				c.drawRect(x, y, x + lw, y + lh, p);
				p.setStyle(Paint.Style.FILL);
			}
			// O PDF não desenha o código de barras: o número fica numa linha de texto.
			ArrayList<String> textos = new ArrayList<String>(Arrays.asList(e.Linhas()));
			if (e.CodigoBarras.length() != 0)
				textos.add(e.CodigoBarras);
			// Each label is split into seven text rows. An 85.0-point label gives rows of about
			// 12.1 points and text of about 9.7 points.
			float t = lh / 7;
			p.setTextSize(t * 0.8f);
			for (int i = 0; i < textos.size(); i++) {
				String l = textos.get(i);
				// breakText counts the characters that fit in the label width minus one row
				// height, so long lines are cut at the right edge.
				c.drawText(l.substring(0, p.breakText(l, true, lw - t, null)), x + t / 2, y + t * (i + 1), p);
			}
			// A full page is closed, and the next label starts a new page at cell 0. On continuous
			// paper there is one cell, so every label gets its own page.
			if (++pos == colunas * linhas) {
				doc.finishPage(pag);
				pag = null;
				pos = 0;
			}
		}
		if (pag != null)
			doc.finishPage(pag);

		// The file in the app's external files directory is overwritten on each run.
		File f = new File(m_ctx.getExternalFilesDir(null), "Etiquetas.pdf");
		FileOutputStream fos = new FileOutputStream(f);
		doc.writeTo(fos);
		fos.close();
		doc.close();
		return f.getPath();
	}

	private void EnviaBluetooth(int modelo, ArrayList<Etiqueta> etiquetas, float largura, float altura, boolean continuo) throws Exception {
		String endereco = SaveSettings.getStringSetting(m_ctx, "BluAddr", "");
		BluetoothManager bm = (BluetoothManager) m_ctx.getSystemService(Context.BLUETOOTH_SERVICE);
		// An empty or malformed BluAddr makes getRemoteDevice throw. The message then reaches the
		// listener through doInBackground's catch.
		BluetoothSocket sock = bm.getAdapter().getRemoteDevice(endereco).createRfcommSocketToServiceRecord(SPP_UUID);
		try {
			// All labels go through this one connection. Each is encoded in windows-1252, so
			// accented letters and the euro sign are single bytes.
			sock.connect();
			OutputStream os = sock.getOutputStream();
			for (Etiqueta e : etiquetas)
				os.write(TextoImpressora(modelo, e, largura, altura, continuo).getBytes("windows-1252"));
			// Modelo 3 (cartucho): uma etiqueta vazia no fim faz sair a última.
			if (modelo == 3 && m_imprimeVazio == 1)
				os.write(TextoImpressora(modelo, null, largura, altura, continuo).getBytes("windows-1252"));
			os.flush();
		} finally {
			sock.close();
		}
	}

	/** A etiqueta (null = vazia) na linguagem da impressora: 0 CPCL, 3 TSPL, 4 ZPL. */
	private String TextoImpressora(int modelo, Etiqueta e, float largura, float altura, boolean continuo) {
		// Printer dots at 8 per mm: a 50 × 30 mm label is 400 × 240 dots, with text rows of 240/7
		// = 34 dots.
		int w = (int) (largura * PONTOS_MM), h = (int) (altura * PONTOS_MM), t = h / 7;
		String[] linhas = e == null ? new String[0] : e.Linhas();
		// The barcode starts below the text and is at most two rows high, trimmed to leave 8 dots
		// at the bottom. With three lines, yb = 8 + 3*34 = 110 and hb = min(68, 240-110-8) = 68.
		int yb = 8 + linhas.length * t, hb = Math.min(2 * t, h - yb - 8);
		StringBuilder sb = new StringBuilder();
		if (modelo == 4) {
			// In ZPL, ^CI27 selects code page 1252 to match the bytes sent. ^MNN means continuous
			// media, ^MNY means media with gaps, and ^POI prints the label inverted.
			sb.append("^XA^CI27^PW" + w + "^LL" + h + (continuo ? "^MNN" : "^MNY") + (m_roda == 1 ? "^POI" : ""));
			if (m_imprimeContorno == 1)
				sb.append("^FO0,0^GB" + w + "," + h + ",2^FS");
			for (int i = 0; i < linhas.length; i++)
				sb.append("^FO10," + (8 + i * t) + "^A0N," + (t - 6) + "," + (t - 6) + "^FD" + linhas[i] + "^FS");
			if (e != null)
				sb.append("^FO10," + yb + "^BCN," + hb + ",N,N,N^FD" + e.Barras() + "^FS");
			sb.append("^XZ\r\n");
		} else if (modelo == 3) {
			// In TSPL, SIZE takes millimetres directly and GAP is 2 mm, or 0 for continuous paper.
			// CLS clears the image buffer before drawing.
			sb.append("SIZE " + largura + " mm," + altura + " mm\r\nGAP " + (continuo ? "0" : "2") + " mm,0 mm\r\nCLS\r\n");
			if (m_imprimeContorno == 1)
				sb.append("BOX 0,0," + w + "," + h + ",2\r\n");
			for (int i = 0; i < linhas.length; i++)
				sb.append("TEXT 10," + (8 + i * t) + ",\"2\",0,1,1,\"" + linhas[i] + "\"\r\n");
			if (e != null)
				sb.append("BARCODE 10," + yb + ",\"128\"," + hb + ",0,0,2,2,\"" + e.Barras() + "\"\r\n");
			sb.append("PRINT 1\r\n");
		} else {
			// CPCL header fields: offset 0, resolution 200 both ways, label height in dots and one
			// copy.
			sb.append("! 0 200 200 " + h + " 1\r\nPW " + w + "\r\n");
			if (m_imprimeContorno == 1)
				sb.append("BOX 0 0 " + w + " " + h + " 2\r\n");
			for (int i = 0; i < linhas.length; i++)
				sb.append("TEXT 7 0 10 " + (8 + i * t) + " " + linhas[i] + "\r\n");
			if (e != null)
				sb.append("BARCODE 128 1 1 " + hb + " 10 " + yb + " " + e.Barras() + "\r\n");
			// FORM feeds to the start of the next label on paper with gaps.
			if (!continuo)
				sb.append("FORM\r\n");
			sb.append("PRINT\r\n");
		}
		return sb.toString();
	}
}
