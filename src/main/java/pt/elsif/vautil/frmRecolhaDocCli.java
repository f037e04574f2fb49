/*
 * Lists the client documents collected on the device, each one identified by its movement type and
 * client code. From this list the user can start a document, add lines to it, view or edit its
 * lines, and send it. Each override here does one piece of the base list's work. LeDocumento
 * builds a DocCli with totals from the DocCli and Produtos tables, and PreencheLinha fills a row
 * and returns its send checkbox. The other overrides open dialogs or the line entry screen
 * frmRecolhaDocCli_Ins: Lancar opens it in mode "N", and OpcoesLinha opens it in mode "A" with a
 * record number. Deleting a line writes to DocCli and then calls Recarrega.
 */
package pt.elsif.vautil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Recolha de Documentos de Clientes (a lista: frmRecolhaDocBase), cada documento com os seus
 * totais (DocCli). Novo Documento pede o cliente (Dlg_PesqTabelas sobre Clientes) para o tipo
 * escolhido e abre o lançamento de linhas (frmRecolhaDocCli_Ins, modo "N"); o toque mostra as linhas
 * do documento, e o toque numa linha altera-a (frmRecolhaDocCli_Ins, modo "A") ou elimina-a.
 * Enviar manda os marcados (EnvioRecolhaDocCli).
 */
public class frmRecolhaDocCli extends frmRecolhaDocBase<DocCli> {

	/**
	 * Builds the intent that starts this screen, with the user and the salesperson carried as the
	 * Utilizador and Vendedor extras.
	 */
	public static Intent GetBaseIntent(Context ctx, Utilizador utilizador, String vendedor) {
		Intent it = new Intent(ctx, frmRecolhaDocCli.class);
		it.putExtra("Utilizador", utilizador);
		it.putExtra("Vendedor", vendedor);
		return it;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, or they find no views.
		setContentView(R.layout.frmrecolhadoccli);
		setTitle("Recolha de Doc. Clientes");

		// Gives the base list the DocCli table, the client labels, a type query limited to
		// movement module FC, this layout's controls, and the row layout whose ids PreencheLinha
		// looks up.
		Inicia("DocCli", "Cliente", "Clientes",
				"Select Codigo,Descricao from TabTipoMov Where Modulo='FC' Order by Descricao ",
				(Esel) findViewById(R.id.frmRecolhaDocCli_eselTipoMov),
				(Button) findViewById(R.id.frmRecolhaDocCli_butNovo),
				(CheckBox) findViewById(R.id.frmRecolhaDocCli_chkEnviados),
				(ListView) findViewById(R.id.frmRecolhaDocCli_lvwDocumentos),
				findViewById(R.id.frmRecolhaDocCli_txtVazia),
				(Button) findViewById(R.id.frmRecolhaDocCli_butEnviar),
				R.layout.frmrecolhadoccli_row);
	}

	/**
	 * Os totais do documento: as linhas ao preço de venda do nível que o lançamento usa (o PVP do
	 * utilizador com o precário "P", o do cliente com o PVP "C", senão o 1), sem o IVA quando o preço
	 * o inclui. As linhas não levam descontos.
	 */
	@Override
	protected DocCli LeDocumento(DB_Empresa db, Documento d, int enviado) {
		DocCli doc = new DocCli();
		doc.Tipo = d.Tipo;
		doc.Cliente = d.Terceiro;
		doc.NomeCliente = d.NomeTerceiro;

		String nivel;
		if (m_utilizador.Precario.equals("P"))
			nivel = m_utilizador.PVP;
		else if (m_utilizador.PVP.equals("C"))
			nivel = new Cliente(m_ctx, d.Terceiro).PrecoStock;
		else
			nivel = "1";

		// Each line's value is its quantity times the chosen price level, taken net of VAT when
		// IvaIncluido is 1; the outer query sums those values and their VAT. Example: quantity 2
		// at PrecoVenda1 12.30 with 23% included gives Merc 2*12.30/1.23 = 20.00 and VAT
		// 20.00*23/100 = 4.60. A level other than 1 to 4 falls to Else 0. Lines whose product is
		// missing from Produtos drop out of the inner join, and IfNull makes an empty document
		// total 0. The array follows the placeholder order: level, Enviado, Tipo, Cliente.
		Cursor c = db.Database().rawQuery("Select IfNull(Sum(Merc),0) as TotMerc, IfNull(Sum(Merc*Taxa/100),0) as TotIva From ("
				+ "Select DocCli.Quantidade * (Case ? When '1' Then p.PrecoVenda1 When '2' Then p.PrecoVenda2 "
				+ "When '3' Then p.PrecoVenda3 When '4' Then p.PrecoVenda4 Else 0 End) "
				+ "/ (Case When p.IvaIncluido=1 Then 1 + p.IvaTaxaVenda/100.0 Else 1 End) as Merc, p.IvaTaxaVenda as Taxa "
				+ "From DocCli Inner Join Produtos p On p.Codigo=DocCli.Produto "
				+ "Where DocCli.Enviado=? and DocCli.Tipo=? and DocCli.Cliente=?)",
				new String[] { nivel, String.valueOf(enviado), d.Tipo, d.Terceiro });
		// The aggregate query returns one row even when there are no lines, so this branch is the
		// normal path.
		if (c.moveToFirst()) {
			doc.TotMerc = c.getDouble(c.getColumnIndex("TotMerc"));
			doc.TotIva = c.getDouble(c.getColumnIndex("TotIva"));
		}
		c.close();
		// TotDesc is not set in this method, so the total is TotMerc plus TotIva less whatever
		// DocCli holds there; in the example, 20.00 + 4.60 = 24.60 when that value is 0.
		doc.TotDoc = doc.TotMerc - doc.TotDesc + doc.TotIva;
		return doc;
	}

	@Override
	protected CheckBox PreencheLinha(View linha, Documento d) {
		// Config_CasaDec sets the decimal places for all four amounts in the totals line.
		int cd = MainMod.Config_CasaDec;
		TextView txt = (TextView) linha.findViewById(R.id.frmRecolhaDocCli_row_txtCliente);
		txt.setText(d.Terceiro + " - " + d.NomeTerceiro);
		txt = (TextView) linha.findViewById(R.id.frmRecolhaDocCli_row_txtTipo);
		// The singular is used only for exactly one line, e.g. "(1 linha)" but "(0 linhas)".
		txt.setText(d.Tipo + " - " + d.DescTipo + " (" + d.Linhas + (d.Linhas == 1 ? " linha)" : " linhas)"));
		txt = (TextView) linha.findViewById(R.id.frmRecolhaDocCli_row_txtTotais);
		txt.setText("Merc. " + Funcoes.FDNum(d.Doc.TotMerc, cd) + "  Desc. " + Funcoes.FDNum(d.Doc.TotDesc, cd)
				+ "  IVA " + Funcoes.FDNum(d.Doc.TotIva, cd) + "  Total " + Funcoes.FDNum(d.Doc.TotDoc, cd));
		// Returns this row's send checkbox to the base list.
		return (CheckBox) linha.findViewById(R.id.frmRecolhaDocCli_row_chkEnviar);
	}

	@Override
	protected void NovoDocumento(final String tipo) {
		// Searches the Clientes table; the regID it returns is used as the client code.
		Dlg_PesqTabelas dlg = new Dlg_PesqTabelas(m_ctx, "Clientes", "Clientes", 120, 800);
		dlg.setOnPesqTabelasResultListener(new Dlg_PesqTabelas.OnPesqTabelasResultListener() {
			public void OnPesqTabelas(Boolean success, String regID) {
				// A cancelled search (success false) starts nothing.
				if (success)
					Lancar(tipo, regID);
			}
		});
		dlg.show();
	}

	@Override
	protected void LancaLinhas(Documento d) {
		// Reopens entry in mode "N" with the document's own type and client, so the new lines join
		// the same Tipo and Cliente that identify it.
		Lancar(d.Tipo, d.Terceiro);
	}

	private void Lancar(String tipo, String cliente) {
		// Uses record number 0 because mode "N" adds lines; the Cliente is loaded from its code on
		// every call.
		Lanca(frmRecolhaDocCli_Ins.GetBaseIntent(m_ctx, "N", 0, m_utilizador, m_vendedor, tipo, new Cliente(m_ctx, cliente)));
	}

	/** As linhas do documento; fora dos enviados, o toque numa linha dá as suas opções. */
	@Override
	protected void AbreDocumento(final Documento d) {
		// registos is filled in step with textos, so the index of the tapped item maps back to its
		// NumRegisto.
		final ArrayList<Integer> registos = new ArrayList<Integer>();
		ArrayList<String> textos = new ArrayList<String>();
		DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		db.open();
		// m_verenviados picks Enviado 1 or 0, so the lines shown belong to the list being viewed.
		Cursor c = db.Database().rawQuery("Select NumRegisto, Produto, Descricao, Localizacao, Ref0C, Ref1C, RefDtValidade, Quantidade "
				+ "From DocCli Where Enviado=? and Tipo=? and Cliente=? Order by NumRegisto",
				new String[] { m_verenviados ? "1" : "0", d.Tipo, d.Terceiro });
		while (c.moveToNext()) {
			registos.add(c.getInt(c.getColumnIndex("NumRegisto")));
			StringBuilder t = new StringBuilder();
			t.append(c.getString(c.getColumnIndex("Produto")) + " - " + c.getString(c.getColumnIndex("Descricao")));
			t.append("\nLoc. " + c.getString(c.getColumnIndex("Localizacao")));
			// Null or empty reference fields are left out instead of being shown as blanks.
			for (String ref : new String[] { "Ref0C", "Ref1C", "RefDtValidade" }) {
				String v = c.getString(c.getColumnIndex(ref));
				if (v != null && v.length() > 0)
					t.append("  " + v);
			}
			t.append("  Qtd. " + Funcoes.FDNum(c.getDouble(c.getColumnIndex("Quantidade")), MainMod.Config_CasaDecQuant));
			textos.add(t.toString());
		}
		c.close();
		db.close();

		AlertDialog.Builder b = new AlertDialog.Builder(m_ctx);
		b.setTitle(d.Terceiro + " - " + d.NomeTerceiro + " / " + d.DescTipo);
		// For sent documents the listener is null, so the lines can only be read.
		b.setItems(textos.toArray(new String[textos.size()]), m_verenviados ? null : new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				OpcoesLinha(d, registos.get(which));
			}
		});
		b.setNegativeButton("Fechar", null);
		b.show();
	}

	/**
	 * Editar reopens entry in mode "A" on this record; the other choice asks for confirmation
	 * before deleting.
	 */
	private void OpcoesLinha(final Documento d, final int numregisto) {
		AlertDialog.Builder b = new AlertDialog.Builder(m_ctx);
		b.setTitle("Opções diversas");
		b.setItems(new String[] { "Editar Lançamento", "Eliminar Lançamento" }, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					Lanca(frmRecolhaDocCli_Ins.GetBaseIntent(m_ctx, "A", numregisto, m_utilizador, m_vendedor, d.Tipo,
							new Cliente(m_ctx, d.Terceiro)));
					return;
				}
				Alert a = new Alert(m_ctx);
				a.setOnRetAlertListener(new Alert.RetAlertListener() {
					public void RetAlert(Context ctx, int button, String title, String msg, String btnText) {
						// Any answer other than button 1 leaves the line in place.
						if (button != 1)
							return;
						DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
						db.open();
						// Deletes just this line by its NumRegisto, and Recarrega follows so the
						// list reflects the change.
						db.Database().execSQL("Delete From DocCli Where NumRegisto=?", new Object[] { numregisto });
						db.close();
						Recarrega();
					}
				});
				a.Show2ButtonAlert("Atenção!", "Confirma a eliminação do lançamento selecionado?", "Sim", "Não");
			}
		});
		b.show();
	}

	@Override
	protected void EnviaDocumentos(final ArrayList<Documento> marcados) {
		ArrayList<DocCli> lista = new ArrayList<DocCli>();
		for (Documento d : marcados) {
			// Enviar is set on the same DocCli objects the rows hold before they are handed to
			// EnvioRecolhaDocCli.
			d.Doc.Enviar = true;
			lista.add(d.Doc);
		}

		// The send carries today's date in the AMD form that Funcoes produces.
		EnvioRecolhaDocCli envio = new EnvioRecolhaDocCli(m_ctx, Funcoes.getCurrentDateAMD(), lista);
		envio.setOnFinishedListener(new EnvioRecolhaDocCli.onFinishedListener() {
			public void onFinished(boolean pSucesso, ArrayList<DocCli> pListaDocCli) {
				// Sem sucesso o envio já disse porquê
				if (pSucesso)
					Enviados(marcados, "");
			}
		});
		envio.EnviaDocumentos();
	}
}
