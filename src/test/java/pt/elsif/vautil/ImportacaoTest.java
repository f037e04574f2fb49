package pt.elsif.vautil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ImportacaoTest {

	private Servidor srv;

	@Before
	public void setUp() throws Exception {
		Ecra.concedePermissoes();
		srv = EmpresaTeste.iniciaServidor();
		EmpresaTeste.criaEmpresa(srv.getPort());
	}

	@After
	public void tearDown() {
		srv.stop();
	}

	@Test
	public void importaSoAsLocalizacoesEscolhidas() {
		WMenu menu = EmpresaTeste.importa("<@>001;<@>003;").get();
		DB_Empresa emp = new DB_Empresa(RuntimeEnvironment.getApplication(), EmpresaTeste.FICHEIRO);
		emp.open();
		Cursor c = emp.Database().rawQuery("Select Group_Concat(Distinct Localizacao) From (Select Localizacao From ProdutosInventario Order By 1)", null);
		c.moveToFirst();
		assertEquals("001,003", c.getString(0));
		c.close();
		emp.close();
		Esel util = menu.findViewById(R.id.eselUtilizadores);
		assertEquals("[Log Off]", util.getItemAtPosition(0));
		assertTrue(util.getCount() > 1);
	}
}
