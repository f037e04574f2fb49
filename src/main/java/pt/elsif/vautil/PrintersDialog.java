/*
 * Shows a single-choice list of the paired Bluetooth devices, each as its name and address, with
 * the currently saved printer checked. Tapping a row sends that address to the listener and closes
 * the dialog. Cancelling sends back the address the dialog was opened with. A device without
 * Bluetooth, or with nothing paired, gets a plain message instead of the list.
 */
package pt.elsif.vautil;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lista os dispositivos Bluetooth emparelhados (as impressoras) e devolve ao listener o endereço
 * escolhido (updated=true). Se o diálogo for cancelado o listener recebe updated=false e o
 * endereço que já estava.
 */
public class PrintersDialog extends Dialog {

	public interface OnPrintersDialogResultListener {
		void OnPrintersDialog(Boolean updated, String blueaddr);
	}

	private OnPrintersDialogResultListener m_listener = null;
	private String m_blueaddr;
	/**
	 * Kept in the same order as the shown rows, so a clicked position indexes straight into this
	 * list.
	 */
	private ArrayList<String> m_enderecos = new ArrayList<String>();

	public PrintersDialog(Context ctx, String blueaddr) {
		super(ctx);
		m_blueaddr = blueaddr;

		ArrayList<String> nomes = new ArrayList<String>();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			for (BluetoothDevice dev : adapter.getBondedDevices()) {
				String nome = dev.getName();
				// A device whose name is unavailable still gets a row, which shows only its
				// address.
				nomes.add((nome == null ? "" : nome) + "\n" + dev.getAddress());
				m_enderecos.add(dev.getAddress());
			}
		}

		if (m_enderecos.size() == 0) {
			TextView txt = new TextView(ctx);
			txt.setPadding(30, 30, 30, 30);
			txt.setText("Não existem dispositivos Bluetooth emparelhados.");
			setContentView(txt);
		} else {
			ListView lvw = new ListView(ctx);
			lvw.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			lvw.setAdapter(new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_single_choice, nomes));
			// O dispositivo do endereço actual aparece marcado
			if (m_enderecos.indexOf(m_blueaddr) >= 0)
				lvw.setItemChecked(m_enderecos.indexOf(m_blueaddr), true);
			lvw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (m_listener != null)
						m_listener.OnPrintersDialog(true, m_enderecos.get(position));
					// dismiss does not fire the cancel listener, so a tap yields exactly one
					// callback, with updated set to true.
					dismiss();
				}
			});
			setContentView(lvw);
		}

		// With no paired devices, cancelling the dialog is the only way the listener hears back.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (m_listener != null)
					m_listener.OnPrintersDialog(false, m_blueaddr);
			}
		});
	}

	public void setOnPrintersDialogResultListener(OnPrintersDialogResultListener listener) {
		m_listener = listener;
	}
}
