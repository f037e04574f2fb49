/*
 * Screen that collects label-printing filters (a product code, location, group, family and
 * subfamily, and an inventory checkbox) and opens frmImpEtiquetasResult with them. The "online"
 * flag from the starting intent picks, for each action, between the local company database and a
 * SOAP web service that returns a Base64-encoded SQLite file, which is written to the app's
 * databases folder and then queried. On creation the LoadEsels task fills the four Esel selectors.
 * Product lookups run through butVerProduto: the offline path converts a possible barcode and
 * queries locally, while the online path runs GetData_Produto. Both update tvDescProd, and both
 * clear the code field when the product is not found.
 */
package pt.elsif.vautil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Activity state lives in the fields below, which the listeners and both inner AsyncTasks read and
 * write on the UI thread.
 */
public class frmImpEtiquetas extends Activity{
	/**
	 * Set once in onCreate from the "online" extra; every later branch between local and
	 * web-service data reads it.
	 */
	private boolean mOnLine=false;
	private Context mctx;
	private ImageButton butVerProduto,butPesqProduto;
	private Button butPesquisar;
	private TextView tvDescProd;
	private EditText txtProduto;
	/**
	 * Each selector is loaded by LoadEsels.onPostExecute, and GetChave supplies its key when the
	 * result screen is opened.
	 */
	private Esel eselLocalizacao,eselGrupo,eselFamilia,eselSubFamilia;
	private CheckBox chkInventario;
	private boolean mBigDisplay=false;
	/**
	 * Builds the only intent layout onCreate expects: a bundle holding the boolean "online" extra.
	 */
	public static Intent GetBaseIntent(Context Contexto,boolean OnLine){
		Intent iRetval = new Intent(Contexto, frmImpEtiquetas.class);
		Bundle MyData = new Bundle();
		MyData.putBoolean("online", OnLine);
		iRetval.putExtras(MyData);
		return iRetval;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mctx=this;
		mBigDisplay=Funcoes.IsBigDisplay(this);
		
		this.setTitle("Impressão de Etiquetas");
		// Tablet-sized displays get the _tab layout; both layouts must define the same view ids,
		// because every findViewById below is shared.
		if(mBigDisplay){
			setContentView(R.layout.frmimpetiquetas_tab);			
		}else{
			setContentView(R.layout.frmimpetiquetas);
		}
		// Assumes the activity was started with extras built by GetBaseIntent; if "online" is
		// absent, mOnLine stays false.
		Bundle mparams=getIntent().getExtras();
		if(mparams.containsKey("online"))mOnLine=mparams.getBoolean("online");
		txtProduto=(EditText)findViewById(R.id.txtProduto);
		// Any editor action (for example Enter or Done) runs the product lookup. Returning false
		// lets the EditText continue its default handling.
		txtProduto.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				butVerProduto.performClick();
				return false;
			}
		});
		// Clears the shown description whenever a key event arrives while the field holds only
		// whitespace. Returning false lets the key reach the EditText.
		txtProduto.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(txtProduto.getText().toString().trim().length()==0){
					tvDescProd.setText("");
				}
				return false;
			}
		});
		butVerProduto=(ImageButton)findViewById(R.id.butVerProduto);
		// Single entry point for product lookup. onActivityResult and the editor action both call
		// performClick on this button, so the online or offline choice is made only here.
		butVerProduto.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				if(!mOnLine){
					verProduto();
				}else{
					verProduto_OL();
				}
			}
		});
		butPesqProduto=(ImageButton)findViewById(R.id.butPesqProd);
		tvDescProd=(TextView)findViewById(R.id.tvDescProd);
		tvDescProd.setText("");
		eselLocalizacao=(Esel)findViewById(R.id.eselLocalizacao);
		eselGrupo=(Esel)findViewById(R.id.eselGrupo);
		eselFamilia=(Esel)findViewById(R.id.eselFamilia);
		eselSubFamilia=(Esel)findViewById(R.id.eselSubFamilia);
		chkInventario=(CheckBox)findViewById(R.id.chkInventario);
		butPesquisar=(Button)findViewById(R.id.butPesquisar);
		// Opens the local product search or the online generic search on the "Produtos" table.
		// Each request code gets its own result handling in onActivityResult.
		butPesqProduto.setOnClickListener(new View.OnClickListener() {					
					public void onClick(View v) {
						if(!mOnLine){
							Intent I=frmProdBasePesquisa.GetBaseIntent(mctx, "");
							startActivityForResult(I, MainMod.FRMPRODBASEPESQUISA);
						}else{
							Intent I=frmPesquisa_OL.GetBaseIntent(mctx, "Produtos");
							startActivityForResult(I, MainMod.FRMPESQUISA_OL);
						}
					}
				});
		// With a code typed, the result screen opens only after ConverteCodigoProduto finishes, so
		// it receives the converted code. With an empty field it opens at once with an empty
		// product filter.
		butPesquisar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(txtProduto.getText().toString().trim().length()!=0){
					// When the company setting EMP_ZerarProduto is 1, the code goes through
					// Funcoes.Zerar with length 15 before conversion, matching the lookup paths.
					if(MainMod.EMP_ZerarProduto==1){
						String sref=Funcoes.Zerar(txtProduto.getText().toString(), 15);
						txtProduto.setText(sref);
					}
					//ver se tem codigo de barras
					ConverteCodigoProduto conv =new ConverteCodigoProduto(mctx, txtProduto.getText().toString(),true);
					conv.setOnTerminouListener(new ConverteCodigoProduto.onTerminouListener() {
						
						public void onTerminou(String CodigoProduto, boolean Erro, double qtd) {
							txtProduto.setText(CodigoProduto);		
							
							// The group key is lowercased, but the location, family and subfamily
							// keys are passed unchanged.
							Intent I=frmImpEtiquetasResult.getBaseIntent(mctx, mOnLine,txtProduto.getText().toString(),eselLocalizacao.GetChave(), eselGrupo.GetChave().toLowerCase(), eselFamilia.GetChave().toString(), eselSubFamilia.GetChave().toString(), chkInventario.isChecked());
							startActivityForResult(I, MainMod.FRMIMPETIQUETASRESULT);
						}
					});
					conv.Converte();
				}else{
					Intent I=frmImpEtiquetasResult.getBaseIntent(mctx, mOnLine,txtProduto.getText().toString(),eselLocalizacao.GetChave(), eselGrupo.GetChave().toLowerCase(), eselFamilia.GetChave().toString(), eselSubFamilia.GetChave().toString(), chkInventario.isChecked());
					startActivityForResult(I, MainMod.FRMIMPETIQUETASRESULT);
				}
			}
		});
		// Started last, so that every Esel field is already bound when onPostExecute fills them.
		new LoadEsels().execute();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK){
			if(requestCode==MainMod.FRMPRODBASEPESQUISA){
				if(data!=null){
					Bundle MyData=data.getExtras();
					if(MyData!=null){
						// A RESULT_OK from the local search is expected to carry a Produto under
						// "ProdutoSel".
						Produto produto=(Produto)MyData.getSerializable("ProdutoSel");			
						txtProduto.setText(produto.Codigo);
						butVerProduto.performClick();
					}
				}
			}else{
				if(requestCode==MainMod.FRMPESQUISA_OL){
					if (resultCode == Activity.RESULT_OK){
						if(data!=null){
							Bundle MyData=data.getExtras();
							if(MyData!=null){
								// The online search returns a RegistoTabela_OL under "RegistoSel"
								// and is handled the same way.
								RegistoTabela_OL rt=(RegistoTabela_OL) MyData.getSerializable("RegistoSel");
								txtProduto.setText(rt.Codigo);
								butVerProduto.performClick();
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Online lookup: cleans the typed code and, when EMP_ZerarProduto is 1, pads it to 15. It
	 * writes the code back to the field because GetData_Produto.onPreExecute reads it from there.
	 * An empty code returns without touching the description.
	 */
	private void verProduto_OL(){
		String prodref=txtProduto.getText().toString();
		prodref=Funcoes.LimpaStringsChrEsp(prodref);
		if(prodref.trim().length()==0){
			return;
		}
		if(MainMod.EMP_ZerarProduto==1){
			prodref=Funcoes.Zerar(prodref, 15);
		}
		txtProduto.setText(prodref);
		GetData_Produto gdp=new GetData_Produto();
		gdp.execute();
	}
	/**
	 * Offline lookup: after the same cleaning and padding, converts a possible barcode and then
	 * looks the resulting code up in the Produtos table.
	 */
	private void verProduto(){
		String prodref=txtProduto.getText().toString();
		prodref=Funcoes.LimpaStringsChrEsp(prodref);
		if(prodref.trim().length()==0){
			tvDescProd.setText("");
			return;
		}
		if(MainMod.EMP_ZerarProduto==1){
			prodref=Funcoes.Zerar(prodref, 15);
			txtProduto.setText(prodref);
		}
		//ver se tem codigo de barras
		ConverteCodigoProduto conv =new ConverteCodigoProduto(mctx, prodref,true);
		conv.setOnTerminouListener(new ConverteCodigoProduto.onTerminouListener() {
			
			public void onTerminou(String CodigoProduto, boolean Erro, double qtd) {
				txtProduto.setText(CodigoProduto);
				
				DB_Empresa Transf = null;
				// Only the butVerProduto click calls this method, and it does so when mOnLine is
				// false, so from there the DB_EmpresaName database is the one opened.
				if(!mOnLine){
					Transf=new DB_Empresa(mctx, MainMod.DB_EmpresaName);
				}else{
					Transf=new DB_Empresa(mctx, MainMod.DB_Online_Transf);
				}
				Transf.open();
				
				// Parameterised query on Codigo: a match shows the description, and no match
				// clears the field, plays the fail sound, shows an alert and refocuses input.
				String sqlproduto="Select Codigo,Descricao from Produtos Where Codigo=?  ";
				String[] args=new String[1];
				args[0]=CodigoProduto;
				Cursor cproduto=Transf.Database().rawQuery(sqlproduto, args);
				
				if(cproduto!=null){
					if(cproduto.moveToFirst()){
						String Desc=cproduto.getString(cproduto.getColumnIndex("Descricao"));
						tvDescProd.setText(Desc);
					}else{
						tvDescProd.setText("");
						Alert ala=new Alert(mctx);
						VibraSounds.Play_Fail(mctx);
						txtProduto.setText("");
						ala.ShowInfoAlert("Atenção!", "Produto Inexistente !\n("+CodigoProduto+")", "OK").show();
						txtProduto.requestFocus();
					}
				}
				cproduto.close();
				
				
				Transf.close();
			}
		});
		conv.Converte();
		
	}
	
	/**
	 * Builds four separator-delimited lists for the Esel selectors. Each entry is key,
	 * Esel_SepField, label, Esel_SepReg.
	 */
	private class LoadEsels extends AsyncTask<Void, Void, Boolean>{
		private StringBuilder sbLoc,sbGrupo,sbFamilia,sbSubFamilia;
		private ProgressDialog pgdial;
		private String lastErrorMsg="";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			pgdial=new ProgressDialog(mctx);
			pgdial.setCancelable(false);
			pgdial.setIndeterminate(true);
			pgdial.setTitle("Aguarde por Favor");
			pgdial.setMessage("Carregando Filtros...");
			pgdial.show();
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			sbLoc=new StringBuilder();
			sbGrupo=new StringBuilder();
			sbFamilia=new StringBuilder();
			sbSubFamilia=new StringBuilder();
			sbLoc.append("");
			sbLoc.append(MainMod.Esel_SepField);
			sbLoc.append("Todas");
			sbLoc.append(MainMod.Esel_SepReg);
			sbGrupo.append("");
			sbGrupo.append(MainMod.Esel_SepField);
			sbGrupo.append("Todos");
			sbGrupo.append(MainMod.Esel_SepReg);
			sbFamilia.append("");
			sbFamilia.append(MainMod.Esel_SepField);
			sbFamilia.append("Todas");			
			sbFamilia.append(MainMod.Esel_SepReg);
			sbSubFamilia.append("");
			sbSubFamilia.append(MainMod.Esel_SepField);
			sbSubFamilia.append("Todas");			
			sbSubFamilia.append(MainMod.Esel_SepReg);
			// Online: asks the service for the filter tables of "produtos", saves the returned
			// database as DB_Online_Transf_Pesq and reads four separate tables from it.
			if(mOnLine){
				//ON-LINE
				boolean retval=true;
				lastErrorMsg="";
				String SOAP_ACTION = "http://tempuri.org/IAndroidImport/VAUtil_OL_PesquisaFiltros";
				String METHOD_NAME = "VAUtil_OL_PesquisaFiltros";

				String NAMESPACE = "http://tempuri.org/";
				String URL = MainMod.WS_VAUtilService_ServerAddress;
				SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
				PropertyInfo pi=new PropertyInfo();
				pi.setName("sqlServer");
				pi.setValue(MainMod.WS_VAUtilService_SQLServer);
				request.addProperty(pi);
				pi=new PropertyInfo();
				pi.setName("dbName");
				pi.setValue(MainMod.WS_VAUtilService_SQLDataBase);
				request.addProperty(pi);
				pi=new PropertyInfo();
				pi.setName("uid");
				pi.setValue(MainMod.WS_VAUtilService_SQLLogin);
				request.addProperty(pi);
				pi=new PropertyInfo();
				pi.setName("pwd");
				pi.setValue(MainMod.WS_VAUtilService_SQLPassword);
				request.addProperty(pi);
				pi=new PropertyInfo();
				pi.setName("tabela");
				pi.setValue("produtos");
				request.addProperty(pi);
				
				// Turns off HTTP keep-alive for the whole process before the call; the .NET-style
				// SOAP 1.1 envelope carries the connection parameters held in MainMod.
				System.setProperty("http.keepAlive", "false");
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);

				// ksoap2 takes this timeout in milliseconds, so 600000 allows up to ten minutes.
				HttpTransportSE httpTransport = new HttpTransportSE(URL,600000);
				try {
					//Make the Actual call to web Service
					httpTransport.call(SOAP_ACTION, envelope);
					String mAns=envelope.getResponse().toString();
					// A reply starting with "exp_" (any case) is an error text from the service,
					// not data; it becomes lastErrorMsg.
					if(mAns.toLowerCase().startsWith("exp_")){
						lastErrorMsg=mAns;
						return false;
					}
					// Otherwise the reply is a Base64 database file that overwrites any earlier
					// copy before it is opened.
					byte[] mFile=Base64.decode(mAns);
					File fDest=null;
					try{
						fDest=new File("//data/data/"+mctx.getPackageName()+"/databases/"+ MainMod.DB_Online_Transf_Pesq);
						FileOutputStream fOut=new FileOutputStream(fDest);
						fOut.write(mFile);
						fOut.close();
					}catch (Exception e) {
						lastErrorMsg=e.getMessage();
						retval=false;
					}
					if(retval){
						DB_Transf Transf=new DB_Transf(mctx, MainMod.DB_Online_Transf_Pesq);
						try{
							Transf.open();
							String sql="Select * from Localizacao Order By Codigo";
							Cursor c=Transf.Database().rawQuery(sql, null);
							while(c.moveToNext()){
								sbLoc.append(c.getString(c.getColumnIndex("Codigo")));
								sbLoc.append(MainMod.Esel_SepField);
								// Location labels carry the code in brackets. For example, code
								// "A1" with description "Armazem" gives the entry "A1", SepField,
								// "[A1] Armazem", SepReg.
								sbLoc.append("["+c.getString(c.getColumnIndex("Codigo"))+"] ");
								sbLoc.append(c.getString(c.getColumnIndex("Descricao")));
								sbLoc.append(MainMod.Esel_SepReg);
								
							}
							c.close();
							sql="Select * from Grupos Order By Codigo";
							c=Transf.Database().rawQuery(sql, null);
							while(c.moveToNext()){
								sbGrupo.append(c.getString(c.getColumnIndex("Codigo")));
								sbGrupo.append(MainMod.Esel_SepField);
								sbGrupo.append(c.getString(c.getColumnIndex("Descricao")));
								sbGrupo.append(MainMod.Esel_SepReg);
								
							}
							c.close();
							sql="Select * from Familias Order By Codigo";
							c=Transf.Database().rawQuery(sql, null);
							while(c.moveToNext()){
								sbFamilia.append(c.getString(c.getColumnIndex("Codigo")));
								sbFamilia.append(MainMod.Esel_SepField);
								sbFamilia.append(c.getString(c.getColumnIndex("Descricao")));
								sbFamilia.append(MainMod.Esel_SepReg);
								
							}
							c.close();
							sql="Select * from SubFamilias Order By Codigo";
							c=Transf.Database().rawQuery(sql, null);
							while(c.moveToNext()){
								sbSubFamilia.append(c.getString(c.getColumnIndex("Codigo")));
								sbSubFamilia.append(MainMod.Esel_SepField);
								sbSubFamilia.append(c.getString(c.getColumnIndex("Descricao")));
								sbSubFamilia.append(MainMod.Esel_SepReg);
								
							}
							c.close();
							
							
							
						}catch (Exception e) {
							e.printStackTrace();
							lastErrorMsg=e.getMessage();
							retval=false;
						}finally{
							// The database is closed only if it is still open. Exceptions inside
							// the try body become a false result, so the lists keep whatever rows
							// were appended before the failure.
							if(Transf.Database().isOpen()){
								Transf.close();
							}
						}
					}
				}catch (ConnectException ce) {
					lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
					retval=false;
				} catch (Exception e) {
					lastErrorMsg = e.getMessage();
					retval=false;
				}
				return retval;
			}else{
				// Offline: one table, ProdutosInventarioTabelas, holds all four lists, and each
				// row is routed by its lowercased Tabela value.
				DB_Empresa Transf=new DB_Empresa(mctx, MainMod.DB_EmpresaName);
				try{
					Transf.open();
					// Ordering by Tabela and then Codigo keeps each list sorted by code.
					String sql="Select * from ProdutosInventarioTabelas Order By Tabela,  Codigo";
					Cursor c=Transf.Database().rawQuery(sql, null);
					while(c.moveToNext()){
						String Tab=c.getString(c.getColumnIndex("Tabela")).toLowerCase();
						if(Tab.equals("localizacao")){
							boolean inc=true;
							// In this branch mOnLine is false, so this check always holds. A
							// location is included only if ListaLocalizacoes contains "<@>"
							// followed by its code and ";".
							if(!mOnLine){
								if(MainMod.ListaLocalizacoes.contains("<@>"+c.getString(c.getColumnIndex("Codigo"))+";")){
									inc=true;
								}else{
									inc=false;
								}
							}
							if(inc){
								sbLoc.append(c.getString(c.getColumnIndex("Codigo")));
								sbLoc.append(MainMod.Esel_SepField);
								sbLoc.append("["+c.getString(c.getColumnIndex("Codigo"))+"] ");
								sbLoc.append(c.getString(c.getColumnIndex("Descricao")));
								sbLoc.append(MainMod.Esel_SepReg);
							}
						}else{
							if(Tab.equals("grupopro")){
								sbGrupo.append(c.getString(c.getColumnIndex("Codigo")));
								sbGrupo.append(MainMod.Esel_SepField);
								sbGrupo.append(c.getString(c.getColumnIndex("Descricao")));
								sbGrupo.append(MainMod.Esel_SepReg);
							}else{
								if(Tab.equals("fampro")){
									sbFamilia.append(c.getString(c.getColumnIndex("Codigo")));
									sbFamilia.append(MainMod.Esel_SepField);
									sbFamilia.append(c.getString(c.getColumnIndex("Descricao")));
									sbFamilia.append(MainMod.Esel_SepReg);
								}else{
									// Rows whose Tabela matches none of the four names are
									// skipped.
									if(Tab.equals("subfampro")){
										sbSubFamilia.append(c.getString(c.getColumnIndex("Codigo")));
										sbSubFamilia.append(MainMod.Esel_SepField);
										sbSubFamilia.append(c.getString(c.getColumnIndex("Descricao")));
										sbSubFamilia.append(MainMod.Esel_SepReg);
									}
								}
							}
						}
					}
					c.close();
				}catch (Exception e) {
					e.printStackTrace();
					// An offline failure returns false with no message, so onPostExecute shows no
					// toast for it.
					return false;
				}finally{
					if(Transf.Database().isOpen()){
						Transf.close();
					}
				}
			}
			
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(!result){
				if(mOnLine){
					if(lastErrorMsg.trim().length()!=0){
						Toast.makeText(mctx, lastErrorMsg, Toast.LENGTH_SHORT).show();
					}
				}
			}
			eselLocalizacao.SetLista(sbLoc.toString(), MainMod.Esel_SepField, MainMod.Esel_SepReg);
			eselGrupo.SetLista(sbGrupo.toString(), MainMod.Esel_SepField, MainMod.Esel_SepReg);
			eselFamilia.SetLista(sbFamilia.toString(), MainMod.Esel_SepField, MainMod.Esel_SepReg);
			eselSubFamilia.SetLista(sbSubFamilia.toString(), MainMod.Esel_SepField, MainMod.Esel_SepReg);
			pgdial.dismiss();
		}
		
	}
	
	
	/**
	 * Online product lookup: downloads a database holding the product from the service and reads
	 * its description.
	 */
	private class GetData_Produto extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Created with the activity's context when the task object is built, and shown in
		 * onPreExecute.
		 */
		private final ProgressDialog dialog = new ProgressDialog(mctx);
		private String lastErrorMsg="",mProduto="",mProdutoDesc="";
		/**
		 * A true result only means the download and query ran. prodOk separately records whether
		 * the product row was found.
		 */
		private boolean prodOk=false;
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean retval=false;
			lastErrorMsg="";
			String SOAP_ACTION = "http://tempuri.org/IAndroidImport/GetVAUtilDadosProduto";
			String METHOD_NAME = "GetVAUtilDadosProduto";
			String NAMESPACE = "http://tempuri.org/";
			String URL = MainMod.WS_VAUtilService_ServerAddress;
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			PropertyInfo pi=new PropertyInfo();
			pi.setName("sqlServer");
			pi.setValue(MainMod.WS_VAUtilService_SQLServer);
			request.addProperty(pi);
			pi=new PropertyInfo();
			pi.setName("dbName");
			pi.setValue(MainMod.WS_VAUtilService_SQLDataBase);
			request.addProperty(pi);
			pi=new PropertyInfo();
			pi.setName("uid");
			pi.setValue(MainMod.WS_VAUtilService_SQLLogin);
			request.addProperty(pi);
			pi=new PropertyInfo();
			pi.setName("pwd");
			pi.setValue(MainMod.WS_VAUtilService_SQLPassword);
			request.addProperty(pi);
			pi=new PropertyInfo();
			pi.setName("Produto");
			// mProduto is empty until onPreExecute copies the field text, so the task must be
			// started with execute for this value to be set.
			pi.setValue(mProduto);
			request.addProperty(pi);
			System.setProperty("http.keepAlive", "false");
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
            
			HttpTransportSE httpTransport = new HttpTransportSE(URL,600000);
			try {
				//Make the Actual call to web Service
				httpTransport.call(SOAP_ACTION, envelope);
				String mAns=envelope.getResponse().toString();
				if(mAns.toLowerCase().startsWith("exp_")){
					lastErrorMsg=mAns;
					return false;
				}
				byte[] mFile=Base64.decode(mAns);
				File fDest=null;
				try{
					// Saved under DB_TransfName, a different file from the one LoadEsels writes,
					// so lookups do not overwrite the filter data.
					fDest=new File("//data/data/"+mctx.getPackageName()+"/databases/"+ MainMod.DB_TransfName);
					FileOutputStream fOut=new FileOutputStream(fDest);
					fOut.write(mFile);
					fOut.close();
					retval=true;
				}catch (Exception e) {
					lastErrorMsg=e.getMessage();
					retval=false;
				}
				if(retval){
					DB_Transf Transf=new DB_Transf(mctx, MainMod.DB_TransfName);
					try{
						Transf.open();
						String sql="Select Descricao from Produto Where Codigo=?";
						String[] args=new String[1];args[0]=mProduto;
						Cursor c=Transf.Database().rawQuery(sql, args);
						// Only the first matching row is used.
						if(c.moveToNext()){
							mProdutoDesc=c.getString(c.getColumnIndex("Descricao"));
							prodOk=true;
						}
						c.close();
					}catch (Exception e) {
						e.printStackTrace();
						lastErrorMsg=e.getMessage();
						retval=false;
					}finally{
						if(Transf.Database().isOpen())Transf.close();
					}
				}
			}catch (ConnectException ce) {
				lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
				retval=false;
			} catch (Exception e) {
				lastErrorMsg = e.getMessage();
				retval=false;
			}
			return retval;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			this.dialog.dismiss();
			if(result){
				if(prodOk){
					tvDescProd.setText(mProdutoDesc);
				}else{
					tvDescProd.setText("");
					txtProduto.setText("");
					Toast.makeText(mctx, "Produto não encontrado!",Toast.LENGTH_SHORT).show();
				}
			}else{
				this.dialog.dismiss();
				VibraSounds.Play_Fail(mctx);
				Alert alAlerta = new Alert(mctx);
				alAlerta.ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\n" + MainMod.FiltraMsgExcep(lastErrorMsg), "OK").show();
	            // The listener is attached after show(); when the alert returns, the whole
	            // activity finishes.
	            alAlerta.setOnRetAlertListener(new Alert.RetAlertListener() {										
					public void RetAlert(Context context, int way,String title, String message, String template) {
						finish();
					}
				});
			}
			super.onPostExecute(result);
		}
		@Override
		protected void onPreExecute() {
			if(MainMod.EMP_ZerarProduto==1){
				if(txtProduto.getText().toString().trim().length()!=0)txtProduto.setText(Funcoes.Zerar(txtProduto.getText().toString(), 15));
			}
			mProduto=txtProduto.getText().toString();
			this.dialog.setMessage("Aguarde por Favor");
			this.dialog.show();
			super.onPreExecute();
		}
	
	}
}
