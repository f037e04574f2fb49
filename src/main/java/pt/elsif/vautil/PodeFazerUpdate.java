package pt.elsif.vautil;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

/**
 * Contagem dos dados locais ainda não enviados (transferências, inventário, documentos de
 * fornecedores e de clientes) e verificação de que a actualização da aplicação pode correr (só
 * quando não há nada por enviar).
 */
public class PodeFazerUpdate {

	private Context m_ctx;
	private PodeFazerUpdate thisInstance;
	private onVerifiedListener onVerified = null;

	public interface onVerifiedListener {
		void onVerified(boolean feito, String msg);
	}

	public PodeFazerUpdate(Context ctx) {
		m_ctx = ctx;
		thisInstance = this;
	}

	public void setOnVerifiedListener(onVerifiedListener listener) {
		onVerified = listener;
	}

	/** Linhas de transferência com quantidade por enviar. */
	public static int ContaTransferencias(Context ctx) {
		return Conta(ctx, "Select Count(*) from TransferenciasLocalizacao Where Quantidade<>?", "0");
	}

	/** Registos de inventário contados e ainda não enviados (Inventariado=1; enviados ficam com 2). */
	public static int ContaRegistosInventariados(Context ctx) {
		return Conta(ctx, "Select Count(*) from ProdutosInventario Where Inventariado=?", "1");
	}

	/** Linhas de documentos de fornecedores por enviar. */
	public static int ContaRegistosDocFor(Context ctx) {
		return Conta(ctx, "Select Count(*) from DocFor Where Enviado=?", "0");
	}

	/** Linhas de documentos de clientes por enviar. */
	public static int ContaRegistosDocCli(Context ctx) {
		return Conta(ctx, "Select Count(*) from DocCli Where Enviado=?", "0");
	}

	private static int Conta(Context ctx, String sql, String par) {
		int n = 0;
		DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		try {
			db.open();
			Cursor crs = db.Database().rawQuery(sql, new String[] { par });
			if (crs.moveToFirst())
				n = crs.getInt(0);
			crs.close();
		} catch (Exception e) {
			// Sem base de dados da empresa ou sem a tabela (nada importado): nada por enviar
			n = 0;
		} finally {
			if (db.Database() != null && db.Database().isOpen())
				db.close();
		}
		return n;
	}

	public void Verifica() {
		new AT_Verifica().execute();
	}

	private class AT_Verifica extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			StringBuilder msg = new StringBuilder();
			int c = ContaTransferencias(m_ctx);
			if (c > 0)
				msg.append("Existem " + c + " lançamentos de transferências por enviar.\r\n");
			c = ContaRegistosInventariados(m_ctx);
			if (c > 0)
				msg.append("Existem " + c + " lançamentos de inventário por enviar.\r\n");
			c = ContaRegistosDocFor(m_ctx);
			if (c > 0)
				msg.append("Existem " + c + " linhas de documentos de fornecedores por enviar.\r\n");
			c = ContaRegistosDocCli(m_ctx);
			if (c > 0)
				msg.append("Existem " + c + " linhas de documentos de clientes por enviar.\r\n");
			return msg.toString();
		}

		@Override
		protected void onPostExecute(String msg) {
			super.onPostExecute(msg);
			if (thisInstance.onVerified != null)
				thisInstance.onVerified.onVerified(msg.length() == 0, msg);
		}
	}
}
