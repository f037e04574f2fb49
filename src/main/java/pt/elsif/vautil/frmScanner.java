package pt.elsif.vautil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Leitura de um código. O leitor de câmara é um dispositivo e não está aqui: o campo recebe o que
 * um leitor de teclado (ou o utilizador) escreve, e o Enter ou o botão OK devolvem-no no extra
 * "barcode" com RESULT_OK. Voltar atrás devolve RESULT_CANCELED.
 */
public class frmScanner extends Activity {

	private EditText txtCodigo;
	private Button butOK;

	public static Intent GetBaseIntent(Context ctx, String modo) {
		Intent intent = new Intent(ctx, frmScanner.class);
		Bundle b = new Bundle();
		b.putString("modo", modo);
		intent.putExtras(b);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frmscanner);
		setTitle("Leitura de Código");

		txtCodigo = (EditText) findViewById(R.id.Scanner_txtCodigo);
		// O leitor de teclado termina com Enter: chega aqui no ACTION_DOWN e outra vez no ACTION_UP,
		// só o primeiro devolve o código.
		txtCodigo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
					Devolve();
				return true;
			}
		});

		butOK = (Button) findViewById(R.id.Scanner_butOK);
		butOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Devolve();
			}
		});
	}

	private void Devolve() {
		String codigo = txtCodigo.getText().toString();
		if (codigo.trim().length() == 0) {
			VibraSounds.Play_Fail(this);
			txtCodigo.requestFocus();
			return;
		}
		Intent data = new Intent();
		data.putExtra("barcode", codigo);
		setResult(RESULT_OK, data);
		finish();
	}
}
