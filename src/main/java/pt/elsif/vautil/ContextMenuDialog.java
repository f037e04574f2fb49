package pt.elsif.vautil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.view.MenuItem;

import java.util.ArrayList;

/**
 * Mostra num diálogo as opções de um ContextMenu construído pela actividade e devolve ao
 * listener o MenuItem escolhido.
 */
public class ContextMenuDialog {

	private Context m_ctx;
	private String m_titulo;
	private ContextMenuDialog thisInstance;
	private onMenuSel onMenuListener = null;

	public interface onMenuSel {
		void onMenu(MenuItem item);
	}

	public ContextMenuDialog(Context ctx, String titulo) {
		m_ctx = ctx;
		m_titulo = titulo;
		thisInstance = this;
	}

	public void setonMenuListener(onMenuSel listener) {
		onMenuListener = listener;
	}

	public void PrepareDialog(ContextMenu menu) {
		final ArrayList<MenuItem> itens = new ArrayList<MenuItem>();
		String[] textos = new String[menu.size()];
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			itens.add(item);
			textos[i] = item.getTitle().toString();
		}
		// As opções passam a ser mostradas só neste diálogo: o menu vazio já não é mostrado pelo
		// Android.
		menu.clear();

		AlertDialog.Builder builder = new AlertDialog.Builder(m_ctx);
		builder.setTitle(m_titulo);
		builder.setItems(textos, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (thisInstance.onMenuListener != null)
					thisInstance.onMenuListener.onMenu(itens.get(which));
			}
		});
		builder.show();
	}
}
