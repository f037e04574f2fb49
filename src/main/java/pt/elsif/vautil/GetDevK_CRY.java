package pt.elsif.vautil;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Obtém a chave do dispositivo (MainMod.Device_ID) usada na encriptação da base de dados da
 * empresa: quando ainda não está carregada, lê-a (ou cria-a) através de DB_DeviceID.
 * Avisa o listener (ok, mensagem).
 */
public class GetDevK_CRY extends AsyncTask<Context, Void, Boolean> {

	private onTerminouListener onTerminou = null;
	private String m_msg = "";

	public interface onTerminouListener {
		void onTerminou(boolean ret_ok, String msg);
	}

	public void setOnTerminouListener(onTerminouListener listener) {
		onTerminou = listener;
	}

	@Override
	protected Boolean doInBackground(Context... ctx) {
		if (MainMod.Device_ID == null || MainMod.Device_ID.trim().length() == 0) {
			DB_DeviceID dev = new DB_DeviceID(ctx[0]);
			try {
				dev.open();
				dev.close();
			} catch (Exception e) {
				e.printStackTrace();
				m_msg = "" + e.getMessage();
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (onTerminou != null)
			onTerminou.onTerminou(result, m_msg);
	}
}
