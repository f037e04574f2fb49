/*
 * Uploads the location-transfer records for a chosen operation type and set of origin/destination
 * location pairs to a SOAP web service. EnviaTransferencia starts an AsyncTask that shows a
 * progress dialog and empties the transfer database's TransferenciasLocalizacao table. It then
 * copies in the company database rows matching TipoOpcao and any of the pairs.
 * TransferenciasToWebService1 reads the transfer database file as bytes and sends it with the
 * date, user and MainMod connection settings. The reply string, or "exx_" plus an error message,
 * is handed unchanged to the listener on the UI thread; this class does not change the company
 * database.
 */
package pt.elsif.vautil;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class EnvioTransferenciasLocalizacao {

	/**
	 * Optional; when null, the reply string is dropped.
	 */
	private onFinishedListener onFinished = null;
	private Context    m_ctx;
	/**
	 * Sent as a string parameter of the selection query, so only rows of this operation type are
	 * uploaded.
	 */
	private int        m_TipoOpcao = 0;
	private String     m_Data = "";
	private String     m_Utilizador = "";
	private ArrayList<RegistoTransferenciaLocalizacao> m_listaLocalizacoes;
	/**
	 * Bound to the main looper so the worker thread can post toasts and alerts.
	 */
	private Handler handler;
	
	public interface onFinishedListener {
		public void onFinished(String retorno);
	}
	public void setOnFinishedListener(onFinishedListener listener) {
		this.onFinished = listener;
	}
	
	EnvioTransferenciasLocalizacao thisInstance = this;

	public EnvioTransferenciasLocalizacao(Context ctx,int TipoOpcao,String m_Data, String m_Utilizador, ArrayList<RegistoTransferenciaLocalizacao> m_listaLocalizacoes) {
		handler = new Handler(ctx.getMainLooper());
		m_ctx = ctx;
		this.m_TipoOpcao = TipoOpcao;
		this.m_Data = m_Data;
		this.m_Utilizador = m_Utilizador;
		this.m_listaLocalizacoes = m_listaLocalizacoes;
	}
	
	/**
	 * Creates a fresh task each time, since an AsyncTask can run only once.
	 */
	public void EnviaTransferencia() {
  			EnviaTransferencias enviar = new EnviaTransferencias();
 			enviar.execute();
	}
	
	/**
	 * Always queues the action on the main looper, even if already on the main thread.
	 */
	private void runOnUiThread(Runnable action) {
		handler.post(action);
	}
	
	/**
	 * Returns the server's reply text as is, or "exx_" followed by the exception message when the
	 * file read or the SOAP call fails; callers tell the cases apart by that prefix.
	 */
	private String TransferenciasToWebService1() {
		String retorno="";
		String SOAP_ACTION = "http://tempuri.org/IAndroidImport/VAUtil_Transferencias";
		String METHOD_NAME = "VAUtil_Transferencias";
		String NAMESPACE = "http://tempuri.org/";
		String URL=MainMod.WS_VAUtilService_ServerAddress;

		SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

		PropertyInfo PiPP = new PropertyInfo();
		PiPP.setName("pp");
		PiPP.setValue("PP_PLACEHOLDER");
		Request.addProperty(PiPP);

		PropertyInfo PiFDT = new PropertyInfo();
		PiFDT.setName("Data");
		PiFDT.setValue(m_Data);
		Request.addProperty(PiFDT);

		PropertyInfo PiUTL = new PropertyInfo();
		PiUTL.setName("Utilizador");
		PiUTL.setValue(m_Utilizador);
		Request.addProperty(PiUTL);
		
		PropertyInfo PiAssemblyKeyP = new PropertyInfo();
		PiAssemblyKeyP.setName("AssemblyKeyp");
		// If the conversion throws, the property is added with no value.
		try {
   		    PiAssemblyKeyP.setValue(new String(MainMod.AssemblyKeyP, "UTF8"));
		} catch (Exception e) {
		}
		Request.addProperty(PiAssemblyKeyP);

		PropertyInfo PiSqlServer = new PropertyInfo();
		PiSqlServer.setName("s");
		PiSqlServer.setValue(MainMod.WS_VAUtilService_SQLServer);
		Request.addProperty(PiSqlServer);

		PropertyInfo PiSqlDatabase = new PropertyInfo();
		PiSqlDatabase.setName("db");
		PiSqlDatabase.setValue(MainMod.WS_VAUtilService_SQLDataBase);
		Request.addProperty(PiSqlDatabase);

		PropertyInfo PiSqlLogin = new PropertyInfo();
		PiSqlLogin.setName("u");
		PiSqlLogin.setValue(MainMod.WS_VAUtilService_SQLLogin);
		Request.addProperty(PiSqlLogin);

		PropertyInfo PiSqlPassword = new PropertyInfo();
		PiSqlPassword.setName("p");
		PiSqlPassword.setValue(MainMod.WS_VAUtilService_SQLPassword);
		Request.addProperty(PiSqlPassword);

		byte[] bFile = new byte[1] ;
		try {
			File file  = new File("//data/data/"+getClass().getPackage().getName()+"/databases/"+ MainMod.DB_EmpresaNameTempTransf);
			// The file is the transfer database just filled and closed by doInBackground; its
			// length is cast to int and read in one array.
			bFile = new byte[(int) file.length()];
			FileInputStream fileInputStream = new FileInputStream(file);
			fileInputStream.read(bFile);
			fileInputStream.close();

			} catch (final Exception e) {
		    VibraSounds.Play_Fail(m_ctx);
			// Toasts must be shown from the UI thread
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(m_ctx, e.getMessage(), Toast.LENGTH_LONG ).show();
				}
			});
			// Nothing to send: a general error ("exx_"), so the screen keeps every line
			return "exx_" + e.getMessage();
			}


		String nomeficheiro="";
		try {
			// Only the random temporary name is used, to make the uploaded file name unique; the
			// file is deleted at once, and on failure the name suffix is "".
			File tmpfile = File.createTempFile("VAUTLTrans", null);
			nomeficheiro = tmpfile.getName();
			tmpfile.delete();
		} catch (IOException ex) {
			ex.printStackTrace();
		}


		PropertyInfo PiDB_Filename = new PropertyInfo();
		PiDB_Filename.setName("db_filename");
		PiDB_Filename.setValue(MainMod.DB_EmpresaNameTempTransf+"_"+nomeficheiro);
		Request.addProperty(PiDB_Filename);

		PropertyInfo PiDB_Data = new PropertyInfo();
		PiDB_Data.setName("db_data");
		// Sent as base64 because MarshalBase64 is registered on the envelope before the call.
		PiDB_Data.setValue(bFile);
		Request.addProperty(PiDB_Data);

		PropertyInfo PiSqlServerLIC = new PropertyInfo();
		PiSqlServerLIC.setName("sl");
		PiSqlServerLIC.setValue(MainMod.WS_VAUtilService_SQLServerLIC);
		Request.addProperty(PiSqlServerLIC);

		PropertyInfo PiSqlLoginLIC = new PropertyInfo();
		PiSqlLoginLIC.setName("ul");
		PiSqlLoginLIC.setValue(MainMod.WS_VAUtilService_SQLLoginLIC);
		Request.addProperty(PiSqlLoginLIC);

		PropertyInfo PiSqlPasswordLIC = new PropertyInfo();
		PiSqlPasswordLIC.setName("pl");
		PiSqlPasswordLIC.setValue(MainMod.WS_VAUtilService_SQLPasswordLIC);
		Request.addProperty(PiSqlPasswordLIC);

	    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	    // Serializes the request in the form a .NET SOAP service expects.
	    envelope.dotNet = true;
	    envelope.setOutputSoapObject(Request);

	    // Integer.MAX_VALUE milliseconds leaves the upload effectively without a timeout.
	    HttpTransportSE AndroidHttpTransport = new HttpTransportSE(URL,Integer.MAX_VALUE);

     	try {
		        new MarshalBase64().register(envelope);
				AndroidHttpTransport.call(SOAP_ACTION, envelope);
				
				// Any reply, including an error text from the server, is returned unchanged; this
				// method does not check for success codes.
				Object mResultString= envelope.getResponse();
				retorno = mResultString.toString();
				
			} catch (final Exception exception) {
				// A failed call is a general error ("exx_"), so the screen keeps every line
				retorno = "exx_" + exception.getMessage();
				// The sound and alert run inside the posted action because both touch the UI.
				runOnUiThread(new Runnable() {
					public void run() {
		    			 VibraSounds.Play_Fail(m_ctx);
				         new Alert(m_ctx).ShowInfoAlert("Atenção!",  exception.getMessage() , "OK").show();
					}
				}) ;

			}
		return retorno;
	}

	
	private class EnviaTransferencias extends AsyncTask<Void, Void, String> {

		 private ProgressDialog dialog = new ProgressDialog(m_ctx);
		
	        @Override
			protected void onPreExecute() {
	        	dialog.setMessage("Enviando Transferências"); 
	            dialog.show();
	            super.onPreExecute();
	        }
		
			@Override
			protected String doInBackground(Void... params) {
				
				String retorno="";

				DB_Transf dbtransf = new DB_Transf(m_ctx, MainMod.DB_EmpresaNameTempTransf);
			    dbtransf.open();
			     
				// Cleared first so the uploaded file holds only this run's rows.
				dbtransf.Database().execSQL("Delete from TransferenciasLocalizacao");
				
				DB_Empresa empresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
				empresa.open();
				
				ArrayList<String> wParms 	  = new ArrayList<String>();
				// The type goes first in the parameter list to match the first placeholder; it is
				// turned into a string because rawQuery binds only strings.
				wParms.add(""+m_TipoOpcao);
				
				StringBuilder wParmsWhere = new StringBuilder("");
				
				// Each pair adds two parameters and one bracketed condition; for pairs A→B and C→D
				// with type 1 the parameters are ["1","A","B","C","D"] and the condition is
				// "(LocalizacaoOri=? and LocalizacaoDest=?) or (LocalizacaoOri=? and
				// LocalizacaoDest=?)".
				for (int i=0;i<m_listaLocalizacoes.size();i++) {
				  RegistoTransferenciaLocalizacao loc = m_listaLocalizacoes.get(i);
				  wParms.add(loc.LocOri);
				  wParms.add(loc.LocDest);
				  wParmsWhere.append("(LocalizacaoOri=? and LocalizacaoDest=?)");
				  if (i<m_listaLocalizacoes.size()-1) {
					  wParmsWhere.append(" or ");
				  }  
				} 
								
				StringBuilder wWhere= new StringBuilder("Select * from TransferenciasLocalizacao where TipoOpcao=? and ( ");
				wWhere.append(wParmsWhere).append(")");
								
				Cursor dataset = empresa.Database().rawQuery(wWhere.toString(), Funcoes.ArrayList2Array(wParms)  );
				if (dataset!=null) {

					while (dataset.moveToNext()) {

						// Copies each listed column by name into the same table of the transfer
						// database.
						ContentValues wVal = new ContentValues();
						wVal.put("TipoOpcao", dataset.getString(dataset.getColumnIndex("TipoOpcao")));
						wVal.put("Produto", dataset.getString(dataset.getColumnIndex("Produto")));
						wVal.put("IvaTabVenda", dataset.getString(dataset.getColumnIndex("IvaTabVenda")));
						wVal.put("IvaTabCompra", dataset.getString(dataset.getColumnIndex("IvaTabCompra")));
						wVal.put("LocalizacaoOri", dataset.getString(dataset.getColumnIndex("LocalizacaoOri")));
						wVal.put("LocalizacaoDest", dataset.getString(dataset.getColumnIndex("LocalizacaoDest")));
						wVal.put("Observacoes", dataset.getString(dataset.getColumnIndex("Observacoes")));
						wVal.put("Vendedor", dataset.getString(dataset.getColumnIndex("Vendedor")));
						wVal.put("Ref0", dataset.getString(dataset.getColumnIndex("Ref0")));
						wVal.put("Ref1", dataset.getString(dataset.getColumnIndex("Ref1")));
						wVal.put("RefDtValidade", dataset.getString(dataset.getColumnIndex("RefDtValidade")));
						wVal.put("Quantidade", dataset.getDouble(dataset.getColumnIndex("Quantidade")));
						wVal.put("DataSys", dataset.getString(dataset.getColumnIndex("DataSys")));
						wVal.put("Utilizador", dataset.getString(dataset.getColumnIndex("Utilizador")));
						wVal.put("Identifica", dataset.getString(dataset.getColumnIndex("Identifica")));
						dbtransf.Insert("TransferenciasLocalizacao",wVal);
					}
				   dataset.close();

				}
				empresa.close();
					
				// Closed before the upload so the file is read after the transfer database is
				// closed.
				dbtransf.close();
				
				// use webservice for import records 
				retorno = TransferenciasToWebService1();
				return retorno;
			}

	        @Override
			protected void onPostExecute(final String result) {
					super.onPostExecute(result);
					if (thisInstance.onFinished!=null) {
						thisInstance.onFinished.onFinished(result);
					}
					dialog.dismiss();	
					
		    }	
	 }  		
}
