/*
 * Asks a SOAP web service whether this device is registered and reports the answer through a
 * listener. Verifica starts an AsyncTask: onPreExecute shows a progress dialog on the UI thread,
 * doInBackground makes the network call, and onPostExecute dismisses the dialog and calls
 * onVerified. Success means the trimmed reply is exactly "1". Any other reply, including an "exp_"
 * error string, is reported as failure, with its text passed through MainMod.FiltraMsgExcep.
 */
package pt.elsif.vautil;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.ConnectException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class VerificaDeviceReg{

	/**
	 * Lets the inner task reach the listener set on this object.
	 */
	VerificaDeviceReg thisInstance ;

	ProgressDialog dialog ;

	public interface onVerifiedListener
	{
		void onVerified(boolean success,String message) ;
	} 

	private onVerifiedListener onVerified = null ;	

	private Context m_ctx ;

	public void setOnVerifiedListener(onVerifiedListener Listener)
	{
		onVerified = Listener ;
	} 

	public VerificaDeviceReg(Context ctx)
	{		
		m_ctx = ctx ;
		thisInstance = this ;
	}

	public void Verifica() {
		// Each call runs a new task, since an AsyncTask instance can execute only once.
		AT_VerificaDeviceReg task = new AT_VerificaDeviceReg() ;
		task.execute() ;		
	}

	private class AT_VerificaDeviceReg extends AsyncTask<Void, Void, String>
	{
		/**
		 * The dialog returned by ProgressDialog.show in onPreExecute replaces this one.
		 */
		ProgressDialog dialog = new ProgressDialog(m_ctx) ;

		@Override
		protected String doInBackground(Void... params) {

			return VerificaDevReg() ;
		}

		@Override
		protected void onPreExecute() {

			dialog = ProgressDialog.show(m_ctx, "Aguarde por Favor!", "Verificando Registo ",true) ;
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {

			dialog.dismiss() ;

			if (thisInstance.onVerified!=null){
				// The result is never null here: VerificaDevReg returns either the trimmed reply
				// or an "exp_" string.
				boolean success = result.equals("1") ;
				thisInstance.onVerified.onVerified(success, MainMod.FiltraMsgExcep(result)) ;
			}

			super.onPostExecute(result);
		}

		private String VerificaDevReg()
		{
			String response = "" ;

			final String ws_address = MainMod.WS_VAUtilService_ServerAddress ;
			final String namespace = "http://tempuri.org/" ;
			final String Methodname = "CheckRegVerba" ;
			final String soapaction = namespace + "IAndroidImport/" + Methodname ;

			// Six properties are added in this order, named s, db, u, p, did and aid, with values
			// from MainMod settings, the device ID and a fixed "1".
			SoapObject request = new SoapObject(namespace, Methodname); 

			PropertyInfo info = new PropertyInfo() ;
			info.setName("s") ;						
			info.setValue(MainMod.WS_VAUtilService_SQLServer) ;
			request.addProperty(info) ;

			info = new PropertyInfo() ;
			info.setName("db") ;						
			info.setValue(MainMod.WS_VAUtilService_SQLDataBase) ;
			request.addProperty(info) ;

			info = new PropertyInfo() ;
			info.setName("u") ;						
			info.setValue(MainMod.WS_VAUtilService_SQLLogin) ;
			request.addProperty(info) ;

			info = new PropertyInfo() ;
			info.setName("p") ;						
			info.setValue(MainMod.WS_VAUtilService_SQLPassword) ;
			request.addProperty(info) ;

			info = new PropertyInfo() ;
			info.setName("did") ;						
			info.setValue(MainMod.Device_ID) ;
			request.addProperty(info) ;

			info = new PropertyInfo() ;
			info.setName("aid") ;						
			info.setValue("1") ;
			request.addProperty(info) ;

			// This is a JVM-wide system property, so it turns off HTTP keep-alive for later
			// connections as well.
			System.setProperty("http.keepAlive", "false") ;

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

			// dotNet makes ksoap2 encode the request the way a .NET service expects, and
			// implicitTypes leaves out xsi:type attributes.
			envelope.dotNet = true ;
			envelope.setOutputSoapObject(request) ; 
			envelope.implicitTypes = true ;

			// The transport timeout is 60000 ms.
			HttpTransportSE transport = new HttpTransportSE (ws_address,60000) ;

			try{

				MarshalBase64 marshal = new MarshalBase64() ;
				marshal.register(envelope) ;

				transport.debug=true;
				// This call blocks, which is why it runs in doInBackground and not on the UI
				// thread.
				transport.call(soapaction, envelope);

				response = envelope.getResponse().toString().trim() ;

				try
				{
					// A failed disconnect is only logged and does not change the reply.
					transport.getConnection().disconnect() ;
				} catch (IOException e)                                                
				{
					e.printStackTrace() ;
				}

			}catch(ConnectException ex){ 
				response = "exp_" + ex.getMessage() ;
			}
			catch(Exception exception){ 
				response = "exp_" + exception.getMessage() ;
				exception.printStackTrace() ;
			}

			return response ;
		}
	}
}
