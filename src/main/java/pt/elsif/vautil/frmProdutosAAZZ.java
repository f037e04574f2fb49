// Placeholder: the issue "Transfers between locations: choose the locations and enter the products" will complete this class.
package pt.elsif.vautil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class frmProdutosAAZZ extends Activity {
	public static Intent GetBaseIntentInv(Context ctx, int tipoOpcao, String localizacao, String grupo, String familia, String subfamilia, String codigo, String descricao, String letra) {
		Intent it = new Intent(ctx, frmProdutosAAZZ.class);
		it.putExtra("TipoOpcao", tipoOpcao);
		it.putExtra("localizacao", localizacao);
		it.putExtra("grupo", grupo);
		it.putExtra("familia", familia);
		it.putExtra("subfamilia", subfamilia);
		it.putExtra("codigo", codigo);
		it.putExtra("descricao", descricao);
		it.putExtra("letra", letra);
		return it;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
