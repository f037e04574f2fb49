package pt.elsif.vautil;

import android.content.Context;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Descodificação da password guardada em UtilConfGeral.Password. Codificação: Base64 do texto
 * em UTF-8.
 */
public class CEncripta {

	private Context m_ctx;

	public CEncripta(Context ctx) {
		m_ctx = ctx;
	}

	/**
	 * Devolve o texto original, ou "" quando o valor está vazio ou não é Base64 de texto UTF-8
	 * (Dlg_ValidaPassword nunca aceita um resultado vazio).
	 */
	public String Desencripta(String valor) {
		if (valor == null || valor.trim().length() == 0)
			return "";
		try {
			byte[] bytes = Base64.decode(valor.trim(), Base64.DEFAULT);
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
		} catch (Exception e) {
			return "";
		}
	}
}
