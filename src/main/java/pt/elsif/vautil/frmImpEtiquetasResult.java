/*
 * Shows a list of products for label printing, lets the user set how many labels each product
 * gets, and sends those counts to a printer. onCreate reads the launch extras into filter fields
 * and wires the buttons. It then either loads products from the local database or, when online,
 * first downloads a label database from a SOAP service in Base64 chunks and loads from that. mRecs
 * is the shared list: the load task fills it, the adapter and buttons edit each item's NumEtiq,
 * and the insert task reads it. Printing runs in order: printer dialog, PrintEtiquetas setup,
 * InsertRecordsImprimir writing records, then InitPrintEtiq.
 */
package pt.elsif.vautil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.util.ArrayList;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import pt.elsif.vautil.Dlg_SelEtiqueta.onSelPrintListener;
import pt.elsif.vautil.Inteiro.onInteiroAlertWithTagListener;
import pt.elsif.vautil.PrintEtiquetas.onImprimiuListener;

public class frmImpEtiquetasResult extends Activity {
	
	/**
	 * Chooses the tablet layouts for both the activity and its list rows.
	 */
	private boolean mBigDisplay = false;
	private Context mctx;
	/**
	 * Selects which database file the load and insert tasks open, and whether a server import runs
	 * before loading.
	 */
	private boolean mOnLine = false;
	/**
	 * Filter values from the launch extras; a blank value adds no condition to the product query.
	 */
	private String mProduto = "";
	private String mLocalizacao = "";
	private String mGrupo= "";
	private String mFamilia="";
	private String mSubFamilia="";
	/**
	 * When true, the query takes inventory columns, keeps only products with stock above zero, and
	 * presets each label count to that stock.
	 */
	private boolean mContaInventario=false;
	/**
	 * Created on each print confirmation; InsertRecordsImprimir calls it, so it must be assigned
	 * before that task runs.
	 */
	private PrintEtiquetas mPrint;
	private EtiquetasImprimirAdapter mAdapter;
	
	private ImageButton butMais;
	private ImageButton butMenos;
	private ImageButton butAtribTodos;
	private Button butImprimir;
	private ListView lvwEtiquetasImprimir;
	private Inteiro eintNumeroEtiq;
	
	/**
	 * Shared product list behind the adapter; its NumEtiq values are the label counts that get
	 * printed.
	 */
	private ArrayList<ProdItem> mRecs;
	private boolean disableAdapterEdit=false;
	
	/**
	 * Packs the launch parameters under the keys that setLocalVars reads back; the two key sets
	 * must stay identical.
	 */
	public static Intent getBaseIntent(Context ctx, boolean isOnLine, String Produto, String Localizacao,String Grupo, String Familia, String SubFamilia, boolean ContaInventario){
		Intent intent = new Intent(ctx, frmImpEtiquetasResult.class);
		Bundle b = new Bundle();
		b.putBoolean("online", isOnLine);
		b.putString("produto", Produto);
		b.putString("localizacao", Localizacao);
		b.putString("grupo", Grupo);
		b.putString("familia", Familia);
		b.putString("subfamilia", SubFamilia);
		b.putBoolean("containventario", ContaInventario);
		intent.putExtras(b);
		return intent;
	}
	
	/**
	 * Picks the layout by display size, reads the extras, wires the buttons, creates the list and
	 * adapter, then starts the online import or the local load.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mctx=this;
		mBigDisplay=Funcoes.IsBigDisplay(this);
		if(mBigDisplay){
			setContentView(R.layout.frmimpetiquetasresult_tab);
		}else{
			setContentView(R.layout.frmimpetiquetasresult);
		}
		this.setTitle("VAUtil - Impressão de Etiquetas");
		setLocalVars();
		lvwEtiquetasImprimir=(ListView)findViewById(R.id.lvwEtiquetasImprimir);
		butImprimir=(Button)findViewById(R.id.butImprimir);
		eintNumeroEtiq=(Inteiro)findViewById(R.id.eintNumeroEtiq);
		// The shared count field accepts values from 0 to 100.
		eintNumeroEtiq.setMinimo(0);
		eintNumeroEtiq.setMaximo(100);
		butMais=(ImageButton)findViewById(R.id.butMais);
		butMenos=(ImageButton)findViewById(R.id.butMenos);
		butAtribTodos=(ImageButton)findViewById(R.id.butAtribTodos);
		butImprimir.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mRecs.size()==0){
					Toast.makeText(mctx, "Não existem registos a imprimir", Toast.LENGTH_SHORT).show();
					return;
				}
				// Sums every row's count; a total of zero means the user chose nothing, so no
				// printer dialog opens.
				int totEtiq=0;
				for(ProdItem it:mRecs){
					totEtiq+=it.NumEtiq;
				}
				if(totEtiq!=0){
					boolean usaTamanhoEtiqContinuo=false;
					boolean usaTamanhoCartucho=false;
					// The printer model is stored as a string setting. Model 2 uses the continuous
					// label size only when PapelCont is 0, model 3 uses the cartridge size, and
					// other models leave both false; for example mod 2 with PapelCont 1 gives
					// false for both.
					int mod=Integer.valueOf(SaveSettings.getStringSetting(mctx, "ModeloImp", "0"));
					int PContinuo = SaveSettings.getIntSetting(mctx, "PapelCont", 0);
					if(mod==2){
						if(PContinuo==0){
							usaTamanhoEtiqContinuo=true;
						}else{
							usaTamanhoEtiqContinuo=false;
						}
						usaTamanhoCartucho=false;
					}else if(mod==3){
						usaTamanhoEtiqContinuo=false;
						usaTamanhoCartucho=true;
					}
					Dlg_SelEtiqueta selEti=new Dlg_SelEtiqueta(mctx, mOnLine, usaTamanhoEtiqContinuo, usaTamanhoCartucho, mod);
					selEti.setonSelPrintListenerListener(new onSelPrintListener() {
						
						@Override
						public void onSelPrint(boolean isToPrint, String file,
								String impressora, int XOrigem,
								int YOrigem, int TamanhoLetra,
								int XLinha, int YLinha) {
							// A cancelled dialog (isToPrint false) leaves everything unchanged.
							if(isToPrint){
								boolean impressoraEMatricial=true;
								// Every model except 2 is treated as a dot-matrix printer and
								// needs Bluetooth enabled before printing.
								int mod=Integer.valueOf(SaveSettings.getStringSetting(mctx, "ModeloImp", "0"));
								if(mod==2){
									impressoraEMatricial=false;
								}
								
								boolean PrintOK=true;
								if(impressoraEMatricial){
									PrintOK=Funcoes.CheckBluetoothEnabled((Activity)mctx);
								}
								if(PrintOK){
									// The result listener is attached before the insert task
									// starts, because that task ends by starting the print.
									mPrint=new PrintEtiquetas(mctx, file, impressora, mOnLine, false, XOrigem, YOrigem, TamanhoLetra, XLinha, YLinha);
									mPrint.setOnImprimiuListener(new onImprimiuListener() {
										@Override
										public void onImprimiu(String errorMsg, String PdfFile) {
											// An empty error message means success; a non-empty
											// PDF path is handed to an external app, otherwise
											// nothing more happens.
											if(errorMsg.trim().length()==0){
												if(PdfFile.length()!=0){
													Funcoes.void_SendPDF2App((Activity) mctx, "com.happy2print.premium", PdfFile);
												}
												return;
											}
											new Alert(mctx).ShowInfoAlert("Ocorreu uma falha na Impressão", errorMsg, "Ok");
										}
									});
									new InsertRecordsImprimir().execute();
								}else{
									// Reached only when the Bluetooth check fails.
									Funcoes.TostaBluetooth(mctx,null);
								}
							}
						}
					});
					selEti.show();
				}else{
					Toast.makeText(mctx, "Não indicou registos a imprimir", Toast.LENGTH_SHORT).show();
					return;
				}
			}
		});
		
		// Raises the shared count by one; the rows do not change until the assign-all button is
		// pressed.
		butMais.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				disableAdapterEdit=true;
				eintNumeroEtiq.setValor(eintNumeroEtiq.getValor()+1);
				disableAdapterEdit=false;
				eintNumeroEtiq.requestFocus();
			}
		});
		
		butMenos.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				eintNumeroEtiq.requestFocus();
				// Lowering stops at zero, so 0 stays 0.
				int val=eintNumeroEtiq.getValor()-1;
				if(val>=0){
					eintNumeroEtiq.setValor(val);
				}
			}
		});
		
		// Copies the shared count into every row, then redraws the list once.
		butAtribTodos.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				disableAdapterEdit=true;
				int val=eintNumeroEtiq.getValor();
				for(int f=0;f<mRecs.size();f++){
					mRecs.get(f).NumEtiq=val;
				}
				mAdapter.notifyDataSetChanged();
				disableAdapterEdit=false;
			}
		});
		
		// Selecting all on focus makes typed digits replace the current value.
		eintNumeroEtiq.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					Inteiro lInt=(Inteiro) v;
					lInt.selectAll();
				}
			}
		});
		// The list and adapter must exist before either task starts, because both tasks clear or
		// fill mRecs and notify the adapter.
		mRecs=new ArrayList<ProdItem>();
		mAdapter=new EtiquetasImprimirAdapter();
		lvwEtiquetasImprimir.setAdapter(mAdapter);
		
		// Offline loads straight away; online runs the import, which starts the load itself only
		// after a successful download.
		if(!mOnLine){
			new LoadEtiquetasImprimir().execute();
		}else{
			new ImportaEtiquetasTempTransf().execute();
		}
		
	}
	
	/**
	 * Only the keys that are present override the field defaults, so a missing bundle leaves
	 * offline mode with no filters.
	 */
	private void setLocalVars(){
		Intent intent=getIntent();
		Bundle b=intent.getExtras();
		if(b!=null){
			if(intent.hasExtra("online")==true){
				mOnLine=b.getBoolean("online");
			}
			if(intent.hasExtra("produto")){
				mProduto=b.getString("produto");
			}
			if(intent.hasExtra("localizacao")){
				mLocalizacao=b.getString("localizacao");
			}
			if(intent.hasExtra("grupo")){
				mGrupo=b.getString("grupo");
			}
			if(intent.hasExtra("familia")){
				mFamilia=b.getString("familia");
			}
			if(intent.hasExtra("subfamilia")){
				mSubFamilia=b.getString("subfamilia");
			}
			if(intent.hasExtra("containventario")){
				mContaInventario=b.getBoolean("containventario");
			}
		}
	}
	
	/**
	 * Adapter over mRecs that uses the position as the item id and binds each row's label-count
	 * controls back to its item.
	 */
	private class EtiquetasImprimirAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mRecs.size();
		}

		@Override
		public Object getItem(int position) {
			return mRecs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row=convertView;
			// Rows are recycled, so a view is inflated only when none is passed in, and every
			// setting below must be applied in both directions.
			if(row==null){
				LayoutInflater inflater=(LayoutInflater) mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if(mBigDisplay){
					row=inflater.inflate(R.layout.frmimpetiquetasresult_row_tab, null);
				}else{
					row=inflater.inflate(R.layout.frmimpetiquetasresult_row, null);
				}
			}
			ProdItem lRec=(ProdItem)getItem(position);
			TextView tvCodProduto=(TextView)row.findViewById(R.id.tvRowCodPro);
			TextView tvLocalizacao=(TextView)row.findViewById(R.id.tvRowLocPro);
			TextView tvDescricao=(TextView)row.findViewById(R.id.tvRowDescPro);
			Inteiro lInteiro=(Inteiro)row.findViewById(R.id.eintRowNumeroEtiq);
			ImageButton butMais=(ImageButton)row.findViewById(R.id.butRowMais);
			ImageButton butMenos=(ImageButton)row.findViewById(R.id.butRowMenos);

			LinearLayout loRowRef=(LinearLayout)row.findViewById(R.id.loRowRef);
			TextView tvRef0=(TextView)row.findViewById(R.id.tvRowCapRef0);
			TextView tvRef1=(TextView)row.findViewById(R.id.tvRowCapRef1);
			TextView tvDtValidade=(TextView)row.findViewById(R.id.tvRowCapRefDtValidade);
			
			// A non-zero ControloRef shows the reference panel, and a non-zero CtrlRef_DtValidade
			// also shows the validity date within it.
			if(lRec.ControloRef==0){
				loRowRef.setVisibility(View.GONE);
			}else{
				loRowRef.setVisibility(View.VISIBLE);
			}
			if(lRec.CtrlRef_DtValidade==0){
				tvDtValidade.setVisibility(View.GONE);
			}else{
				tvDtValidade.setVisibility(View.VISIBLE);
			}
			
			// The row position travels in each control's tag as a string, and the listeners parse
			// it back to find which item to change.
			lInteiro.setTag(String.valueOf(position));
			lInteiro._setEditOnAlert(true);
			lInteiro.setMinimo(0);
			lInteiro.SetInputTypeToNull();
			lInteiro.setOnInteiroAlertWithTagListener(new onInteiroAlertWithTagListener() {
				@Override
				public void onInteiroAlertWithTag(int Valor, Object Tag) {
					// Stores the value entered in the alert into the item, then redraws so the row
					// shows it.
					int pos =Integer.valueOf(Tag.toString());
					mRecs.get(pos).NumEtiq=Valor;
					notifyDataSetChanged();
				}
			});
			
			butMais.setTag(String.valueOf(position));
			butMais.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos=Integer.valueOf(v.getTag().toString());
					mRecs.get(pos).NumEtiq=mRecs.get(pos).NumEtiq+1;
					notifyDataSetChanged();
				}
			});
			
			butMenos.setTag(String.valueOf(position));
			butMenos.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos=Integer.valueOf(v.getTag().toString());
					// The row's minus button rejects values below zero; for example 0 would become
					// -1 and is ignored.
					int val=mRecs.get(pos).NumEtiq-1;
					if(val>=0){
						mRecs.get(pos).NumEtiq=val;
						notifyDataSetChanged();
					}
				}
			});
			
			tvCodProduto.setText(lRec.CodProduto);
			tvDescricao.setText(lRec.DescProduto);
			// The "Lc.:" prefix appears only when the location is not blank.
			if(lRec.Localizacao.trim().length()!=0){
				tvLocalizacao.setText("Lc.: "+lRec.Localizacao);
			}else{
				tvLocalizacao.setText("");
			}
			tvRef0.setText(MainMod.EMP_NomeRef0+": "+lRec.Ref0);
			tvRef1.setText(MainMod.EMP_NomeRef1+": "+lRec.Ref1);
			tvDtValidade.setText(Funcoes.gData(lRec.RefDtValidade));
			
			// The stored count is bound last, so a recycled row always shows this item's value.
			lInteiro.setValor(lRec.NumEtiq);
			return row;
		}
	}
	
	/**
	 * One product row from the query; NumEtiq is the number of labels to print for it.
	 */
	private class ProdItem {
		public String CodProduto="";
		public String CodigoBarras="";
		public String Localizacao="";
		public String DescProduto="";
		public int NumEtiq=0;
		
		public int ControloRef=0;
		public int CtrlRef_DtValidade=0;
		public String Ref0="";
		public String Ref1="";
		public String RefDtValidade="";
	}
	
	/**
	 * Runs the product query on a background thread into the private mLidos list; mRecs is filled
	 * only in onPostExecute, on the UI thread.
	 */
	private class LoadEtiquetasImprimir extends AsyncTask<Void, Void, Void> {
		private ProgressDialog pgDial;
		private int mContaEtiq=0;
		private ArrayList<ProdItem> mLidos=new ArrayList<ProdItem>();
		private String lastErrorMsg="";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pgDial=new ProgressDialog(mctx);
			pgDial.setTitle("Aguarde por favor!");
			pgDial.setMessage("Carregando Produtos");
			pgDial.setCancelable(false);
			pgDial.setIndeterminate(true);
			pgDial.show();
			// Empties the visible list before loading so a reload cannot keep stale rows.
			mRecs.clear();
			mAdapter.notifyDataSetChanged();
		}

		@Override
		protected Void doInBackground(Void... params) {
			DB_Empresa Db;
			if(!mOnLine){
				Db=new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			}else{
				Db=new DB_Empresa(mctx, MainMod.DB_EtiquetasTransfName);
			}
			try{
				Db.open();
				
				StringBuilder SqlProdutos=new StringBuilder();
				SqlProdutos.append("Select distinct EtiqProdutos.Codigo, EtiqProdutos.Descricao, EtiqProdutos.ControloRef, EtiqProdutos.ControloRef_DtValidade, ");
				ArrayList<String> Params=new ArrayList<String>();
				
				int NReg=0;
				// Counts the label configurations in etiq. With none, the product query is
				// skipped, and mContaEtiq stays 0 to choose the "no configurations" message.
				Cursor c=Db.Database().rawQuery("Select count(numregisto) as Contagem from etiq", null);
				if(c.moveToNext()){
					NReg=c.getInt(c.getColumnIndex("Contagem"));
					mContaEtiq=NReg;
				}
				c.close();
				if(NReg>0){
					// Without inventory, constant empty columns keep the column set identical, so
					// the cursor reading below works in both modes.
					if(mContaInventario){
						SqlProdutos.append("IfNull(ProdutosInventario.Localizacao,'') as Localizacao, IfNull(ProdutosInventario.Ref0,'') as Ref0, IfNull(ProdutosInventario.Ref1,'') as Ref1, IfNull(ProdutosInventario.RefDtValidade,'') as RefDtValidade, IfNull(ProdutosInventario.CodigoBarras,'') as CodigoBarras, IfNull(ProdutosInventario.Existencia,0) as Existencia ");
					}else{
						SqlProdutos.append("'' as Localizacao, '' as Ref0, '' as Ref1, '' as RefDtValidade, '' as CodigoBarras, 0 as Existencia ");
					}
					// The left join keeps products with no inventory row. The location condition,
					// however, drops them, since a NULL location never equals the parameter.
					SqlProdutos.append("from EtiqProdutos Left Outer Join ProdutosInventario on ProdutosInventario.Codigo = EtiqProdutos.Codigo Where EtiqProdutos.NumRegisto > 0 ");
					// Each parameter is added in the same order as its placeholder is appended.
					if(mLocalizacao.trim().length()!=0){
						SqlProdutos.append(" and ProdutosInventario.Localizacao=? ");
						Params.add(mLocalizacao);
					}
					// A product code overrides the group, family and subfamily filters. When
					// EMP_ZerarProduto is 1, the code first goes through Funcoes.Zerar with width
					// 15.
					if(mProduto.trim().length()!=0){
						if(MainMod.EMP_ZerarProduto==1){
							mProduto=Funcoes.Zerar(mProduto, 15);
						}
						SqlProdutos.append(" and EtiqProdutos.Codigo=?");
						Params.add(mProduto);
					}else{
						if(mGrupo.trim().length()!=0){
							SqlProdutos.append(" and EtiqProdutos.Grupo=? ");
							Params.add(mGrupo);
						}
						if(mFamilia.trim().length()!=0){
							SqlProdutos.append(" and EtiqProdutos.Familia=? ");
							Params.add(mFamilia);
						}
						if(mSubFamilia.trim().length()!=0){
							SqlProdutos.append(" and EtiqProdutos.SubFamilia=? ");
							Params.add(mSubFamilia);
						}
					}
					if(mContaInventario){
						SqlProdutos.append(" and IfNull(ProdutosInventario.Existencia,0) > 0 ");
					}
					SqlProdutos.append(" Order By EtiqProdutos.Codigo ");
					c=Db.Database().rawQuery(SqlProdutos.toString(), Params.toArray(new String[Params.size()]));
					while(c.moveToNext()){
						ProdItem recItem=new ProdItem();
						recItem.CodProduto=c.getString(c.getColumnIndex("Codigo"));
						recItem.CodigoBarras=c.getString(c.getColumnIndex("CodigoBarras"));
						recItem.Localizacao=c.getString(c.getColumnIndex("Localizacao"));
						recItem.DescProduto=c.getString(c.getColumnIndex("Descricao"));
						recItem.ControloRef=c.getInt(c.getColumnIndex("ControloRef"));
						recItem.CtrlRef_DtValidade=c.getInt(c.getColumnIndex("ControloRef_DtValidade"));
						recItem.Ref0=c.getString(c.getColumnIndex("Ref0"));
						recItem.Ref1=c.getString(c.getColumnIndex("Ref1"));
						recItem.RefDtValidade=c.getString(c.getColumnIndex("RefDtValidade"));
						// In inventory mode the label count starts at the stock quantity;
						// otherwise it starts at zero.
						if(mContaInventario){
							recItem.NumEtiq=c.getInt(c.getColumnIndex("Existencia"));
						}else{
							recItem.NumEtiq=0;
						}
						mLidos.add(recItem);
					}
					c.close();
				}
			}catch(Exception Ex){
				// String.valueOf turns a null exception message into the text "null", so an error
				// always leaves a non-empty message.
				lastErrorMsg=String.valueOf(Ex.getMessage());
				Log.println(Log.ERROR,"erro_loca", lastErrorMsg);
			}finally{
				if(Db.Database().isOpen()){
					Db.close();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pgDial.dismiss();
			// An empty result closes the activity. The message shown is the error first, then
			// missing configurations, then no matching records.
			mRecs.addAll(mLidos);
			if(mRecs.size()!=0){
				mAdapter.notifyDataSetChanged();
			}else{
				if(lastErrorMsg.length()!=0){
					Toast.makeText(mctx, lastErrorMsg, Toast.LENGTH_SHORT).show();
				}else if(mContaEtiq==0){
					Toast.makeText(mctx, "Não existem configurações de etiquetas disponíveis!", Toast.LENGTH_SHORT).show();;
				}else{
					Toast.makeText(mctx, "Não existem registos na sua condição de pesquisa.", Toast.LENGTH_SHORT).show();
				}
				finish();
			}
		}
	}

	/**
	 * Writes one print record per product with a positive count. It returns true only if at least
	 * one such product exists and no exception occurs.
	 */
	private class InsertRecordsImprimir extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog pgdial;
		private int mPrinterModel=0;
		private boolean mUltrapassou=false;
		private String lastErrorMsg="";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pgdial=new ProgressDialog(mctx);
			pgdial.setIndeterminate(true);
			pgdial.setCancelable(false);
			pgdial.setTitle("Aguarde por Favor");
			pgdial.setMessage("Inserindo registos...");
			pgdial.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean temEtiquetas=false;
			DB_Empresa db;
			mPrinterModel=Integer.valueOf(SaveSettings.getStringSetting(mctx, "ModeloImp", "0"));
			if(!mOnLine){
				db=new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			}else{
				db=new DB_Empresa(mctx, MainMod.DB_EtiquetasTransfName);
			}
			try {
				db.open();
				// Clears the previous print keys first, so only this run's records get printed.
				mPrint.DeleteChavesEtiquetas(db);
				for(int F=0;F<mRecs.size();F++){
					ProdItem recImp=mRecs.get(F);
					if(recImp.NumEtiq>0){
						temEtiquetas=true;
						int qtdTrabalhar=recImp.NumEtiq;
						// Model 2 caps each product at 100 labels; for example 150 becomes 100 and
						// sets mUltrapassou for a warning. Other models have no cap.
						if(mPrinterModel==2){
							if(qtdTrabalhar>100){
								mUltrapassou=true;
								qtdTrabalhar=100;
							}
						}
						if(qtdTrabalhar>0){
							mPrint.AppendRecImprimir(db, recImp.CodProduto, recImp.CodigoBarras, recImp.Localizacao, recImp.Ref0, recImp.Ref1, recImp.RefDtValidade, qtdTrabalhar);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				lastErrorMsg=String.valueOf(e.getMessage());
				// An exception forces false even if some records were already appended.
				temEtiquetas=false;
			}finally{
				if(db.Database().isOpen()){
					db.close();
				}
			}
			return temEtiquetas;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			pgdial.dismiss();
			if(result){
				if(mUltrapassou){
					Toast.makeText(mctx, "Não serão impressas mais do que 100 etiquetas!", Toast.LENGTH_LONG).show();;
				}
				// Printing starts only after every record has been written.
				mPrint.InitPrintEtiq();
			}else{
				Toast.makeText(mctx, lastErrorMsg.length()!=0?lastErrorMsg:"Não foram indicados registos para imprimir!", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Calls a SOAP method with the server connection settings and the filters. The service answers
	 * either "path|size" or a text starting with "exp_". On success the file is downloaded in
	 * Base64 chunks over the label database, and then the load task runs.
	 */
	private class ImportaEtiquetasTempTransf extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog pgdial;
		public Context Ctx;
		
		private String lastErrorMsg="";
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pgdial=ProgressDialog.show(mctx, "Aguarde por Favor!", "Importando Dados Adicionais...", true);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			pgdial.dismiss();
			// On failure the activity stays open with an empty list and an alert showing the last
			// error.
			if(result==false){
				//Mostar mensagem da ultima excepção
				VibraSounds.Play_Fail(mctx);
				Alert lAlert=new Alert(mctx);
				lAlert.ShowInfoAlert("Erro", lastErrorMsg, "Ok").show();
			}else{
				new LoadEtiquetasImprimir().execute();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean Result=false;
			
			String url = MainMod.WS_VAUtilService_ServerAddress;
    		String NAMESPACE = "http://tempuri.org/";
    		String METHOD_NAME="SQLToSQLite_VAUtil_Etiquetas_OL";
    		String SOAP_ACTION = NAMESPACE+"IAndroidImport/"+METHOD_NAME;
    		lastErrorMsg="";
    		SoapObject request;
			SoapSerializationEnvelope envelope=null;
			HttpTransportSE ht=null;
			PropertyInfo PInfo;
				
			// Properties are sent in the order they are added, under names the service method
			// matches.
			request = new SoapObject(NAMESPACE, METHOD_NAME);
	
        	PInfo = new PropertyInfo();
	    		PInfo.setName("i_pp");
	    		PInfo.setValue("SERVICE_KEY_PLACEHOLDER");
	    		request.addProperty(PInfo);
	    	PInfo = new PropertyInfo();
	    		PInfo.setName("i_ser");
	    		PInfo.setValue(MainMod.WS_VAUtilService_SQLServer);
	    		request.addProperty(PInfo);
	    	PInfo = new PropertyInfo();
		    	PInfo.setName("i_db");
		    	PInfo.setValue(MainMod.WS_VAUtilService_SQLDataBase);
		    	request.addProperty(PInfo);
	    	PInfo = new PropertyInfo();
	    		PInfo.setName("i_l");
	    		PInfo.setValue(MainMod.WS_VAUtilService_SQLLogin);
	    		request.addProperty(PInfo);
	    	PInfo = new PropertyInfo();
	    		PInfo.setName("i_p");
	    		PInfo.setValue(MainMod.WS_VAUtilService_SQLPassword);
	    		request.addProperty(PInfo);
	    	PInfo = new PropertyInfo();
		    	PInfo.setName("localizacao");
		    	PInfo.setValue(mLocalizacao);
		    	request.addProperty(PInfo);
	    	PInfo = new PropertyInfo();
		    	PInfo.setName("grupo");
		    	PInfo.setValue(mGrupo);
		    	request.addProperty(PInfo);
	    	PInfo = new PropertyInfo();
		    	PInfo.setName("familia");
		    	PInfo.setValue(mFamilia);
		    	request.addProperty(PInfo);
	    	PInfo = new PropertyInfo();
		    	PInfo.setName("subfamilia");
		    	PInfo.setValue(mSubFamilia);
		    	request.addProperty(PInfo);
		    PInfo=new PropertyInfo();
	    		PInfo.setName("produto");
	    		if(MainMod.EMP_ZerarProduto==1){
	    			if(mProduto.trim().length()!=0){
	    				mProduto=Funcoes.Zerar(mProduto, 15);
	    			}
	    		}
	    		PInfo.setValue(mProduto);
	    		request.addProperty(PInfo);
	    	PInfo = new PropertyInfo();
	    		PInfo.setName("clientearred");
	    		PInfo.setValue("div");
	    		request.addProperty(PInfo);
	           
	    	// Turns off HTTP keep-alive for the whole process, not just for this call.
	    	System.setProperty("http.keepAlive", "false");
	    	
	    	envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	    	// The dotNet flag makes ksoap2 format the request the way .NET SOAP services expect.
	    	envelope.dotNet = true; 
	    	envelope.setOutputSoapObject(request);
	    	
	    	try{
		        // The timeout is Integer.MAX_VALUE, so the call can wait without limit for the
		        // server to prepare the file.
		        ht = new HttpTransportSE(url, Integer.MAX_VALUE);
		    }catch(Exception ex){
		    	ex.printStackTrace();
		       return false;
		    }
	    	try{
	    		ht.call(SOAP_ACTION, envelope);
	    		String r=envelope.getResponse().toString();
	    		// Any reply starting with "exp_", in any case, is treated as a server error
	    		// message.
	    		if(!r.toLowerCase().startsWith("exp_")){
	    			String path="";
	    			String csize="";
	    			int Size;
	    			// Splits at the first "|"; for example "a/b.db|2048" gives path "a/b.db" and
	    			// size 2048.
	    			path=r.substring(0,r.indexOf("|"));
	    			csize=r.substring(r.indexOf("|")+1);
	    			Size=Funcoes.ParseInt(csize);

	    			FileOutputStream fos=null;
	    			try{
						// Overwrites the label database file in the app's databases directory,
						// which the load task opens when online.
						String destinationFile="//data/data/"+mctx.getPackageName()+"/databases/"+MainMod.DB_EtiquetasTransfName;
						File outputFile=new File(destinationFile);
						fos=new FileOutputStream(outputFile);
						long offset=0;
						String chunkReturn="";
						int NTry=0;
						boolean falhou=false;
						ServiceConnect ws=new ServiceConnect((Activity)mctx, mctx, MainMod.WS_VAUtilService_ServerAddress);
						
						//Descarrega o ficheiro em blocos codificados em Base64
						long ChunkSize=MainMod.FileGet_ChunkSize;
						// The last request shrinks to the bytes left; for example size 2500 with
						// chunk 1024 asks at offsets 0, 1024 and 2048, the last for 452. A reply
						// starting with "exp_" repeats the same offset. Failures are counted over
						// the whole download, and the fourth one aborts.
						while(offset<Size){
							if((offset+ChunkSize)>Size){
								ChunkSize=Size-offset;
							}
							chunkReturn=ws.GetFileChunk(path,offset, ChunkSize);
							if(chunkReturn.trim().startsWith("exp_")){
								NTry++;
								if(NTry>3){
									lastErrorMsg=chunkReturn;
									falhou=true;
									break;
								}
							}else{
								offset=offset+ChunkSize;
								byte[] data=Base64.decode(chunkReturn);
								fos.write(data);
							}
						}
						// The server-side file is removed after the loop whether or not the
						// download completed.
						fos.close();
						ws.KillFile(path);
						Result=!falhou;
	    			}catch(Exception ex){
	    				// Closes the partial file quietly so the original error message is kept.
	    				try{if(fos!=null)fos.close();}catch(Exception e){}
	    				Result=false;
	    				lastErrorMsg=ex.getMessage();
	    			}
	    		}else{
	    			lastErrorMsg=r;
	    		}
	    	}catch (ConnectException ce) {
	    		lastErrorMsg="Verifique os parâmetros de Ligação ao servidor e se o " +
	    				"mesmo tem o serviço de importação disponível.";
	        }catch(Exception e){
	        	lastErrorMsg=e.getMessage();
	        }
			// Stays false unless every chunk arrived.
			return Result;
		}
	}
	
}
