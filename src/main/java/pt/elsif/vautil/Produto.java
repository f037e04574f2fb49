package pt.elsif.vautil;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * A product as the detail screen and the product searches use it. LoadProduto fills it from the
 * Produtos table of the company database.
 */
public class Produto implements Serializable {
	private static final long serialVersionUID = 1L;

	public String Codigo = "";
	public String Descricao = "";
	public String DescricaoAgeMar = "";
	public String Grupo = "";
	public String Familia = "";
	public String SubFamilia = "";
	public String UnidadeVenda = "";
	public int ControloRef = 0;
	public int ControloRef_DtValidade = 0;
	public int ControloRef_Separa = 0;
	public int CtrlExistencia = 0;
	public String SAFT_SerialNumber = "";
	public String SAFT_SerialNumberT = "";
	public double Preco1 = 0;
	public double Preco2 = 0;
	public double Preco3 = 0;
	public double Preco4 = 0;
	public double TaxaIva = 0;
	public int IvaIncluido = 0;
	public double UltPrecoCompra = 0;
	public double UltPrecoCusto = 0;
	public double PrecoMedioCusto = 0;
	public String Observa = "";
	public byte[] Foto = null;
	// Decoded from Foto by the screen; a Bitmap cannot be serialized, so it is left out.
	public transient Bitmap fotobm = null;

	/**
	 * Reads the product with this code. Stock control (CtrlExistencia) is 1 when any of its
	 * ProdutosInventario rows has CtrlExist 1. An unknown code leaves the fields as they are.
	 */
	public void LoadProduto(Context ctx, String codigo) {
		DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		try {
			db.open();
			Cursor c = db.Database().rawQuery("Select Produtos.*, "
					+ "IfNull((Select Max(CtrlExist) From ProdutosInventario Where ProdutosInventario.Codigo=Produtos.Codigo),0) as CtrlExistencia "
					+ "From Produtos Where Produtos.Codigo=?", new String[] { codigo });
			if (c.moveToFirst()) {
				Codigo = texto(c, "Codigo");
				Descricao = texto(c, "Descricao");
				DescricaoAgeMar = texto(c, "DescricaoAgeMar");
				Grupo = texto(c, "Grupo");
				Familia = texto(c, "Familia");
				SubFamilia = texto(c, "SubFamilia");
				UnidadeVenda = texto(c, "UnidadeVenda");
				ControloRef = c.getInt(c.getColumnIndex("ControloRef"));
				ControloRef_DtValidade = c.getInt(c.getColumnIndex("ControloRef_DtValidade"));
				ControloRef_Separa = c.getInt(c.getColumnIndex("ControloRef_Separa"));
				CtrlExistencia = c.getInt(c.getColumnIndex("CtrlExistencia"));
				SAFT_SerialNumber = texto(c, "SAFT_SerialNumber");
				SAFT_SerialNumberT = texto(c, "SAFT_SerialNumberT");
				Preco1 = c.getDouble(c.getColumnIndex("PrecoVenda1"));
				Preco2 = c.getDouble(c.getColumnIndex("PrecoVenda2"));
				Preco3 = c.getDouble(c.getColumnIndex("PrecoVenda3"));
				Preco4 = c.getDouble(c.getColumnIndex("PrecoVenda4"));
				TaxaIva = c.getDouble(c.getColumnIndex("IvaTaxaVenda"));
				IvaIncluido = c.getInt(c.getColumnIndex("IvaIncluido"));
				UltPrecoCompra = c.getDouble(c.getColumnIndex("UltPrecoCompra"));
				UltPrecoCusto = c.getDouble(c.getColumnIndex("UltPrecoCusto"));
				PrecoMedioCusto = c.getDouble(c.getColumnIndex("PrecoMedioCusto"));
				Observa = texto(c, "Observa");
				Foto = c.getBlob(c.getColumnIndex("Foto"));
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}

	// NULL columns become "".
	private static String texto(Cursor c, String coluna) {
		String s = c.getString(c.getColumnIndex(coluna));
		return s == null ? "" : s;
	}
}
