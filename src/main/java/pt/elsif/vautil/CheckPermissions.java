/*
 * Shows a waiting text, asks MainMod.checkPermissions which permissions are missing and requests
 * them, or opens WMenu at once when none are missing. When the answer comes, any refusal shows a
 * toast and closes this screen. Otherwise WMenu opens and this screen finishes.
 */
package pt.elsif.vautil;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Pede ao Android as permissões que MainMod.checkPermissions indica em falta; com todas
 * concedidas volta a abrir o WMenu.
 */
public class CheckPermissions extends Activity {

	private static final int PEDIDO_PERMISSOES = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView txt = new TextView(this);
		txt.setText("A pedir as permissões necessárias...");
		setContentView(txt);

		String[] permissoes = MainMod.checkPermissions(this);
		if (permissoes.length == 0) {
			AbreMenu();
			return;
		}
		requestPermissions(permissoes, PEDIDO_PERMISSOES);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// A single refused permission stops the loop. An empty grantResults array skips the loop
		// and opens the menu, and requestCode is not checked.
		for (int res : grantResults) {
			if (res != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(this, "Sem as permissões pedidas a aplicação não pode funcionar.", Toast.LENGTH_LONG)
						.show();
				finish();
				return;
			}
		}
		AbreMenu();
	}

	private void AbreMenu() {
		startActivity(new Intent(this, WMenu.class));
		// Finishing means that going back from WMenu does not return to this screen.
		finish();
	}
}
