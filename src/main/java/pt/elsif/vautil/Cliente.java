package pt.elsif.vautil;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

/**
 * A client: code and the price level ("1" to "4") used when the user's PVP is "C", read from the
 * Clientes table (Codigo, PrecoStock) of the company database.
 */
public class Cliente implements Serializable {
	private static final long serialVersionUID = 1L;

	public String Codigo = "";
	public String PrecoStock = "";

	/**
	 * An unknown code keeps the code with an empty price level.
	 */
	public Cliente(Context ctx, String codigo) {
		Codigo = codigo;
		DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		try {
			db.open();
			Cursor c = db.Database().rawQuery("Select Codigo, PrecoStock From Clientes Where Codigo=?", new String[] { codigo });
			if (c.moveToFirst()) {
				PrecoStock = c.isNull(1) ? "" : c.getString(1);
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}
}
