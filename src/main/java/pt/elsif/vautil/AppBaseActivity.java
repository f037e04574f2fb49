// Placeholder: the issue "Online customer documents" will complete this class.
package pt.elsif.vautil;

import android.app.Activity;

public class AppBaseActivity extends Activity {
	public void registerBaseActivityReceiver() {
	}

	public void unRegisterBaseActivityReceiver() {
	}
}
