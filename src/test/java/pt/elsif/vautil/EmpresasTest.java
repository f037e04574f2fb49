package pt.elsif.vautil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Company maintenance: frmSelEmpresa, frmConfig, frmScanner and PrintersDialog as the user meets them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EmpresasTest {

	private static final String SERVIDOR = "http://127.0.0.1:9/AndroidImportService";

	@Test
	public void adicionaEditaActivaElimina() throws Exception {
		Ecra.concedePermissoes();
		// Sem empresas, o WMenu dá as boas-vindas e o Ok abre a lista
		WMenu menu = Robolectric.buildActivity(WMenu.class).setup().visible().get();
		assertTrue(Ecra.espera(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		IntentForResult pedidoLista = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(frmSelEmpresa.class.getName(), pedidoLista.intent.getComponent().getClassName());
		assertEquals(MainMod.FRMSELEMPRESAS, pedidoLista.requestCode);

		frmSelEmpresa sel = Robolectric.buildActivity(frmSelEmpresa.class, pedidoLista.intent).setup().visible().get();
		ListView lvw = (ListView) sel.findViewById(R.id.SelEmpresa_lvwEmpresas);
		assertTrue(Ecra.espera(() -> Ecra.textos(sel.getWindow().getDecorView()).contains("Não existem empresas. Crie uma com Nova Empresa."), 5000));

		// Duas empresas novas: a última gravada fica activa
		sel.findViewById(R.id.SelEmpresa_butNova).performClick();
		grava(sel, "127.0.0.1", "EmpresaA", "sa");
		assertTrue(Ecra.espera(() -> Ecra.textos(lvw).equals(Arrays.asList("127.0.0.1.EmpresaA", "Activa")), 5000));
		sel.findViewById(R.id.SelEmpresa_butNova).performClick();
		grava(sel, "127.0.0.1", "EmpresaB", "sa");
		assertTrue(Ecra.espera(() -> Ecra.textos(lvw).equals(Arrays.asList("127.0.0.1.EmpresaA", "127.0.0.1.EmpresaB", "Activa")), 5000));

		// Editar a primeira (toque na linha): muda o login e, ao gravar, fica activa
		lvw.performItemClick(lvw.getChildAt(0), 0, 0);
		grava(sel, null, null, "vendas");
		assertTrue(Ecra.espera(() -> Ecra.textos(lvw).equals(Arrays.asList("127.0.0.1.EmpresaA", "Activa", "127.0.0.1.EmpresaB")), 5000));
		assertEquals("[EmpresaA vendas 1, EmpresaB sa 0]", tabela());

		// Activar a outra (toque longo → Activar)
		lvw.getOnItemLongClickListener().onItemLongClick(lvw, lvw.getChildAt(1), 1, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(Ecra.espera(() -> Ecra.textos(lvw).equals(Arrays.asList("127.0.0.1.EmpresaA", "127.0.0.1.EmpresaB", "Activa")), 5000));
		assertEquals("[EmpresaA vendas 0, EmpresaB sa 1]", tabela());
		Ecra.guardaPng(sel.getWindow().getDecorView(), new File("/tmp/empresas_lista.png"));

		// Eliminar a primeira, depois de confirmar
		lvw.getOnItemLongClickListener().onItemLongClick(lvw, lvw.getChildAt(0), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		AlertDialog confirma = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(Ecra.textos(confirma.getWindow().getDecorView()).contains("Confirma a eliminação da empresa 127.0.0.1.EmpresaA?"));
		confirma.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Ecra.espera(() -> Ecra.textos(lvw).equals(Arrays.asList("127.0.0.1.EmpresaB", "Activa")), 5000));
		assertEquals("[EmpresaB sa 1]", tabela());

		// De volta ao WMenu, que mostra a empresa activa
		sel.onBackPressed();
		shadowOf(menu).receiveResult(pedidoLista.intent, shadowOf(sel).getResultCode(), null);
		TextView txtEmpresa = (TextView) menu.findViewById(R.id.txtEmpresa);
		assertTrue(Ecra.espera(() -> "127.0.0.1.EmpresaB".equals(txtEmpresa.getText().toString()), 10000));
	}

	@Test
	public void qrCodePreencheOsCampos() {
		frmConfig cfg = Robolectric.buildActivity(frmConfig.class, frmConfig.GetBaseIntent(contexto(), "N", 0)).setup().get();
		cfg.findViewById(R.id.butQRConfig).performClick();
		IntentForResult pedido = shadowOf(cfg).getNextStartedActivityForResult();
		assertEquals(MainMod.FRMSCANNER, pedido.requestCode);

		// O leitor de teclado escreve o texto e termina com Enter
		frmScanner scan = Robolectric.buildActivity(frmScanner.class, pedido.intent).setup().get();
		EditText txt = (EditText) scan.findViewById(R.id.Scanner_txtCodigo);
		txt.setText("Verba;WS_Address=127.0.0.1;WS_Port=8080;WS_SQLServer=127.0.0.1\\SQL;WS_SQLLogin=sa;WS_SQLPassword=pa=ss;WS_SQLDB=Empresa0001");
		txt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		txt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertTrue(scan.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());

		shadowOf(cfg).receiveResult(pedido.intent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
		assertEquals("http://127.0.0.1:8080/AndroidImportService", texto(cfg, R.id.conf_txtServerAddress));
		assertEquals("127.0.0.1\\SQL", texto(cfg, R.id.conf_txtSQLServer));
		assertEquals("sa", texto(cfg, R.id.conf_txtSQLLogin));
		assertEquals("pa=ss", texto(cfg, R.id.conf_txtSQLPassword));
		assertEquals("Empresa0001", texto(cfg, R.id.conf_txtSQLDatabase));
	}

	@Test
	public void recusaGravarSemSQLServer() {
		frmConfig cfg = Robolectric.buildActivity(frmConfig.class, frmConfig.GetBaseIntent(contexto(), "N", 0)).setup().get();
		((EditText) cfg.findViewById(R.id.conf_txtSQLLogin)).setText("sa");
		cfg.findViewById(R.id.conf_butGravar).performClick();
		assertEquals("Não pode gravar sem indicar o SQL Server!", ShadowToast.getTextOfLatestToast());
		assertFalse(cfg.isFinishing());
		assertEquals("[]", tabela());
	}

	/** Configura as an earlier version left it (without UsaQuantCodBarras): the save fails, says so and stays open. */
	@Test
	public void falhaAGravarNaoFechaComoGravada() {
		DB_Config db = new DB_Config(contexto(), MainMod.DB_ConfigName);
		db.open();
		db.ExecSQL("Alter Table Configura Drop Column UsaQuantCodBarras");
		db.close();
		frmConfig cfg = Robolectric.buildActivity(frmConfig.class, frmConfig.GetBaseIntent(contexto(), "N", 0)).setup().get();
		((EditText) cfg.findViewById(R.id.conf_txtSQLServer)).setText("127.0.0.1");
		((EditText) cfg.findViewById(R.id.conf_txtSQLLogin)).setText("sa");
		cfg.findViewById(R.id.conf_butGravar).performClick();
		assertEquals("Não foi possível gravar a configuração!", ShadowToast.getTextOfLatestToast());
		assertFalse(cfg.isFinishing());
	}

	@Test
	public void impressoraEscolhidaDosEmparelhados() {
		BluetoothDevice zebra = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(zebra).setName("Zebra MZ320");
		BluetoothDevice sprt = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
		shadowOf(sprt).setName("SPRT L51");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(zebra, sprt)));

		frmConfig cfg = Robolectric.buildActivity(frmConfig.class, frmConfig.GetBaseIntent(contexto(), "N", 0)).setup().get();
		cfg.findViewById(R.id.butPrintersDialog).performClick();
		PrintersDialog dlg = (PrintersDialog) ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idle();
		List<String> linhas = Ecra.textos(dlg.getWindow().getDecorView());
		assertTrue(linhas.toString(), linhas.contains("SPRT L51\n66:77:88:99:AA:BB") && linhas.contains("Zebra MZ320\n00:11:22:33:44:55"));
		ListView lvw = (ListView) ((ViewGroup) dlg.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < lvw.getCount(); i++)
			if (lvw.getItemAtPosition(i).toString().startsWith("SPRT"))
				lvw.performItemClick(lvw.getChildAt(i), i, i);
		assertFalse(dlg.isShowing());
		assertEquals("66:77:88:99:AA:BB", texto(cfg, R.id.conf_txtBlueAddr));
	}

	/** Grava no frmConfig que a lista acabou de pedir; null deixa o campo como está. */
	private void grava(frmSelEmpresa sel, String sqlserver, String database, String login) {
		IntentForResult pedido = shadowOf(sel).getNextStartedActivityForResult();
		assertEquals(frmConfig.class.getName(), pedido.intent.getComponent().getClassName());
		frmConfig cfg = Robolectric.buildActivity(frmConfig.class, pedido.intent).setup().get();
		if (sqlserver != null) {
			((EditText) cfg.findViewById(R.id.conf_txtServerAddress)).setText(SERVIDOR);
			((EditText) cfg.findViewById(R.id.conf_txtSQLServer)).setText(sqlserver);
			((EditText) cfg.findViewById(R.id.conf_txtSQLDatabase)).setText(database);
		}
		((EditText) cfg.findViewById(R.id.conf_txtSQLLogin)).setText(login);
		cfg.findViewById(R.id.conf_butGravar).performClick();
		assertTrue(cfg.isFinishing());
		shadowOf(sel).receiveResult(pedido.intent, shadowOf(cfg).getResultCode(), shadowOf(cfg).getResultIntent());
	}

	/** Configura como "base login activo" por linha. */
	private static String tabela() {
		DB_Config db = new DB_Config(contexto(), MainMod.DB_ConfigName);
		db.open();
		Cursor cur = db.Database().rawQuery("Select SQLDatabase, SQLLogin, Activo from Configura Order by NumRegisto", null);
		StringBuilder sb = new StringBuilder("[");
		while (cur.moveToNext())
			sb.append(sb.length() > 1 ? ", " : "").append(cur.getString(0) + " " + cur.getString(1) + " " + cur.getInt(2));
		cur.close();
		db.close();
		return sb.append("]").toString();
	}

	private static String texto(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	private static Context contexto() {
		return RuntimeEnvironment.getApplication();
	}
}
