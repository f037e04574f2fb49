package pt.elsif.vautil;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Estado do serviço da empresa e botão de actualização da aplicação. InitUpdateClient guarda os
 * dados da ligação e da aplicação e verifica em segundo plano (teste do ServiceConnect) se o
 * serviço responde; o botão avisa o ButUpdateClickedListener.
 */
public class UpdateClient extends LinearLayout {

	private UpdateClient thisInstance;
	private TextView m_txtEstado;
	private Button m_butUpdate;
	private ButUpdateClickedListener onButUpdateClicked = null;

	private Activity m_activity;
	private String m_serverAddress = "";
	private String m_sqlServer = "";
	private String m_sqlLogin = "";
	private String m_sqlPassword = "";
	private String m_sqlDatabase = "";
	private String m_appName = "";
	private String m_appPackage = "";
	private String m_appVersion = "";

	public interface ButUpdateClickedListener {
		void onButUpdate(Context ctx);
	}

	public UpdateClient(Context context, AttributeSet attrs) {
		super(context, attrs);
		thisInstance = this;
		setOrientation(LinearLayout.HORIZONTAL);

		m_txtEstado = new TextView(context);
		m_txtEstado.setText("Serviço por verificar");
		addView(m_txtEstado, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		m_butUpdate = new Button(context);
		m_butUpdate.setText("Actualizar");
		m_butUpdate.setEnabled(false);
		m_butUpdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (thisInstance.onButUpdateClicked != null)
					thisInstance.onButUpdateClicked.onButUpdate(getContext());
			}
		});
		addView(m_butUpdate, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setButUpdateClickedListener(ButUpdateClickedListener listener) {
		onButUpdateClicked = listener;
	}

	public void InitUpdateClient(Activity act, String serverAddress, String sqlServer, String sqlLogin,
			String sqlPassword, String sqlDatabase, String appName, String appPackage, String appVersion) {
		m_activity = act;
		m_serverAddress = serverAddress;
		m_sqlServer = sqlServer;
		m_sqlLogin = sqlLogin;
		m_sqlPassword = sqlPassword;
		m_sqlDatabase = sqlDatabase;
		m_appName = appName;
		m_appPackage = appPackage;
		m_appVersion = appVersion;

		m_txtEstado.setText("Verificando serviço...");
		m_butUpdate.setEnabled(false);

		ServiceConnect conn = new ServiceConnect(m_activity, m_activity, m_serverAddress);
		conn.setOnConnectSrvListener(new ServiceConnect.onConnectSrvListener() {

			@Override
			public void onConnectStatus(boolean status) {
				if (status)
					m_txtEstado.setText("Serviço disponível");
				else
					m_txtEstado.setText("Serviço indisponível");
				m_butUpdate.setEnabled(status);
			}
		});
		conn.TestaServico();
	}

	public void BeginUpdate() {
		// Fica para a issue "User and seller choice, the password check, and the service status /
		// update control": obter do serviço o ficheiro da aplicação e entregá-lo ao instalador.
	}
}
