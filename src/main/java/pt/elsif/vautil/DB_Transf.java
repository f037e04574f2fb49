package pt.elsif.vautil;

import android.content.Context;

/**
 * Bases de dados de transferência: ficheiros que vêm do servidor (temporário de envio, online,
 * pesquisas) e que são enviados de volta tal como estão; abrem-se com a chave vazia (ver DB_Empresa).
 */
public class DB_Transf extends DB_Empresa {

	public DB_Transf(Context ctx, String nomeFicheiro) {
		super(ctx, nomeFicheiro);
	}
}
