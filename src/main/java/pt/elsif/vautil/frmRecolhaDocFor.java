package pt.elsif.vautil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Recolha de Documentos de Fornecedores: os documentos recolhidos (um por Tipo e Fornecedor das
 * linhas de DocFor), cada um com a marca de envio. Novo Documento pede o fornecedor
 * (frmFornecedoresPesquisa) para o tipo escolhido e abre o lançamento de linhas (frmRecolhaDocFor_Ins,
 * modo "N"); o toque abre o documento (frmRecolhaDocForEditar) e o toque longo lança mais linhas
 * nele. Enviar manda os marcados (EnvioRecolhaDocFor) e, quando o envio é aceite, marca as suas
 * linhas como enviadas (Enviado=1). Ver enviados lista os documentos já enviados (sem Enviar nem
 * Novo Documento).
 */
public class frmRecolhaDocFor extends Activity {

	// Código do pedido ao frmRecolhaDocForEditar, só comparado aqui
	private static final int FRMRECOLHADOCFOREDITAR = 1;

	private Context m_ctx;
	private Utilizador m_utilizador;
	private String m_vendedor;
	private boolean m_verenviados = false;

	private Esel m_eselTipoMov;
	private ListView m_listview;
	private Button butEnviar;
	private Button butNovo;

	private ArrayList<Documento> m_tabela = new ArrayList<Documento>();
	private DocumentosAdapter m_adapter;

	// Tipo escolhido para o documento novo enquanto se pesquisa o fornecedor
	private String m_tiponovo = "";

	/** Um documento da lista: o DocFor, a descrição do tipo e o número de linhas. */
	private class Documento {
		DocFor Doc = new DocFor();
		String DescTipo = "";
		int Linhas = 0;
	}

	public static Intent GetBaseIntent(Context ctx, Utilizador utilizador, String vendedor) {
		Intent it = new Intent(ctx, frmRecolhaDocFor.class);
		it.putExtra("Utilizador", utilizador);
		it.putExtra("Vendedor", vendedor);
		return it;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_ctx = this;
		m_utilizador = (Utilizador) getIntent().getSerializableExtra("Utilizador");
		m_vendedor = getIntent().getStringExtra("Vendedor");

		setContentView(R.layout.frmrecolhadocfor);
		setTitle("Recolha de Doc. Fornecedores");

		m_eselTipoMov = (Esel) findViewById(R.id.frmRecolhaDocFor_eselTipoMov);
		// Os mesmos tipos que o frmRecolhaDocForEditar deixa escolher
		CarregaEsel cesel = new CarregaEsel(m_ctx, m_eselTipoMov,
				"Select Codigo,Descricao from TabTipoMov Where Modulo='FF' and (AfectaFor='C+' or AfectaFor='S+' or AfectaFor='NA') and (AfectaStk='E+' or AfectaStk='NA') Order by Descricao ",
				"Codigo", "Descricao", "[]", "eselTipoMov", R.layout.eselcustomitem_15);
		cesel.Carrega();

		butNovo = (Button) findViewById(R.id.frmRecolhaDocFor_butNovo);
		butNovo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_tiponovo = m_eselTipoMov.GetChave();
				if (m_tiponovo.length() == 0) {
					VibraSounds.Play_Fail(m_ctx);
					new Alert(m_ctx).ShowInfoAlert("Atenção!", "Tem que indicar o Tipo de Movimento!", "OK");
					return;
				}
				startActivityForResult(frmFornecedoresPesquisa.GetBaseIntent(m_ctx), MainMod.FRMFORNECEDORESPESQUISA);
			}
		});

		CheckBox chkEnviados = (CheckBox) findViewById(R.id.frmRecolhaDocFor_chkEnviados);
		chkEnviados.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				m_verenviados = isChecked;
				butEnviar.setEnabled(!isChecked);
				butNovo.setEnabled(!isChecked);
				new CarregaDocumentos().execute();
			}
		});

		m_listview = (ListView) findViewById(R.id.frmRecolhaDocFor_lvwDocumentos);
		m_listview.setEmptyView(findViewById(R.id.frmRecolhaDocFor_txtVazia));
		m_adapter = new DocumentosAdapter(m_ctx, m_tabela);
		m_listview.setAdapter(m_adapter);

		m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent it = frmRecolhaDocForEditar.GetBaseIntent(m_ctx, m_utilizador, m_tabela.get(position).Doc, m_verenviados);
				startActivityForResult(it, FRMRECOLHADOCFOREDITAR);
			}
		});

		// Mais linhas no documento: o lançamento junta-as pelo mesmo Tipo e Fornecedor
		m_listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (m_verenviados)
					return false;
				DocFor doc = m_tabela.get(position).Doc;
				Lancar(doc.Tipo, new Fornecedor(m_ctx, doc.Fornecedor));
				return true;
			}
		});

		butEnviar = (Button) findViewById(R.id.frmRecolhaDocFor_butEnviar);
		butEnviar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Enviar();
			}
		});

		new CarregaDocumentos().execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == MainMod.FRMFORNECEDORESPESQUISA) {
			if (resultCode == RESULT_OK && data != null) {
				Fornecedor fornecedor = (Fornecedor) data.getSerializableExtra("FornecedorSel");
				Lancar(m_tiponovo, fornecedor);
			}
			return;
		}
		// Depois do lançamento, a revisão das linhas desta sessão, como nas transferências
		if (requestCode == MainMod.FRMRECOLHADOCFORADICIONAR) {
			if (MainMod.EMP_VerLancaRapidoVoltar == 1 && MainMod.m_nregistos_browse.size() > 0) {
				startActivityForResult(frmBrowseLancamentos.GetBaseIntent(m_ctx, "DocFor", 0), MainMod.FRMBROWSELANCAMENTOS);
			}
		}
		new CarregaDocumentos().execute();
	}

	private void Lancar(String tipo, Fornecedor fornecedor) {
		Intent it = frmRecolhaDocFor_Ins.GetBaseIntent(m_ctx, "N", 0, m_utilizador, m_vendedor, tipo, fornecedor);
		startActivityForResult(it, MainMod.FRMRECOLHADOCFORADICIONAR);
	}

	private void Enviar() {
		final ArrayList<DocFor> lista = new ArrayList<DocFor>();
		boolean algum = false;
		for (Documento d : m_tabela) {
			lista.add(d.Doc);
			if (d.Doc.Enviar)
				algum = true;
		}
		if (!algum) {
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção!", "Não seleccionou nenhum documento para enviar!", "OK");
			return;
		}

		EnvioRecolhaDocFor envio = new EnvioRecolhaDocFor(m_ctx, Funcoes.getCurrentDateAMD(), lista);
		envio.setOnFinishedListener(new EnvioRecolhaDocFor.onFinishedListener() {
			public void onFinished(boolean pSucesso, ArrayList<DocFor> pListaDocFor, String pMsgRetorno) {
				if (!pSucesso) {
					VibraSounds.Play_Fail(m_ctx);
					new Alert(m_ctx).ShowInfoAlert("Atenção!", "Não foi possível enviar os documentos.\n" + pMsgRetorno, "OK");
					return;
				}
				// As linhas enviadas são as por enviar dos documentos marcados
				DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
				db.open();
				for (DocFor doc : pListaDocFor) {
					if (doc.Enviar)
						db.Database().execSQL("Update DocFor Set Enviado=1 Where Enviado=0 and Tipo=? and Fornecedor=?",
								new Object[] { doc.Tipo, doc.Fornecedor });
				}
				db.close();
				String msg = "Documentos enviados com sucesso!";
				if (pMsgRetorno.length() > 0)
					msg += "\n" + pMsgRetorno;
				Toast.makeText(m_ctx, msg, Toast.LENGTH_LONG).show();
				new CarregaDocumentos().execute();
			}
		});
		envio.EnviaDocumentos();
	}

	public class DocumentosAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<Documento> elements;

		public DocumentosAdapter(Context context, ArrayList<Documento> elements) {
			this.context = context;
			this.elements = elements;
		}

		public int getCount() {
			return elements.size();
		}

		public Object getItem(int position) {
			return elements.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final Documento entry = elements.get(position);

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.frmrecolhadocfor_row, null);
			}

			TextView txt = (TextView) convertView.findViewById(R.id.frmRecolhaDocFor_row_txtFornecedor);
			txt.setText(entry.Doc.Fornecedor + " - " + entry.Doc.NomeFornecedor);
			txt = (TextView) convertView.findViewById(R.id.frmRecolhaDocFor_row_txtTipo);
			txt.setText(entry.Doc.Tipo + " - " + entry.DescTipo + " (" + entry.Linhas + (entry.Linhas == 1 ? " linha)" : " linhas)"));

			// A vista pode vir reciclada: o listener antigo sai antes de acertar a marca
			CheckBox chk = (CheckBox) convertView.findViewById(R.id.frmRecolhaDocFor_row_chkEnviar);
			chk.setOnCheckedChangeListener(null);
			chk.setChecked(entry.Doc.Enviar);
			chk.setVisibility(m_verenviados ? View.GONE : View.VISIBLE);
			chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					entry.Doc.Enviar = isChecked;
				}
			});

			return convertView;
		}
	}

	// -------------------------------------------------------------------------------------------------
	//                                 ASyncTask de Carregamento dos Documentos
	// -------------------------------------------------------------------------------------------------

	private class CarregaDocumentos extends AsyncTask<Void, Void, ArrayList<Documento>> {

		private int enviado = m_verenviados ? 1 : 0;

		protected ArrayList<Documento> doInBackground(Void... args) {
			ArrayList<Documento> lista = new ArrayList<Documento>();
			DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			db.open();
			Cursor cur = db.Database().rawQuery("Select DocFor.Tipo, DocFor.Fornecedor, IfNull(TabTipoMov.Descricao,'') as DescTipo, "
					+ "IfNull(Fornecedores.Descricao,'') as NomeFornecedor, Count(*) as Linhas from DocFor "
					+ "Left Join TabTipoMov On TabTipoMov.Codigo=DocFor.Tipo "
					+ "Left Join Fornecedores On Fornecedores.Codigo=DocFor.Fornecedor "
					+ "Where DocFor.Enviado=? Group by DocFor.Tipo, DocFor.Fornecedor Order by NomeFornecedor, DescTipo",
					new String[] { String.valueOf(enviado) });
			while (cur.moveToNext()) {
				Documento d = new Documento();
				d.Doc.Tipo = cur.getString(cur.getColumnIndex("Tipo"));
				d.Doc.Fornecedor = cur.getString(cur.getColumnIndex("Fornecedor"));
				d.Doc.NomeFornecedor = cur.getString(cur.getColumnIndex("NomeFornecedor"));
				d.DescTipo = cur.getString(cur.getColumnIndex("DescTipo"));
				d.Linhas = cur.getInt(cur.getColumnIndex("Linhas"));
				lista.add(d);
			}
			cur.close();
			db.close();
			return lista;
		}

		protected void onPostExecute(ArrayList<Documento> lista) {
			m_tabela.clear();
			m_tabela.addAll(lista);
			m_adapter.notifyDataSetChanged();
		}
	}
}
