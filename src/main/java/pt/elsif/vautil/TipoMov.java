package pt.elsif.vautil;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

/**
 * Serializable, so serialVersionUID must not change or previously serialized instances stop
 * loading.
 */
public class TipoMov implements Serializable {

	private static final long	serialVersionUID	= -6483641832662469193L;
	String						Codigo				= "";
	String						Descricao			= "";
	String						Modulo				= "";
	String						AfectaCli			= "";
	String						AfectaStk			= "";
	String						AfectaFor			= "";
	int							GuiaTransp			= 0;
	int							IvaCaixa			= 0;

	public TipoMov() {

	}

	/**
	 * Carrega os dados deste tipo de movimento a partir da base de dados indicada.
	 * 
	 * @param ctx
	 *            contexto
	 * @param Codigo
	 *            código do tipo de movimento
	 * @param nomeBD
	 *            nome da base de dados
	 */
	public void LoadDB(Context ctx, String Codigo, String nomeBD) {
		StringBuilder sql = new StringBuilder();
		// Fazer um select Where Codigo = ?
		sql.append("Select * from TabTipoMov Where Codigo=? ");

		// Criar um array do tipo string com seu respectivo parametro oriundo
		// do WHERE
		String[] parametros = { Codigo };

		DB_Config DBconfig = null;
		DB_Empresa DBempresa = null;
		DB_Transf DBtransf = null;

		Cursor c = null;

		try {
			// A null nomeBD throws here and is caught. Any name other than the Empresa and Config
			// names opens DB_Transf.
			if (nomeBD.equals(MainMod.DB_EmpresaName)) {
				DBempresa = new DB_Empresa(ctx, nomeBD);
				DBempresa.open();
				c = DBempresa.Database().rawQuery(sql.toString(), parametros);
			} else if (nomeBD.equals(MainMod.DB_ConfigName)) {
				DBconfig = new DB_Config(ctx, nomeBD);
				DBconfig.open();
				c = DBconfig.Database().rawQuery(sql.toString(), parametros);
			} else {
				DBtransf = new DB_Transf(ctx, nomeBD);
				DBtransf.open();
				c = DBtransf.Database().rawQuery(sql.toString(), parametros);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// When no row matches or the query failed, the fields keep their previous values. They are
		// not reset to the defaults.
		if (c != null) {

			if (c.moveToFirst()) {
				this.Codigo = c.getString(c.getColumnIndex("Codigo"));
				this.Descricao = c.getString(c.getColumnIndex("Descricao"));
				this.AfectaCli = c.getString(c.getColumnIndex("AfectaCli"));
				this.AfectaFor = c.getString(c.getColumnIndex("AfectaFor"));
				this.AfectaStk = c.getString(c.getColumnIndex("AfectaStk"));
				this.Modulo = c.getString(c.getColumnIndex("Modulo"));
				this.GuiaTransp = c.getInt(c.getColumnIndex("GuiaTransp"));
				this.IvaCaixa = c.getInt(c.getColumnIndex("IvaCaixa"));
			}
			c.close();
		}// fim if cursor
		// Whichever helper was opened is always closed, even when the query threw.
		if (DBempresa != null) {
			DBempresa.close();
		}
		if (DBconfig != null) {
			DBconfig.close();
		}
		if (DBtransf != null) {
			DBtransf.close();
		}

	}// Função LoadDb
}// FIM TipoMov
