/*
 * Lists the supplier documents collected on the device and sends each action to its own screen. A
 * new document goes through a supplier search and then line entry; an existing one opens in
 * frmRecolhaDocForEditar; sending goes through EnvioRecolhaDocFor. The type picked for a new
 * document is kept in m_tiponovo between NovoDocumento and the search result in onActivityResult.
 * Unlike the client list, LeDocumento fills in no totals.
 */
package pt.elsif.vautil;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Recolha de Documentos de Fornecedores (a lista: frmRecolhaDocBase). Novo Documento pede o
 * fornecedor (frmFornecedoresPesquisa) para o tipo escolhido e abre o lançamento de linhas
 * (frmRecolhaDocFor_Ins, modo "N"); o toque abre o documento (frmRecolhaDocForEditar).
 */
public class frmRecolhaDocFor extends frmRecolhaDocBase<DocFor> {

	// Código do pedido ao frmRecolhaDocForEditar, só comparado aqui
	private static final int FRMRECOLHADOCFOREDITAR = 2;

	// Tipo escolhido para o documento novo enquanto se pesquisa o fornecedor
	private String m_tiponovo = "";

	/**
	 * Builds the starting intent with the Utilizador and Vendedor extras, the same pair the client
	 * list uses.
	 */
	public static Intent GetBaseIntent(Context ctx, Utilizador utilizador, String vendedor) {
		Intent it = new Intent(ctx, frmRecolhaDocFor.class);
		it.putExtra("Utilizador", utilizador);
		it.putExtra("Vendedor", vendedor);
		return it;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frmrecolhadocfor);
		setTitle("Recolha de Doc. Fornecedores");

		// Os mesmos tipos que o frmRecolhaDocForEditar deixa escolher
		Inicia("DocFor", "Fornecedor", "Fornecedores",
				"Select Codigo,Descricao from TabTipoMov Where Modulo='FF' and (AfectaFor='C+' or AfectaFor='S+' or AfectaFor='NA') and (AfectaStk='E+' or AfectaStk='NA') Order by Descricao ",
				(Esel) findViewById(R.id.frmRecolhaDocFor_eselTipoMov),
				(Button) findViewById(R.id.frmRecolhaDocFor_butNovo),
				(CheckBox) findViewById(R.id.frmRecolhaDocFor_chkEnviados),
				(ListView) findViewById(R.id.frmRecolhaDocFor_lvwDocumentos),
				findViewById(R.id.frmRecolhaDocFor_txtVazia),
				(Button) findViewById(R.id.frmRecolhaDocFor_butEnviar),
				R.layout.frmrecolhadocfor_row);
	}

	@Override
	protected DocFor LeDocumento(DB_Empresa db, Documento d, int enviado) {
		// Only the identity fields are copied; db and enviado go unused, so no totals are read for
		// supplier documents.
		DocFor doc = new DocFor();
		doc.Tipo = d.Tipo;
		doc.Fornecedor = d.Terceiro;
		doc.NomeFornecedor = d.NomeTerceiro;
		return doc;
	}

	@Override
	protected CheckBox PreencheLinha(View linha, Documento d) {
		TextView txt = (TextView) linha.findViewById(R.id.frmRecolhaDocFor_row_txtFornecedor);
		txt.setText(d.Terceiro + " - " + d.NomeTerceiro);
		txt = (TextView) linha.findViewById(R.id.frmRecolhaDocFor_row_txtTipo);
		// Same singular/plural rule as the client list; this row has no totals line.
		txt.setText(d.Tipo + " - " + d.DescTipo + " (" + d.Linhas + (d.Linhas == 1 ? " linha)" : " linhas)"));
		return (CheckBox) linha.findViewById(R.id.frmRecolhaDocFor_row_chkEnviar);
	}

	@Override
	protected void NovoDocumento(String tipo) {
		// Stored because the search answers later through onActivityResult, which then needs the
		// type.
		m_tiponovo = tipo;
		startActivityForResult(frmFornecedoresPesquisa.GetBaseIntent(m_ctx), MainMod.FRMFORNECEDORESPESQUISA);
	}

	@Override
	protected void AbreDocumento(Documento d) {
		// Passes the document and the sent-view flag; the result for FRMRECOLHADOCFOREDITAR falls
		// through to super.onActivityResult.
		startActivityForResult(frmRecolhaDocForEditar.GetBaseIntent(m_ctx, m_utilizador, d.Doc, m_verenviados), FRMRECOLHADOCFOREDITAR);
	}

	@Override
	protected void LancaLinhas(Documento d) {
		// Builds the Fornecedor from the stored code, so more lines are added under the same type
		// and supplier.
		Lancar(d.Tipo, new Fornecedor(m_ctx, d.Terceiro));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The supplier search result is handled here and returns early; every other request code
		// goes to the base class.
		if (requestCode == MainMod.FRMFORNECEDORESPESQUISA) {
			// Cancelling, or getting no data back, starts nothing; the chosen supplier arrives in
			// the FornecedorSel extra.
			if (resultCode == RESULT_OK && data != null) {
				Fornecedor fornecedor = (Fornecedor) data.getSerializableExtra("FornecedorSel");
				Lancar(m_tiponovo, fornecedor);
			}
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void Lancar(String tipo, Fornecedor fornecedor) {
		Lanca(frmRecolhaDocFor_Ins.GetBaseIntent(m_ctx, "N", 0, m_utilizador, m_vendedor, tipo, fornecedor));
	}

	@Override
	protected void EnviaDocumentos(final ArrayList<Documento> marcados) {
		ArrayList<DocFor> lista = new ArrayList<DocFor>();
		for (Documento d : marcados) {
			d.Doc.Enviar = true;
			lista.add(d.Doc);
		}

		EnvioRecolhaDocFor envio = new EnvioRecolhaDocFor(m_ctx, Funcoes.getCurrentDateAMD(), lista);
		envio.setOnFinishedListener(new EnvioRecolhaDocFor.onFinishedListener() {
			public void onFinished(boolean pSucesso, ArrayList<DocFor> pListaDocFor, String pMsgRetorno) {
				// On failure the service's message is shown here; on success that same message is
				// passed on to Enviados.
				if (!pSucesso) {
					VibraSounds.Play_Fail(m_ctx);
					new Alert(m_ctx).ShowInfoAlert("Atenção!", "Não foi possível enviar os documentos.\n" + pMsgRetorno, "OK");
					return;
				}
				Enviados(marcados, pMsgRetorno);
			}
		});
		envio.EnviaDocumentos();
	}
}
