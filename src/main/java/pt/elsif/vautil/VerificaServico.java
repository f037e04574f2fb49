package pt.elsif.vautil;

import android.app.Activity;
import android.content.Context;

/**
 * Verifica se o serviço da empresa responde: chama o teste do ServiceConnect (SOAP Teste, em
 * segundo plano) e avisa o listener com o resultado.
 */
public class VerificaServico {

	private Context m_ctx;
	private VerificaServico thisInstance;
	private onVerifiedListener onVerified = null;

	public interface onVerifiedListener {
		void onVerified(boolean sucesso);
	}

	public VerificaServico(Context ctx) {
		m_ctx = ctx;
		thisInstance = this;
	}

	public void setOnVerifiedListener(onVerifiedListener listener) {
		onVerified = listener;
	}

	public void Verifica() {
		ServiceConnect conn = new ServiceConnect((Activity) m_ctx, m_ctx, MainMod.WS_VAUtilService_ServerAddress);
		conn.setOnConnectSrvListener(new ServiceConnect.onConnectSrvListener() {

			@Override
			public void onConnectStatus(boolean status) {
				if (thisInstance.onVerified != null)
					thisInstance.onVerified.onVerified(status);
			}
		});
		conn.TestaServico();
	}
}
