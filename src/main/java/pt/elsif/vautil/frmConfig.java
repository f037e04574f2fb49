/*
 * Activity for editing one connection configuration row in the local Configura table, plus printer
 * preferences kept in app settings. The caller supplies a mode and record number through
 * GetBaseIntent; onCreate binds the views, reads those extras and calls LoadDados, which fills the
 * form from the row or with templates for a new one. A QR scan, started from the QR button and
 * handled in onActivityResult, can prefill the server and SQL fields. Saving runs GravaDados,
 * which may ask for confirmation, then SaveDados, which validates, rejects a duplicate
 * server/database pair and writes the row in a transaction, finishing with RESULT_OK on success.
 */
package pt.elsif.vautil;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class frmConfig extends Activity {
	private EditText txtServerAddress;
	private EditText txtSQLServer;
	private EditText txtSQLLogin;
	private EditText txtSQLPassword;
	private EditText txtSQLDatabase;
	private EditText txtBlueAddr;

    private CheckBox chkVibraAlertas;
    private CheckBox chkTocaAlertas;

	private ImageButton butQRConfig;

	private CheckBox chkUsaConsultas;
	private CheckBox chkUsaTransferencias;
	private CheckBox chkUsaInventario;
	private CheckBox chkUsaFClientes;
	private CheckBox chkUsaFFornecedores;
	private CheckBox chkUsaImpEtiquetas;
	private CheckBox chkImagensProdutos;
	private CheckBox chkVerLancaRepidoVoltar;
	private CheckBox chkPesqProTresNiveis;
	private CheckBox chkUsaQuantCodBarras;
	
	private Esel   eselModeloImpressora;
	private Button butPrintersDialog;
	
	private CheckBox chkPapelContinuo;

	private EButton butGravar;

	TextView txtseekBarSyncObras;
	
	private static int mnuGravar = 1;
	
	/**
	 * Mode read from the intent, upper-cased: "N" inserts a new row and "A" updates the row whose
	 * NumRegisto equals m_numreg.
	 */
	private String m_modo = "";
	/**
	 * NumRegisto of the row being edited; it is also excluded from the duplicate check in
	 * SaveDados.
	 */
	private int m_numreg = 0;

	private boolean bigscr = false;
	
	private Context mctx;
	
	public frmConfig() {
		m_modo = "";
		m_numreg = 0;
		bigscr = false;
	}
	
	/**
	 * Builds the intent that opens this screen. modo must not be null, because it is upper-cased
	 * here before being stored under "modo".
	 */
	public static Intent GetBaseIntent(Context packageContext, String modo, int numreg) {
		Intent intent = new Intent(packageContext, frmConfig.class);
		Bundle b = new Bundle();
		b.putString("modo", modo.toUpperCase()); // Indica se editar ou inserir nova linha
		b.putInt("numreg", numreg);
		intent.putExtras(b);
		return intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On a large display the tab layout is used. Both layouts must define every id looked up
		// below, since the results are used without null checks.
		bigscr = Funcoes.IsBigDisplay(this);

		mctx = this;
		
		if (bigscr) {
			setContentView(R.layout.frmconfig_tab);
		} else {
			setContentView(R.layout.frmconfig);
		}
		
		butQRConfig = (ImageButton) findViewById(R.id.butQRConfig);
		// Opens the scanner activity; its result comes back in onActivityResult under the same
		// MainMod.FRMSCANNER request code.
		butQRConfig.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = frmScanner.GetBaseIntent(mctx, "Scan"); 
				startActivityForResult(intent, MainMod.FRMSCANNER);
			}
		});

		txtServerAddress = (EditText) findViewById(R.id.conf_txtServerAddress);
		txtSQLServer     = (EditText) findViewById(R.id.conf_txtSQLServer);
		txtSQLLogin      = (EditText) findViewById(R.id.conf_txtSQLLogin);
		txtSQLPassword   = (EditText) findViewById(R.id.conf_txtSQLPassword);
		txtSQLDatabase   = (EditText) findViewById(R.id.conf_txtSQLDatabase);

		chkVibraAlertas  = (CheckBox) findViewById(R.id.conf_chkVibraAlertas);
		chkTocaAlertas  = (CheckBox) findViewById(R.id.conf_chkTocaAlertas);
		chkUsaConsultas        = (CheckBox) findViewById(R.id.conf_chkUsaConsultas);
		chkUsaTransferencias   = (CheckBox) findViewById(R.id.conf_chkUsaTransferencias);
		chkUsaInventario       = (CheckBox) findViewById(R.id.conf_chkUsaInventario);
		chkUsaFFornecedores    = (CheckBox) findViewById(R.id.conf_chkUsaFFornecedores);
		chkUsaFClientes        = (CheckBox) findViewById(R.id.conf_chkUsaFClientes);
		chkUsaImpEtiquetas     = (CheckBox) findViewById(R.id.conf_chkUsaImpEtiquetas);
		chkVerLancaRepidoVoltar= (CheckBox) findViewById(R.id.conf_chkVerLancaRapidoVoltar);
		chkPesqProTresNiveis   = (CheckBox) findViewById(R.id.conf_chkPesqProTresNiveis);
		chkUsaQuantCodBarras   = (CheckBox) findViewById(R.id.conf_chkUsaQuantCodBarras);
		chkImagensProdutos     = (CheckBox) findViewById(R.id.conf_chkImagensProdutos);
		txtBlueAddr            = (EditText) findViewById(R.id.conf_txtBlueAddr);
		eselModeloImpressora   = (Esel)     findViewById(R.id.conf_eselModeloImpressora);
		// The list string pairs keys and labels using the ':' and ';' characters passed as the
		// other two arguments. The default "0" given to SetChave in LoadDados is one of these
		// keys.
		eselModeloImpressora.SetLista("0:Zebra MZ320;3:SPRT L51;2:Documento PDF;4:Zebra (ZPL);",":",";");
		butPrintersDialog      = (Button) findViewById(R.id.butPrintersDialog);		
		butPrintersDialog.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog starts from the address currently typed, and the field is replaced
				// only when the dialog reports updated as true.
				PrintersDialog g = new PrintersDialog(mctx, txtBlueAddr.getText().toString());
				g.setTitle("Dispositivos disponíveis:");
				g.setCancelable(true);
				g.setOnPrintersDialogResultListener(new PrintersDialog.OnPrintersDialogResultListener() {
					public void OnPrintersDialog(Boolean updated, String blueaddr) {
					  	if(updated) {
					  		txtBlueAddr.setText(blueaddr);
					  	}
				    }
			    });
				g.show();
			}
		});			
		chkPapelContinuo   = (CheckBox) findViewById(R.id.conf_chkPapelContinuo);
		
		// Extras are read before LoadDados runs, so m_modo and m_numreg already decide which
		// branch LoadDados takes. Missing extras leave the constructor defaults of "" and 0.
		Bundle extras = getIntent().getExtras();
	    if (extras != null) {
	        if (extras.containsKey("modo")) {
	        	m_modo = extras.getString("modo");
	        	m_modo = m_modo.toUpperCase();
	        }
	        if (extras.containsKey("numreg")) {
	        	m_numreg = extras.getInt("numreg");
	        }
	    }

		butGravar = (EButton) findViewById(R.id.conf_butGravar);
		butGravar._setAutoResizeImgs(false);
		butGravar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GravaDados();
			}
		});
		
		LoadDados();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful scan for the scanner request code is handled; other results are
		// ignored.
		if (resultCode == RESULT_OK) {
  			try {
				if (requestCode == MainMod.FRMSCANNER) { 	// VALOR DEFINIDO NO MAIN MODULE
					Bundle extras = data.getExtras();
					String barcode = extras.getString("barcode");
					
					// The barcode text is parsed by QRCodeConfig and its values are read by key
					// below.
					QRCodeConfig m_qrcode_cfg = new QRCodeConfig("Verba");
					
					m_qrcode_cfg.Init(barcode);
					try {
						txtServerAddress.setText("http://" + m_qrcode_cfg.getValue("WS_Address") + ":" + m_qrcode_cfg.getValue("WS_Port") +"/AndroidImportService");
						txtSQLServer.setText(m_qrcode_cfg.getValue("WS_SQLServer"));
						txtSQLLogin.setText(m_qrcode_cfg.getValue("WS_SQLLogin"));
						txtSQLPassword.setText(m_qrcode_cfg.getValue("WS_SQLPassword"));
						txtSQLDatabase.setText(m_qrcode_cfg.getValue("WS_SQLDB"));
					} catch (Exception eqrconfig) {
						Toast.makeText(mctx, "Não foi possível ler o conteúdo do QRCode", Toast.LENGTH_LONG).show();
					}
		        }
	        } catch (Exception ex) {
	        	// Any other failure, such as missing result data or extras, is only logged.
	        	Log.e("Scan", ex.getMessage(),ex);
	        }
        }
	}
	
	/**
	 * A SQL server name containing "/" triggers a two-button warning, and the save goes ahead only
	 * when the listener receives button 1. With no "/" it saves straight away. In both paths the
	 * screen closes with RESULT_OK only if SaveDados returns true.
	 */
	private void GravaDados() {
		String strSQLServer = txtSQLServer.getText().toString();

		if (strSQLServer.contains("/")) {
			Alert alert = new Alert(mctx);
			alert.Show2ButtonAlert("Atenção", "A definição dos servidores de SQL contêm / no seu nome.\nO que normalmente é usado para várias instâncias de SQL seria \\", "Continuar", "Cancelar").show();
			alert.setOnRetAlertListener(new Alert.RetAlertListener() {
			    public void RetAlert(Context ctx, int alertBtn, String tit, String msg, String retstr) {
			    	 if (alertBtn == 1) {
							 if (SaveDados()) {
								setResult(RESULT_OK);
								finish();							
							 }
					}
			    }
			});
		} else {
			if (SaveDados()) {
				setResult(RESULT_OK);
				finish();
			}
		} 
	}
	
	/**
	 * Fills the form. Mode "N" puts in template values and leaves the database name editable. Any
	 * other mode loads the row whose NumRegisto matches and locks the database name. If no row
	 * matches, the fields keep their layout defaults. Database errors are swallowed, and the
	 * printer settings are loaded in every case.
	 */
	private void LoadDados() {
		DB_Config m_dbconfig = new DB_Config(mctx, MainMod.DB_ConfigName);
		String sql = "";

		try {
			m_dbconfig.open();
			if (m_modo.equals("N")) {
				txtServerAddress.setText("http://nomedoservidor:porta/androidimportservice");
				txtSQLDatabase.setText("VerbaXXXX");
				txtSQLDatabase.setEnabled(true);
			} else {
				sql = "Select * from Configura Where NumRegisto=?";
				Cursor rsConfig = m_dbconfig.Database().rawQuery(sql,new String[] {String.valueOf(m_numreg)});

				// Flags are stored as integers, and only the value 1 checks a box; 0, or any other
				// number, leaves it unchecked.
				if (rsConfig.moveToFirst()) {

					txtServerAddress.setText(rsConfig.getString(rsConfig.getColumnIndex("ServerAddress")));
					txtSQLServer.setText(rsConfig.getString(rsConfig.getColumnIndex("SQLServer")));
					txtSQLLogin.setText(rsConfig.getString(rsConfig.getColumnIndex("SQLLogin")));
					txtSQLPassword.setText(rsConfig.getString(rsConfig.getColumnIndex("SQLPassword")));
					txtSQLDatabase.setText(rsConfig.getString(rsConfig.getColumnIndex("SQLDatabase")));
					txtSQLDatabase.setEnabled(false);

					chkUsaConsultas.setChecked(rsConfig.getInt(rsConfig.getColumnIndex("UsaConsultas")) == 1);
					chkUsaTransferencias.setChecked(rsConfig.getInt(rsConfig.getColumnIndex("UsaTransferencias")) == 1);
					chkUsaInventario.setChecked(rsConfig.getInt(rsConfig.getColumnIndex("UsaInventario")) == 1);
					chkUsaFFornecedores.setChecked(rsConfig.getInt(rsConfig.getColumnIndex("UsaFFornecedores")) == 1);
					chkUsaFClientes.setChecked(rsConfig.getInt(rsConfig.getColumnIndex("UsaFClientes")) == 1);
					chkUsaImpEtiquetas.setChecked(rsConfig.getInt(rsConfig.getColumnIndex("UsaImpEtiquetas")) == 1);
					chkImagensProdutos.setChecked(rsConfig.getInt(rsConfig.getColumnIndex("ImagensProdutos")) == 1);
					chkVerLancaRepidoVoltar.setChecked(rsConfig.getInt(rsConfig.getColumnIndex("VerLancaRapidoVoltar")) == 1);

					chkVibraAlertas.setChecked(rsConfig.getInt(rsConfig.getColumnIndex("VibraAlertas")) == 1);
				    chkTocaAlertas.setChecked(rsConfig.getInt(rsConfig.getColumnIndex("TocaAlertas")) == 1);					

					chkPesqProTresNiveis.setChecked(rsConfig.getInt(rsConfig.getColumnIndex("PesqProTresNiveis")) == 1);
					chkUsaQuantCodBarras.setChecked(rsConfig.getInt(rsConfig.getColumnIndex("UsaQuantCodBarras")) == 1);
				}
				rsConfig.close();
			}
			m_dbconfig.close();
		} catch (Exception e) {
			
		}
		try {
			// These three values come from app settings, not from the Configura row. Their
			// defaults are key "0", an empty Bluetooth address, and continuous paper turned on
			// (1).
			eselModeloImpressora.SetChave(SaveSettings.getStringSetting(mctx, "ModeloImp", "0"));
			txtBlueAddr.setText(SaveSettings.getStringSetting(mctx, "BluAddr", ""));
			chkPapelContinuo.setChecked(((SaveSettings.getIntSetting(mctx, "PapelCont", 1) == 1)));
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Returns true only when the Configura row was written and its transaction committed. The
	 * checks run in order (SQL server, database, login, service address), and the first one that
	 * is blank after trim stops the save. The password may be empty.
	 */
	private boolean SaveDados() {
		String strSQLDatabase = txtSQLDatabase.getText().toString();
		String strSQLServer   = txtSQLServer.getText().toString();
		String strSQLLogin    = txtSQLLogin.getText().toString();
		String strLastActivo  = "Activo";
		String strServerAddr  = txtServerAddress.getText().toString();
		
		
		if (strSQLServer.trim().equals("")) {
			txtSQLServer.requestFocus();
			VibraSounds.Play_Fail(mctx);
			Toast.makeText(mctx, "Não pode gravar sem indicar o SQL Server!", Toast.LENGTH_SHORT).show();
			return false;
		}

		if (strSQLDatabase.trim().equals("")) {
			VibraSounds.Play_Fail(mctx);
			txtSQLDatabase.requestFocus();
			Toast.makeText(mctx, "Não pode gravar sem indicar o Nome da Base de Dados!", Toast.LENGTH_SHORT).show();
			return false;
		}

		if (strSQLLogin.trim().equals("")) {
			VibraSounds.Play_Fail(mctx);
			txtSQLLogin.requestFocus();
			Toast.makeText(mctx, "Não pode gravar sem indicar o Login de Acesso ao Servidor!", Toast.LENGTH_SHORT).show();
			return false;
		}

		if (strServerAddr.trim().equals("")) {
			VibraSounds.Play_Fail(mctx);
			txtServerAddress.setText("http://" + strSQLServer + ":porta/androidimportservice");
			Toast.makeText(mctx, "Não pode gravar sem indicar o endereço do Servidor de Transferência de dados!", Toast.LENGTH_SHORT).show();
			txtServerAddress.requestFocus();
			return false;
		}
		int vibraalertas         = (chkVibraAlertas.isChecked() ? 1 : 0);
		int tocaalertas          = (chkTocaAlertas.isChecked() ? 1 : 0);
		int usaconsultas         = (chkUsaConsultas.isChecked() ? 1 : 0);
		int usatransferencias    = (chkUsaTransferencias.isChecked() ? 1 : 0);
		int usainventario        = (chkUsaInventario.isChecked() ? 1 : 0);
		int usafforncedores      = (chkUsaFFornecedores.isChecked() ? 1 : 0);
		int usafclientes         = (chkUsaFClientes.isChecked() ? 1 : 0);
		int imagensprodutos      = (chkImagensProdutos.isChecked() ? 1 : 0);
		int usaimlabels          = (chkUsaImpEtiquetas.isChecked() ? 1 : 0);
		int verlancarapidovoltar = (chkVerLancaRepidoVoltar.isChecked() ? 1 : 0);
		int pesqprotres          = (chkPesqProTresNiveis.isChecked() ? 1 : 0);
		int usaquantcodbarras    = (chkUsaQuantCodBarras.isChecked() ? 1 : 0);
		
		DB_Config m_dbconfig = new DB_Config(mctx, MainMod.DB_ConfigName); 
		
		ContentValues values = new ContentValues();
		String sql = "";
		boolean gravado = false;

		m_dbconfig.open();
		try {
			// Looks for another row with the same server and database. The NumRegisto <> ? clause
			// keeps the row being edited from matching itself. For example, editing row 5 with
			// unchanged values finds nothing unless another row holds that same pair.
			sql = "Select NumRegisto from Configura Where SQLServer=? and SQLDatabase=? and NumRegisto <>?";
			Cursor rsConfig = m_dbconfig.Database().rawQuery(sql,new String[] {strSQLServer, strSQLDatabase, String.valueOf(m_numreg)});

			// A duplicate closes the cursor and the database and returns before any transaction
			// begins. The printer settings are not saved in this case.
			if (rsConfig.getCount() != 0) {
				rsConfig.close();
				m_dbconfig.close();
				txtSQLServer.requestFocus();
				VibraSounds.Play_Fail(mctx);
				Alert alert = new Alert(mctx);
				alert.ShowInfoAlert("Atenção:", "Já existe a empresa " + strSQLDatabase + " para o servidor " + strSQLServer + "!", "Ok");
				return false;
			}
			rsConfig.close();

			m_dbconfig.Database().beginTransaction();

			// These three statements run in order. First every LastActivo is cleared.
			// strLastActivo holds the column name Activo, so the second statement copies each
			// row's Activo flag into LastActivo, marking the previously active row. Then every
			// Activo is cleared, so the row written below is left as the only active one.
			m_dbconfig.Database().execSQL("Update Configura Set LastActivo=0");
			m_dbconfig.Database().execSQL("Update Configura Set LastActivo=" + strLastActivo);
			m_dbconfig.Database().execSQL("Update Configura Set Activo=0");

			values.put("Activo", 1);
			if (m_modo.equals("N")) {
				values.put("NomeEmpresa", "");
			}
			values.put("ServerAddress", strServerAddr);
			values.put("SQLServer", strSQLServer);
			values.put("SQLLogin", strSQLLogin);
			values.put("SQLPassword", txtSQLPassword.getText().toString());
			values.put("SQLDatabase", strSQLDatabase);

			// The row being saved is active, so it is not the one marked as last active.
			values.put("LastActivo", 0);  // Retira como última activa    
			values.put("VibraAlertas", vibraalertas);
			values.put("TocaAlertas", tocaalertas);

			values.put("UsaConsultas", usaconsultas);
			values.put("UsaTransferencias", usatransferencias);
			values.put("UsaInventario", usainventario);
			values.put("UsaFFornecedores", usafforncedores);
			values.put("UsaFClientes", usafclientes);
			values.put("UsaImpEtiquetas", usaimlabels);
			values.put("ImagensProdutos", imagensprodutos);
			// VALORES DE LICENÇA
			values.put("SQLServerLic", strSQLServer);
			values.put("SQLLoginLic", strSQLLogin);
			values.put("SQLPasswordLic", txtSQLPassword.getText().toString());

			values.put("VerLancaRapidoVoltar", verlancarapidovoltar);
			values.put("PesqProTresNiveis", pesqprotres);
			values.put("UsaQuantCodBarras", usaquantcodbarras);

			if (m_modo.equals("N")) {
				// A new row gets a file name made of "VAUtil", the current date without dashes,
				// the current time without colons, and ".db". An insert result of -1 is turned
				// into an exception, which skips setTransactionSuccessful.
				values.put("FileName", "VAUtil" + Funcoes.getCurrentDateAMD().replace("-", "") + Funcoes.getCurrentTime().replace(":", "") + ".db");
				if (m_dbconfig.Insert("Configura", values) == -1) throw new SQLiteException("Configura");
			} else if (m_modo.equals("A")) {
				// For an update, the number of rows changed is not checked. With a mode other than
				// "N" or "A", only the three Configura updates above are committed.
				m_dbconfig.Database().update("Configura", values, "numregisto=?", new String[] { String.valueOf(m_numreg) });
			}
			m_dbconfig.Database().setTransactionSuccessful();
			gravado = true;

		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Ending the transaction commits only if setTransactionSuccessful was reached. After any
		// exception in the try block the updates above are rolled back.
		m_dbconfig.Database().endTransaction();
		m_dbconfig.close();
		// GRAVA DADOS DE TIPO DE IMPRESSORAS EXCEPCIONAIS
        try {
    		// The printer settings are written whether or not the Configura write succeeded.
    		// PapelCont is stored as an int, and LoadDados compares it with 1.
    		SaveSettings.setStringSetting(mctx, "ModeloImp", eselModeloImpressora.GetChave());
    		SaveSettings.setStringSetting(mctx, "BluAddr", txtBlueAddr.getText().toString());
    		SaveSettings.setIntSetting(mctx, "PapelCont", Funcoes.BoolToInt(chkPapelContinuo.isChecked()));
        } catch (Exception e1) {
        	
        }
		// The failure sound and toast mark a database save that did not succeed. The printer
		// settings written above stay in place.
		if (!gravado) {
			VibraSounds.Play_Fail(mctx);
			Toast.makeText(mctx, "Não foi possível gravar a configuração!", Toast.LENGTH_SHORT).show();
		}
        return gravado;
	}

}
