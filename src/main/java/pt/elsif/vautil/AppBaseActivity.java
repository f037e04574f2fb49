package pt.elsif.vautil;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Base dos ecrãs que se fecham ao receber a difusão FECHA_ECRAS: o receptor regista-se com
 * registerBaseActivityReceiver (no onCreate) e sai com unRegisterBaseActivityReceiver (no onDestroy).
 */
public class AppBaseActivity extends Activity {

	public static final String FECHA_ECRAS = "pt.elsif.vautil.FECHA_ECRAS";

	private BroadcastReceiver m_receptor = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	public void registerBaseActivityReceiver() {
		IntentFilter filtro = new IntentFilter(FECHA_ECRAS);
		if (Build.VERSION.SDK_INT >= 33)
			registerReceiver(m_receptor, filtro, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(m_receptor, filtro);
	}

	public void unRegisterBaseActivityReceiver() {
		unregisterReceiver(m_receptor);
	}
}
