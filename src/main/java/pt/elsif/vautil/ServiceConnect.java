/*
 * Wraps a SOAP web service through ksoap2. Each public method builds a request object from named
 * properties, puts it in a SOAP 1.1 envelope in .NET mode and posts it to the endpoint read from
 * MainMod.WS_VAUtilService_ServerAddress, then turns the response into a string, boolean or int.
 * The file-transfer and password calls record failures in the shared lastErrorMsg field, so a
 * caller must read it right after a call and before the next one clears it. TestaServico runs the
 * Teste probe on an AsyncTask behind a progress dialog and reports the result to the listener set
 * through setOnConnectSrvListener. LocalDBToSrv reads a whole local database file, uploads it in
 * one request and shows any failure on the UI thread of the activity given to the constructor.
 */
package pt.elsif.vautil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ConnectException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ServiceConnect {

	String					m_serveraddress;
	/**
	 * m_actBase is used to post toasts and alerts to the UI thread in LocalDBToSrv. m_ctx supplies
	 * the package name for the database path and the context for dialogs and toasts.
	 */
	Activity				m_actBase;
	Context					m_ctx;
	/**
	 * Lets the inner AsyncTask reach the outer listener field; it holds the same reference as
	 * ServiceConnect.this.
	 */
	private ServiceConnect	thisInstance;
	/**
	 * While this is null, the result of TestaServico is dropped after the dialog closes.
	 */
	private onConnectSrvListener	onConnectSrv	= null;

	/**
	 * Called from onPostExecute, so it runs on the UI thread with the boolean returned by Teste.
	 */
	public interface onConnectSrvListener {
		public void onConnectStatus(boolean status);
	}

	public ServiceConnect(Activity act, Context ctx, String serveraddress) {

		m_actBase = act;
		thisInstance = this;
		m_ctx = ctx;
		m_serveraddress = serveraddress;
	}

	public void setOnConnectSrvListener(onConnectSrvListener listener) {
		onConnectSrv = listener;
	}

	/**
	 * Holds the reason for the last failure. GetFileChunk, SendFileChunk, KillFile, CheckPassword
	 * and Teste clear it on entry.
	 */
	public String lastErrorMsg;

	/**
	 * Asks the server for chunkSize bytes of fileName starting at offset initPos and returns the
	 * response text unchanged. Any failure comes back as a string that starts with "exp_", so
	 * callers can test one prefix. For example, a refused connection returns "exp_" followed by
	 * the connection message.
	 */
	public String GetFileChunk(String fileName, long initPos, long chunkSize) {

		lastErrorMsg = "";

		String _METHOD_END_ADRESS = MainMod.WS_VAUtilService_ServerAddress;
		SoapObject request = new SoapObject("http://tempuri.org/", "GetFileChunk_New");

		PropertyInfo pi = new PropertyInfo();
		pi.setName("db_filename");
		pi.setValue(fileName);
		request.addProperty(pi);

		pi = new PropertyInfo();
		pi.setName("StartIndex");
		pi.setValue(initPos);
		request.addProperty(pi);

		pi = new PropertyInfo();
		pi.setName("Length");
		pi.setValue(chunkSize);
		request.addProperty(pi);

		// Setting this system property turns off persistent HTTP connections for every later
		// connection in the process, not only for this request.
		System.setProperty("http.keepAlive", "false");
		final int soap_ver = SoapEnvelope.VER11;
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(soap_ver);
		// In .NET mode ksoap2 writes the parameters in the form that a .NET-style service expects.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		// The timeout is in milliseconds: 600000 ms is ten minutes per call.
		HttpTransportSE androidHttpTransport = new HttpTransportSE(_METHOD_END_ADRESS, 600000);
		try {
			androidHttpTransport.call("http://tempuri.org/IAndroidImport/GetFileChunk_New", envelope);
			String ret = "";
			ret = envelope.getResponse().toString();
			// The prefix test ignores case, so a server reply starting with "EXP_" or "Exp_" is
			// also stored as the error.
			if (ret.toLowerCase().startsWith("exp_")) {
				lastErrorMsg = ret;
			}
			return ret;
		} catch (ConnectException ex) {
			lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
			return "exp_" + lastErrorMsg;
		} catch (Exception ex) {
			// An exception without a message makes lastErrorMsg null, and the return value then
			// reads "exp_null".
			lastErrorMsg = ex.getMessage();
			return "exp_" + lastErrorMsg;
		}
	}

	// Aloca o chunk de dados para o buffer desse mesmo arquivo no servidor, com
	// dados recebidos do cliente.
	public String SendFileChunk(String fileName, long initPos, long length, byte[] data) {

		// length is sent as its own property next to data; nothing here checks it against
		// data.length.
		lastErrorMsg = "";

		String _METHOD_END_ADRESS = MainMod.WS_VAUtilService_ServerAddress;
		SoapObject request = new SoapObject("http://tempuri.org/", "SendFileChunk");

		PropertyInfo pi = new PropertyInfo();
		pi.setName("db_filename");
		pi.setValue(fileName);
		request.addProperty(pi);

		pi = new PropertyInfo();
		pi.setName("StartIndex");
		pi.setValue(initPos);
		request.addProperty(pi);

		pi = new PropertyInfo();
		pi.setName("Length");
		pi.setValue(length);
		request.addProperty(pi);

		pi = new PropertyInfo();
		pi.setName("data");
		pi.setValue(data);
		request.addProperty(pi);

		System.setProperty("http.keepAlive", "false");
		final int soap_ver = SoapEnvelope.VER11;
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(soap_ver);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(_METHOD_END_ADRESS, 600000);
		try {
			// The Base64 marshaller must be registered on the envelope before the call, or ksoap2
			// cannot serialize the byte[] property.
			MarshalBase64 ma = new MarshalBase64();
			ma.register(envelope);
			androidHttpTransport.call("http://tempuri.org/IAndroidImport/SendFileChunk", envelope);
			String ret = "";
			ret = envelope.getResponse().toString();
			if (ret.toLowerCase().startsWith("exp_")) {
				lastErrorMsg = ret;
			}
			return ret;
		} catch (ConnectException ex) {
			lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
			return "exp_" + lastErrorMsg;
		} catch (Exception ex) {
			lastErrorMsg = ex.getMessage();
			return "exp_" + lastErrorMsg;
		}
	}

	// Elimina o arquivo do servidor se tiver sido criado no servidor.
    public void KillFile(String fileName) {

        // Reports nothing through a return value. Only transport failures set lastErrorMsg,
        // because the response body is never read, so an error reply from the server leaves the
        // field empty.
        lastErrorMsg = "";

        String _METHOD_END_ADRESS = MainMod.WS_VAUtilService_ServerAddress;
        SoapObject request = new SoapObject("http://tempuri.org/", "KillFile");

        PropertyInfo pi = new PropertyInfo();
        pi.setName("db_filename");
        pi.setValue(fileName);
        request.addProperty(pi);

        System.setProperty("http.keepAlive", "false");
        final int soap_ver = SoapEnvelope.VER11;
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(soap_ver);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(_METHOD_END_ADRESS, 600000);
        try {
            androidHttpTransport.call("http://tempuri.org/IAndroidImport/KillFile", envelope);
        } catch (ConnectException ex) {
            lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
        } catch (Exception ex) {
            lastErrorMsg = ex.getMessage();
        }
        return;
    }

	/**
	 * Returns true only when the trimmed response equals exactly "ok", case included. Any other
	 * reply text becomes lastErrorMsg, so a caller can show the server's own reason.
	 */
	public boolean CheckPassword(String sqlServer, String dbName, String uid, String pwd) {

		lastErrorMsg = "";

		String _METHOD_END_ADRESS = MainMod.WS_VAUtilService_ServerAddress;
		SoapObject request = new SoapObject("http://tempuri.org/", "CheckPassword");

		PropertyInfo pi = new PropertyInfo();
		pi.setName("sqlServer");
		pi.setValue(sqlServer);
		request.addProperty(pi);

		pi = new PropertyInfo();
		pi.setName("dbName");
		pi.setValue(dbName);
		request.addProperty(pi);

		pi = new PropertyInfo();
		pi.setName("uid");
		pi.setValue(uid);
		request.addProperty(pi);

		pi = new PropertyInfo();
		pi.setName("pwd");
		pi.setValue(pwd);
		request.addProperty(pi);

		System.setProperty("http.keepAlive", "false");
		final int soap_ver = SoapEnvelope.VER11;
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(soap_ver);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(_METHOD_END_ADRESS, 600000);
		try {
			androidHttpTransport.call("http://tempuri.org/IAndroidImport/CheckPassword", envelope);
			String ret = "";
			ret = envelope.getResponse().toString();
			if (ret.trim().equals("ok"))
				return true;
			else {
				lastErrorMsg = ret;
				return false;
			}
		} catch (ConnectException ex) {
			lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
			return false;
		} catch (Exception ex) {
			lastErrorMsg = ex.getMessage();
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Does not clear lastErrorMsg on entry, so a message from an earlier call can still be there
	 * after a successful call. On success it returns the reply parsed by Funcoes.ParseInt. On
	 * failure it returns -98 for an unreachable network and -999 for anything else.
	 */
	public int InitLic(String sqlServer, String dbName, String uid, String pwd, int mvnum, String assembly,
			String terminalid) {

		String _METHOD_END_ADRESS = MainMod.WS_VAUtilService_ServerAddress;
		SoapObject request = new SoapObject("http://tempuri.org/", "VLIC_Init");

		PropertyInfo pi = new PropertyInfo();
		pi.setName("sqlServer");
		pi.setValue(sqlServer);
		request.addProperty(pi);

		pi = new PropertyInfo();
		pi.setName("dbName");
		pi.setValue(dbName);
		request.addProperty(pi);

		pi = new PropertyInfo();
		pi.setName("uid");
		pi.setValue(uid);
		request.addProperty(pi);

		pi = new PropertyInfo();
		pi.setName("pwd");
		pi.setValue(pwd);
		request.addProperty(pi);

		pi = new PropertyInfo();
		pi.setName("mvnum");
		pi.setValue(mvnum);
		request.addProperty(pi);

		pi = new PropertyInfo();
		pi.setName("assembly");
		pi.setValue(assembly);
		request.addProperty(pi);

		pi = new PropertyInfo();
		pi.setName("terminalid");
		pi.setValue(terminalid);
		request.addProperty(pi);

		final int soap_ver = SoapEnvelope.VER11;
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(soap_ver);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		// An Integer.MAX_VALUE millisecond timeout lets the call wait about 24 days. In practice
		// it never gives up on a slow reply.
		HttpTransportSE androidHttpTransport = new HttpTransportSE(_METHOD_END_ADRESS, Integer.MAX_VALUE);
		try {
			MarshalBase64 ma = new MarshalBase64();
			ma.register(envelope);
			androidHttpTransport.call("http://tempuri.org/IAndroidImport/VLIC_Init", envelope);
			String ret = envelope.getResponse().toString();
			return Funcoes.ParseInt(ret);

		} catch (Exception ex) {
			lastErrorMsg = ex.getMessage();
			// getMessage is checked for null first, because calling contains on a missing message
			// would throw inside the catch block.
			if (ex.getMessage() != null && ex.getMessage().contains("Network is unreachable"))
				return -98;
			else
				return -999;
		}
	}

	/**
	 * Returns the reply text on success and the exception message on failure, which can be null.
	 * The caller has to tell the two apart by content.
	 */
	public String isAlive(String inparam) {
		String _METHOD_END_ADRESS = MainMod.WS_VAUtilService_ServerAddress;
		SoapObject request = new SoapObject("http://tempuri.org/", "VLIC_IsAlive");

		PropertyInfo pi = new PropertyInfo();
		pi.setName("In");
		pi.setValue(inparam);
		request.addProperty(pi);

		final int soap_ver = SoapEnvelope.VER11;
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(soap_ver);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(_METHOD_END_ADRESS, Integer.MAX_VALUE);
		try {
			MarshalBase64 ma = new MarshalBase64();
			ma.register(envelope);
			androidHttpTransport.call("http://tempuri.org/IAndroidImport/VLIC_IsAlive", envelope);
			String ret = envelope.getResponse().toString();
			return ret;

		} catch (Exception ex) {
			return ex.getMessage();
		}
	}

	/**
	 * Returns 0 whether the call succeeds or fails. The reply is read but not used.
	 */
	public int LicCheckIn(String terminalid) {
		String _METHOD_END_ADRESS = MainMod.WS_VAUtilService_ServerAddress;
		SoapObject request = new SoapObject("http://tempuri.org/", "VLIC_LicCheckIn");

		PropertyInfo pi = new PropertyInfo();
		pi.setName("terminalid");
		pi.setValue(terminalid);
		request.addProperty(pi);

		final int soap_ver = SoapEnvelope.VER11;
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(soap_ver);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(_METHOD_END_ADRESS, Integer.MAX_VALUE);
		try {
			MarshalBase64 ma = new MarshalBase64();
			ma.register(envelope);
			androidHttpTransport.call("http://tempuri.org/IAndroidImport/VLIC_LicCheckIn", envelope);
			String ret = envelope.getResponse().toString();
			return 0;

		} catch (Exception ex) {
			ex.getMessage();
			return 0;
		}
	}

	/**
	 * Like LicCheckIn, always returns 0 and ignores the reply.
	 */
	public int LicLogoff(String terminalid) {
		String _METHOD_END_ADRESS = MainMod.WS_VAUtilService_ServerAddress;
		SoapObject request = new SoapObject("http://tempuri.org/", "VLIC_LicLogoff");

		PropertyInfo pi = new PropertyInfo();
		pi.setName("terminalid");
		pi.setValue(terminalid);
		request.addProperty(pi);

		final int soap_ver = SoapEnvelope.VER11;
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(soap_ver);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(_METHOD_END_ADRESS, Integer.MAX_VALUE);
		try {
			MarshalBase64 ma = new MarshalBase64();
			ma.register(envelope);
			androidHttpTransport.call("http://tempuri.org/IAndroidImport/VLIC_LicLogoff", envelope);
			String ret = envelope.getResponse().toString();
			return 0;

		} catch (Exception ex) {
			ex.getMessage();
			return 0;
		}
	}

	/**
	 * Its only caller is doInBackground, so it runs on a worker thread. It sends the fixed value
	 * "ok" and returns true only when the trimmed reply is exactly "ok".
	 */
	private boolean Teste() {

		lastErrorMsg = "";

		String _METHOD_END_ADRESS = MainMod.WS_VAUtilService_ServerAddress;
		SoapObject request = new SoapObject("http://tempuri.org/", "Teste");

		PropertyInfo pi = new PropertyInfo();
		pi.setName("aa");
		pi.setValue("ok");
		request.addProperty(pi);

		System.setProperty("http.keepAlive", "false");
		final int soap_ver = SoapEnvelope.VER11;
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(soap_ver);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(_METHOD_END_ADRESS, 600000);
		try {
			androidHttpTransport.call("http://tempuri.org/IAndroidImport/Teste", envelope);
			String ret = "";
			ret = envelope.getResponse().toString();
			if (ret.trim().equals("ok"))
				return true;
			else {
				lastErrorMsg = ret;
				return false;
			}
		} catch (ConnectException ex) {
			lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
		} catch (Exception ex) {
			lastErrorMsg = ex.getMessage();
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Creates a new task on each call, because an AsyncTask instance can be executed only once.
	 * Under AsyncTask's rules, execute has to be called from the UI thread.
	 */
	public void TestaServico() {
		new TestaServicoOnline().execute();
	}

	/**
	 * This is an inner, non-static class, so it uses the outer m_ctx, Teste and listener directly.
	 */
	public class TestaServicoOnline extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog	pgdial;
		/**
		 * This field hides the outer lastErrorMsg. Teste writes the outer field, so the error
		 * reason must be read from the ServiceConnect instance.
		 */
		private String			lastErrorMsg	= "";
		public Context			Ctx;

		@Override
		/** Antes de executar */
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the background work starts. The final true makes the
			// dialog an indeterminate spinner.
			pgdial = ProgressDialog
					.show(m_ctx, "Aguarde por Favor!", "Procurando Serviço...", true);
		}

		@Override
		/** Depois de executar */
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The dialog is dismissed before the listener is notified, so the listener can show
			// its own UI over a cleared screen.
			pgdial.dismiss();

			if (thisInstance.onConnectSrv != null)
				thisInstance.onConnectSrv.onConnectStatus(result);
		}

		@Override
		/** Durante a execução */
		protected Boolean doInBackground(Void... params) {
			lastErrorMsg = "";
			// The network call has to stay here. On the main thread, Android throws
			// NetworkOnMainThreadException.
			return Teste();
		}
	}

	/**
	 * Uploads the whole file in a single request, unlike the chunked SendFileChunk. It returns
	 * true only when the server answers exactly "0". Every failure path shows a toast or alert
	 * itself and returns false.
	 */
	public boolean LocalDBToSrv(String sqlServer, String dbName, String uid, String pwd, String fileName) {

		String _METHOD_END_ADRESS = MainMod.WS_VAUtilService_ServerAddress;
		SoapObject request = new SoapObject("http://tempuri.org/", "DeviceDBToSRV");

		PropertyInfo pi = new PropertyInfo();
		pi.setName("pp");
		pi.setValue("DEVICE_DB_PASSCODE");
		request.addProperty(pi);

		pi = new PropertyInfo();
		pi.setName("s");
		pi.setValue(sqlServer);
		request.addProperty(pi);

		pi = new PropertyInfo();
		pi.setName("db");
		pi.setValue(dbName);
		request.addProperty(pi);

		pi = new PropertyInfo();
		pi.setName("u");
		pi.setValue(uid);
		request.addProperty(pi);

		pi = new PropertyInfo();
		pi.setName("p");
		pi.setValue(pwd);
		request.addProperty(pi);

		byte[] fileData = new byte[1];

		try {
		    // Builds the app's default SQLite directory path,
		    // /data/data/<package>/databases/<fileName>. The leading double slash resolves to the
		    // same place.
		    File file = new File("//data/data/" + m_ctx.getPackageName() + "/databases/" + fileName);
			int size = (int) file.length();
			fileData = new byte[size];

			FileInputStream fis = new FileInputStream(file);
			fis.read(fileData);
			fis.close();

		} catch (final Exception ex) {
			// Without the file there is nothing to send; the toast goes through the UI thread
			// like the alerts below
			m_actBase.runOnUiThread(new Runnable() {
				public void run() {
					VibraSounds.Play_Fail(m_ctx);
					// A missing or unreadable file stops the upload here, since there is nothing
					// to send.
					Toast.makeText(m_ctx, ex.getMessage(), Toast.LENGTH_LONG).show();
				}
			});
			return false;
		}

		String tmpfn = "";
		try {
			// The temp file is created and then deleted at once, only to obtain a unique name such
			// as "VAUtilDB" plus digits plus ".tmp". If creation fails, tmpfn stays empty.
			File temp = File.createTempFile("VAUtilDB", null);
			tmpfn = temp.getName();
			temp.delete();
		} catch (IOException e) {
			e.printStackTrace();
		}

		pi = new PropertyInfo();
		pi.setName("db_filename");
		// The server gets a name that differs on each upload, for example
		// "dados.db_VAUtilDB123.tmp". If no temp name was obtained it is just "dados.db_".
		pi.setValue(fileName + "_" + tmpfn);
		request.addProperty(pi);

		pi = new PropertyInfo();
		pi.setName("db_data");
		pi.setValue(fileData);
		request.addProperty(pi);

		final int soap_ver = SoapEnvelope.VER11;
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(soap_ver);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(_METHOD_END_ADRESS, Integer.MAX_VALUE);
		try {
			MarshalBase64 ma = new MarshalBase64();
			ma.register(envelope);
			androidHttpTransport.call("http://tempuri.org/IAndroidImport/DeviceDBToSRV", envelope);
			String ret = envelope.getResponse().toString();
			// The server signals success with exactly "0". Any other reply, including whitespace
			// around the 0, is shown as a server error.
			if (!ret.equals("0")) {
				// The anonymous Runnable can only capture final locals, hence this copy of ret.
				final String finalRet = ret;
				// Posting to the UI thread lets the alert be built there, whatever thread makes
				// the network call.
				m_actBase.runOnUiThread(new Runnable() {
					public void run() {
						VibraSounds.Play_Fail(m_ctx);
						new Alert(m_ctx).ShowInfoAlert("Atenção!", "Ocorreu um erro no servidor.\n" + finalRet, "OK")
								.show();
					}
				});
				return false;
			}
		} catch (final Exception ex) {
			// Serialization, transport and timeout failures all end here, and the exception's
			// message goes into the alert.
			m_actBase.runOnUiThread(new Runnable() {
				public void run() {
					VibraSounds.Play_Fail(m_ctx);
					new Alert(m_ctx).ShowInfoAlert("Atenção!", ex.getMessage(), "OK").show();
				}
			});
			return false;
		}

		return true;
	}
}
