/*
 * Main menu activity. It sizes layout values from screen density, sends the user to a permission
 * screen when needed, loads the SQLCipher libraries once, runs database encryption and then
 * LoadDados, which copies the active company's configuration into MainMod statics and fills the
 * user and seller selectors. Menu buttons refuse to act without a selected user and ask for that
 * user's password through Dlg_ValidaPassword unless MainMod.Util_ValidouPass is already set; their
 * click_ methods then verify data or licence and start a child activity for result. The
 * options-menu import runs as a chain of callbacks and AsyncTasks: service and licence checks,
 * GetData_OL_Localizacoes, the LoadLocalizacoes picker, ImportaDados, GetDevK_CRY,
 * ImportaDados_TempTransf and finally LoadDados again. State is shared through MainMod statics and
 * through the isLoading, temporientation and lastErrorMsg fields that these tasks set.
 */
package pt.elsif.vautil;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import net.sqlcipher.database.SQLiteDatabase;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import pt.elsif.vautil.Alert.RetAlertListener;
import pt.elsif.vautil.ContextMenuDialog.onMenuSel;
import pt.elsif.vautil.Dlg_ValidaPassword.onValidouPasswordListener;
import pt.elsif.vautil.Esel.OnSelClickListener;

public class WMenu extends Activity {

	private Context mctx;
	Activity m_activity;
	Button butEtiquetas;
	Button butEtiquetas_OL;
	/**
	 * Each click_ method sets this to true just before it starts child work, and onResume clears
	 * it. onPause uses it to tell a jump into one of this screen's own child activities, which
	 * keeps the password validated, from any other pause, which forces the password to be entered
	 * again.
	 */
	private boolean mWaitResult = false;

	ProgressDialog dialog;
	Licenciamento lic;
	Esel eselVendedores;
	Esel eselUtilizadores;
	Button butSrvConnect;
	Button butTransfArmComVend;
	Button butRecolhaInventario;
	Button butRecolhaDocFor;
	Button butRecolhaDocCli;
	Button butRecolha_OL_DocCli;
	Button butConsultas;
	Button butConsultasOffLine;

	ListView m_lvwLocalizacoes;
	LocalizacoesAdapter m_adapter_loc;
	ArrayList<Localizacao> m_localizacoes = new ArrayList<Localizacao>();
	private MenuItem mnuImporta;
	/**
	 * Option-menu item ids, offset from Menu.FIRST so that onOptionsItemSelected can tell the two
	 * entries apart by id.
	 */
	private static int mnuManutEmpresas = Menu.FIRST;
	private static int mnuImportaDados = Menu.FIRST + 1;
	/**
	 * Set once in onCreate from Funcoes.IsBigDisplay. It picks the tablet or phone layout and the
	 * 64 or 48 icon variants in the options menu.
	 */
	private boolean bigscr = false;
	/**
	 * Set to true by the import tasks' onPreExecute, together with temporientation. While it is
	 * true, onConfigurationChanged puts back the orientation captured when the import started.
	 */
	private boolean isLoading = false;
	private int temporientation = 0;
	private String id = "";
	private ServiceConnect srvcnt;
	private TextView txtEmpresa;
	private String msg = "";
	private EditText txtTeste;
	/**
	 * Error text filled in by GetData_OL_Localizacoes and the lock/unlock tasks, then read in
	 * their onPostExecute. ImportaDados and ImportaDados_TempTransf declare their own field of the
	 * same name, which hides this one inside them.
	 */
	private String lastErrorMsg = "";
	private UpdateClient updClient;
	private String appname = "";
	private String apppackage = "";
	private String appversion = "";

	/**
	 * Closes the two shared databases held in MainMod. Each close has its own try block because
	 * dbEmp is set to null elsewhere; calling Database() on it then throws, and the exception is
	 * swallowed so that the config database is still closed.
	 */
	protected void onDestroy() {
		super.onDestroy();

		// Fechar as bases de dados que ainda estejam abertas
		try {
			if (MainMod.dbEmp.Database().isOpen())
				MainMod.dbEmp.close();
		} catch (Exception e) {
		}
		try {
			if (MainMod.dbConfig.Database().isOpen())
				MainMod.dbConfig.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Drops the password validation whenever the screen goes to the background for a reason other
	 * than a child activity it launched itself. Returning from the home screen therefore asks for
	 * the password again on the next button press.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// CANCELAR PASSWORD DE ACESSO
		if (!mWaitResult)
			MainMod.Util_ValidouPass = false;

	}

	@Override
	protected void onResume() {
		super.onResume();
		mWaitResult = false;
	}

	/**
	 * Start-up order matters here. Density goes first because the size conversions use it, the
	 * permission check comes before any view work, SQLCipher libraries are loaded before any
	 * encrypted database is opened, and LoadDados runs only from the DBCrypt completion callback.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mctx = this;
		m_activity = this;

		MainMod.Densidade_Display = this.getResources().getDisplayMetrics().density;
		// The base sizes 60 and 70 are replaced by their converted values from
		// MainMod.Medidas_Densi. That call reads the density stored on the previous line, so the
		// two steps must stay in this order.
		MainMod.BAZ_Height = 60;
		MainMod.BAZ_Width = 70;
		MainMod.BAZ_Height = MainMod.Medidas_Densi(MainMod.BAZ_Height);
		MainMod.BAZ_Width = MainMod.Medidas_Densi(MainMod.BAZ_Width);

		// Verificar se todas as permissões são autorizadas
		if (MainMod.checkPermissions(mctx).length > 0) {
			Intent it = new Intent(mctx, CheckPermissions.class);
			startActivity(it);
			finish();
			return;
		}

		// The static flag makes loadLibs run once per process, even when this activity is
		// recreated. Straight after loading, DB_DeviceID is opened and closed once; failures are
		// only printed, and the finally block still closes it if it is open.
		if (!MainMod.SQLCipherLoadLibs) {
			SQLiteDatabase.loadLibs(mctx);
			MainMod.SQLCipherLoadLibs = true;
			DB_DeviceID dev = new DB_DeviceID(mctx);
			try {
				dev.open();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (dev.Database().isOpen())
					dev.close();
			}
		}

		// LER DADOS VERSAO APP
		apppackage = mctx.getPackageName();
		appversion = "";
		PackageInfo pInfo;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			appversion = pInfo.versionName;

			// CRIAR A CODIFICAÇÃO DA VERSÃO
			String p1 = appversion.substring(0, appversion.indexOf("."));
			String p2 = appversion.substring(appversion.indexOf(".") + 1);
			p1 = Funcoes.Zerar(p1, 4);
			p2 = Funcoes.Zerar(p2, 4);
			MainMod.Mov_AppVersion = p1 + "0000" + p2;

		} catch (Exception e) {
			appversion = "";
		}

		appname = this.getResources().getString(R.string.app_name);

		String windowTitle = appname + " - v" + appversion;
		this.setTitle(windowTitle);

		// VERIFICAR O TAMANHO DO ECRAN
		bigscr = Funcoes.IsBigDisplay(this);
		// Both layouts must define every id looked up below. findViewById would otherwise return
		// null, and the first setOnClickListener would throw.
		if (bigscr)
			setContentView(R.layout.frmwmenu_tab);
		else
			setContentView(R.layout.frmwmenu);

		txtEmpresa = (TextView) findViewById(R.id.txtEmpresa);

		// /////////////////////////
		// INICIALIZAR OS CONTROLOS
		// /////////////////////////
		butEtiquetas = (Button) findViewById(R.id.butEtiquetas);
		// Label printing, offline variant. It always checks for a selected user first, unlike the
		// document buttons, which skip that check when the password is already validated. It
		// passes false to click_Etiquetas, which makes click_Etiquetas check for the latest app
		// version.
		butEtiquetas.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Verificar Utilizador
				if (eselUtilizadores.GetChave().trim().length() == 0) {
					Alert alert = new Alert(mctx);
					alert.ShowInfoAlert("Atenção!", "Não definiu o utilizador!", "OK").show();
					return;
				}

				// Validar Password
				if (!MainMod.Util_ValidouPass) {
					// The dialog is built for the selected user's key and display text. Its
					// callback sets the shared validation flag and then runs the action, so the
					// same password covers every later button until onPause or a user change
					// clears it.
					Dlg_ValidaPassword dlgPass = new Dlg_ValidaPassword(mctx, eselUtilizadores.GetChave(), eselUtilizadores.GetTexto());
					dlgPass.setOnValidouPasswordListener(new onValidouPasswordListener() {

						@Override
						public void OnValidouPassword(boolean ret_ok) {
							if (ret_ok) {
								MainMod.Util_ValidouPass = true;
								click_Etiquetas(false);
							}

						}
					});
					dlgPass.show();
				} else {
					click_Etiquetas(false);
				}
			}
		});

		// BOTAO IMPRIMIR ETIQUETAS OFFLINE
		butEtiquetas_OL = (Button) findViewById(R.id.butEtiquetas_Ol);
		// Online variant of label printing. It passes true, so click_Etiquetas skips the
		// latest-version check.
		butEtiquetas_OL.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Verificar Utilizador
				if (eselUtilizadores.GetChave().trim().length() == 0) {
					Alert alert = new Alert(mctx);
					alert.ShowInfoAlert("Atenção!", "Não definiu o utilizador!", "OK").show();
					return;
				}

				// Validar Password
				if (!MainMod.Util_ValidouPass) {
					Dlg_ValidaPassword dlgPass = new Dlg_ValidaPassword(mctx, eselUtilizadores.GetChave(), eselUtilizadores.GetTexto());
					dlgPass.setOnValidouPasswordListener(new onValidouPasswordListener() {

						@Override
						public void OnValidouPassword(boolean ret_ok) {
							if (ret_ok) {
								MainMod.Util_ValidouPass = true;
								click_Etiquetas(true);
							}

						}
					});
					dlgPass.show();
				} else {
					click_Etiquetas(true);
				}
			}
		});

		// Lista de Utilizadores
		eselVendedores = (Esel) findViewById(R.id.eselVendedores);
		eselUtilizadores = (Esel) findViewById(R.id.eselUtilizadores);
		// Choosing a user stores its key in MainMod.Utilizador. The key is written to preferences
		// only while the selector is enabled; selectors are disabled while transfers or inventory
		// records are pending. Validation is reset, so a newly chosen user must enter a password.
		eselUtilizadores.setOnSelClickListener(new OnSelClickListener() {

			@Override
			public void onSelClick() {
				String utilizador = eselUtilizadores.GetChave();
				MainMod.Utilizador = utilizador;
				// Verificar se esta activo, o controlo...
				if (eselUtilizadores.isEnabled()) {
					Funcoes.SaveSetting_String(mctx, "eselUtilizadores", utilizador);
				}

				// Activar o controlo por Validar Password
				MainMod.Util_ValidouPass = false;

				// Verificar se o controlo de validação de passwords está inactivo...
				if (MainMod.Util_ValidouPass)
					Toast.makeText(mctx, "Controlo de passwords inactivo!", Toast.LENGTH_SHORT).show();
			}
		});

		// The two branches give the same result when the USA_ flags are 0 or 1 and differ only for
		// other values. For example, with USA_Transferencias at 2 the transfer button is enabled
		// when no seller is chosen and disabled when a seller is chosen. The choice is kept in
		// MainMod.Vendedor for the child screens.
		eselVendedores.setOnSelClickListener(new OnSelClickListener() {

			@Override
			public void onSelClick() {
				String vendedor = eselVendedores.GetChave();

				if (vendedor.trim().equals("")) {
					if (MainMod.USA_Transferencias == 0)
						butTransfArmComVend.setEnabled(false);
					else
						butTransfArmComVend.setEnabled(true);
					if (MainMod.USA_Inventario == 0)
						butRecolhaInventario.setEnabled(false);
					else
						butRecolhaInventario.setEnabled(true);
				} else {
					if (MainMod.USA_Transferencias == 1)
						butTransfArmComVend.setEnabled(true);
					else
						butTransfArmComVend.setEnabled(false);
					if (MainMod.USA_Inventario == 1)
						butRecolhaInventario.setEnabled(true);
					else
						butRecolhaInventario.setEnabled(false);
				}

				MainMod.Vendedor = vendedor;
				if (eselVendedores.isEnabled())
					Funcoes.SaveSetting_String(mctx, "eselVendedores", vendedor);
			}
		});

		// ///////////////////////////////

		// BOTAO RECOLHA DOCUMENTOS CLIENTE ONLINE
		butRecolha_OL_DocCli = (Button) findViewById(R.id.butRecolha_OL_DocCli);
		// Made visible here, but hidden again below together with the other buttons.
		// onWindowFocusChanged shows it once the window has focus.
		butRecolha_OL_DocCli.setVisibility(View.VISIBLE);
		butRecolha_OL_DocCli.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Verificar Utilizador
				if (eselUtilizadores.GetChave().trim().length() == 0) {
					Alert alert = new Alert(mctx);
					alert.ShowInfoAlert("Atenção!", "Não definiu o utilizador!", "OK").show();
					return;
				}

				// Validar Password
				if (!MainMod.Util_ValidouPass) {
					Dlg_ValidaPassword dlgPass = new Dlg_ValidaPassword(mctx, eselUtilizadores.GetChave(), eselUtilizadores.GetTexto());
					dlgPass.setOnValidouPasswordListener(new onValidouPasswordListener() {

						@Override
						public void OnValidouPassword(boolean ret_ok) {
							if (ret_ok) {
								MainMod.Util_ValidouPass = true;
								click_Recolha_OL_DocCli();
							}

						}
					});
					dlgPass.show();
				} else {
					click_Recolha_OL_DocCli();
				}
			}
		});

		butRecolhaDocFor = (Button) findViewById(R.id.butRecolhaDocFor);
		butRecolhaDocFor.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Document, inventory, transfer and query buttons test the validation flag first.
				// The empty-user check therefore only happens on the path that opens the password
				// dialog.
				if (MainMod.Util_ValidouPass) {
					click_RecolhaDocFor();
				} else {
					// Verificar Utilizador
					if (eselUtilizadores.GetChave().trim().length() == 0) {
						Alert alert = new Alert(mctx);
						alert.ShowInfoAlert("Atenção", "Não indicou o utilizador!", "Ok");
						return;
					}

					// Dialogo para validar o utilizador
					Dlg_ValidaPassword dlgPass = new Dlg_ValidaPassword(mctx, eselUtilizadores.GetChave(), eselUtilizadores.GetTexto());
					dlgPass.setOnValidouPasswordListener(new onValidouPasswordListener() {

						@Override
						public void OnValidouPassword(boolean ret_ok) {
							if (ret_ok) {
								MainMod.Util_ValidouPass = true;
								click_RecolhaDocFor();
							}

						}
					});
					dlgPass.show();
				}
			}
		});

		// BOTAO RECOLHA DOCUMENTOS CLIENTES
		butRecolhaDocCli = (Button) findViewById(R.id.butRecolhaDocCli);
		butRecolhaDocCli.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (MainMod.Util_ValidouPass) {
					click_RecolhaDocCli();
				} else {
					// Verificar Utilizador
					if (eselUtilizadores.GetChave().trim().length() == 0) {
						Alert alert = new Alert(mctx);
						alert.ShowInfoAlert("Atenção", "Não indicou o utilizador!", "Ok");
						return;
					}

					// Dialogo para validar o utilizador
					Dlg_ValidaPassword dlgPass = new Dlg_ValidaPassword(mctx, eselUtilizadores.GetChave(), eselUtilizadores.GetTexto());
					dlgPass.setOnValidouPasswordListener(new onValidouPasswordListener() {

						@Override
						public void OnValidouPassword(boolean ret_ok) {
							if (ret_ok) {
								MainMod.Util_ValidouPass = true;
								click_RecolhaDocCli();
							}

						}
					});
					dlgPass.show();
				}
			}
		});

		// BOTAO RECOLHA DE INVENTÁRIO
		butRecolhaInventario = (Button) findViewById(R.id.butRecolhaInventario);
		butRecolhaInventario.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (MainMod.Util_ValidouPass) {
					click_RecolhaInventario();
				} else {
					// Verificar Utilizador
					if (eselUtilizadores.GetChave().trim().length() == 0) {
						Alert alert = new Alert(mctx);
						alert.ShowInfoAlert("Atenção", "Não indicou o utilizador!", "Ok");
						return;
					}

					// Dialogo para validar o utilizador
					Dlg_ValidaPassword dlgPass = new Dlg_ValidaPassword(mctx, eselUtilizadores.GetChave(), eselUtilizadores.GetTexto());
					dlgPass.setOnValidouPasswordListener(new onValidouPasswordListener() {

						@Override
						public void OnValidouPassword(boolean ret_ok) {
							if (ret_ok) {
								MainMod.Util_ValidouPass = true;
								click_RecolhaInventario();
							}

						}
					});
					dlgPass.show();
				}
			}
		});

		// BOTAO TRANSFERENCIA DE STOCKS
		butTransfArmComVend = (Button) findViewById(R.id.butTransfArmComVend);
		butTransfArmComVend.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (MainMod.Util_ValidouPass) {
					click_TransfArmComVend();
				} else {
					// Verificar Utilizador
					if (eselUtilizadores.GetChave().trim().length() == 0) {
						Alert alert = new Alert(mctx);
						alert.ShowInfoAlert("Atenção", "Não indicou o utilizador!", "Ok");
						return;
					}

					// Dialogo para validar o utilizador
					Dlg_ValidaPassword dlgPass = new Dlg_ValidaPassword(mctx, eselUtilizadores.GetChave(), eselUtilizadores.GetTexto());
					dlgPass.setOnValidouPasswordListener(new onValidouPasswordListener() {

						@Override
						public void OnValidouPassword(boolean ret_ok) {
							if (ret_ok) {
								MainMod.Util_ValidouPass = true;
								click_TransfArmComVend();
							}

						}
					});
					dlgPass.show();
				}
			}
		});

		// BOTAO CONSULTAS
		butConsultas = (Button) findViewById(R.id.butConsultas);
		butConsultas.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (MainMod.Util_ValidouPass) {
					click_Consultas();
				} else {
					// Verificar Utilizador
					if (eselUtilizadores.GetChave().trim().length() == 0) {
						Alert alert = new Alert(mctx);
						alert.ShowInfoAlert("Atenção", "Não indicou o utilizador!", "Ok");
						return;
					}

					// Dialogo para validar o utilizador
					Dlg_ValidaPassword dlgPass = new Dlg_ValidaPassword(mctx, eselUtilizadores.GetChave(), eselUtilizadores.GetTexto());
					dlgPass.setOnValidouPasswordListener(new onValidouPasswordListener() {

						@Override
						public void OnValidouPassword(boolean ret_ok) {
							if (ret_ok) {
								MainMod.Util_ValidouPass = true;
								click_Consultas();
							}

						}
					});
					dlgPass.show();
				}
			}
		});

		// BOTAO CONSULTAS OFFLINE
		butConsultasOffLine = (Button) findViewById(R.id.butConsultasOffLine);
		butConsultasOffLine.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (MainMod.Util_ValidouPass) {
					click_ConsultasOffline();
				} else {
					// Verificar Utilizador
					if (eselUtilizadores.GetChave().trim().length() == 0) {
						Alert alert = new Alert(mctx);
						alert.ShowInfoAlert("Atenção", "Não indicou o utilizador!", "Ok");
						return;
					}

					// Dialogo para validar o utilizador
					Dlg_ValidaPassword dlgPass = new Dlg_ValidaPassword(mctx, eselUtilizadores.GetChave(), eselUtilizadores.GetTexto());
					dlgPass.setOnValidouPasswordListener(new onValidouPasswordListener() {

						@Override
						public void OnValidouPassword(boolean ret_ok) {
							if (ret_ok) {
								MainMod.Util_ValidouPass = true;
								click_ConsultasOffline();
							}

						}
					});
					dlgPass.show();
				}
			}
		});

		// Every action button starts hidden. onWindowFocusChanged shows them and sets their
		// enabled state from the MainMod.USA_ flags that LoadDados fills, so no button can be
		// pressed with stale settings during start-up.
		butTransfArmComVend.setVisibility(View.GONE);
		butRecolhaInventario.setVisibility(View.GONE);
		butRecolhaDocFor.setVisibility(View.GONE);
		butRecolhaDocCli.setVisibility(View.GONE);
		butRecolha_OL_DocCli.setVisibility(View.GONE);
		butConsultas.setVisibility(View.GONE);
		butConsultasOffLine.setVisibility(View.GONE);
		butEtiquetas.setVisibility(View.GONE);
		butEtiquetas_OL.setVisibility(View.GONE);

		// Carregar os dados depois de processar a encriptação das bases de dados
		DBCrypt crypt = new DBCrypt(mctx);
		crypt.setOnTerminouListener(new DBCrypt.onTerminouListener() {

			@Override
			public void onTerminou(boolean ret_ok, String msg) {
				new LoadDados().execute();
			}
		});
		crypt.Processa();

		// Verificar Estado do WebService
		updClient = (UpdateClient) findViewById(R.id.updClientMenu);
		// The update button first runs PodeFazerUpdate. BeginUpdate is called only when the check
		// reports feito true; otherwise an alert shows the returned reason.
		updClient.setButUpdateClickedListener(new UpdateClient.ButUpdateClickedListener() {

			@Override
			public void onButUpdate(Context ctx) {

				// Verificar antes se o update é possivel ...
				PodeFazerUpdate p = new PodeFazerUpdate(mctx);
				p.setOnVerifiedListener(new PodeFazerUpdate.onVerifiedListener() {

					@Override
					public void onVerified(boolean feito, String msg) {
						if (feito == false) {
							Alert alert = new Alert(mctx);
							alert.ShowInfoAlert("Atenção",
									"A actualização não é possível neste momento\r\n" + msg, "OK");
							return;
						}
						updClient.BeginUpdate();
					}
				});
				p.Verifica();
			}
		});
		// At this point the WS_ fields still hold whatever MainMod had before LoadDados ran.
		// LoadDados.onPostExecute calls InitUpdateClient again with the values read from the
		// active configuration.
		updClient.InitUpdateClient(this, MainMod.WS_VAUtilService_ServerAddress,
				MainMod.WS_VAUtilService_SQLServer, MainMod.WS_VAUtilService_SQLLogin,
				MainMod.WS_VAUtilService_SQLPassword, MainMod.WS_VAUtilService_SQLDataBase, appname, apppackage,
				appversion);
	}

	/**
	 * Runs on every focus change, both gain and loss, for example after a dialog closes. It
	 * recomputes the enabled state of each action button from the MainMod.USA_ flags and then
	 * makes the buttons visible.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		butConsultas.setTag(MainMod.USA_Consultas);
		if (MainMod.USA_Transferencias == 1)
			butTransfArmComVend.setEnabled(true);
		else
			butTransfArmComVend.setEnabled(false);
		if (MainMod.USA_Inventario == 1)
			butRecolhaInventario.setEnabled(true);
		else
			butRecolhaInventario.setEnabled(false);
		if (MainMod.USA_FFornecedores == 1)
			butRecolhaDocFor.setEnabled(true);
		else
			butRecolhaDocFor.setEnabled(false);
		if (MainMod.USA_FClientes == 1) {
			butRecolhaDocCli.setEnabled(true);
			butRecolha_OL_DocCli.setEnabled(true);
		} else {
			butRecolhaDocCli.setEnabled(false);
			butRecolha_OL_DocCli.setEnabled(false);
		}
		if (MainMod.USA_Consultas == 1) {
			butConsultas.setEnabled(true);
			butConsultasOffLine.setEnabled(true);
		} else {
			butConsultas.setEnabled(false);
			butConsultasOffLine.setEnabled(false);
		}

		// Repeats the seller-dependent rule from the seller selector, so the transfer and
		// inventory buttons match the current seller after each focus change.
		String vendedor = eselVendedores.GetChave();
		if (vendedor.trim().equals("")) {

			if (MainMod.USA_Transferencias == 0)
				butTransfArmComVend.setEnabled(false);
			else
				butTransfArmComVend.setEnabled(true);
			if (MainMod.USA_Inventario == 0)
				butRecolhaInventario.setEnabled(false);
			else
				butRecolhaInventario.setEnabled(true);
		} else {
			if (MainMod.USA_Transferencias == 1)
				butTransfArmComVend.setEnabled(true);
			else
				butTransfArmComVend.setEnabled(false);
			if (MainMod.USA_Inventario == 1)
				butRecolhaInventario.setEnabled(true);
			else
				butRecolhaInventario.setEnabled(false);
		}

		butTransfArmComVend.setVisibility(View.VISIBLE);
		butRecolhaInventario.setVisibility(View.VISIBLE);
		butRecolhaDocFor.setVisibility(View.VISIBLE);
		butRecolhaDocCli.setVisibility(View.VISIBLE);
		butRecolha_OL_DocCli.setVisibility(View.VISIBLE);
		butConsultas.setVisibility(View.VISIBLE);
		butConsultasOffLine.setVisibility(View.VISIBLE);

		// Label buttons are the only ones whose visibility, and not only their enabled state,
		// depends on a flag. With USA_ImpEtiquetas other than 1 they stay GONE.
		if (MainMod.USA_ImpEtiquetas == 1) {
			butEtiquetas.setVisibility(View.VISIBLE);
			butEtiquetas_OL.setVisibility(View.VISIBLE);
		} else {
			butEtiquetas.setVisibility(View.GONE);
			butEtiquetas_OL.setVisibility(View.GONE);
		}

		super.onWindowFocusChanged(hasFocus);

	}

	/**
	 * Turns all action buttons on or off together, label buttons excepted, and empties both
	 * selectors whatever the value of on. After an import the selectors stay empty until LoadDados
	 * refills them at the end of ImportaDados_TempTransf.
	 */
	private void SetBotoesMenu(boolean on) {
		butConsultas.setEnabled(on);
		butConsultasOffLine.setEnabled(on);
		butRecolhaInventario.setEnabled(on);
		butTransfArmComVend.setEnabled(on);
		butRecolhaDocFor.setEnabled(on);
		butRecolhaDocCli.setEnabled(on);
		butRecolha_OL_DocCli.setEnabled(on);

		eselUtilizadores.SetLista("", MainMod.Esel_SepField, MainMod.Esel_SepReg);
		eselVendedores.SetLista("", MainMod.Esel_SepField, MainMod.Esel_SepReg);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Needs the manifest to route configuration changes to this activity. While an import is
	 * running it puts back the orientation saved in temporientation, so the progress dialogs and
	 * tasks keep running.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		if (isLoading)
			setRequestedOrientation(temporientation);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Both items share group 1 and order 1, so they keep the order in which they are added.
		MenuItem item = menu.add(1, mnuManutEmpresas, 1, "Manutenção de Empresas");
		if (bigscr) {
			item.setIcon(R.drawable.data_64);
		} else {
			item.setIcon(R.drawable.data_48);
		}

		mnuImporta = menu.add(1, mnuImportaDados, 1, "Importação de Dados");
		if (bigscr) {
			mnuImporta.setIcon(R.drawable.pda_into_64);
		} else {
			mnuImporta.setIcon(R.drawable.pda_into_48);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Company maintenance is started for result with FRMSELEMPRESAS. When it returns,
		// onActivityResult closes dbEmp and runs LoadDados for the company that may have been
		// switched.
		if (item.getItemId() == mnuManutEmpresas) {
			Intent it = new Intent(mctx, frmSelEmpresa.class);
			startActivityForResult(it, MainMod.FRMSELEMPRESAS);
		} else if (item.getItemId() == mnuImportaDados) {

			// Verificar primero se o serviço está online...
			VerificaServico srv = new VerificaServico(mctx);
			// The import starts only after the service answers. The device registration is then
			// checked by two chained VerificaDeviceReg instances, and GetData_OL_Localizacoes
			// starts only when both report success. A failed licence shows the returned message; a
			// failed service check just returns.
			srv.setOnVerifiedListener(new VerificaServico.onVerifiedListener() {

				@Override
				public void onVerified(boolean ret_ok) {
					if (!ret_ok)
						return;

					// Verificar Licença do Device
					VerificaDeviceReg lic = new VerificaDeviceReg(mctx);
					lic.setOnVerifiedListener(new VerificaDeviceReg.onVerifiedListener() {

						@Override
						public void onVerified(boolean ret_ok, String msg) {

							if (!ret_ok) {
								Alert alert = new Alert(mctx);
								alert.ShowInfoAlert("Atenção!", msg, "OK").show();
								return;
							}

							// Verificar Licença do Device
							VerificaDeviceReg lic = new VerificaDeviceReg(mctx);
							lic.setOnVerifiedListener(new VerificaDeviceReg.onVerifiedListener() {

								@Override
								public void onVerified(boolean ret_ok, String msg) {

									if (!ret_ok) {
										Alert alert = new Alert(mctx);
										alert.ShowInfoAlert("Atenção!", msg, "OK").show();
										return;
									}

									new GetData_OL_Localizacoes().execute();

								}
							});
							lic.Verifica();

						}
					});
					lic.Verifica();

				}
			});
			srv.Verifica();

		}

		// Returning false for every item lets the platform carry on with its own handling. The
		// work here is already started through the callbacks.
		return false;
	}

	/**
	 * Runs after any child activity. The two selectors are locked while any transfers or inventory
	 * records are still pending, so the user and seller cannot change under unsent work. Failures
	 * while counting only print a stack trace and leave the selectors as they were.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		try {
			int c = PodeFazerUpdate.ContaTransferencias(mctx);
			int c1 = PodeFazerUpdate.ContaRegistosInventariados(mctx);
			c += c1;
			if (c > 0) {
				eselUtilizadores.setEnabled(false);
				eselVendedores.setEnabled(false);
			} else {
				eselUtilizadores.setEnabled(true);
				eselVendedores.setEnabled(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		//UNLOCK DO UTILIZADOR!
		if (requestCode == MainMod.FRMRECOLHA_OL_DOCCLI) {
			new AUtil_OL_UnLockUser().execute();
		}

		if (requestCode == MainMod.FRMSELEMPRESAS) {
			if (MainMod.dbEmp_IsOpen())
				MainMod.dbEmp.close();
			new LoadDados().execute();
		}

		// Verificar Estado do WebService
		updClient.InitUpdateClient(this, MainMod.WS_VAUtilService_ServerAddress,
				MainMod.WS_VAUtilService_SQLServer, MainMod.WS_VAUtilService_SQLLogin,
				MainMod.WS_VAUtilService_SQLPassword, MainMod.WS_VAUtilService_SQLDataBase, appname, apppackage, appversion);
	}

	/**
	 * Background reload of only the user and seller lists from the company database. It also
	 * counts pending work to lock the selectors, which mirrors the part of LoadDados that fills
	 * those lists.
	 */
	private class LoadUtilizadoresVendedores extends AsyncTask<Void, Void, Void> {

		private StringBuilder sbUtil = new StringBuilder();
		private StringBuilder sbVendedores = new StringBuilder();
		private int ctranf = 0;
		private int cinvent = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			eselUtilizadores.SetLista("", MainMod.Esel_SepField, MainMod.Esel_SepReg);
			eselVendedores.SetLista("", MainMod.Esel_SepField, MainMod.Esel_SepReg);
			dialog = new ProgressDialog(WMenu.this);
			dialog.setMessage("Carregando Utilizadores");
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Carregar Utilizadores
			sbUtil.append(MainMod.Esel_SepField + "[Log Off]" + MainMod.Esel_SepReg);

			// Vendedores
			StringBuilder query = null;
			DB_Empresa empDB = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			try {
				empDB.open();
				Cursor crs = empDB.Database().rawQuery("select Utilizador,Login from UtilConfGeral  Order by Login ",
						null);
				while (crs.moveToNext()) {
					sbUtil.append(crs.getString(crs.getColumnIndex("Utilizador")) + MainMod.Esel_SepField
							+ crs.getString(crs.getColumnIndex("Login")) + MainMod.Esel_SepReg);
				}
				crs.close();
				// ///////////////////////////////////////////////////
				sbVendedores.append(MainMod.Esel_SepField + "Não definido" + MainMod.Esel_SepReg);
				String tabela = "Vendedores";
				query = new StringBuilder();
				query.append("select Codigo,Descricao from ProdutosInventarioTabelas ");
				query.append("Where Tabela='" + tabela + "' ");
				query.append(" Order by Descricao ");

				crs = empDB.Database().rawQuery(query.toString(), null);
				while (crs.moveToNext()) {
					sbVendedores.append(crs.getString(crs.getColumnIndex("Codigo")) + MainMod.Esel_SepField
							+ crs.getString(crs.getColumnIndex("Descricao")) + MainMod.Esel_SepReg);
				}
				crs.close();

				ctranf = PodeFazerUpdate.ContaTransferencias(mctx);
				cinvent = PodeFazerUpdate.ContaRegistosInventariados(mctx);

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Closing sits outside the try block so that it also runs after a failed query. Its
			// own failure is only printed.
			try {
				empDB.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			int c = ctranf + cinvent;
			if (c > 0) {
				eselUtilizadores.setEnabled(false);
				eselVendedores.setEnabled(false);
			} else {
				eselUtilizadores.setEnabled(true);
				eselVendedores.setEnabled(true);
			}

			// Carregar a lista de Utilizadores
			if (sbUtil.length() > 0) {
				eselUtilizadores.SetLista(sbUtil.toString(), MainMod.Esel_SepField, MainMod.Esel_SepReg);
				String utilizadorGuardado = Funcoes.GetSettings_String(mctx, "eselUtilizadores");
				if (utilizadorGuardado.length() > 0)
					eselUtilizadores.SetChave(utilizadorGuardado);
			}

			// Carregar as listas dos vendedores
			if (sbVendedores.length() > 0) {
				eselVendedores.SetLista(sbVendedores.toString(), MainMod.Esel_SepField, MainMod.Esel_SepReg);
			}

			dialog.dismiss();
		}
	}

	/**
	 * Reads the downloaded locations database in the background. It then shows a dialog where
	 * locations are ticked before the real import; the picked list becomes the argument of
	 * ImportaDados.
	 */
	private class LoadLocalizacoes extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... p) {

			LoadTabela();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Mostrar o dialog de seleção
			final Dialog dlg = new Dialog(mctx);
			dlg.setContentView(R.layout.frmwmenu_importaarm);
			dlg.setTitle("Importação de Dados");

			// Seleccionar Anteriormente Seleccionados
			String listaLoc = MainMod.ListaLocalizacoes;
			// Locations picked in the last import are ticked again. The stored list is a run of
			// "<@>" + code + ";" items. For "<@>01;<@>03;", codes 01 and 03 are ticked, and
			// because of the delimiters a code 1 does not match 10.
			for (Localizacao loc : m_localizacoes) {
				if (listaLoc.contains("<@>" + loc.Codigo + ";"))
					loc.Ligado = 1;
			}
			m_lvwLocalizacoes = (ListView) dlg.findViewById(R.id.frmwmenu_importaarm_lvwLocalizacoes);
			m_adapter_loc = new LocalizacoesAdapter(mctx, m_localizacoes);
			m_lvwLocalizacoes.setAdapter(m_adapter_loc);

			Button but = (Button) dlg.findViewById(R.id.frmwmenu_importaarm_butCancelar);
			but.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dlg.dismiss();
				}
			});

			but = (Button) dlg.findViewById(R.id.frmwmenu_importaarm_butImportar);
			but.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Builds the same "<@>code;" format that the preselection above parses, for
					// example "<@>01;<@>03;". doit records whether at least one location was
					// ticked, so an empty selection never reaches the server.
					String lista = "";
					boolean doit = false;
					// Criar Lista Localizações
					for (Localizacao loc : m_localizacoes) {
						if (loc.Ligado == 1) {
							lista += "<@>" + loc.Codigo + ";";
							doit = true;
						}
					}
					dlg.dismiss();

					// Importar
					if (doit) {
						// ImportaDados receives the list as its only argument, read there as
						// lista[0]. It is saved to preferences and MainMod.ListaLocalizacoes only
						// after a successful download.
						new ImportaDados().execute(lista);
					} else {

						VibraSounds.Play_Fail(mctx);
						Alert alert = new Alert(mctx);
						alert.ShowInfoAlert("Atenção", "Não Selecionou nenhuma localização!", "OK").show();
						alert.setOnRetAlertListener(new RetAlertListener() {

							@Override
							public void RetAlert(Context ctx, int MsgId, String P1, String P2, String P3) {

							}
						});
					}
				}
			});

			// Cofigurar Clicks no ListView
			m_lvwLocalizacoes.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					Localizacao loc = m_localizacoes.get(position);
					// Ligado holds 0 or 1, so 1 - Ligado toggles it: 0 becomes 1 and 1 becomes 0.
					// notifyDataSetChanged redraws the checkbox.
					loc.Ligado = 1 - loc.Ligado;
					m_adapter_loc.notifyDataSetChanged();
				}
			});

			registerForContextMenu(m_lvwLocalizacoes);
			// A long press builds the three bulk options and hands them to ContextMenuDialog. Its
			// callback goes to clickMenu, like the click listeners attached to the items.
			m_lvwLocalizacoes.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {

				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
					// cria o menu de contexto
					ContextMenu mnu = CriaMenuContexto(menu, v, menuInfo);

					// mostra o menu de contexto
					ContextMenuDialog dialog = new ContextMenuDialog(mctx, "Opções diversas");
					dialog.setonMenuListener(new onMenuSel() {

						@Override
						public void onMenu(MenuItem mnu) {
							clickMenu(mnu);
						}
					});
					dialog.PrepareDialog(mnu);
				}
			});
			dlg.show();
		}

		/**
		 * Runs the three bulk actions on every location: invert, tick all, untick all. The checks
		 * are independent ifs on the item id, and only one can match a given id.
		 */
		private void clickMenu(MenuItem item) {

			// Inverte
			if (item.getItemId() == MainMod.cmnuInverte) {
				for (Localizacao loc : m_localizacoes) {
					loc.Ligado = 1 - loc.Ligado;
				}
				m_adapter_loc.notifyDataSetChanged();
			}

			// Liga Todos
			if (item.getItemId() == MainMod.cmnuLigaTodos) {
				for (Localizacao loc : m_localizacoes) {
					loc.Ligado = 1;
				}
				m_adapter_loc.notifyDataSetChanged();
			}

			// Desliga Todos
			if (item.getItemId() == MainMod.cmnuDesligaTodos) {
				for (Localizacao loc : m_localizacoes) {
					loc.Ligado = 0;
				}
				m_adapter_loc.notifyDataSetChanged();
			}

		}

		/**
		 * Adds the options at orders 1 to 3. getItem(0) to getItem(2) then reach them by position,
		 * so adding another item before them would shift those indexes.
		 */
		private ContextMenu CriaMenuContexto(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
			menu.setHeaderTitle("Opções diversas");

			menu.add(Menu.NONE, MainMod.cmnuInverte, 1, "Inverte");
			menu.add(Menu.NONE, MainMod.cmnuLigaTodos, 2, "Liga Todos");
			menu.add(Menu.NONE, MainMod.cmnuDesligaTodos, 3, "Desliga Todos");
			menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					clickMenu(item);
					return false;
				}
			});
			menu.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					clickMenu(item);
					return false;
				}
			});
			menu.getItem(2).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					clickMenu(item);
					return false;
				}
			});

			return menu;
		}

		/**
		 * Replaces the shared list instead of clearing it. onPostExecute builds its adapter from
		 * this new list, so it must run after this method returns. If the query fails, the list
		 * stays empty and the dialog shows no rows.
		 */
		private void LoadTabela() {

			try {
				m_localizacoes = new ArrayList<Localizacao>();

				// Carregar da Tabela da Empresa as Localizações
				DB_Transf empDB = new DB_Transf(mctx, MainMod.DB_Online_Transf);
				empDB.open();

				Cursor crs = empDB.Database().rawQuery("Select * from Localizacoes   order by codigo ", null);
				if (crs != null) {
					if (crs.getCount() > 0) {
						crs.moveToFirst();
						do {
							Localizacao loc = new Localizacao();
							loc.Ligado = 0;
							loc.Codigo = crs.getString(crs.getColumnIndex("Codigo"));
							loc.Descricao = crs.getString(crs.getColumnIndex("Descricao"));
							m_localizacoes.add(loc);
						} while (crs.moveToNext());
					}
					crs.close();
				}

				empDB.close();

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Adapter over the Localizacao list. Each row shows code, description and a checkbox bound to
	 * Ligado.
	 */
	public class LocalizacoesAdapter extends BaseAdapter {

		private Context c;
		private ArrayList<Localizacao> elements;

		public LocalizacoesAdapter(Context context, ArrayList<Localizacao> elems) {
			elements = elems;
			c = context;
		}

		@Override
		public int getCount() {
			return elements.size();
		}

		@Override
		public Object getItem(int position) {
			return elements.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, since Localizacao has no numeric key here.
			return position;
		}

		public void Remove(int pos) {
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Localizacao localizacao = elements.get(position);

			// Rows are inflated only when there is no view to recycle. The checkbox listener is
			// set again on every call, so a reused row writes to the location it now shows and not
			// to the one it showed before.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (bigscr)
					convertView = inflater.inflate(R.layout.frmwmenu_importaarm_row, null);
				else
					convertView = inflater.inflate(R.layout.frmwmenu_importaarm_row, null);
			}

			CheckBox ch = (CheckBox) convertView.findViewById(R.id.frmwmenu_importaarm_row_checkLiga);
			ch.setChecked(localizacao.Ligado == 1);
			ch.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					boolean checked = ((CheckBox) v).isChecked();
					if (checked) {
						localizacao.Ligado = 1;
					} else
						localizacao.Ligado = 0;
				}
			});

			TextView txt = (TextView) convertView.findViewById(R.id.frmwmenu_importaarm_row_textCodigo);
			txt.setText(localizacao.Codigo);

			txt = (TextView) convertView.findViewById(R.id.frmwmenu_importaarm_row_textDescricao);
			txt.setText(localizacao.Descricao);

			return convertView;
		}

	}

	/**
	 * Loads the active company's configuration and parameters into MainMod. It then decides
	 * between first-run setup, the import prompt, and filling the selectors.
	 */
	private class LoadDados extends AsyncTask<Void, Void, Void> {

		private StringBuilder mUtil;
		private StringBuilder mVendedores;
		private ProgressDialog pgDial;
		private boolean mShowConfig = false;
		private boolean mNaoExistemEmpresas = false;
		private boolean mJaImportouEmpresa = false;
		private int mContaTransf = 0;
		private int mContaInventario = 0;
		private String mNomeEmpresa = "";

		/**
		 * The WS_ fields and LastUserSelected are cleared first. If no active configuration row
		 * exists they stay empty, and onPostExecute falls back to showing empty text and asks for
		 * a company.
		 */
		public void Executa() {
			mNaoExistemEmpresas = true;
			mJaImportouEmpresa = false;

			MainMod.WS_VAUtilService_ServerAddress = "";
			MainMod.WS_VAUtilService_SQLServer = "";
			MainMod.WS_VAUtilService_SQLLogin = "";
			MainMod.WS_VAUtilService_SQLPassword = "";
			MainMod.WS_VAUtilService_SQLDataBase = "";
			MainMod.LastUserSelected = "";

			// Carregar Configurações para o caso exista um DB da Empresa Activo
			DB_Config cfg = new DB_Config(mctx, MainMod.DB_ConfigName);
			try {
				cfg.open();
				// Opening the config database succeeds even without companies. The flag is set to
				// true again only when no row has activo=1, which also sets mShowConfig.
				mNaoExistemEmpresas = false;
				Cursor crsT = cfg.Database().rawQuery("Select * from Configura where activo=1", null);
				if (crsT.moveToNext()) {
					mNomeEmpresa = crsT.getString(crsT.getColumnIndex("NomeEmpresa"));
					MainMod.WS_VAUtilService_ServerAddress = crsT.getString(crsT.getColumnIndex("ServerAddress"));
					MainMod.WS_VAUtilService_SQLServer = crsT.getString(crsT.getColumnIndex("SQLServer"));
					MainMod.WS_VAUtilService_SQLLogin = crsT.getString(crsT.getColumnIndex("SQLLogin"));
					MainMod.WS_VAUtilService_SQLPassword = crsT.getString(crsT.getColumnIndex("SQLPassword"));
					MainMod.WS_VAUtilService_SQLDataBase = crsT.getString(crsT.getColumnIndex("SQLDatabase"));
					MainMod.LastUserSelected = crsT.getString(crsT.getColumnIndex("LastUserSelected"));

					// The company database file name comes from the active row. The next two names
					// are fixed, so every company shares the same temporary transfer and label
					// files.
					MainMod.DB_EmpresaName = crsT.getString(crsT.getColumnIndex("FileName"));
					MainMod.DB_EmpresaNameTempTransf = "WUtilTempTransf.db";
					MainMod.DB_EtiquetasTransfName = "AUtilEtiqTransf.db";

					VibraSounds.TocaSonsAlerta = crsT.getInt(crsT.getColumnIndex("TocaAlertas"));
					VibraSounds.VibraAlerta = crsT.getInt(crsT.getColumnIndex("VibraAlertas"));
					MainMod.USA_Consultas = crsT.getInt(crsT.getColumnIndex("UsaConsultas"));
					MainMod.USA_Transferencias = crsT.getInt(crsT.getColumnIndex("UsaTransferencias"));
					MainMod.USA_Inventario = crsT.getInt(crsT.getColumnIndex("UsaInventario"));
					MainMod.USA_FFornecedores = crsT.getInt(crsT.getColumnIndex("UsaFFornecedores"));
					MainMod.USA_FClientes = crsT.getInt(crsT.getColumnIndex("UsaFClientes"));
					MainMod.USA_ImpEtiquetas = crsT.getInt(crsT.getColumnIndex("UsaImpEtiquetas"));
					MainMod.EMP_VerLancaRapidoVoltar = crsT.getInt(crsT.getColumnIndex("VerLancaRapidoVoltar"));
					MainMod.USA_ImagensProdutos = crsT.getInt(crsT.getColumnIndex("ImagensProdutos"));

					MainMod.WS_VAUtilService_SQLServerLIC = crsT.getString(crsT.getColumnIndex("SQLServerLic"));
					MainMod.WS_VAUtilService_SQLLoginLIC = crsT.getString(crsT.getColumnIndex("SQLLoginLic"));
					MainMod.WS_VAUtilService_SQLPasswordLIC = crsT.getString(crsT.getColumnIndex("SQLPasswordLic"));

					MainMod.PesqProTresNiveis = crsT.getInt(crsT.getColumnIndex("PesqProTresNiveis"));
					MainMod.lastVersion = crsT.getString(crsT.getColumnIndex("LastVersion"));

					MainMod.UsaQuantCodBarras = crsT.getInt(crsT.getColumnIndex("UsaQuantCodBarras"));
				} else {
					mShowConfig = true;
					mNaoExistemEmpresas = true;
				}

				crsT.close();
				cfg.close();

				// Ler as Localizações da última importação
				MainMod.ListaLocalizacoes = Funcoes.GetSettings_String(mctx, MainMod.Localizacoes_Importacao_Key);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs even after a failed query, so the config database is not left open.
				if (cfg.Database().isOpen())
					cfg.close();
			}

			// Fechar a base de dados da empresa se ainda estiver aberta
			if (MainMod.dbEmp_IsOpen()) {
				MainMod.dbEmp.close();
				MainMod.dbEmp = null;
			}
			DB_Empresa empresa = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			try {
				empresa.open();

				// Carregar Dados da Empresa
				Cursor crs = empresa.Database().rawQuery("Select * from ParamGeral", null);
				if (crs.moveToNext()) {
					MainMod.Config_CasaDec = crs.getInt(crs.getColumnIndex("CasaDec"));
					MainMod.Config_CasaDecPreco = crs.getInt(crs.getColumnIndex("CasaDecPreco"));
					MainMod.Config_CasaDecQuant = crs.getInt(crs.getColumnIndex("CasaDecQuant"));
					MainMod.EMP_NomeRef0 = crs.getString(crs.getColumnIndex("DescRef0"));
					MainMod.EMP_NomeRef1 = crs.getString(crs.getColumnIndex("DescRef1"));
					MainMod.EMP_ZerarProduto = crs.getInt(crs.getColumnIndex("ZerarProduto"));
					// Optional columns are read in separate try blocks. A missing column makes
					// getColumnIndex return -1, the read then throws, and the block stops there:
					// values before it are kept, the rest of that block is skipped, and the other
					// block still runs.
					try {
						MainMod.Config_ProdutoDiversos1 = crs.getString(crs
								.getColumnIndex("ProdutoDiversos1"));
						MainMod.Config_ProdutoDiversos2 = crs.getString(crs
								.getColumnIndex("ProdutoDiversos2"));
						MainMod.Config_ProdutoDiversos3 = crs.getString(crs
								.getColumnIndex("ProdutoDiversos3"));
						MainMod.Config_ProdutoDiversos4 = crs.getString(crs
								.getColumnIndex("ProdutoDiversos4"));
						MainMod.Config_ProdutoDiversos5 = crs.getString(crs
								.getColumnIndex("ProdutoDiversos5"));
						MainMod.Config_ProdutoDiversos6 = crs.getString(crs
								.getColumnIndex("ProdutoDiversos6"));
						MainMod.Config_ProdutoDiversos7 = crs.getString(crs
								.getColumnIndex("ProdutoDiversos7"));
						MainMod.Config_ProdutoDiversos8 = crs.getString(crs
								.getColumnIndex("ProdutoDiversos8"));
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					try {
						MainMod.Config_ControlEspecifico = crs.getInt(crs
								.getColumnIndex("ControlEspecifico"));
						MainMod.Config_Corte1 = crs.getInt(crs.getColumnIndex("Corte1"));
						MainMod.Config_Corte2 = crs.getInt(crs.getColumnIndex("Corte2"));
						MainMod.Config_Divisao = crs.getDouble(crs.getColumnIndex("Divisao"));

						MainMod.Config_ControlOficial = crs.getInt(crs.getColumnIndex("ControlOficial"));
						MainMod.Config_Prefixo1Preco = crs.getInt(crs.getColumnIndex("Prefixo1Preco"));
						MainMod.Config_Prefixo2Preco = crs.getInt(crs.getColumnIndex("Prefixo2Preco"));
						MainMod.Config_Prefixo1Quant = crs.getInt(crs.getColumnIndex("Prefixo1Quant"));
						MainMod.Config_Prefixo2Quant = crs.getInt(crs.getColumnIndex("Prefixo2Quant"));

						MainMod.Config_PrefixoPrecoCorte1 = crs.getInt(crs.getColumnIndex("PrefixoPrecoCorte1"));
						MainMod.Config_PrefixoPrecoCorte2 = crs.getInt(crs.getColumnIndex("PrefixoPrecoCorte2"));
						MainMod.Config_PrefixoQuantCorte1 = crs.getInt(crs.getColumnIndex("PrefixoQuantCorte1"));
						MainMod.Config_PrefixoQuantCorte2 = crs.getInt(crs.getColumnIndex("PrefixoQuantCorte2"));

						MainMod.Config_PrefixoPrecoDivisor = crs.getDouble(crs.getColumnIndex("PrefixoPrecoDivisor"));
						MainMod.Config_PrefixoQuantDivisor = crs.getDouble(crs.getColumnIndex("PrefixoQuantDivisor"));
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					// A company counts as imported only when ParamGeral has a row. A company
					// database with no parameter row gets the import prompt in onPostExecute.
					mNaoExistemEmpresas = false;
					mJaImportouEmpresa = true;
				}
				crs.close();
				// ///////////////////////////////////////////////////////////////

				// Utilizadores
				mUtil.append(MainMod.Esel_SepField + "[Log Off]" + MainMod.Esel_SepReg);
				Cursor crs1 = empresa.Database()
						.rawQuery("select Utilizador,Login from UtilConfGeral  Order by Login ", null);
				while (crs1.moveToNext()) {
					mUtil.append(crs1.getString(crs1.getColumnIndex("Utilizador")) + MainMod.Esel_SepField
							+ crs1.getString(crs1.getColumnIndex("Login")) + MainMod.Esel_SepReg);
				}
				crs1.close();

				// Vendedores
				mVendedores.append(MainMod.Esel_SepField + "Não definido" + MainMod.Esel_SepReg);
				String tabela = "Vendedores";
				StringBuilder query = new StringBuilder();
				query.append("select Codigo,Descricao from ProdutosInventarioTabelas ");
				query.append("Where Tabela='" + tabela + "' ");
				query.append(" Order by Descricao ");
				crs1 = empresa.Database().rawQuery(query.toString(), null);
				while (crs1.moveToNext()) {
					mVendedores.append(crs1.getString(crs1.getColumnIndex("Codigo")) + MainMod.Esel_SepField
							+ crs1.getString(crs1.getColumnIndex("Descricao")) + MainMod.Esel_SepReg);
				}
				crs1.close();

				mContaTransf = PodeFazerUpdate.ContaTransferencias(mctx);
				mContaInventario = PodeFazerUpdate.ContaRegistosInventariados(mctx);

				// Tentar adicionar o campo
				try {
					empresa.AddField("DocFor", "Preco", "real null");
					empresa.Database().execSQL("Update DocFor Set Preco=0 Where Preco Is Null");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				try {
					empresa.AddField("DocFor", "PrecoAlterado", "integer null");
					empresa.Database().execSQL("Update DocFor Set PrecoAlterado=0 Where PrecoAlterado Is Null");
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				empresa.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * The builders are created here, before doInBackground, so Executa must run only through
		 * execute; called directly it would append to null builders.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Mostar progressdialog
			pgDial = new ProgressDialog(mctx);
			pgDial.setIndeterminate(true);
			pgDial.setCancelable(false);
			pgDial.setTitle("Aguarde por Favor");
			pgDial.setMessage("Carregando Configurações");
			pgDial.show();

			mUtil = new StringBuilder();
			mVendedores = new StringBuilder();

			eselUtilizadores.SetLista("", MainMod.Esel_SepField, MainMod.Esel_SepReg);
			eselVendedores.SetLista("", MainMod.Esel_SepField, MainMod.Esel_SepReg);
		}

		@Override
		protected Void doInBackground(Void... params) {
			Executa();
			return null;
		}

		/**
		 * The label shows the configured company name, or "server.database" when the name is
		 * blank. For server SRV and database DB it reads SRV.DB.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			pgDial.dismiss();

			// Verificar o Aspecto do NomeEmpresa
			if (mNomeEmpresa.trim().length() == 0)
				txtEmpresa.setText(MainMod.WS_VAUtilService_SQLServer + "."
						+ MainMod.WS_VAUtilService_SQLDataBase);
			else
				txtEmpresa.setText(mNomeEmpresa);

			// Aparecer a página quando não houver nenhuma empresa criada...
			if (mNaoExistemEmpresas) {
				Alert alt = new Alert(mctx);
				alt.setOnRetAlertListener(new RetAlertListener() {

					@Override
					public void RetAlert(Context ctx, int MsgId, String P1, String P2, String P3) {
						Intent it = new Intent(mctx, frmSelEmpresa.class);
						startActivityForResult(it, MainMod.FRMSELEMPRESAS);
					}
				});
				alt.ShowInfoAlert("Bem Vindo ao VAUtil", "Para começar a trabalhar, crie uma empresa.", "Ok");
				return;
			}

			// Verificar se a Empresa já foi Importada
			if (!mJaImportouEmpresa) {

				// Verificar se já existe a indicação do Servidor
				if (MainMod.WS_VAUtilService_ServerAddress.trim().length() != 0) {

					// Verificar Licença do Device
					VerificaDeviceReg lic = new VerificaDeviceReg(mctx);
					lic.setOnVerifiedListener(new VerificaDeviceReg.onVerifiedListener() {

						@Override
						public void onVerified(boolean ret_ok, String msg) {

							if (!ret_ok) {
								Alert alert = new Alert(mctx);
								alert.ShowInfoAlert("Atenção!", msg, "OK").show();
								return;
							}

							// ******************************************************
							// Perguntar ao Utilizador se quer importar os dados do Servidor
							Alert alert = new Alert(mctx);
							alert.Show2ButtonAlert("Atenção!", "Ainda não importou os dados do Servidor!", "Importar",
									"Cancelar");
							alert.setOnRetAlertListener(new RetAlertListener() {

								@Override
								public void RetAlert(Context ctx, int MsgId, String P1, String P2, String P3) {
									if (MsgId == 1) {
										new GetData_OL_Localizacoes().execute();
										return;
									}
									SetBotoesMenu(false);
								}
							});
							// ******************************************************
						}
					});
					lic.Verifica();
				}
				return;
			} else {
				// The selectors are locked while transfers or inventory records are pending, as in
				// onActivityResult.
				int c = mContaTransf + mContaInventario;
				if (c > 0) {
					eselUtilizadores.setEnabled(false);
					eselVendedores.setEnabled(false);
				} else {
					eselUtilizadores.setEnabled(true);
					eselVendedores.setEnabled(true);
				}

				// Carregar a lista de Utilizadores
				if (mUtil.length() > 0) {
					eselUtilizadores.SetLista(mUtil.toString(), MainMod.Esel_SepField, MainMod.Esel_SepReg);
					String utilizadorGuardado = Funcoes.GetSettings_String(mctx, "eselUtilizadores");
					if (utilizadorGuardado.length() > 0)
						eselUtilizadores.SetChave(utilizadorGuardado);
				}

				// Carregar as listas dos vendedores
				if (mVendedores.length() > 0) {
					eselVendedores.SetLista(mVendedores.toString(), MainMod.Esel_SepField, MainMod.Esel_SepReg);
					// Verificar se existe Vendedor indicado
					String vendedorGuardado = Funcoes.GetSettings_String(mctx, "eselVendedores");
					if (vendedorGuardado.length() > 0) {
						eselVendedores.SetChave(vendedorGuardado);
					}
				}

				// Verificar Estado do WebService
				updClient = (UpdateClient) findViewById(R.id.updClientMenu);
				updClient.InitUpdateClient(WMenu.this, MainMod.WS_VAUtilService_ServerAddress,
						MainMod.WS_VAUtilService_SQLServer, MainMod.WS_VAUtilService_SQLLogin,
						MainMod.WS_VAUtilService_SQLPassword, MainMod.WS_VAUtilService_SQLDataBase, appname,
						apppackage, appversion);

				// Verificar Modelo de Impressora
				if (MainMod.USA_ImpEtiquetas == 1) {
					// The printer model is stored as a string, with default "0". For any model
					// other than 2, Bluetooth is checked and, if it is off, Funcoes.TostaBluetooth
					// is called.
					int imp = Integer.valueOf(SaveSettings.getStringSetting(mctx, "ModeloImp", "0"));

					// Verificar se já tem o Bluetooth ligado...
					if (imp != 2) {
						if (!Funcoes.CheckBluetoothEnabled((Activity) mctx))
							Funcoes.TostaBluetooth(mctx, null);
					}
				}

				return;
			}
		}
	}

	/**
	 * Asks the server for the list of locations. The reply is either an "exp_" error text or the
	 * Base64 content of a database file, which is written under DB_Online_Transf for
	 * LoadLocalizacoes to read.
	 */
	private class GetData_OL_Localizacoes extends AsyncTask<Void, Void, Boolean> {

		private final ProgressDialog dialog = new ProgressDialog(WMenu.this);

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = true;
			lastErrorMsg = "";

			String URL = MainMod.WS_VAUtilService_ServerAddress;
			String SOAP_ACTION = "http://tempuri.org/IAndroidImport/VAUtil_OL_Localizacoes";
			String METHOD_NAME = "VAUtil_OL_Localizacoes";
			String NAMESPACE = "http://tempuri.org/";

			// autenticar
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			PropertyInfo info = new PropertyInfo();
			info.setName("sqlServer");
			info.setValue(MainMod.WS_VAUtilService_SQLServer);
			request.addProperty(info);

			info = new PropertyInfo();
			info.setName("dbName");
			info.setValue(MainMod.WS_VAUtilService_SQLDataBase);
			request.addProperty(info);

			info = new PropertyInfo();
			info.setName("uid");
			info.setValue(MainMod.WS_VAUtilService_SQLLogin);
			request.addProperty(info);

			info = new PropertyInfo();
			info.setName("pwd");
			info.setValue(MainMod.WS_VAUtilService_SQLPassword);
			request.addProperty(info);

			// Keep-alive is switched off for the whole process before each call, which affects
			// every HTTP connection the app opens afterwards.
			System.setProperty("http.keepAlive", "false");
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// dotNet makes ksoap2 serialize parameters in the form a .NET SOAP service expects,
			// and SOAP_ACTION must match that service's contract.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE transportSE;
			String resultRequestSOAP = "";

			// The timeout is 600000 ms, that is ten minutes, because the whole file arrives in one
			// response.
			transportSE = new HttpTransportSE(URL, 600000);
			try {
				transportSE.call(SOAP_ACTION, envelope);
				resultRequestSOAP = envelope.getResponse().toString();

				// Server errors come back as text starting with "exp_", in any letter case. Here
				// the whole reply, prefix included, becomes the message shown.
				if (resultRequestSOAP.toLowerCase().startsWith("exp_")) {
					lastErrorMsg = resultRequestSOAP;
					result = false;
				}

				else {

					// Decode para array de bytes para escrever num ficheiro
					byte[] fileBytes = Base64.decode(resultRequestSOAP);

					try {
						// The file is written straight into the app's databases folder,
						// overwriting any earlier copy, so the next LoadTabela reads the fresh
						// locations.
						File empDBFile = new File("//data/data/" + mctx.getPackageName() + "/databases/"
								+ MainMod.DB_Online_Transf);
						FileOutputStream fo = new FileOutputStream(empDBFile);
						fo.write(fileBytes);
						fo.close();

					} catch (Exception e1) {
						lastErrorMsg = e1.getMessage();
						result = false;
					}
				}
			} catch (ConnectException e) {
				lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
				result = false;
			} catch (Exception e) {
				lastErrorMsg = e.getMessage();
				result = false;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// Only a successful download opens the location picker. Errors show an alert with
			// lastErrorMsg.
			if (result) {
				dialog.dismiss();
				new LoadLocalizacoes().execute();
			} else {
				dialog.dismiss();
				VibraSounds.Play_Fail(mctx);
				Alert alert = new Alert(mctx);
				alert.ShowInfoAlert("ERRO", "Ocorreu um erro ao tentar aceder a informação no servidor!\n" + lastErrorMsg, "OK").show();
				alert.setOnRetAlertListener(new RetAlertListener() {

					@Override
					public void RetAlert(Context ctx, int MsgId, String P1, String P2, String P3) {

					}
				});
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {

			// Mostar progressdialog
			dialog.setMessage("Aguarde por Favor");
			dialog.show();
			super.onPreExecute();
		}
	}

	/**
	 * Releases the server-side lock on the current user after online client-document collection.
	 * The user is looked up from MainMod.Utilizador, and success or failure is not shown.
	 */
	private class AUtil_OL_UnLockUser extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = true;
			lastErrorMsg = "";

			String URL = MainMod.WS_VAUtilService_ServerAddress;
			String SOAP_ACTION = "http://tempuri.org/IAndroidImport/VAUtil_OL_UnlockUser";
			String METHOD_NAME = "VAUtil_OL_UnlockUser";
			String NAMESPACE = "http://tempuri.org/";

			// autenticar
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			PropertyInfo info = new PropertyInfo();
			info.setName("pp");
			info.setValue(0); // código de acesso ao serviço (placeholder)
			request.addProperty(info);

			info = new PropertyInfo();
			info.setName("sqlServer");
			info.setValue(MainMod.WS_VAUtilService_SQLServer);
			request.addProperty(info);

			info = new PropertyInfo();
			info.setName("dbName");
			info.setValue(MainMod.WS_VAUtilService_SQLDataBase);
			request.addProperty(info);

			info = new PropertyInfo();
			info.setName("uid");
			info.setValue(MainMod.WS_VAUtilService_SQLLogin);
			request.addProperty(info);

			info = new PropertyInfo();
			info.setName("pwd");
			info.setValue(MainMod.WS_VAUtilService_SQLPassword);
			request.addProperty(info);

			Utilizador t = MainMod.GetUtilizadorFromLogin(mctx, MainMod.Utilizador);
			info = new PropertyInfo();
			info.setName("utilizador");
			info.setValue(t.Utilizador);
			request.addProperty(info);

			System.setProperty("http.keepAlive", "false");
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE transportSE;
			String resultRequestSOAP = "";

			transportSE = new HttpTransportSE(URL, 600000);
			try {
				transportSE.call(SOAP_ACTION, envelope);
				resultRequestSOAP = envelope.getResponse().toString();
				// Verificar se não existe nenhum erro
				if (resultRequestSOAP.toLowerCase().startsWith("exp_")) {
					// substring(4) drops the "exp_" prefix, so a reply of "exp_" followed by text
					// keeps only that text.
					lastErrorMsg = resultRequestSOAP.substring(4);
					result = false;
				}
			} catch (ConnectException e) {
				lastErrorMsg =
						"Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
				result = false;
			} catch (Exception e) {
				lastErrorMsg = e.getMessage();
				result = false;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (result) {

			} else {

			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}
	}

	/**
	 * Locks the current user on the server before online client documents are opened. With opcao
	 * "F" a successful lock starts frmRecolha_OL_DocCli for result; with other values success only
	 * closes the progress dialog.
	 */
	private class AUtil_OL_LockUser extends AsyncTask<Void, Void, Boolean> {

		private final ProgressDialog dialog = new ProgressDialog(WMenu.this);

		String m_opcao = "F";

		public AUtil_OL_LockUser(String opcao) {
			m_opcao = opcao;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = true;
			lastErrorMsg = "";

			String URL = MainMod.WS_VAUtilService_ServerAddress;
			String SOAP_ACTION = "http://tempuri.org/IAndroidImport/VAUtil_OL_LockUser";
			String METHOD_NAME = "VAUtil_OL_LockUser";
			String NAMESPACE = "http://tempuri.org/";

			// autenticar
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			PropertyInfo info = new PropertyInfo();
			info.setName("pp");
			info.setValue(0); // código de acesso ao serviço (placeholder)
			request.addProperty(info);

			info = new PropertyInfo();
			info.setName("sqlServer");
			info.setValue(MainMod.WS_VAUtilService_SQLServer);
			request.addProperty(info);

			info = new PropertyInfo();
			info.setName("dbName");
			info.setValue(MainMod.WS_VAUtilService_SQLDataBase);
			request.addProperty(info);

			info = new PropertyInfo();
			info.setName("uid");
			info.setValue(MainMod.WS_VAUtilService_SQLLogin);
			request.addProperty(info);

			info = new PropertyInfo();
			info.setName("pwd");
			info.setValue(MainMod.WS_VAUtilService_SQLPassword);
			request.addProperty(info);

			Utilizador t = MainMod.GetUtilizadorFromLogin(mctx, MainMod.Utilizador);
			info = new PropertyInfo();
			info.setName("utilizador");
			info.setValue(t.Utilizador);
			request.addProperty(info);

			System.setProperty("http.keepAlive", "false");
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE transportSE;
			String resultRequestSOAP = "";

			transportSE = new HttpTransportSE(URL, 600000);
			try {
				transportSE.call(SOAP_ACTION, envelope);
				resultRequestSOAP = envelope.getResponse().toString();

				if (resultRequestSOAP.toLowerCase().startsWith("exp_")) {
					lastErrorMsg = resultRequestSOAP.substring(4);
					result = false;
				}

			} catch (ConnectException e) {
				lastErrorMsg =
						"Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
				result = false;
			} catch (Exception e) {
				lastErrorMsg = e.getMessage();
				result = false;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (result) {
				dialog.dismiss();
				// Criar Intent para encaminhar para ja para o lançamento de documentos
				Utilizador t = MainMod.GetUtilizadorFromLogin(mctx, MainMod.Utilizador);

				if (m_opcao.equals("F")) {
					Intent it = frmRecolha_OL_DocCli.GetBaseIntent(mctx, t, MainMod.Vendedor);
					startActivityForResult(it, MainMod.FRMRECOLHA_OL_DOCCLI);
				}

			} else {
				dialog.dismiss();
				VibraSounds.Play_Fail(mctx);
				Alert alert = new Alert(mctx);
				alert.ShowInfoAlert("Atenção", lastErrorMsg, "OK").show();
				alert.setOnRetAlertListener(new RetAlertListener() {

					@Override
					public void RetAlert(Context ctx, int MsgId, String P1, String P2, String P3) {

					}
				});
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {

			// Mostar progressdialog
			dialog.setMessage("Aguarde por Favor\nVerificando Utilizador em Uso!");
			dialog.show();
			super.onPreExecute();
		}
	}

	/**
	 * The device licence is verified first, then the user lock is taken. The document screen opens
	 * only from the lock task's onPostExecute.
	 */
	private void click_Recolha_OL_DocCli() {
		mWaitResult = true;
		// Verificar Licença do Device
		VerificaDeviceReg lic = new VerificaDeviceReg(mctx);
		lic.setOnVerifiedListener(new VerificaDeviceReg.onVerifiedListener() {

			@Override
			public void onVerified(boolean ret_ok, String msg) {

				if (!ret_ok) {
					Alert alert = new Alert(mctx);
					alert.ShowInfoAlert("Atenção!", msg, "OK").show();
					return;
				}

				// Verificar primeiro se o Utilizador está a usar o acesso à recolha de documentos de cliente ...
				new AUtil_OL_LockUser("F").execute();

			}
		});
		lic.Verifica();
	}

	/**
	 * Each offline collection button checks through VerificaExistenciaDados that imported data
	 * exists for its module. It then builds the child intent from the current user record and the
	 * seller in MainMod.Vendedor.
	 */
	private void click_RecolhaDocFor() {
		mWaitResult = true;
		// Verificar Existência de Dados de Importação
		VerificaExistenciaDados ver = new VerificaExistenciaDados(mctx);
		ver.setOnVerificadoListener(new VerificaExistenciaDados.onVerificadoListener() {

			@Override
			public void onVerificado(boolean ret_ok) {

				if (ret_ok) {

					// Criar Intent para encaminhar para ja para o lançamento de documentos
					Utilizador t = MainMod.GetUtilizadorFromLogin(mctx, MainMod.Utilizador);
					Intent it = frmRecolhaDocFor.GetBaseIntent(mctx, t, MainMod.Vendedor);
					startActivityForResult(it, MainMod.FRMRECOLHADOCFOR);

				} else {
					Alert alert = new Alert(mctx);
					alert.ShowInfoAlert("Atenção!", "Tem que importar os dados para continuar!", "OK").show();
				}

			}
		});
		ver.VerificaDocFor();
	}

	private void click_RecolhaDocCli() {
		mWaitResult = true;
		// Verificar Existência de Dados de Importação
		VerificaExistenciaDados ver = new VerificaExistenciaDados(mctx);
		ver.setOnVerificadoListener(new VerificaExistenciaDados.onVerificadoListener() {

			@Override
			public void onVerificado(boolean ret_ok) {

				if (ret_ok) {

					// Criar Intent para encaminhar para ja para o lançamento de documentos
					Utilizador t = MainMod.GetUtilizadorFromLogin(mctx, MainMod.Utilizador);
					Intent it = frmRecolhaDocCli.GetBaseIntent(mctx, t, MainMod.Vendedor);
					startActivityForResult(it, MainMod.FRMRECOLHADOCCLI);

				} else {
					Alert alert = new Alert(mctx);
					alert.ShowInfoAlert("Atenção!", "Tem que importar os dados para continuar!", "OK").show();
				}

			}
		});
		ver.VerificaDocCli();
	}

	private void click_RecolhaInventario() {
		mWaitResult = true;
		// Verificar Existência de Dados de Importação
		VerificaExistenciaDados ver = new VerificaExistenciaDados(mctx);
		ver.setOnVerificadoListener(new VerificaExistenciaDados.onVerificadoListener() {

			@Override
			public void onVerificado(boolean ret_ok) {

				if (ret_ok) {
					// Criar Intent para encaminhar para ja para o lançamento de documentos
					Utilizador t = MainMod.GetUtilizadorFromLogin(mctx, MainMod.Utilizador);
					// GetUtilizadorFromLogin may give null, for example when the log-off entry is
					// chosen. No screen opens then, and no message is shown.
					if (t != null) {
						Intent it = frmRecolhaInventario.GetBaseIntent(mctx, t, MainMod.Vendedor);
						startActivityForResult(it, MainMod.FRMRECOLHAINVENTARIO);
					}
				} else {
					Alert alert = new Alert(mctx);
					alert.ShowInfoAlert("Atenção!", "Tem que importar os dados para continuar!", "OK").show();
				}

			}
		});
		ver.VerificaInventario();
	}

	private void click_TransfArmComVend() {
		mWaitResult = true;
		// Verificar Existência de Dados de Importação
		VerificaExistenciaDados ver = new VerificaExistenciaDados(mctx);
		ver.setOnVerificadoListener(new VerificaExistenciaDados.onVerificadoListener() {

			@Override
			public void onVerificado(boolean ret_ok) {

				if (ret_ok) {
					// Criar Intent para encaminhar para ja para o lançamento de documentos
					Utilizador t = MainMod.GetUtilizadorFromLogin(mctx, MainMod.Utilizador);
					if (t != null) {
						// The transfer screen takes the seller from the selector, not from
						// MainMod.Vendedor, and is opened with mode 1.
						t.Vendedor = eselVendedores.GetChave();
						Intent it;
						it = frmTranfArmVend.GetBaseIntent(mctx, t, 1);
						startActivityForResult(it, MainMod.FRMTRANSFARMVEND);
					}
				} else {
					Alert alert = new Alert(mctx);
					alert.ShowInfoAlert("Atenção!", "Tem que importar os dados para continuar!", "OK").show();
				}

			}
		});
		ver.VerificaTransferencias();

	}

	/**
	 * Online product queries need imported data, a reachable service and a valid device licence,
	 * checked in that order. Only then does frmPesqProdutos open with false.
	 */
	private void click_Consultas() {
		mWaitResult = true;
		// Verificar Existência de Dados de Importação
		VerificaExistenciaDados ver = new VerificaExistenciaDados(mctx);
		ver.setOnVerificadoListener(new VerificaExistenciaDados.onVerificadoListener() {

			@Override
			public void onVerificado(boolean ret_ok) {

				if (ret_ok) {
					// Verificar a ligação ao Servidor
					VerificaServico srv = new VerificaServico(mctx);
					srv.setOnVerifiedListener(new VerificaServico.onVerifiedListener() {

						@Override
						public void onVerified(boolean ret_ok) {

							if (ret_ok) {

								// Verificar Licença do Device
								VerificaDeviceReg lic = new VerificaDeviceReg(mctx);
								lic.setOnVerifiedListener(new VerificaDeviceReg.onVerifiedListener() {

									@Override
									public void onVerified(boolean ret_ok, String msg) {

										if (!ret_ok) {
											Alert alert = new Alert(mctx);
											alert.ShowInfoAlert("Atenção!", msg, "OK").show();
											return;
										}

										Intent it;
										it = frmPesqProdutos.GetBaseIntent(mctx, false);
										startActivityForResult(it, MainMod.FRMPESQPRODUTOS);

									}
								});
								lic.Verifica();

							} else {
								Alert alert = new Alert(mctx);
								alert.ShowInfoAlert("Atenção!", "Não é possivel estabelecer ligação ao serviço !",
										"OK").show();
							}
						}
					});
					srv.Verifica();

				} else {
					Alert alert = new Alert(mctx);
					alert.ShowInfoAlert("Atenção!", "Tem que importar os dados para continuar!", "OK").show();
				}

			}
		});
		ver.VerificaConsultas();
	}

	/**
	 * Offline queries first require that CheckLastVersion passes, then imported data. They open
	 * the same product search with true and skip the service and licence checks.
	 */
	private void click_ConsultasOffline() {
		mWaitResult = true;

		// Verificar se esta é a ultima versão disponível.
		if (!MainMod.CheckLastVersion()) {
			new Alert(mctx).ShowInfoAlert("Atenção", MainMod.Msg_lastVersionWarning, "Ok");
			return;
		}

		// Verificar Existência de Dados de Importação
		VerificaExistenciaDados ver = new VerificaExistenciaDados(mctx);
		ver.setOnVerificadoListener(new VerificaExistenciaDados.onVerificadoListener() {

			@Override
			public void onVerificado(boolean ret_ok) {

				if (ret_ok) {
					Intent it;
					it = frmPesqProdutos.GetBaseIntent(mctx, true);
					startActivityForResult(it, MainMod.FRMPESQPRODUTOS);

				} else {
					Alert alert = new Alert(mctx);
					alert.ShowInfoAlert("Atenção!", "Tem que importar os dados para continuar!", "OK").show();
				}

			}
		});
		ver.VerificaConsultas();

	}

	/**
	 * Only the offline path (online false) is blocked when the app is not at the latest version.
	 * Both paths open frmImpEtiquetas with their flag.
	 */
	private void click_Etiquetas(boolean online) {
		mWaitResult = true;

		// Verificar se esta é a ultima versão disponível.
		if (!online) {
			if (!MainMod.CheckLastVersion()) {
				new Alert(mctx).ShowInfoAlert("Atenção", MainMod.Msg_lastVersionWarning, "Ok");
				return;
			}
		}

		Intent it = frmImpEtiquetas.GetBaseIntent(mctx, online);
		startActivityForResult(it, MainMod.FRMIMPETIQUETAS);
	}


	/**
	 * Full import of the company database for the chosen locations. The server builds a file, this
	 * task polls until it exists, downloads it in Base64 chunks, encrypts it with the device id,
	 * and updates the active configuration row.
	 */
	public class ImportaDados extends AsyncTask<String, String, Boolean> {

		public Context Ctx;
		private ProgressDialog pgdial;
		private String lastErrorMsg = "";
		private String m_vendedor = "";

		/**
		 * Returns "" on a server error or a failed call, otherwise the raw reply. The polling loop
		 * reads "" as failure, a one-character reply as not ready yet, and anything longer as
		 * "name|size".
		 */
		private String CheckFile(String FileName)
		{
			String result = "";

			String URL = MainMod.WS_VAUtilService_ServerAddress ;
			String SOAP_ACTION = "http://tempuri.org/IAndroidImport/CheckFile_New";
			String METHOD_NAME = "CheckFile_New";
			String NAMESPACE = "http://tempuri.org/";

			// autenticar
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			PropertyInfo info = new PropertyInfo();

			info = new PropertyInfo();
			info.setName("i_pp");
			// The access code travels in clear text inside the SOAP body, together with the file
			// name to check.
			info.setValue("<IMPORT_PASSCODE>");
			request.addProperty(info);

			info = new PropertyInfo();
			info.setName("fn");
			info.setValue(FileName);
			request.addProperty(info);

			System.setProperty("http.keepAlive", "false");
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE transportSE;
			String resultRequestSOAP = "";

			transportSE = new HttpTransportSE(URL, 120000);
			try {
				transportSE.call(SOAP_ACTION, envelope);
				resultRequestSOAP = envelope.getResponse().toString();
				if (resultRequestSOAP.toLowerCase().startsWith("exp_")) {
					lastErrorMsg = resultRequestSOAP;
				} else {
					result=resultRequestSOAP;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * Returns 0 on a server error or a failed call. The polling loop treats 0 as failure, so
		 * an empty file on the server also ends the import.
		 */
		private long GetFileSize(String FileName)
		{
			long result=0;

			String URL = MainMod.WS_VAUtilService_ServerAddress;
			String SOAP_ACTION = "http://tempuri.org/IAndroidImport/GetFileSize";
			String METHOD_NAME = "GetFileSize";
			String NAMESPACE = "http://tempuri.org/";

			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			PropertyInfo info = new PropertyInfo();

			info = new PropertyInfo();
			info.setName("db_filename");
			info.setValue(FileName);
			request.addProperty(info);

			System.setProperty("http.keepAlive", "false");
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE transportSE;
			String resultRequestSOAP = "";

			transportSE = new HttpTransportSE(URL, 120000);
			try {
				transportSE.call(SOAP_ACTION, envelope);
				resultRequestSOAP = envelope.getResponse().toString();
				if (resultRequestSOAP.toLowerCase().startsWith("exp_")) {
					lastErrorMsg = resultRequestSOAP;
				} else {
					result=Funcoes.drlong(resultRequestSOAP);
				}
			} catch (Exception e) {
				e.printStackTrace();
				lastErrorMsg = e.getMessage();
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			pgdial.setMessage(values[0]);
			super.onProgressUpdate(values);
		}

		/**
		 * Runs on the UI thread. It counts unsent transfers, inventory, supplier documents and
		 * client documents, and checks them in that order, so only the first non-zero kind is
		 * reported. cancel(true) stops the import before any data is replaced.
		 */
		@Override
		protected void onPreExecute() {
			pgdial = ProgressDialog.show(mctx, "Aguarde por Favor!", "", true);
			temporientation = getRequestedOrientation();
			isLoading = true;

			pgdial.setMessage("Verificando Transferências...");
			int cTransf=PodeFazerUpdate.ContaTransferencias(mctx);
			pgdial.setMessage("Verificando Inventário...");
			int cInvent=PodeFazerUpdate.ContaRegistosInventariados(mctx);
			pgdial.setMessage("Verificando Recolhas Fornecedores...");
			int cDocFor=PodeFazerUpdate.ContaRegistosDocFor(mctx);
			pgdial.setMessage("Verificando Recolhas Clientes...");
			int cDocCli=PodeFazerUpdate.ContaRegistosDocCli(mctx);

			//Registar Vendedor Alterado
			m_vendedor=eselVendedores.GetChave();

			//Se houver algum documento ou transferencia não se pode importar...
			if(cTransf>0)
			{
				pgdial.dismiss();
				VibraSounds.Play_Fail(mctx);
				Alert alert = new Alert(mctx);
				alert.ShowInfoAlert("Atenção !", "Existem lançamentos de transferências efectuados e ainda por enviar.\nNão Pode Importar Dados!", "Ok").show();
				this.cancel(true);
				return;
			}else
			if(cInvent>0)
			{
				pgdial.dismiss();
				VibraSounds.Play_Fail(mctx);
				Alert alert = new Alert(mctx);
				alert.ShowInfoAlert("Atenção !", "Existem lançamentos de recolha de inventário efectuados e ainda por enviar.\nNão Pode Importar Dados!", "Ok").show();
				this.cancel(true);
				return;
			}else
			if(cDocFor>0)
			{
				pgdial.dismiss();
				VibraSounds.Play_Fail(mctx);
				Alert alert = new Alert(mctx);
				alert.ShowInfoAlert("Atenção !", "Existem  recolhas de documentos de fornecedores efectuados e ainda por enviar.\nNão Pode Importar Dados!", "Ok").show();
				this.cancel(true);
				return;
			}else
			if(cDocCli>0)
			{
				pgdial.dismiss();
				VibraSounds.Play_Fail(mctx);
				Alert alert = new Alert(mctx);
				alert.ShowInfoAlert("Atenção !", "Existem  recolhas de documentos de clientes efectuados e ainda por enviar.\nNão Pode Importar Dados!", "Ok").show();
				this.cancel(true);
				return;
			}

			// Reached only when nothing is pending. doInBackground then replaces the company
			// database.
			pgdial.setMessage("Importando Dados do Servidor...");
			super.onPreExecute();

		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			pgdial.dismiss();

			// On success, GetDevK_CRY runs before anything else. Only when it succeeds are the
			// buttons re-enabled and the temporary transfer import started. isLoading is cleared
			// here even though ImportaDados_TempTransf sets it again.
			if (!result) {
				VibraSounds.Play_Fail(mctx);
				Alert alt = new Alert(mctx);
				alt.ShowInfoAlert("Erro", lastErrorMsg, "Ok").show();
			} else {

				// Verificar se é necessário Importar Chave DeviceID...
				GetDevK_CRY deviceKey = new GetDevK_CRY();
				deviceKey.setOnTerminouListener(new GetDevK_CRY.onTerminouListener() {

					@Override
					public void onTerminou(boolean ret_ok, String msg) {
						if (!ret_ok)
							return;

						SetBotoesMenu(true);

						// Importar dados temporários para o AUtilTempTransf
						new ImportaDados_TempTransf().execute();
					}
				});
				deviceKey.execute(mctx);
			}
			isLoading = false;
		}

		@Override
		protected Boolean doInBackground(String... lista) {

			// Fechar a base de dados
			if (MainMod.dbEmp_IsOpen())
				MainMod.dbEmp.close();

			String NomeEmpresa = "";

			boolean result = true;
			lastErrorMsg = "";

			String URL = MainMod.WS_VAUtilService_ServerAddress;

			String SOAP_ACTION = "http://tempuri.org/IAndroidImport/SQLToSQLite_VAUtil";
			String METHOD_NAME = "SQLToSQLite_VAUtil";
			String NAMESPACE = "http://tempuri.org/";

			// autenticar
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			PropertyInfo info = new PropertyInfo();

			info = new PropertyInfo();
			info.setName("i_pp");
			info.setValue("<IMPORT_PASSCODE>");
			request.addProperty(info);

			info = new PropertyInfo();
			info.setName("i_ser");
			info.setValue(MainMod.WS_VAUtilService_SQLServer);
			request.addProperty(info);

			info = new PropertyInfo();
			info.setName("i_db");
			info.setValue(MainMod.WS_VAUtilService_SQLDataBase);
			request.addProperty(info);

			info = new PropertyInfo();
			info.setName("i_l");
			info.setValue(MainMod.WS_VAUtilService_SQLLogin);
			request.addProperty(info);

			info = new PropertyInfo();
			info.setName("i_p");
			info.setValue(MainMod.WS_VAUtilService_SQLPassword);
			request.addProperty(info);

			info = new PropertyInfo();
			info.setName("UC");
			info.setValue(MainMod.USA_Consultas);
			request.addProperty(info);

			info = new PropertyInfo();
			info.setName("UT");
			info.setValue(MainMod.USA_Transferencias);
			request.addProperty(info);

			info = new PropertyInfo();
			info.setName("UI");
			info.setValue(MainMod.USA_Inventario);
			request.addProperty(info);

			info = new PropertyInfo();
			info.setName("UFF");
			info.setValue(MainMod.USA_FFornecedores);
			request.addProperty(info);

			info = new PropertyInfo();
			info.setName("UFC");
			info.setValue(MainMod.USA_FClientes);
			request.addProperty(info);

			// UOB is always sent as 1. The other U flags pass this company's module switches, so
			// the server only builds the data those modules need.
			info = new PropertyInfo();
			info.setName("UOB");
			info.setValue(1);
			request.addProperty(info);

			info = new PropertyInfo();
			info.setName("IMG");
			info.setValue(MainMod.USA_ImagensProdutos);
			request.addProperty(info);

			// The location list has the "<@>code;" format built in the picker dialog.
			info = new PropertyInfo();
			info.setName("listalocalizacoes");
			info.setValue(lista[0]);
			request.addProperty(info);

			info = new PropertyInfo();
			info.setName("UET");
			info.setValue(MainMod.USA_ImpEtiquetas);
			request.addProperty(info);

			info = new PropertyInfo();
			info.setName("appversion");
			info.setValue(Funcoes.String_getManifestVersion(mctx));
			request.addProperty(info);

			info = new PropertyInfo();
			info.setName("androidversion");
			info.setValue(Funcoes.String_getAndroidVersion());
			request.addProperty(info);

			info = new PropertyInfo();
			info.setName("ls");
			info.setValue(MainMod.WS_VAUtilService_SQLServerLIC);
			request.addProperty(info);

			info = new PropertyInfo();
			info.setName("ll");
			info.setValue(MainMod.WS_VAUtilService_SQLLoginLIC);
			request.addProperty(info);

			info = new PropertyInfo();
			info.setName("lp");
			info.setValue(MainMod.WS_VAUtilService_SQLPasswordLIC);
			request.addProperty(info);

			info = new PropertyInfo();
			info.setName("vendedor");
			info.setValue(m_vendedor);
			request.addProperty(info);

			info = new PropertyInfo();
			info.setName("did");
			info.setValue(MainMod.Device_ID);
			request.addProperty(info);

			System.setProperty("http.keepAlive", "false");
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE transportSE;
			String resultRequestSOAP = "";
			byte[] fileBytes;
			int hf = 0;

			// The first call only asks the server to prepare the file, so a 120000 ms (two minute)
			// timeout is enough. The data itself comes later, chunk by chunk.
			transportSE = new HttpTransportSE(URL, 120000);
			try {
				publishProgress("Preparando dados!");

				transportSE.call(SOAP_ACTION, envelope);
				resultRequestSOAP = envelope.getResponse().toString();
				if (resultRequestSOAP.toLowerCase().startsWith("exp_")) {
					lastErrorMsg = resultRequestSOAP;
					result = false;
				} else {

					// Verificar se o ficheiro já está disponivel
					hf = 0;
					// Polls CheckFile every two seconds until the server reports the file. The
					// loop has no attempt limit: it ends only on failure or after one download
					// attempt.
					while (true) {
						String SF_New = CheckFile(resultRequestSOAP);
						if (SF_New.length() == 0) {
							result=false;
							break;
						}
						if (SF_New.length() > 1) {
							long fSize= GetFileSize(resultRequestSOAP);
							// Sem tamanho (erro do servidor ou da rede) não há o que copiar
							if (fSize == 0) {
								result = false;
								break;
							}
							publishProgress("Copiando dados!");
							// A reply such as "name|12345" gives hf 12345 and SF_New "name". hf
							// caps the size of each chunk request, while the loop stops on fSize
							// from GetFileSize.
							hf = Funcoes.ParseInt(SF_New.substring(SF_New.indexOf("|") + 1));
							SF_New = SF_New.substring(0, SF_New.indexOf("|"));

							try {

								File empDBFile = new File("//data/data/" + mctx.getPackageName() + "/databases/"
										+ MainMod.DB_EmpresaName);
								FileOutputStream fo = new FileOutputStream(empDBFile);

								int Err_p = 0;
								String FileParte = "";
								ServiceConnect conn = new ServiceConnect(m_activity, mctx,
										MainMod.WS_VAUtilService_ServerAddress);
								long inc = MainMod.FileGet_ChunkSize;
								long cur = 0;
								long cur_disp = 0;
								// Chunks are requested from offset cur with length inc, and the
								// last one is shortened to hf. With a chunk size of 1000 and hf
								// 2500 the requests are 0+1000, 1000+1000 and 2000+500. cur_disp
								// counts decoded bytes and ends the loop once it reaches fSize.
								while (cur_disp < fSize) {

									if ((cur + inc) > hf)
										inc = hf - cur;

									FileParte = conn.GetFileChunk(SF_New, cur, inc);
									if (!FileParte.trim().startsWith("exp_")) {
										cur += inc;
										fileBytes = Base64.decode(FileParte);
										fo.write(fileBytes);
										cur_disp += fileBytes.length;


										// The percentage is computed in long arithmetic before the
										// cast. For cur_disp 1500 and fSize 4000, 150000/4000
										// gives 37, shown as "37.0%".
										double progress=(double)((100*cur_disp)/fSize);
										publishProgress("Copiando dados ("+progress +"%)");

									} else {
										// A failed chunk does not advance cur, so the same range
										// is requested again. Failures are counted over the whole
										// download, not only in a row; the fourth one stops the
										// loop and becomes the error.
										Err_p++;
										if (Err_p > 3) {
											lastErrorMsg = FileParte;
											break;
										}
									}
								}
								fo.close();
								// Mais de 3 partes com erro: o ficheiro ficou incompleto
								if (Err_p > 3)
									throw new IOException(lastErrorMsg);



								result = true;
								// The server copy is deleted only after the whole file is written.
								// Encryption then uses MainMod.Device_ID, so the file can only be
								// read with that id.
								conn.KillFile(SF_New);

								// Aplicar Sistema de Encriptação
								FuncoesDB.encryptDB(mctx, MainMod.DB_EmpresaName, MainMod.Device_ID);

								// //////////////////////
								// Ler Nome da Empresa
								// ////////////////////
								// Fechar a Base de dados da Empresa para Efectuar Operações
								if (MainMod.dbEmp_IsOpen()) {
									MainMod.dbEmp.close();
									MainMod.dbEmp = null;
								}
								// Carregar Dados do DB_Empresa
								DB_Empresa empDB = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
								try {
									empDB.open();

									Cursor crs1 = empDB.Database().rawQuery("Select NomeEmpresa from ParamGeral",
											null);
									if (crs1.moveToFirst()) {
										NomeEmpresa = crs1.getString(crs1.getColumnIndex("NomeEmpresa"));
									}
									crs1.close();
									empDB.close();

								} catch (Exception e) {
									lastErrorMsg = e.getMessage();
								}

								// Fechar Base de Dados das Configurações
								if (MainMod.dbConfig_IsOpen()) {
									MainMod.dbConfig.close();
								}

								// Inciar atualização da ultima importação
								DB_Config cfg = new DB_Config(mctx, MainMod.DB_ConfigName);
								cfg.open();
								Funcoes.getCalendarDate(new GregorianCalendar());
								// Atualiza Nome da Empresa
								int i;
								ContentValues cv = new ContentValues();
								cv.put("NomeEmpresa", NomeEmpresa);

								cv.put("LastVersion", MainMod.Mov_AppVersion);

								i = cfg.Database().update("Configura", cv, "Activo=" + 1, null);
								System.out.println("Conta " + String.valueOf(i));
								cfg.close();

								// Guardar Localizações Seleccionadas
								Funcoes.SaveSetting_String(mctx, MainMod.Localizacoes_Importacao_Key, lista[0]);
								MainMod.ListaLocalizacoes = lista[0];

							} catch (Exception e1) {
								result = false;
								lastErrorMsg = e1.getMessage();
							}
							// The loop ends after one download attempt, whether it succeeds or
							// fails. Only not-ready replies repeat.
							break;
						} else {
							Thread.sleep(2000);
						}
					}
				}
			} catch (ConnectException e) {
				lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
				result = false;
			} catch (Exception e) {
				lastErrorMsg = e.getMessage();
				result = false;
			}

			return result;
		}

	}

	/**
	 * Second stage of the import: downloads the temporary transfer database into
	 * DB_EmpresaNameTempTransf. On success it reloads everything through LoadDados once the user
	 * confirms the final alert.
	 */
	public class ImportaDados_TempTransf extends AsyncTask<Void, Void, Boolean> {

		public Context Ctx;
		private ProgressDialog pgdial;
		private String lastErrorMsg = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			temporientation = getRequestedOrientation();
			isLoading = true;
			pgdial = ProgressDialog.show(mctx, "Aguarde por Favor!", "Importando Dados Adicionais...", true);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			pgdial.dismiss();

			if (!result) {
				VibraSounds.Play_Fail(mctx);
				Alert alt = new Alert(mctx);
				alt.ShowInfoAlert("Erro", lastErrorMsg, "Ok").show();
			} else {
				Alert alt = new Alert(mctx);
				alt.setOnRetAlertListener(new RetAlertListener() {

					@Override
					public void RetAlert(Context ctx, int MsgId, String P1, String P2, String P3) {
						new LoadDados().execute();
					}
				});
				alt.ShowInfoAlert("Importação", "Importação Terminada!", "Ok").show();
			}
			isLoading = false;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = true;
			lastErrorMsg = "";

			String URL = MainMod.WS_VAUtilService_ServerAddress;

			String SOAP_ACTION = "http://tempuri.org/IAndroidImport/SQLToSQLite_VAUtilTempTransf";
			String METHOD_NAME = "SQLToSQLite_VAUtilTempTransf";

			String NAMESPACE = "http://tempuri.org/";

			// autenticar
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			PropertyInfo info = new PropertyInfo();
			info.setName("i_pp");
			info.setValue("<IMPORT_PASSCODE>");
			request.addProperty(info);

			info = new PropertyInfo();
			info.setName("i_ser");
			info.setValue(MainMod.WS_VAUtilService_SQLServer);
			request.addProperty(info);

			info = new PropertyInfo();
			info.setName("i_db");
			info.setValue(MainMod.WS_VAUtilService_SQLDataBase);
			request.addProperty(info);

			info = new PropertyInfo();
			info.setName("i_l");
			info.setValue(MainMod.WS_VAUtilService_SQLLogin);
			request.addProperty(info);

			info = new PropertyInfo();
			info.setName("i_p");
			info.setValue(MainMod.WS_VAUtilService_SQLPassword);
			request.addProperty(info);

			System.setProperty("http.keepAlive", "false");
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE transportSE;
			String resultRequestSOAP = "";
			byte[] fileBytes;
			int hf = 0;

			try {
				// Integer.MAX_VALUE ms effectively removes the timeout, because the server builds
				// this file within the same call instead of being polled.
				transportSE = new HttpTransportSE(URL, Integer.MAX_VALUE);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			try {
				transportSE.call(SOAP_ACTION, envelope);
				resultRequestSOAP = envelope.getResponse().toString();
				if (resultRequestSOAP.toLowerCase().startsWith("exp_")) {
					lastErrorMsg = resultRequestSOAP;
					result = false;
				} else {

					// The reply must be "name|size". Without a "|", indexOf gives -1, substring
					// throws, and the outer catch turns that into result false with the exception
					// message.
					String SF_New = resultRequestSOAP;
					SF_New = SF_New.substring(0, SF_New.indexOf("|"));
					hf = Funcoes.ParseInt(resultRequestSOAP.substring(resultRequestSOAP.indexOf("|") + 1));

					try {
						File empDBFile = new File("//data/data/" + mctx.getPackageName() + "/databases/"
								+ MainMod.DB_EmpresaNameTempTransf);
						FileOutputStream fo = new FileOutputStream(empDBFile);

						int Err_p = 0;
						String FileParte = "";
						ServiceConnect conn = new ServiceConnect(m_activity, mctx,
								MainMod.WS_VAUtilService_ServerAddress);

						long inc = MainMod.FileGet_ChunkSize;
						long cur = 0;
						// Unlike the main import, this loop stops on cur reaching hf, the size
						// given in the reply, and has no fSize check. Failed chunks are retried,
						// and the fourth failure aborts.
						while (cur < hf) {

							if ((cur + inc) > hf)
								inc = hf - cur;

							FileParte = conn.GetFileChunk(SF_New, cur, inc);

							if (!FileParte.trim().startsWith("exp_")) {
								cur += inc;
								fileBytes = Base64.decode(FileParte);
								fo.write(fileBytes);
							} else {
								Err_p++;
								if (Err_p > 3) {
									lastErrorMsg = FileParte;
									break;
								}
							}
						}
						fo.close();
						// Mais de 3 partes com erro: o ficheiro ficou incompleto
						if (Err_p > 3)
							throw new IOException(lastErrorMsg);
						result = true;

						// Apagar Ficheiro Acesso Remoto...
						conn.KillFile(SF_New);

					} catch (Exception e1) {
						result = false;
						lastErrorMsg = e1.getMessage();
					}

				}
			} catch (ConnectException e) {
				lastErrorMsg =
						"Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
				result = false;
			} catch (Exception e) {
				lastErrorMsg = e.getMessage();
				result = false;
			}

			return result;
		}
	}
}
