/*
 * Uploads the inventory counts for a chosen set of locations to a SOAP web service.
 * EnviaTransferencia starts an AsyncTask that shows a progress dialog and empties the transfer
 * database's ProdutosInventario table. It then copies in the company database rows with
 * Inventariado=1 at those locations and closes both databases. RecolhasInventarioToWebService
 * reads the transfer database file as bytes and sends it with the MainMod connection settings. On
 * a "0" or "inf_" reply it sets the rows to Inventariado=2 and empties the transfer table again;
 * the success flag and m_msgretorno then go to the listener on the UI thread.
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

public class EnvioRecolhaInventario {

	/**
	 * Optional; when null, the result of the upload is silently dropped.
	 */
	private onFinishedListener onFinished = null;
	private Context    m_ctx;
	private String     m_Data        = "";
	private String     m_Utilizador  = "";
	private String     m_Vendedor    = "";
	private ArrayList<String> m_listaLocalizacoes;
	/**
	 * Bound to the main looper so code running on the AsyncTask's worker thread can post UI work
	 * such as toasts.
	 */
	private Handler handler;
	/**
	 * Written on the worker thread by RecolhasInventarioToWebService and read in onPostExecute; it
	 * stays "" after a plain "0" reply.
	 */
	private String m_msgretorno = "";

	public interface onFinishedListener {
		public void onFinished(boolean success, String retorno);
	}
	public void setOnFinishedListener(onFinishedListener listener) {
		this.onFinished = listener;
	}
	
	/**
	 * Lets the inner task reach the listener field of the outer object.
	 */
	EnvioRecolhaInventario thisInstance = this;

	public EnvioRecolhaInventario(Context ctx, String m_Data, String m_Utilizador, String m_Vendedor, ArrayList<String> m_listaLocalizacoes) {
		handler = new Handler(ctx.getMainLooper());
		m_ctx = ctx;
		this.m_Data = m_Data;
		this.m_Utilizador = m_Utilizador;
		this.m_listaLocalizacoes = m_listaLocalizacoes;
		this.m_Vendedor = m_Vendedor;
	}
	
	/**
	 * Builds a new task on every call because an AsyncTask instance can be executed only once.
	 */
	public void EnviaTransferencia() {
  			EnviaRecolhasInventario enviar = new EnviaRecolhasInventario();
 			enviar.execute();
	}
	
	/**
	 * Unlike Activity.runOnUiThread, this always queues the action, even when called from the main
	 * thread.
	 */
	private void runOnUiThread(Runnable action) {
		handler.post(action);
	}
	

	/**
	 * Returns true only when the server replies "0" or "inf_..." and the local follow-up updates
	 * do not throw; every other path returns false with a reason in m_msgretorno.
	 */
	private boolean RecolhasInventarioToWebService() {

	    boolean retorno = true;
		String SOAP_ACTION = "http://tempuri.org/IAndroidImport/VAUtil_RecolhasInventario";
		String METHOD_NAME = "VAUtil_RecolhasInventario";
		String NAMESPACE = "http://tempuri.org/";
		String URL=MainMod.WS_VAUtilService_ServerAddress;

		SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

		PropertyInfo PiPP = new PropertyInfo();
		PiPP.setName("pp");
		PiPP.setValue("PP_PLACEHOLDER");
		Request.addProperty(PiPP);

		PropertyInfo PiUTL = new PropertyInfo();
		PiUTL.setName("Utilizador");
		PiUTL.setValue(m_Utilizador);
		Request.addProperty(PiUTL);

		PropertyInfo PiVEN = new PropertyInfo();
		PiVEN.setName("Vendedor");
		PiVEN.setValue(m_Vendedor);
		Request.addProperty(PiVEN);
		
		PropertyInfo PiAssemblyKeyP = new PropertyInfo();
		PiAssemblyKeyP.setName("AssemblyKeyp");
		// If the byte-to-string conversion throws, the exception is swallowed and the property is
		// still added, with no value set.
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

		// Replaced by an array sized to the file; if reading fails the method returns before this
		// array is ever sent.
		byte[] bFile = new byte[1] ;
		try {
			// This is the transfer database that doInBackground has just filled and closed, so the
			// bytes read include the rows copied for this run.
			File file  = new File("//data/data/"+getClass().getPackage().getName()+"/databases/"+ MainMod.DB_EmpresaNameTempTransf);
			// The file length is cast to int, so the whole database must fit in one array.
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
			// Nothing to send: a failure, so nothing is marked sent
			m_msgretorno = e.getMessage();
			return false;
			}


		String nomeficheiro="";
		try {
			// Only the unique generated name is kept (prefix, random digits, ".tmp" when the
			// suffix is null); the file itself is deleted at once. If creation fails the name
			// stays "" and the uploaded name just ends in "_".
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
		// The raw bytes go out as base64 because MarshalBase64 is registered on the envelope
		// before the call.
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
	    // Makes ksoap2 write the request in the form a .NET SOAP service expects.
	    envelope.dotNet = true;
	    envelope.setOutputSoapObject(Request);

	    // A timeout of Integer.MAX_VALUE milliseconds means the upload of a large database file
	    // does not time out in practice.
	    HttpTransportSE AndroidHttpTransport = new HttpTransportSE(URL,Integer.MAX_VALUE);

     	try {
		        // Must run before call, otherwise the byte[] property has no serializer.
		        new MarshalBase64().register(envelope);
				AndroidHttpTransport.call(SOAP_ACTION, envelope);
				String response= envelope.getResponse().toString();
			    // Both "0" and any reply starting with "inf_" count as success; anything else is a
			    // server error.
			    if ((response.equals("0") || response.startsWith("inf_"))) {

			       DB_Empresa empresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
			       empresa.open();
			       
			   	   // For two locations this builds " Inventariado=1 and ( Localizacao=?  or
			   	   // Localizacao=? )", with the list values bound in the same order.
			   	   String wParmsLoc[] = Funcoes.ArrayList2Array(m_listaLocalizacoes);
			   	   StringBuilder wWhere= new StringBuilder(" Inventariado=1 and (");
			   	   for (int i=0;i<m_listaLocalizacoes.size();i++) {
			   		 wWhere.append( " Localizacao=? ");
			   		 if (i<m_listaLocalizacoes.size()-1) {
			   			wWhere.append(" or ");
			   		 }   
			   	   }
			   	   wWhere.append(")");
		           
			   	   ContentValues args = new ContentValues();
			   	   // Setting 2 keeps these rows out of the next run, whose query selects only
			   	   // Inventariado=1.
			   	   args.put("Inventariado",2);
			       empresa.Update("ProdutosInventario",args,wWhere.toString(),wParmsLoc);
			       
			       empresa.close();
			       
			       DB_Transf dbtransf = new DB_Transf(m_ctx, MainMod.DB_EmpresaNameTempTransf);
			       dbtransf.open();
			       // The sent copy is cleared only after a successful reply; on failure it is kept
			       // until the next run empties it.
			       dbtransf.Database().execSQL("delete from  ProdutosInventario ");
			       dbtransf.close();
			       
			       if (response.startsWith("inf_")) {
			    	   // Strips the four-character prefix, so "inf_Done" gives the message "Done".
			    	   m_msgretorno = response.substring(4);
			       }
			    	   
				} else {
					m_msgretorno = "Ocorreu um erro no servidor.\n"+response;
					retorno=false;
				}   
			} catch (Exception e) {
				// Covers network failures and errors in the local updates alike; the exception
				// message becomes the text passed to the listener.
				retorno=false;
				m_msgretorno = e.getMessage();
			}
	     	return retorno;
	}

	
	private class EnviaRecolhasInventario extends AsyncTask<Void, Void, Boolean> {

		 /**
		  * Created when the task is constructed, on the thread that calls EnviaTransferencia.
		  */
		 private ProgressDialog dialog = new ProgressDialog(m_ctx);
		
		 
	        @Override
			protected void onPreExecute() {
	        	dialog.setMessage("Enviando Recolhas de Inventário!"); 
	            dialog.show();
	            super.onPreExecute();
	        }
		
			@Override
			protected Boolean doInBackground(Void... params) {
				
				boolean retorno=true;

				DB_Transf dbtransf = new DB_Transf(m_ctx, MainMod.DB_EmpresaNameTempTransf);
			    dbtransf.open();
			     
				// Emptied first so the file sent holds only the rows selected in this run.
				dbtransf.Database().execSQL("Delete from ProdutosInventario");
				
				DB_Empresa empresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
				empresa.open();
				
				String wParmsLoc[] = Funcoes.ArrayList2Array(m_listaLocalizacoes);
				// Uses the same location filter as the update that marks rows as sent, so exactly
				// the rows copied here are later set to 2.
				StringBuilder wWhere= new StringBuilder(" Select * from ProdutosInventario Where Inventariado=1 and (");
				for (int i=0;i<m_listaLocalizacoes.size();i++) {
					wWhere.append( " Localizacao=? ");
				   if (i<m_listaLocalizacoes.size()-1) {
					  wWhere.append(" or ");
				   }   
				}
				wWhere.append(")");
								
				Cursor dataset = empresa.Database().rawQuery(wWhere.toString(), wParmsLoc);
				if (dataset!=null) { 
				   while (dataset.moveToNext()) {

					 // Copies each listed column by name into a row of the same table in the
					 // transfer database.
					 ContentValues wVal = new ContentValues();
					 wVal.put("Codigo", dataset.getString(dataset.getColumnIndex("Codigo")));
					 wVal.put("CodigoBarras", dataset.getString(dataset.getColumnIndex("CodigoBarras")));
					 wVal.put("Descricao", dataset.getString(dataset.getColumnIndex("Descricao")));
					 wVal.put("IvaTabVenda", dataset.getString(dataset.getColumnIndex("IvaTabVenda")));
					 wVal.put("IvaTabCompra", dataset.getString(dataset.getColumnIndex("IvaTabCompra")));
					 wVal.put("Localizacao", dataset.getString(dataset.getColumnIndex("Localizacao")));
					 wVal.put("Ref0", dataset.getString(dataset.getColumnIndex("Ref0")));
					 wVal.put("Ref1", dataset.getString(dataset.getColumnIndex("Ref1")));
					 wVal.put("RefDtValidade", dataset.getString(dataset.getColumnIndex("RefDtValidade")));
					 wVal.put("Quantidade", dataset.getDouble(dataset.getColumnIndex("Quantidade")));
					 wVal.put("Existencia", dataset.getDouble(dataset.getColumnIndex("Existencia")));
					 wVal.put("Inventariado", dataset.getInt(dataset.getColumnIndex("Inventariado")));
					 wVal.put("Identifica", dataset.getString(dataset.getColumnIndex("Identifica")));
					 wVal.put("DataSys", dataset.getString(dataset.getColumnIndex("DataSys")));
					 dbtransf.Insert("ProdutosInventario",wVal);
				   }
				   dataset.close();
				}
				empresa.close();
					
				// Closed before the upload so the database file is read after the transfer
				// database is closed.
				dbtransf.close();
				
				// use webservice for import records 
				retorno=RecolhasInventarioToWebService();
				return retorno;
			}

	        @Override
			protected void onPostExecute(final Boolean sucess) {
					super.onPostExecute(sucess);
					if (thisInstance.onFinished!=null) {
						thisInstance.onFinished.onFinished(sucess,m_msgretorno);
					}
					dialog.dismiss();	
					
		    }	
	 }  		
}
