/*
 * Robolectric tests of the main menu at start, with no server involved. One test starts with no
 * company and follows the welcome to the company screen. The other builds an active company by
 * writing directly into the config database and a minimal company database, then checks the texts,
 * lists and buttons the menu shows.
 */
package pt.elsif.vautil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WMenuTest {

	@Before
	public void setUp() throws Exception {
		Ecra.concedePermissoes();
	}

	@Test
	public void semEmpresaPedeParaCriarUmaEAbreAManutencao() {
		// A fresh config holds no company, so the menu greets the user and asks for one.
		WMenu menu = Robolectric.buildActivity(WMenu.class).setup().get();
		String app = menu.getString(R.string.app_name);
		assertEquals(app + " - v1.0", menu.getTitle().toString());

		// (LoadDados's progress dialog is an AlertDialog too: wait for the welcome itself)
		assertTrue(Ecra.espera(() -> EmpresaTeste.mensagem().contains("crie uma empresa"), 5000));
		// The welcome's positive button starts frmSelEmpresa, which is taken after a short pause.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ecra.espera(() -> false, 100);
		Intent it = shadowOf(menu).getNextStartedActivity();
		assertEquals(frmSelEmpresa.class.getName(), it.getComponent().getClassName());
	}

	@Test
	public void empresaActivaMostraNomeUtilizadoresEVendedores() {
		android.content.Context ctx = RuntimeEnvironment.getApplication();
		DB_Config cfg = new DB_Config(ctx, MainMod.DB_ConfigName);
		cfg.open();
		ContentValues v = new ContentValues();
		v.put("NomeEmpresa", "Armazéns do Norte");
		v.put("ServerAddress", "");
		v.put("SQLServer", "srv");
		v.put("SQLDatabase", "emp");
		v.put("FileName", "Empresa1.db");
		v.put("Activo", 1);
		v.put("UsaTransferencias", 1);
		v.put("UsaFClientes", 1);
		// A Configura row marked Activo that points the menu at Empresa1.db, with transfers and
		// customer documents switched on.
		cfg.Insert("Configura", v);
		cfg.close();

		DB_Empresa emp = new DB_Empresa(ctx, "Empresa1.db");
		emp.open();
		// Only the tables and columns the menu reads at start are created.
		emp.ExecSQL("Create Table ParamGeral (NomeEmpresa text, CasaDec integer, CasaDecPreco integer, CasaDecQuant integer, DescRef0 text, DescRef1 text, ZerarProduto integer)");
		emp.ExecSQL("Insert Into ParamGeral Values ('Armazéns do Norte', 2, 3, 2, 'Cor', 'Tamanho', 0)");
		emp.ExecSQL("Create Table UtilConfGeral (Utilizador text, Login text, Password text)");
		emp.ExecSQL("Insert Into UtilConfGeral Values ('U1', 'ana', 'MTIz'), ('U2', 'rui', 'NDU2')");
		emp.ExecSQL("Create Table ProdutosInventarioTabelas (Tabela text, Codigo text, Descricao text)");
		emp.ExecSQL("Insert Into ProdutosInventarioTabelas Values ('Vendedores', 'V1', 'Vendedor Um'), ('Localizacao', '001', 'Loja')");
		emp.close();

		ActivityController<WMenu> c = Robolectric.buildActivity(WMenu.class).setup().visible();
		WMenu menu = c.get();
		Esel util = menu.findViewById(R.id.eselUtilizadores);
		Esel vend = menu.findViewById(R.id.eselVendedores);
		// Each list has one leading entry before the data: 3 entries for the two users and 2 for
		// the one seller.
		assertTrue(Ecra.espera(() -> util.getCount() == 3 && vend.getCount() == 2, 5000));
		// Window focus is delivered by hand, as it is for a shown activity.
		c.windowFocusChanged(true);

		assertEquals("Armazéns do Norte", ((TextView) menu.findViewById(R.id.txtEmpresa)).getText().toString());
		assertEquals("[Log Off]", util.getItemAtPosition(0));
		assertEquals("ana", util.getItemAtPosition(1));
		assertEquals("Não definido", vend.getItemAtPosition(0));
		assertEquals("Vendedor Um", vend.getItemAtPosition(1));
		// Transfers enabled, inventory collection disabled, customer documents enabled, labels
		// hidden.
		assertTrue(((Button) menu.findViewById(R.id.butTransfArmComVend)).isEnabled());
		assertFalse(((Button) menu.findViewById(R.id.butRecolhaInventario)).isEnabled());
		assertTrue(((Button) menu.findViewById(R.id.butRecolhaDocCli)).isEnabled());
		assertEquals(View.GONE, menu.findViewById(R.id.butEtiquetas).getVisibility());
		assertNotNull(menu.findViewById(R.id.updClientMenu));
	}
}
