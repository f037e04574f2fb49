/*
 * Builds non-cancellable dialogs with one or two buttons, shows them and returns them. Each
 * button's click handler comes from Clique, which fixes the button's number (1 or 2) together with
 * the dialog's title, message and button text. On a click the plain listener is called first and
 * then the tagged one, each only if set. The tagged listener always gets a null tag.
 */
package pt.elsif.vautil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Caixas de mensagem. ShowInfoAlert e Show2ButtonAlert mostram o diálogo e devolvem-no (chamar
 * show() sobre ele não faz mal). O botão escolhido chega aos listeners: 1 = primeiro botão
 * (positivo), 2 = segundo botão.
 */
public class Alert {

	private Context m_ctx;
	/**
	 * Always this. The anonymous click handler reads the listener fields through it when the click
	 * happens, so listeners set after the dialog is shown are still told.
	 */
	private Alert thisInstance;
	private RetAlertListener onRetAlert = null;
	private RetAlertListenerWithTag onRetAlertWithTag = null;

	public interface RetAlertListener {
		void RetAlert(Context ctx, int button, String title, String msg, String btnText);
	}

	public interface RetAlertListenerWithTag {
		void RetAlertWithTag(Context ctx, int button, String title, String msg, String btnText, Object tag);
	}

	public Alert(Context ctx) {
		m_ctx = ctx;
		thisInstance = this;
	}

	public void setOnRetAlertListener(RetAlertListener listener) {
		onRetAlert = listener;
	}

	public void setOnRetAlertListenerWithTag(RetAlertListenerWithTag listener) {
		onRetAlertWithTag = listener;
	}

	/** Mensagem com um botão. */
	public AlertDialog ShowInfoAlert(String title, String msg, String button) {
		AlertDialog.Builder builder = new AlertDialog.Builder(m_ctx);
		builder.setTitle(title);
		builder.setMessage(msg);
		// The back key cannot close the dialog, so the user can only close it with a button, and
		// that click reaches the listeners.
		builder.setCancelable(false);
		builder.setPositiveButton(button, Clique(1, title, msg, button));
		AlertDialog dlg = builder.create();
		dlg.show();
		return dlg;
	}

	/** Pergunta com dois botões: button1 devolve 1, button2 devolve 2. */
	public AlertDialog Show2ButtonAlert(String title, String msg, String button1, String button2) {
		AlertDialog.Builder builder = new AlertDialog.Builder(m_ctx);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setCancelable(false);
		builder.setPositiveButton(button1, Clique(1, title, msg, button1));
		// The negative button reports 2, whatever value Android passes as which.
		builder.setNegativeButton(button2, Clique(2, title, msg, button2));
		AlertDialog dlg = builder.create();
		dlg.show();
		return dlg;
	}

	/** Pergunta OK / Cancelar: OK devolve 1, Cancelar devolve 2. */
	public void ShowOkCancelAlert(String title, String msg) {
		// The returned dialog is dropped, so callers learn the answer only through the listeners.
		Show2ButtonAlert(title, msg, "OK", "Cancelar");
	}

	private DialogInterface.OnClickListener Clique(final int botao, final String title, final String msg,
			final String btnText) {
		return new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The which argument is ignored. botao was fixed when the button was built; for
				// example, Show2ButtonAlert's second button always reports 2.
				if (thisInstance.onRetAlert != null)
					thisInstance.onRetAlert.RetAlert(m_ctx, botao, title, msg, btnText);
				if (thisInstance.onRetAlertWithTag != null)
					thisInstance.onRetAlertWithTag.RetAlertWithTag(m_ctx, botao, title, msg, btnText, null);
			}
		};
	}
}
