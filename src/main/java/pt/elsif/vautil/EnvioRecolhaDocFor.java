/*
 * Sends the supplier document collections the user picked to a SOAP web service and reports a
 * message text back. EnviaDocumentos starts an AsyncTask that shows a progress dialog and adds the
 * Preco and PrecoAlterado columns to the transfer DocFor table. The task then empties that table,
 * refills it with unsent company rows whose Tipo and Fornecedor match a selected entry, and calls
 * RecolhasDocForToWebService on the worker thread. The upload stores its outcome text in
 * m_msgretorno instead of showing alerts. onPostExecute hands the result, list and message to the
 * listener.
 */
package pt.elsif.vautil;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;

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

public class EnvioRecolhaDocFor
{
private Handler handler;
private Context m_ctx = null; 
private onFinishedListener onFinished = null;

private String m_Data = "";

/**
 * Only entries with Enviar set are used, each as a Tipo and Fornecedor pair; the list must not be
 * null, since the query builder calls size() on it.
 */
private ArrayList<DocFor> m_listaDocFor = null;

EnvioRecolhaDocFor thisInstance = this;

public interface onFinishedListener 
{
  /**
   * pMsgRetorno is the text the upload left in m_msgretorno: an error description, or a server
   * reply with its four-character prefix removed.
   */
  void onFinished(boolean pSucesso, ArrayList<DocFor> pListaDocFor, String pMsgRetorno);
}

public void setOnFinishedListener(onFinishedListener listener)
{
    onFinished = listener;
}  

public EnvioRecolhaDocFor(Context ctx,String pData, ArrayList<DocFor> pListaDocFor)
{  
    handler = new Handler(ctx.getMainLooper());
    m_ctx = ctx;
    m_Data = pData;
    m_listaDocFor= pListaDocFor;
}

/**
 * A new task per call; execute has to come from the UI thread, where the task's ProgressDialog is
 * also created.
 */
public void EnviaDocumentos()
{
	EnviaRecolhasDocFor EnviaRecolhas = new EnviaRecolhasDocFor();
	EnviaRecolhas.execute();
}

private class EnviaRecolhasDocFor extends AsyncTask<Void, Void, Boolean> {

	private ProgressDialog dialog = new ProgressDialog(m_ctx);
	@Override
	 protected void onPreExecute() {
	 	dialog.setMessage("Enviando Recolhas de Documentos de Fornecedores!");
	 	dialog.show();
	 	super.onPreExecute();
	 }
	
	/**
	 * Runs on the worker thread. Each AddField block also sets null values to 0 and ignores any
	 * failure, so the copy goes on either way; the DocFor delete comes after both blocks.
	 */
	@Override
	 protected Boolean doInBackground(Void... params) {
		DB_Transf transf = new DB_Transf(m_ctx,MainMod.DB_EmpresaNameTempTransf);
		transf.open();
		
		try
		{
			transf.AddField("DocFor","Preco", "real null");
			transf.Database().execSQL("Update DocFor Set Preco=0 Where Preco Is Null");
		}
		catch (Exception e)
		{
			
		}		
		
		try
		{
			transf.AddField("DocFor","PrecoAlterado", "integer null");
			transf.Database().execSQL("Update DocFor Set PrecoAlterado=0 Where PrecoAlterado Is Null");
		}
		catch (Exception e)
		{
			
		}		
		

		
		//Apaga DocFor da base de transferência
		transf.Database().execSQL("Delete from DocFor");
		
		DB_Empresa db = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
        db.open();

		ArrayList<String> listaParametros = new ArrayList<String>();

		StringBuilder strWhere = new StringBuilder();
		
		// With three entries and the first two selected, this becomes two bracketed tests joined
		// by or, plus the trailing or added after index 1, which the check below removes.
		strWhere.append(" Select * from DocFor Where Enviado=0 and (");
		
    	for (int i=0; i < m_listaDocFor.size(); i++)
 	    {
 	    	 if (m_listaDocFor.get(i).Enviar)
 	    	 {
 	    	    listaParametros.add(m_listaDocFor.get(i).Tipo);
 	    	    listaParametros.add(m_listaDocFor.get(i).Fornecedor);
 	    	 	strWhere.append(" ( Tipo=? and Fornecedor=? )");
 	    	    if (i<m_listaDocFor.size()-1)
 	    	       strWhere.append(" or");
 	    	 }
 	    }
	    String sWhere = strWhere.toString();
	    // Cutting two characters keeps the space before or, so the text closes as "... ) )" once
	    // the bracket is appended.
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
		
		// Two arguments per selected entry, Tipo then Fornecedor, in placeholder order.
		String[] args = Funcoes.ArrayList2Array(listaParametros); 
		String sql = strWhere.toString();
 		Cursor c = db.Database().rawQuery(sql, args);
		if (c!=null)
 		{
	 		// Besides the text fields, Preco is copied as a double and PrecoAlterado as an int
	 		// from the company DocFor row.
	 		while (c.moveToNext()) 
	 		{
	     		ContentValues tmp = new ContentValues();
	     		tmp.put("Utilizador", c.getString(c.getColumnIndex("Utilizador")));
	     		tmp.put("Vendedor", c.getString(c.getColumnIndex("Vendedor")));
	     		tmp.put("Fornecedor", c.getString(c.getColumnIndex("Fornecedor")));
	     		tmp.put("Tipo", c.getString(c.getColumnIndex("Tipo")));
	     		tmp.put("Localizacao", c.getString(c.getColumnIndex("Localizacao")));
	     		
	     		tmp.put("Produto", c.getString(c.getColumnIndex("Produto")));
	     		tmp.put("Descricao", c.getString(c.getColumnIndex("Descricao")));
	     		tmp.put("DescricaoAgeMar", c.getString(c.getColumnIndex("DescricaoAgeMar")));
	    		tmp.put("Quantidade", c.getDouble(c.getColumnIndex("Quantidade")));
	     		tmp.put("Ref0C", c.getString(c.getColumnIndex("Ref0C")));
	     		tmp.put("Ref0D", c.getString(c.getColumnIndex("Ref0D")));
	     		tmp.put("Ref1C", c.getString(c.getColumnIndex("Ref1C")));
	     		tmp.put("Ref1D", c.getString(c.getColumnIndex("Ref1D")));
	     		tmp.put("RefDtValidade", c.getString(c.getColumnIndex("RefDtValidade")));
	     		tmp.put("Identifica", c.getString(c.getColumnIndex("Identifica")));
	     		tmp.put("SAFT_SerialNumber", c.getString(c.getColumnIndex("SAFT_SerialNumber")));
	     		tmp.put("Preco", c.getDouble(c.getColumnIndex("Preco")));
	     		tmp.put("PrecoAlterado", c.getInt(c.getColumnIndex("PrecoAlterado")));
	     		
	     		transf.Insert("DocFor", tmp);
	 		}
	 		c.close();
 		}
		
		db.close();
		
		transf.close();
		
		return RecolhasDocForToWebService();
	 }
	
	/**
	 * On the UI thread; the listener gets the message before the dialog closes.
	 */
	@Override
	 protected void onPostExecute(Boolean result) {
	 	super.onPostExecute(result);
	 	
	 	if (thisInstance.onFinished != null)
	    	thisInstance.onFinished.onFinished(result, m_listaDocFor, m_msgretorno);
	 	
	 	dialog.dismiss();
	 }
}

/**
 * Written by RecolhasDocForToWebService and never cleared at the start of a run, so a plain "0"
 * reply leaves whatever an earlier run on this instance stored.
 */
private String m_msgretorno = "";

/**
 * Uploads the transfer database to VAUtil_RecolhasDocFor. It returns true when the reply is "0" or
 * starts with inf_, and false otherwise; each failure path stores a text in m_msgretorno instead
 * of showing UI.
 */
private boolean RecolhasDocForToWebService() 
{	
    final boolean[] ret = new boolean[1];
	
	String URL = MainMod.WS_VAUtilService_ServerAddress;
	String METHOD_NAME = "VAUtil_RecolhasDocFor";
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
    	 // If decoding as UTF-8 throws, the property is added with no value.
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
		   // Transfer database path in the app's databases folder, built from this class's package
		   // name.
		   dbFile = new File("//data/data/" + getClass().getPackage().getName() + "/databases/" + MainMod.DB_EmpresaNameTempTransf);
	
		   // A missing file gives length 0, and opening the stream then throws into the catch
		   // below.
		   bArray = new byte[(int) dbFile.length()];
	
		   inputStream = new FileInputStream(dbFile);
		   inputStream.read(bArray);
		   inputStream.close();
     }
     catch (Exception e)
     {
 		VibraSounds.Play_Fail(m_ctx);
 		// No file, no upload: the reason goes to the listener (no UI from this worker thread)
 		m_msgretorno = e.getMessage();
 		return(false);
     }
     
     String strFilename = "";
     
     try 
     {
         // Only the generated unique name is kept; if this fails, the name is empty and
         // db_filename ends in an underscore.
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
     // For example, the transfer database name, an underscore, then a name such as
     // VAUTLTrans123.tmp.
     pidbfn.setValue(MainMod.DB_EmpresaNameTempTransf + "_" + strFilename);
     request.addProperty(pidbfn);

     PropertyInfo pidbd = new PropertyInfo();
     pidbd.setName("db_data");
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
     // Integer.MAX_VALUE milliseconds, so the transport does not cut a long upload short.
     HttpTransportSE transportSE = new HttpTransportSE(URL, Integer.MAX_VALUE);

     String result = "";
     ret[0] = false;
     
   	 try
     {
         (new MarshalBase64()).register(envelope);
               
         // The SOAP action joins the namespace, the IAndroidImport interface name and the method
         // name.
         transportSE.call(NAMESPACE + "IAndroidImport/" + METHOD_NAME, envelope);
         result = envelope.getResponse().toString();
         // Success is a reply of exactly "0" or one starting with inf_: "inf_abc" passes, "1" does
         // not.
         ret[0] = (result.equals("0") || result.startsWith("inf_"));
         if (ret[0])
         {
        	DB_Empresa dbEmpresa = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
            dbEmpresa.open();

            dbEmpresa.close();
            
       	    DB_Transf transf = new DB_Transf(m_ctx,MainMod.DB_EmpresaNameTempTransf);
       		transf.open();
       		// On success the transfer DocFor table is emptied before the message is taken from the
       		// reply.
       		transf.Database().execSQL("delete from DocFor ");
       		transf.close();
       		
       		try
       		{
	         	if (result.startsWith("inf_"))
	         	{
		            // Drops the four-character prefix, so "inf_abc" leaves "abc" as the message.
		            m_msgretorno = result.substring(4);
	         		return(true);
	         	}
	         	else if (result.startsWith("exp_"))
	         	{
		            m_msgretorno = result.substring(4);
	         	}
       		}
       		catch (Exception e)
       		{
       			m_msgretorno = e.getMessage();
       		}

       	    // A "0" reply also ends here, after the same cleanup, without touching m_msgretorno.
       	    return(true);
     		
            
         }
         else
         {
   		    // The raw reply is appended to a fixed error text for the listener.
   		    m_msgretorno = "Ocorreu um erro no servidor.\n" + result;
         }
     }
     catch (final Exception exception)
     { 
  		// Transport and parse failures keep ret false and pass the exception message on.
  		m_msgretorno = exception.getMessage();
     }

	 return(false);
}
	
}
