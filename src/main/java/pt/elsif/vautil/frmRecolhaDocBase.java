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
import android.widget.Toast;

import java.util.ArrayList;

/**
 * O que as listas de documentos recolhidos partilham (frmRecolhaDocFor, de fornecedores, e
 * frmRecolhaDocCli, de clientes): os documentos (um por Tipo e terceiro das linhas da tabela, DocFor
 * ou DocCli), cada um com a marca de envio. Novo Documento pede o tipo de movimento; o toque abre o
 * documento e o toque longo lança mais linhas nele. Enviar manda os marcados e, quando o envio é
 * aceite, marca as suas linhas como enviadas (Enviado=1). Ver enviados lista os documentos já
 * enviados (sem Enviar nem Novo Documento). Depois de um lançamento, a revisão das linhas da sessão
 * (frmBrowseLancamentos), como nas transferências.
 */
public abstract class frmRecolhaDocBase<D> extends Activity {

	// Código do pedido ao ecrã de lançamento das linhas, só comparado aqui
	private static final int LANCAMENTO = 1;

	protected Context m_ctx;
	protected Utilizador m_utilizador;
	protected String m_vendedor;
	protected boolean m_verenviados = false;

	private String m_tabela;
	private String m_campo;
	private String m_tabelaTerceiros;
	private int m_layoutLinha;

	private Esel m_eselTipoMov;
	private Button butEnviar;
	private Button butNovo;

	private ArrayList<Documento> m_documentos = new ArrayList<Documento>();
	private DocumentosAdapter m_adapter;

	/**
	 * Um documento da lista: o tipo e o terceiro (fornecedor ou cliente) com as descrições, o número
	 * de linhas, a marca de envio e o objecto que o envio leva (DocFor, DocCli).
	 */
	protected class Documento {
		D Doc;
		String Tipo = "";
		String DescTipo = "";
		String Terceiro = "";
		String NomeTerceiro = "";
		int Linhas = 0;
		boolean Enviar = false;
	}

	/** O objecto do documento, lido em segundo plano (enviado: 0 ou 1, as linhas listadas). */
	protected abstract D LeDocumento(DB_Empresa db, Documento d, int enviado);

	/** Os textos da linha da lista; devolve a marca de envio da linha. */
	protected abstract CheckBox PreencheLinha(View linha, Documento d);

	/** Novo Documento do tipo escolhido: pede o terceiro e lança as linhas (Lanca). */
	protected abstract void NovoDocumento(String tipo);

	protected abstract void AbreDocumento(Documento d);

	/** Mais linhas no documento (Lanca): o lançamento junta-as pelo mesmo Tipo e terceiro. */
	protected abstract void LancaLinhas(Documento d);

	/** Envia os documentos marcados; aceite o envio, chama Enviados. */
	protected abstract void EnviaDocumentos(ArrayList<Documento> marcados);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_ctx = this;
		m_utilizador = (Utilizador) getIntent().getSerializableExtra("Utilizador");
		m_vendedor = getIntent().getStringExtra("Vendedor");
	}

	/**
	 * Liga as vistas do ecrã (depois do setContentView da subclasse): a tabela das linhas, a sua
	 * coluna do terceiro e a tabela dos terceiros (Codigo, Descricao), os tipos que o documento pode
	 * ter (Codigo, Descricao) e o layout da linha da lista.
	 */
	protected void Inicia(String tabela, String campo, String tabelaTerceiros, String sqlTipos, Esel tipos, Button novo,
			CheckBox enviados, ListView lista, View vazia, Button enviar, int layoutLinha) {
		m_tabela = tabela;
		m_campo = campo;
		m_tabelaTerceiros = tabelaTerceiros;
		m_layoutLinha = layoutLinha;
		m_eselTipoMov = tipos;
		butNovo = novo;
		butEnviar = enviar;

		new CarregaEsel(m_ctx, m_eselTipoMov, sqlTipos, "Codigo", "Descricao", "[]", "eselTipoMov", R.layout.eselcustomitem_15).Carrega();

		butNovo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String tipo = m_eselTipoMov.GetChave();
				if (tipo.length() == 0) {
					VibraSounds.Play_Fail(m_ctx);
					new Alert(m_ctx).ShowInfoAlert("Atenção!", "Tem que indicar o Tipo de Movimento!", "OK");
					return;
				}
				NovoDocumento(tipo);
			}
		});

		enviados.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				m_verenviados = isChecked;
				butEnviar.setEnabled(!isChecked);
				butNovo.setEnabled(!isChecked);
				Recarrega();
			}
		});

		lista.setEmptyView(vazia);
		m_adapter = new DocumentosAdapter();
		lista.setAdapter(m_adapter);

		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AbreDocumento(m_documentos.get(position));
			}
		});

		lista.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (m_verenviados)
					return false;
				LancaLinhas(m_documentos.get(position));
				return true;
			}
		});

		butEnviar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ArrayList<Documento> marcados = new ArrayList<Documento>();
				for (Documento d : m_documentos) {
					if (d.Enviar)
						marcados.add(d);
				}
				if (marcados.size() == 0) {
					VibraSounds.Play_Fail(m_ctx);
					new Alert(m_ctx).ShowInfoAlert("Atenção!", "Não seleccionou nenhum documento para enviar!", "OK");
					return;
				}
				EnviaDocumentos(marcados);
			}
		});

		Recarrega();
	}

	/** Abre o lançamento das linhas; no regresso, a revisão das linhas da sessão e a lista de novo. */
	protected void Lanca(Intent it) {
		startActivityForResult(it, LANCAMENTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == LANCAMENTO && MainMod.EMP_VerLancaRapidoVoltar == 1 && MainMod.m_nregistos_browse.size() > 0) {
			startActivityForResult(frmBrowseLancamentos.GetBaseIntent(m_ctx, m_tabela, 0), MainMod.FRMBROWSELANCAMENTOS);
		}
		Recarrega();
	}

	/** O envio foi aceite: as linhas por enviar dos documentos marcados ficam enviadas. */
	protected void Enviados(ArrayList<Documento> marcados, String msgRetorno) {
		DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		db.open();
		for (Documento d : marcados) {
			db.Database().execSQL("Update " + m_tabela + " Set Enviado=1 Where Enviado=0 and Tipo=? and " + m_campo + "=?",
					new Object[] { d.Tipo, d.Terceiro });
		}
		db.close();
		String msg = "Documentos enviados com sucesso!";
		if (msgRetorno.length() > 0)
			msg += "\n" + msgRetorno;
		Toast.makeText(m_ctx, msg, Toast.LENGTH_LONG).show();
		Recarrega();
	}

	protected void Recarrega() {
		new CarregaDocumentos().execute();
	}

	private class DocumentosAdapter extends BaseAdapter {

		public int getCount() {
			return m_documentos.size();
		}

		public Object getItem(int position) {
			return m_documentos.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final Documento entry = m_documentos.get(position);

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) m_ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(m_layoutLinha, null);
			}

			// A vista pode vir reciclada: o listener antigo sai antes de acertar a marca
			CheckBox chk = PreencheLinha(convertView, entry);
			chk.setOnCheckedChangeListener(null);
			chk.setChecked(entry.Enviar);
			chk.setVisibility(m_verenviados ? View.GONE : View.VISIBLE);
			chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					entry.Enviar = isChecked;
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
			Cursor cur = db.Database().rawQuery("Select l.Tipo, l." + m_campo + " as Terceiro, IfNull(TabTipoMov.Descricao,'') as DescTipo, "
					+ "IfNull(t.Descricao,'') as NomeTerceiro, Count(*) as Linhas from " + m_tabela + " l "
					+ "Left Join TabTipoMov On TabTipoMov.Codigo=l.Tipo "
					+ "Left Join " + m_tabelaTerceiros + " t On t.Codigo=l." + m_campo + " "
					+ "Where l.Enviado=? Group by l.Tipo, l." + m_campo + " Order by NomeTerceiro, DescTipo",
					new String[] { String.valueOf(enviado) });
			while (cur.moveToNext()) {
				Documento d = new Documento();
				d.Tipo = cur.getString(cur.getColumnIndex("Tipo"));
				d.Terceiro = cur.getString(cur.getColumnIndex("Terceiro"));
				d.DescTipo = cur.getString(cur.getColumnIndex("DescTipo"));
				d.NomeTerceiro = cur.getString(cur.getColumnIndex("NomeTerceiro"));
				d.Linhas = cur.getInt(cur.getColumnIndex("Linhas"));
				d.Doc = LeDocumento(db, d, enviado);
				lista.add(d);
			}
			cur.close();
			db.close();
			return lista;
		}

		protected void onPostExecute(ArrayList<Documento> lista) {
			m_documentos.clear();
			m_documentos.addAll(lista);
			m_adapter.notifyDataSetChanged();
		}
	}
}
