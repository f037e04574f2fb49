// Placeholder: the issue "Supplier documents" will complete this class.
package pt.elsif.vautil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class frmFornecedoresPesquisa extends Activity {
	public static Intent GetBaseIntent(Context ctx) {
		Intent it = new Intent(ctx, frmFornecedoresPesquisa.class);
		return it;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
