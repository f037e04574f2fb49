package pt.elsif.vautil;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

/**
 * A supplier: code and name, read from the Fornecedores table (Codigo, Descricao) of the company
 * database.
 */
public class Fornecedor implements Serializable {
	private static final long serialVersionUID = 1L;

	public String Codigo = "";
	public String Descricao = "";

	/**
	 * An unknown code keeps the code with an empty name.
	 */
	public Fornecedor(Context ctx, String codigo) {
		Codigo = codigo;
		DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		try {
			db.open();
			Cursor c = db.Database().rawQuery("Select Codigo, Descricao From Fornecedores Where Codigo=?", new String[] { codigo });
			if (c.moveToFirst()) {
				Descricao = c.isNull(1) ? "" : c.getString(1);
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}
}
