package pt.elsif.vautil;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Segundo nível da seleção de produtos por letras de frmProdutosAZ: o ecrã de frmProdBaseAAZZ sobre
 * os produtos de ProdutosInventario na localização. Devolve em RESULT_OK o "where" da letra ou das
 * duas letras escolhidas (não há terceiro nível sobre ProdutosInventario).
 */
public class frmProdutosAAZZ extends frmProdBaseAAZZ {

	public static Intent GetBaseIntentInv(Context ctx, int tipoOpcao, String localizacao, String grupo, String familia, String subfamilia, String codigo, String descricao, String letra) {
		Intent it = frmProdBaseAAZZ.GetBaseIntent(ctx, localizacao, grupo, familia, subfamilia, codigo, descricao, letra);
		it.setClass(ctx, frmProdutosAAZZ.class);
		it.putExtra("TipoOpcao", tipoOpcao);
		return it;
	}

	public frmProdutosAAZZ() {
		m_tab = "ProdutosInventario";
		m_from = "ProdutosInventario inner join Produtos on Produtos.Codigo=ProdutosInventario.Codigo";
	}

	// A localização e, nas transferências, os produtos com existência como em frmProdutosAZ
	@Override
	protected String SqlCondicoes(ArrayList<String> vParams) {
		String sql = " and ProdutosInventario.Localizacao=? ";
		vParams.add(getIntent().getStringExtra("localizacao"));
		int tipoOpcao = getIntent().getIntExtra("TipoOpcao", 0);
		if (tipoOpcao == 1 || tipoOpcao == 2) {
			sql = sql.concat(MainMod.sqlSituacoesPesquisa(this, MainMod.Utilizador, "Produtos.Situacao"));
			sql = sql.concat(" and ProdutosInventario.Existencia + IfNull((Select Sum(DocFor.Quantidade) from DocFor Where DocFor.Produto = Produtos.Codigo),0) > 0 ");
		}
		return sql;
	}

	@Override
	protected boolean TresNiveis() {
		return false;
	}
}
