/*
 * Sends the client document collections the user picked to a SOAP web service. EnviaDocumentos
 * starts an AsyncTask that shows a progress dialog and empties the DocCli table of the transfer
 * database. The task then copies in the unsent company rows whose Tipo and Cliente match a
 * selected entry, and calls RecolhasDocCliToWebService on the same worker thread. That method
 * uploads the whole transfer database file as base64, with the date and connection parameters, and
 * shows failures through a Handler on the main looper. When the task ends, the listener gets the
 * outcome and the original list.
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
import java.io.InputStream;
import java.util.ArrayList;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class EnvioRecolhaDocCli
{
/**
 * Bound to the main looper of the constructor's context, so runnables posted through runOnUiThread
 * run on the UI thread even when they come from the task's worker thread.
 */
private Handler handler;
private Context m_ctx = null; 
private onFinishedListener onFinished = null;

private String m_Data = "";

/**
 * Only entries with Enviar set are used, each adding a Tipo and Cliente pair to the query; it must
 * not be null, since the query builder calls size() on it.
 */
private ArrayList<DocCli> m_listaDocCli = null;

EnvioRecolhaDocCli thisInstance = this;

public interface onFinishedListener 
{
  void onFinished(boolean pSucesso, ArrayList<DocCli> pListaDocCli);
}

public void setOnFinishedListener(onFinishedListener listener)
{
    onFinished = listener;
}  

/**
 * The context serves both databases, the progress dialog, toasts and alerts, so it has to be one
 * that can show dialogs; pData is sent unchanged as the Data parameter.
 */
public EnvioRecolhaDocCli(Context ctx,String pData, ArrayList<DocCli> pListaDocCli)
{  
    handler = new Handler(ctx.getMainLooper());
    m_ctx = ctx;
    m_Data = pData;
    m_listaDocCli= pListaDocCli;
}

/**
 * Each call builds a new task, and its ProgressDialog is created with it; AsyncTask.execute has to
 * be called from the UI thread.
 */
public void EnviaDocumentos()
{
	EnviaRecolhasDocCli EnviaRecolhas = new EnviaRecolhasDocCli();
	EnviaRecolhas.execute();
}

private class EnviaRecolhasDocCli extends AsyncTask<Void, Void, Boolean> {

	private ProgressDialog dialog = new ProgressDialog(m_ctx);
	@Override
	 protected void onPreExecute() {
	 	dialog.setMessage("Enviando Recolhas de Documentos de Clientes!");
	 	dialog.show();
	 	super.onPreExecute();
	 }
	
	/**
	 * Runs on the worker thread, and the order matters: the transfer DocCli table is emptied first
	 * so the upload holds only this run's rows, and both databases are closed before the upload
	 * reads the transfer file from disk.
	 */
	@Override
	 protected Boolean doInBackground(Void... params) {
		DB_Transf transf = new DB_Transf(m_ctx,MainMod.DB_EmpresaNameTempTransf);
		transf.open();
		
		//Apaga DocCli da base de transferência
		transf.Database().execSQL("Delete from DocCli");
		
		DB_Empresa db = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
        db.open();

		ArrayList<String> listaParametros = new ArrayList<String>();

		StringBuilder strWhere = new StringBuilder();
		
		// Each selected entry adds one bracketed Tipo and Cliente test followed by or when it is
		// not the last index. With two entries and only the first selected, index 0 appends its
		// test and then " or", because 0 is below size-1.
		strWhere.append(" Select * from DocCli Where  Enviado=0 and (");
		
    	for (int i=0; i < m_listaDocCli.size(); i++)
 	    {
 	    	 if (m_listaDocCli.get(i).Enviar)
 	    	 {
 	    	    listaParametros.add(m_listaDocCli.get(i).Tipo);
 	    	    listaParametros.add(m_listaDocCli.get(i).Cliente);
 	    	 	strWhere.append(" ( Tipo=? and Cliente=? )");
 	    	    if (i<m_listaDocCli.size()-1)
 	    	       strWhere.append(" or");
 	    	 }
 	    }
	    String sWhere = strWhere.toString();
	    // A trailing or remains when the last entry is not selected; in the example above the last
	    // two characters are cut, leaving the single test before the closing bracket.
	    if (sWhere.endsWith("or"))
	    {
	    	sWhere = sWhere.substring(0,sWhere.length()-2);
	    	strWhere = new StringBuilder();
	    	strWhere.append(sWhere);
	    }
	    // With no entry selected the brackets hold "0", so nothing is copied.
	    if (listaParametros.isEmpty())
	    	strWhere.append(" 0");
	    strWhere.append(")");
		
		// Two arguments per selected entry, Tipo then Cliente, in the order of the placeholders
		// they fill.
		String[] args = Funcoes.ArrayList2Array(listaParametros); 
		String sql = strWhere.toString();
 		Cursor c = db.Database().rawQuery(sql, args);
		if (c!=null)
 		{
	 		// Each matching row is copied field by field into the transfer table, with Quantidade
	 		// read as a double and the rest as text.
	 		while (c.moveToNext()) 
	 		{
	     		ContentValues tmp = new ContentValues();
	     		tmp.put("Utilizador", c.getString(c.getColumnIndex("Utilizador")));
	     		tmp.put("Vendedor", c.getString(c.getColumnIndex("Vendedor")));
	     		tmp.put("Cliente", c.getString(c.getColumnIndex("Cliente")));
	     		tmp.put("Tipo", c.getString(c.getColumnIndex("Tipo")));
	     		tmp.put("Localizacao", c.getString(c.getColumnIndex("Localizacao")));
	     		
	     		tmp.put("Produto", c.getString(c.getColumnIndex("Produto")));
	     		tmp.put("Descricao", c.getString(c.getColumnIndex("Descricao")));
	    		tmp.put("Quantidade", c.getDouble(c.getColumnIndex("Quantidade")));
	     		tmp.put("Ref0C", c.getString(c.getColumnIndex("Ref0C")));
	     		tmp.put("Ref0D", c.getString(c.getColumnIndex("Ref0D")));
	     		tmp.put("Ref1C", c.getString(c.getColumnIndex("Ref1C")));
	     		tmp.put("Ref1D", c.getString(c.getColumnIndex("Ref1D")));
	     		tmp.put("RefDtValidade", c.getString(c.getColumnIndex("RefDtValidade")));
	     		tmp.put("Identifica", c.getString(c.getColumnIndex("Identifica")));
	     		tmp.put("SAFT_SerialNumber", c.getString(c.getColumnIndex("SAFT_SerialNumber")));
	     		
	     		transf.Insert("DocCli", tmp);
	 		}
	 		c.close();
 		}
		
		db.close();
		
		transf.close();
		
		return RecolhasDocCliToWebService();
	 }
	
	/**
	 * Runs on the UI thread once doInBackground returns; the listener is called before the dialog
	 * is dismissed.
	 */
	@Override
	 protected void onPostExecute(Boolean result) {
	 	super.onPostExecute(result);
	 	
	 	if (thisInstance.onFinished != null)
	    	thisInstance.onFinished.onFinished(result, m_listaDocCli);
	 	
	 	dialog.dismiss();
	 }
}

private void runOnUiThread(Runnable runnable)
{
    handler.post(runnable);
}


/**
 * Uploads the transfer database to VAUtil_RecolhasDocCli and returns true only when the server
 * answers exactly "0". It runs on the worker thread, so UI feedback is posted through
 * runOnUiThread, and a failed file read returns false before any request is sent.
 */
private boolean RecolhasDocCliToWebService() 
{	
    final boolean[] ret = new boolean[1];
	
	String URL = MainMod.WS_VAUtilService_ServerAddress;
	String METHOD_NAME = "VAUtil_RecolhasDocCli";
	String NAMESPACE = "http://tempuri.org/";
	
	SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
	
     // Property which holds input parameters
     PropertyInfo pi2 = new PropertyInfo();
     pi2.setName("pp");
     pi2.setValue("PP_SECRET_PLACEHOLDER");
     request.addProperty(pi2);
	     
     PropertyInfo pi4 = new PropertyInfo();
     pi4.setName("Data");
     pi4.setValue(m_Data);
     request.addProperty(pi4);
     
     PropertyInfo pi5 = new PropertyInfo();
     pi5.setName("AssemblyKeyp");
     try
     {
    	 // If decoding the key bytes as UTF-8 throws, the property is still added, with no value
    	 // set.
    	 pi5.setValue(new String(MainMod.AssemblyKeyP, "UTF8"));
     }
     catch (Exception e)
     {
     	
     }
     request.addProperty(pi5);

     PropertyInfo pi7 = new PropertyInfo();
     pi7.setName("s");
     pi7.setValue(MainMod.WS_VAUtilService_SQLServer);
     request.addProperty(pi7);

     PropertyInfo pi8 = new PropertyInfo();
     pi8.setName("db");
     pi8.setValue(MainMod.WS_VAUtilService_SQLDataBase);
     request.addProperty(pi8);

     PropertyInfo pi9 = new PropertyInfo();
     pi9.setName("u");
     pi9.setValue(MainMod.WS_VAUtilService_SQLLogin);
     request.addProperty(pi9);

     PropertyInfo pi10 = new PropertyInfo();
     pi10.setName("p");
     pi10.setValue(MainMod.WS_VAUtilService_SQLPassword);
     request.addProperty(pi10);

     // Cria a Base de Dados a Enviar em Anexo
     File dbFile = null;
     // Holds the whole file; if it cannot be read, nothing is uploaded.
     byte[] bArray = new byte[1];
 	 InputStream inputStream = null;
 	 
     try
     {
		   // The transfer database path inside the app's databases folder, built from the package
		   // name of this class.
		   dbFile = new File("//data/data/" + getClass().getPackage().getName() + "/databases/" + MainMod.DB_EmpresaNameTempTransf);
	
		   // Sized to the file's length; a missing file gives length 0, and the FileInputStream
		   // constructor then throws into the catch below.
		   bArray = new byte[(int) dbFile.length()];
	
		   inputStream = new FileInputStream(dbFile);
		   inputStream.read(bArray);
		   inputStream.close();
     }
     catch (final Exception e)
     {
 		// Shown on the UI thread, and nothing is uploaded
 		runOnUiThread(new Runnable() {
 			@Override
 			public void run()
 			{
 				VibraSounds.Play_Fail(m_ctx);
 				Toast.makeText(m_ctx, e.getMessage(),Toast.LENGTH_LONG).show();
 			}
 		});
 		return(false);
     }
     
     String strFilename = "";
     
     try 
     {
         // Only the unique name is wanted, so the temporary file is deleted at once; if creation
         // fails, the name stays empty and db_filename ends in an underscore.
         File temp = File.createTempFile("VAUTLTrans",null);
         strFilename = temp.getName();
         temp.delete();	
	 } 
     catch (IOException e) {
 		e.printStackTrace();
 	}

     
     //***************************************
     PropertyInfo pidbfn = new PropertyInfo();
     pidbfn.setName("db_filename");
     // A generated name such as VAUTLTrans123.tmp gives the transfer database name, an underscore,
     // then VAUTLTrans123.tmp.
     pidbfn.setValue(MainMod.DB_EmpresaNameTempTransf + "_" + strFilename);
     request.addProperty(pidbfn);

     PropertyInfo pidbd = new PropertyInfo();
     pidbd.setName("db_data");
     // A byte array the envelope can send as base64 only once MarshalBase64 is registered below.
     pidbd.setValue(bArray);
     request.addProperty(pidbd);
     
     PropertyInfo pi11 = new PropertyInfo();
     pi11.setName("sl");
     pi11.setValue(MainMod.WS_VAUtilService_SQLServerLIC);
     request.addProperty(pi11);

     PropertyInfo pi12 = new PropertyInfo();
     pi12.setName("ul");
     pi12.setValue(MainMod.WS_VAUtilService_SQLLoginLIC);
     request.addProperty(pi12);

     PropertyInfo pi13 = new PropertyInfo();
     pi13.setName("pl");
     pi13.setValue(MainMod.WS_VAUtilService_SQLPasswordLIC);
     request.addProperty(pi13);
     //***************************************
     
     
     SoapSerializationEnvelope envelope =  new SoapSerializationEnvelope(SoapEnvelope.VER11);
     envelope.dotNet = true;
     envelope.setOutputSoapObject(request);
     // Timeout of Integer.MAX_VALUE milliseconds, so a long upload is not cut short by the
     // transport.
     HttpTransportSE transportSE = new HttpTransportSE(URL, Integer.MAX_VALUE);

     ret[0] = false;
     
   	 try
     {
         (new MarshalBase64()).register(envelope);
               
         // The SOAP action joins the namespace, the IAndroidImport interface name and the method
         // name.
         transportSE.call(NAMESPACE + "IAndroidImport/" + METHOD_NAME, envelope);
         final String result = envelope.getResponse().toString();
         // Any other reply counts as a server error and is shown in full in the alert below.
         ret[0] = result.equals("0");
         if (ret[0])
         {
        	DB_Empresa dbEmpresa = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
            dbEmpresa.open();

            dbEmpresa.close();
            
       	    DB_Transf transf = new DB_Transf(m_ctx,MainMod.DB_EmpresaNameTempTransf);
       		transf.open();
       		// Esvazia a DocCli enviada (apagava a DocFor: as linhas de clientes ficavam no ficheiro que os envios seguintes levam)
       		transf.Database().execSQL("delete from DocCli ");
       		transf.close();
         }
         else
         {
      		runOnUiThread(new Runnable() {
      			@Override
      		   	public void run() 
      		   	{ 
      				VibraSounds.Play_Fail(m_ctx);
      				Alert alert = new Alert(m_ctx);
      			    alert.ShowInfoAlert("Atenção!", "Ocorreu um erro no servidor.\n" + result , "OK").show();
       		    }
       		  });
         }
     }
     catch (final Exception exception)
     { 
   		// Transport and parse failures land here; ret stays false and the message is shown on the
   		// UI thread.
   		runOnUiThread(new Runnable() {
   			@Override
   		   	public void run() 
   		   	{ 
   				VibraSounds.Play_Fail(m_ctx);
		   		Alert alert = new Alert(m_ctx);
	      		alert.ShowInfoAlert("Atenção!", exception.getMessage(), "OK").show();
	     		return;
    		}
   		  });
     }

	 return(ret[0]);
}
	
}
