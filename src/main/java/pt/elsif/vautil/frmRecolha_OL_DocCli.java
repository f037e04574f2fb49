// Placeholder: the issue "Online customer documents" will complete this class.
package pt.elsif.vautil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class frmRecolha_OL_DocCli extends Activity {
	public static Intent GetBaseIntent(Context ctx, Utilizador utilizador, String vendedor) {
		Intent it = new Intent(ctx, frmRecolha_OL_DocCli.class);
		it.putExtra("Utilizador", utilizador);
		it.putExtra("Vendedor", vendedor);
		return it;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
