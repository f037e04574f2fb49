// Placeholder: the issue "Product queries" will complete this class.
package pt.elsif.vautil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class frmPesqProdutos extends Activity {
	public static Intent GetBaseIntent(Context ctx, boolean offline) {
		Intent it = new Intent(ctx, frmPesqProdutos.class);
		it.putExtra("OffLine", offline);
		return it;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
