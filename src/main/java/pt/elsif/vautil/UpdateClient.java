/*
 * A horizontal bar with a service-status label and an update button. The button stays disabled
 * until a connection test succeeds. InitUpdateClient must run first, because it stores the
 * activity, server address and package name that BeginUpdate needs. BeginUpdate polls the service
 * until the app file is ready, downloads it in Base64 chunks into the external cache, and opens it
 * in the installer, showing each step in a progress dialog.
 */
package pt.elsif.vautil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;

/**
 * Estado do serviço da empresa e botão de actualização da aplicação. InitUpdateClient guarda os
 * dados da ligação e da aplicação e verifica em segundo plano (teste do ServiceConnect) se o
 * serviço responde; o botão avisa o ButUpdateClickedListener; BeginUpdate descarrega do serviço o
 * ficheiro da aplicação e abre-o no instalador.
 */
public class UpdateClient extends LinearLayout {

	private UpdateClient thisInstance;
	private TextView m_txtEstado;
	private Button m_butUpdate;
	private ButUpdateClickedListener onButUpdateClicked = null;

	private Activity m_activity;
	private String m_serverAddress = "";
	private String m_sqlServer = "";
	private String m_sqlLogin = "";
	private String m_sqlPassword = "";
	private String m_sqlDatabase = "";
	private String m_appName = "";
	private String m_appPackage = "";
	private String m_appVersion = "";

	public interface ButUpdateClickedListener {
		void onButUpdate(Context ctx);
	}

	public UpdateClient(Context context, AttributeSet attrs) {
		super(context, attrs);
		thisInstance = this;
		setOrientation(LinearLayout.HORIZONTAL);

		m_txtEstado = new TextView(context);
		m_txtEstado.setText("Serviço por verificar");
		// Width 0 with weight 1 lets the status text take all the space the button leaves.
		addView(m_txtEstado, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		m_butUpdate = new Button(context);
		m_butUpdate.setText("Actualizar");
		m_butUpdate.setEnabled(false);
		m_butUpdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (thisInstance.onButUpdateClicked != null)
					thisInstance.onButUpdateClicked.onButUpdate(getContext());
			}
		});
		addView(m_butUpdate, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setButUpdateClickedListener(ButUpdateClickedListener listener) {
		onButUpdateClicked = listener;
	}

	public void InitUpdateClient(Activity act, String serverAddress, String sqlServer, String sqlLogin,
			String sqlPassword, String sqlDatabase, String appName, String appPackage, String appVersion) {
		m_activity = act;
		m_serverAddress = serverAddress;
		m_sqlServer = sqlServer;
		m_sqlLogin = sqlLogin;
		m_sqlPassword = sqlPassword;
		m_sqlDatabase = sqlDatabase;
		m_appName = appName;
		m_appPackage = appPackage;
		m_appVersion = appVersion;

		m_txtEstado.setText("Verificando serviço...");
		// Disabled again while a new test runs, so the button stays off until that test's result
		// arrives.
		m_butUpdate.setEnabled(false);

		ServiceConnect conn = new ServiceConnect(m_activity, m_activity, m_serverAddress);
		conn.setOnConnectSrvListener(new ServiceConnect.onConnectSrvListener() {

			@Override
			public void onConnectStatus(boolean status) {
				if (status)
					m_txtEstado.setText("Serviço disponível");
				else
					m_txtEstado.setText("Serviço indisponível");
				// Only a successful test enables the button.
				m_butUpdate.setEnabled(status);
			}
		});
		conn.TestaServico();
	}

	/**
	 * Obtém do serviço o ficheiro da aplicação (<package>.apk), pelas chamadas de ficheiros da
	 * importação, grava-o na cache da aplicação e entrega-o ao instalador do Android.
	 */
	public void BeginUpdate() {
		// Needs InitUpdateClient to have run first, since the task uses m_activity and the saved
		// server address.
		new AT_Update().execute();
	}

	private class AT_Update extends AsyncTask<Void, String, File> {

		private ProgressDialog pgdial;
		private String lastErrorMsg = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pgdial = ProgressDialog.show(m_activity, "Aguarde por Favor!", "Procurando actualização...", true);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			pgdial.setMessage(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected File doInBackground(Void... params) {
			String fn = m_appPackage + ".apk";
			try {
				// "exp_..." = não há ficheiro; um só carácter = ainda não está pronto
				String sf;
				// Polls every 2 seconds with no cap on attempts, until the reply starts with exp_
				// in any letter case or is longer than one character.
				while (true) {
					sf = Funcoes.PedidoServico(m_serverAddress, "CheckFile_New", new String[][] { { "i_pp", "<IMPORT_PASSCODE>" }, { "fn", fn } });
					if (sf.toLowerCase().startsWith("exp_")) {
						lastErrorMsg = "Não existe actualização disponível no servidor.";
						return null;
					}
					if (sf.length() > 1)
						break;
					Thread.sleep(2000);
				}
				// The server-side name is the text before the first "|". A reply without "|" makes
				// substring throw, and that becomes the error message.
				String nome = sf.substring(0, sf.indexOf("|"));
				long fSize = Funcoes.drlong(Funcoes.PedidoServico(m_serverAddress, "GetFileSize", new String[][] { { "db_filename", fn } }));

				publishProgress("Copiando actualização...");
				// An existing file with the same name is overwritten.
				File apk = new File(m_activity.getExternalCacheDir(), fn);
				FileOutputStream fo = new FileOutputStream(apk);
				ServiceConnect conn = new ServiceConnect(m_activity, m_activity, m_serverAddress);
				try {
					int Err_p = 0;
					long cur = 0;
					// Asks for at most FileGet_ChunkSize bytes from the current offset. The offset
					// then advances by the decoded byte count, so a short chunk is simply followed
					// by another request from the new position.
					while (cur < fSize) {
						String parte = conn.GetFileChunk(nome, cur, Math.min(MainMod.FileGet_ChunkSize, fSize - cur));
						if (parte.trim().startsWith("exp_")) {
							Err_p++;
							// Err_p is never reset, so the fourth exp_ chunk of the whole download
							// aborts it and that reply becomes the error message. A failed chunk
							// is retried from the same offset.
							if (Err_p > 3) {
								lastErrorMsg = parte;
								return null;
							}
							continue;
						}
						byte[] bytes = Base64.decode(parte, Base64.DEFAULT);
						fo.write(bytes);
						cur += bytes.length;
						// cur is a long, so 100 * cur cannot overflow. A 2,000,000-byte file shows
						// 25% after 500,000 bytes.
						publishProgress("Copiando actualização (" + (100 * cur / fSize) + "%)");
					}
				} finally {
					// Closes the output file on every exit, including the early return after
					// repeated chunk errors.
					fo.close();
				}
				// Reached only after a complete copy; any failure returns before KillFile.
				conn.KillFile(nome);
				return apk;
			} catch (ConnectException e) {
				// A refused connection gets a hint about the settings; any other exception passes
				// on its own message.
				lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
			} catch (Exception e) {
				lastErrorMsg = e.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(File apk) {
			super.onPostExecute(apk);
			pgdial.dismiss();
			// A null result covers both a failure and no update available; either way the user
			// gets a fail sound and an alert with the stored message.
			if (apk == null) {
				VibraSounds.Play_Fail(m_activity);
				new Alert(m_activity).ShowInfoAlert("Atenção!", lastErrorMsg, "OK");
				return;
			}
			// ACTION_VIEW with the package-archive MIME type hands the file to the system
			// installer.
			Intent it = new Intent(Intent.ACTION_VIEW);
			it.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
			m_activity.startActivity(it);
		}
	}
}
