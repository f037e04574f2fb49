// Placeholder: the issue "Label printing" will complete this class.
package pt.elsif.vautil;

import android.content.Context;

public class PrintEtiquetas {
	public interface onImprimiuListener {
		void onImprimiu(String errorMsg, String PdfFile);
	}

	private onImprimiuListener m_listener;

	public PrintEtiquetas(Context ctx, String ficheiro, String impressora, boolean onLine, boolean flag, int xOrigem, int yOrigem, int tamanhoLetra, int xLinha, int yLinha) {
	}

	public void setOnImprimiuListener(onImprimiuListener listener) {
		m_listener = listener;
	}

	public void DeleteChavesEtiquetas(DB_Empresa db) {
	}

	public void AppendRecImprimir(DB_Empresa db, String codProduto, String codigoBarras, String localizacao, String ref0, String ref1, String refDtValidade, int quantidade) {
	}

	public void InitPrintEtiq() {
	}
}
