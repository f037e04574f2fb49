/*
 * Loads the code and description of one Vendedores row from ProdutosInventarioTabelas into public
 * fields, opening the company database before the query and closing it afterwards.
 */
package pt.elsif.vautil;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class Vendedor implements Serializable{

	private static final long serialVersionUID = 913989541353936231L ;

	private class Tabela_Vendedores
	{
		public static final String nome 		= "Vendedores" ;

		public static final String Codigo		= "Codigo" ;
		public static final String Descricao	= "Descricao" ;
	}
	
	public String Codigo = "" ;
	public String Descricao = "" ;

	public void LoadVendedor(Context ctx,String CodVendedor){

		DB_Empresa DB = new DB_Empresa(ctx, MainMod.DB_EmpresaName) ;
		DB.open() ;

		// The code is bound as a query parameter; only constant names are concatenated.
		String where[] = {CodVendedor} ;		  
		Cursor crs = DB.Database().rawQuery("select "+
				Tabela_Vendedores.Codigo + "," +
				Tabela_Vendedores.Descricao +
				" from ProdutosInventarioTabelas" +
				" Where Tabela='" + Tabela_Vendedores.nome + "' " +
				" and " + Tabela_Vendedores.Codigo + "=?" +
				" Order by " + Tabela_Vendedores.Descricao + " ", where) ;

		if (crs!=null)
		{
			// Only the first row in Descricao order is read; with no match both fields keep their
			// earlier values, which are empty on a new object.
			if (crs.moveToFirst())
			{
				Codigo = crs.getString(crs.getColumnIndex(Tabela_Vendedores.Codigo)) ;
				Descricao = crs.getString(crs.getColumnIndex(Tabela_Vendedores.Descricao)) ;
			}
			crs.close() ;
		}
		DB.close() ;

	}

}
