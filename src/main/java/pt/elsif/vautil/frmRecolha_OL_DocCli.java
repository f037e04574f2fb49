/*
 * Collects the two header values of an online client document and starts line entry once both are
 * set. The movement type comes from the local TabTipoMov table, module FC. The client is chosen
 * through the online search and kept in m_cliente, which only onActivityResult fills. The type is
 * read from the selector when Lançar is pressed, and both values are checked before
 * frmRecolha_OL_DocCli_Ins is started.
 */
package pt.elsif.vautil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Recolha Online de Documentos de Clientes: o tipo de movimento e o cliente (pesquisado no servidor,
 * frmPesquisa_OL "Clientes") do documento; Lançar abre o lançamento de linhas novas
 * (frmRecolha_OL_DocCli_Ins, modo "N"), cada uma gravada logo no servidor. O utilizador fica
 * bloqueado no serviço enquanto este ecrã está aberto (o WMenu desbloqueia-o à saída).
 */
public class frmRecolha_OL_DocCli extends Activity {

	private Context m_ctx;
	private Utilizador m_utilizador;
	private String m_vendedor;
	/**
	 * Stays null until a search returns a client; Lançar will not continue while it is null.
	 */
	private RegistoTabela_OL m_cliente = null;

	private Esel m_eselTipoMov;
	private Button butCliente;

	public static Intent GetBaseIntent(Context ctx, Utilizador utilizador, String vendedor) {
		Intent it = new Intent(ctx, frmRecolha_OL_DocCli.class);
		it.putExtra("Utilizador", utilizador);
		it.putExtra("Vendedor", vendedor);
		return it;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_ctx = this;
		m_utilizador = (Utilizador) getIntent().getSerializableExtra("Utilizador");
		m_vendedor = getIntent().getStringExtra("Vendedor");

		setContentView(R.layout.frmrecolha_ol_doccli);
		setTitle("Recolha Online de Doc. Clientes");

		m_eselTipoMov = (Esel) findViewById(R.id.frmRecolha_OL_DocCli_eselTipoMov);
		// Loaded with Carrega and no code to select, so no type is chosen when the screen opens.
		new CarregaEsel(m_ctx, m_eselTipoMov, "Select Codigo,Descricao from TabTipoMov Where Modulo='FC' Order by Descricao ",
				"Codigo", "Descricao", "[]", "eselTipoMov", R.layout.eselcustomitem_15).Carrega();

		butCliente = (Button) findViewById(R.id.frmRecolha_OL_DocCli_butCliente);
		butCliente.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(frmPesquisa_OL.GetBaseIntent(m_ctx, "Clientes"), MainMod.FRMPESQUISA_OL);
			}
		});

		Button butLancar = (Button) findViewById(R.id.frmRecolha_OL_DocCli_butLancar);
		butLancar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String tipo = m_eselTipoMov.GetChave();
				// An empty key from the selector means no type has been picked.
				if (tipo.length() == 0) {
					VibraSounds.Play_Fail(m_ctx);
					new Alert(m_ctx).ShowInfoAlert("Atenção!", "Tem que indicar o Tipo de Movimento!", "OK");
					return;
				}
				if (m_cliente == null) {
					VibraSounds.Play_Fail(m_ctx);
					new Alert(m_ctx).ShowInfoAlert("Atenção!", "Tem que indicar o Cliente!", "OK");
					return;
				}
				// Started without a result and with a null record, as mode "N" needs; this screen
				// keeps its type and client for the next launch.
				startActivity(frmRecolha_OL_DocCli_Ins.GetBaseIntent(m_ctx, "N", null, m_utilizador, m_vendedor, tipo, m_cliente));
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled search leaves the previous client and the button text as they were.
		if (requestCode == MainMod.FRMPESQUISA_OL && resultCode == RESULT_OK && data != null) {
			m_cliente = (RegistoTabela_OL) data.getSerializableExtra("RegistoSel");
			butCliente.setText(m_cliente.Codigo + " - " + m_cliente.Descricao);
		}
	}
}
