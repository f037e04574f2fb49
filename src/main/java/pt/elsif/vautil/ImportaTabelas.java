// Placeholder: the issue "Product queries" will complete this class.
package pt.elsif.vautil;

import android.content.Context;
import android.os.AsyncTask;

public class ImportaTabelas extends AsyncTask<Void, Void, Boolean> {
	public interface ImportaFinishedListener {
		void onImportaFinished(boolean success, String errMsg);
	}

	public Context Ctx;
	public String Produto;
	private ImportaFinishedListener m_listener;

	public void setOnImportaFinishedListener(ImportaFinishedListener listener) {
		m_listener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return false;
	}
}
