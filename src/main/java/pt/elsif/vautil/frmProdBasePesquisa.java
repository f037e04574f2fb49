// Placeholder: the issue "Supplier documents" will complete this class.
package pt.elsif.vautil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class frmProdBasePesquisa extends Activity {
	public static Intent GetBaseIntent(Context ctx, String localizacao) {
		Intent it = new Intent(ctx, frmProdBasePesquisa.class);
		it.putExtra("localizacao", localizacao);
		return it;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
