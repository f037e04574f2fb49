// Placeholder: the issue "Online customer documents" will complete this class.
package pt.elsif.vautil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class frmPesquisa_OL extends Activity {
	public static Intent GetBaseIntent(Context ctx, String tabela) {
		Intent it = new Intent(ctx, frmPesquisa_OL.class);
		it.putExtra("Tabela", tabela);
		return it;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
