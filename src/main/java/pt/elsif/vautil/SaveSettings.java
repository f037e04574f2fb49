/*
 * A thin static wrapper over the app's default SharedPreferences: each call fetches them and reads
 * or writes one key.
 */
package pt.elsif.vautil;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Definições guardadas nas preferências da aplicação (ModeloImp, BluAddr, PapelCont,
 * DocFor_AltPreco, ...). São as mesmas preferências que Funcoes.GetSettings_* / SaveSetting_* usam.
 */
public class SaveSettings {

	private static SharedPreferences Prefs(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	public static int getIntSetting(Context ctx, String chave, int omissao) {
		return Prefs(ctx).getInt(chave, omissao);
	}

	/**
	 * Reading a key that was stored with another type throws ClassCastException. ModeloImp is
	 * parsed from text, so it must be saved with setStringSetting.
	 */
	public static String getStringSetting(Context ctx, String chave, String omissao) {
		return Prefs(ctx).getString(chave, omissao);
	}

	public static void setIntSetting(Context ctx, String chave, int valor) {
		// apply updates the in-memory values at once and writes to disk in the background, so a
		// following get already sees the new value.
		Prefs(ctx).edit().putInt(chave, valor).apply();
	}

	public static void setStringSetting(Context ctx, String chave, String valor) {
		Prefs(ctx).edit().putString(chave, valor).apply();
	}
}
