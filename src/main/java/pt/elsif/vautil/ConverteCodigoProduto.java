/*
 * Resolves a typed or scanned product code to the stored product code on a background thread and
 * passes the result to a listener. Converte starts an AsyncTask that tries three lookups in order,
 * and the first match wins. First it searches Produtos by Codigo or CodigoProForneceExterno, then
 * the extra barcodes in ProdutosCodigosBarras, and then ProdutosInventario, but only when the
 * 654321 option is on and the input has that prefix. When no lookup matches, the input itself is
 * returned. The listener also gets a quantity flag and amount, which only an extra-barcode match
 * can set.
 */
package pt.elsif.vautil;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;

public class ConverteCodigoProduto {

	Context m_ctx;
	String m_produto;

	private onTerminouListener onTerminou = null;
	ConverteCodigoProduto thisInstance = this;
	
    private boolean mConverte654321 = false;

	// CONSTRUTOR
	public ConverteCodigoProduto(Context context, String produto, boolean converte654321){

		m_ctx = context;
		m_produto = produto;
		this.mConverte654321 = converte654321;

	}

	public interface onTerminouListener {
		public abstract void onTerminou(String codigoProdutoFinal, boolean ActivaQuantidadeCodigoBarras, double QuantidadeCodigoBarras);
	}
	public void setOnTerminouListener(onTerminouListener l) {
		onTerminou = l;
	}

	public void Converte(){

		// Each call runs a fresh task, so the quantity fields start at false and 0.0 for every
		// conversion. The listener is read only when the task finishes, so it must be set by then.
		new AT_Converte().execute(m_produto);

	}
	
	private class AT_Converte extends AsyncTask<String, Void, String> {

		/**
		 * These are written in doInBackground and read in onPostExecute; AsyncTask makes the
		 * background writes visible on the UI thread.
		 */
		private boolean mActivaQuantidade = false;
        private double mQuantidade = 0.0d;

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread; with no listener set, the result is dropped.
			if (thisInstance.onTerminou != null)
				thisInstance.onTerminou.onTerminou(result, mActivaQuantidade, mQuantidade);
			super.onPostExecute(result);
		}

		@Override
		protected String doInBackground(String... params) {

			String codigoProdutoFinal = "";
			String xCodigo = "";
			DB_Empresa db_empresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);

			try {

				db_empresa.open();

				// 1º Procura o codigo no modulo dos artigos
				String sSQL = "Select Codigo from Produtos " +
						"Where Codigo=? or CodigoProForneceExterno=? ";
				String aArgs[] = new String[] { m_produto, m_produto };
				Cursor cursor = db_empresa.Database().rawQuery(sSQL, aArgs);
				if(cursor!=null){
					if (cursor.moveToFirst()) {
						xCodigo = cursor.getString(cursor.getColumnIndex("Codigo"));
					}
					cursor.close();
				}

				// The extra barcodes are searched only when the first lookup gave a blank code. A
				// match maps the barcode to its base product and may carry a fixed quantity for
				// the listener.
				if (xCodigo.trim().length()==0) {

					// 2º Procura o codigo nos codigos de barras adicionais
					String sSQLcb = "Select ProdutoBase, ActivaQuantidade, Quantidade from ProdutosCodigosBarras " +
							"Where CodigoBarras=?";
					String aArgscb[] = new String[] { m_produto };
					Cursor cursorcb = db_empresa.Database().rawQuery(sSQLcb, aArgscb);
					if(cursorcb!=null){
						if (cursorcb.moveToFirst()) {
							xCodigo = cursorcb.getString(cursorcb.getColumnIndex("ProdutoBase"));
							mActivaQuantidade = Funcoes.IntToBool(cursorcb.getInt(cursorcb.getColumnIndex("ActivaQuantidade")));
							mQuantidade = cursorcb.getDouble(cursorcb.getColumnIndex("Quantidade"));
						}
						cursorcb.close();
					}

				}

	            if (xCodigo.trim().length() == 0) {

	                // 3º Procura o codigo nas referencias do inventario
	            	if (mConverte654321 && m_produto.startsWith("654321")) {
		                String sSQLr = "Select Codigo from ProdutosInventario " +
		                        "Where CodigoBarras=? " +
		                        "Limit 1";
		                String aArgsr[] = new String[] { m_produto };
		                Cursor cursordb_produtosinventario = db_empresa.Database().rawQuery(sSQLr, aArgsr);
		                if (cursordb_produtosinventario != null) {
		                    if (cursordb_produtosinventario.getCount() > 0) {
		                        if (cursordb_produtosinventario.moveToNext())
		                            xCodigo = cursordb_produtosinventario.getString(cursordb_produtosinventario.getColumnIndex("Codigo"));
		                    }
		                    cursordb_produtosinventario.close();
		                }
	            	}

	            }

	            // 4º Recebe o codigo

				if (xCodigo.trim().length() == 0) codigoProdutoFinal = m_produto;
				else codigoProdutoFinal = xCodigo;

			} catch (SQLException sqle) {
				sqle.printStackTrace();
				// On a SQL error the result is whatever code had been found before the failure,
				// which is empty if no lookup had matched yet.
				codigoProdutoFinal = xCodigo;
			} finally {
				db_empresa.close();
			}

			return codigoProdutoFinal;

		}

	}

}
