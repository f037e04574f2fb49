package pt.elsif.vautil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Recolhas de Inventário: a localização (das importadas) e a contagem com o scanner
 * (frmRecolhaInventarioScanner) ou na grelha de produtos (frmLancaProdutos, opção 3). Rever mostra o
 * que está contado e por enviar na localização (frmBrowseLancamentos); Enviar manda as contagens por
 * enviar de todas as localizações (EnvioRecolhaInventario), com a data de hoje, o utilizador e o
 * vendedor.
 */
public class frmRecolhaInventario extends Activity {

	// Código do pedido ao frmRecolhaInventarioScanner, só comparado aqui
	private static final int FRMRECOLHAINVENTARIOSCANNER = 1;

	private Context m_ctx;
	private Utilizador m_utilizador;
	private String m_vendedor;
	private Esel m_eselLocalizacao;

	public static Intent GetBaseIntent(Context ctx, Utilizador utilizador, String vendedor) {
		Intent it = new Intent(ctx, frmRecolhaInventario.class);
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

		setContentView(R.layout.frmrecolhainventario);
		setTitle("Recolhas de Inventário");

		// As localizações importadas: as que têm registos de inventário
		m_eselLocalizacao = (Esel) findViewById(R.id.frmrecolhainventario_eselLocalizacao);
		CarregaEsel cesel = new CarregaEsel(m_ctx, m_eselLocalizacao,
				"Select Codigo,Descricao from ProdutosInventarioTabelas Where Tabela='Localizacao' and Codigo in (Select Distinct Localizacao from ProdutosInventario) Order by Codigo",
				"Codigo", "Descricao", "[]", "eselLocalizacao", R.layout.eselcustomitem_15);
		cesel.Load_e_Seleciona(m_utilizador.LocalizacaoOrigem);

		findViewById(R.id.frmrecolhainventario_butScanner).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = frmRecolhaInventarioScanner.GetBaseIntent(m_ctx, m_utilizador, m_eselLocalizacao.GetChave());
				startActivityForResult(it, FRMRECOLHAINVENTARIOSCANNER);
			}
		});

		findViewById(R.id.frmrecolhainventario_butGrelha).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = frmLancaProdutos.GetBaseIntent(m_ctx, 3, m_eselLocalizacao.GetChave(), "", m_utilizador);
				startActivityForResult(it, MainMod.FRMLANCAPRODUTOS);
			}
		});

		findViewById(R.id.frmrecolhainventario_butRever).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Rever();
			}
		});

		findViewById(R.id.frmrecolhainventario_butEnviar).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Enviar();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Como nas transferências: de volta do scanner, a revisão do que se lançou
		if (requestCode == FRMRECOLHAINVENTARIOSCANNER && MainMod.EMP_VerLancaRapidoVoltar == 1 && MainMod.m_nregistos_browse.size() > 0) {
			startActivityForResult(frmBrowseLancamentos.GetBaseIntent(m_ctx, "ProdutosInventario", 0), MainMod.FRMBROWSELANCAMENTOS);
		}
	}

	/** Os registos contados e por enviar da localização (Inventariado=1), no frmBrowseLancamentos. */
	private void Rever() {
		MainMod.m_nregistos_browse.clear();
		DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		db.open();
		Cursor c = db.Database().rawQuery("Select NumRegisto from ProdutosInventario Where Inventariado=1 and Localizacao=? Order by NumRegisto",
				new String[] { m_eselLocalizacao.GetChave() });
		while (c.moveToNext())
			MainMod.m_nregistos_browse.add(new CLancEfect(c.getInt(0), "A"));
		c.close();
		db.close();

		if (MainMod.m_nregistos_browse.size() == 0) {
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção!", "Não tem recolhas de inventário nesta localização!", "OK");
			return;
		}
		startActivityForResult(frmBrowseLancamentos.GetBaseIntent(m_ctx, "ProdutosInventario", 0), MainMod.FRMBROWSELANCAMENTOS);
	}

	/** Envia as contagens das localizações que as têm por enviar. */
	private void Enviar() {
		ArrayList<String> localizacoes = new ArrayList<String>();
		DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		db.open();
		Cursor c = db.Database().rawQuery("Select Distinct Localizacao from ProdutosInventario Where Inventariado=1 Order by Localizacao", null);
		while (c.moveToNext())
			localizacoes.add(c.getString(0));
		c.close();
		db.close();

		if (localizacoes.size() == 0) {
			VibraSounds.Play_Fail(m_ctx);
			new Alert(m_ctx).ShowInfoAlert("Atenção!", "Não tem recolhas de inventário para enviar!", "OK");
			return;
		}

		EnvioRecolhaInventario envio = new EnvioRecolhaInventario(m_ctx, Funcoes.getCurrentDateAMD(), m_utilizador.Utilizador, m_vendedor,
				localizacoes);
		envio.setOnFinishedListener(new EnvioRecolhaInventario.onFinishedListener() {
			public void onFinished(boolean success, String retorno) {
				if (!success) {
					VibraSounds.Play_Fail(m_ctx);
					new Alert(m_ctx).ShowInfoAlert("Atenção!", retorno, "OK");
					return;
				}
				String msg = "Recolhas de inventário enviadas com sucesso!";
				if (retorno.length() > 0)
					msg += "\n" + retorno;
				Toast.makeText(m_ctx, msg, Toast.LENGTH_LONG).show();
			}
		});
		envio.EnviaTransferencia();
	}
}
