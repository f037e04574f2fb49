package pt.elsif.vautil;

import java.util.HashMap;

/**
 * Lê o texto de um código QR de configuração e devolve os valores que o frmConfig preenche.
 *
 * Formato do texto: campos separados por ";". O primeiro campo é a chave dada ao construtor
 * (ex. "Verba"); os restantes são NOME=valor (o valor vai até ao fim do campo e pode conter "=",
 * mas não ";"). Exemplo:
 *
 *   Verba;WS_Address=127.0.0.1;WS_Port=8080;WS_SQLServer=SERVIDOR\SQL;WS_SQLLogin=sa;WS_SQLPassword=segredo;WS_SQLDB=Empresa0001
 *
 * Nomes lidos pelo frmConfig: WS_Address, WS_Port, WS_SQLServer, WS_SQLLogin, WS_SQLPassword, WS_SQLDB.
 * Um só campo por linha também serve (um leitor de câmara pode devolver quebras de linha), mas um
 * leitor de teclado envia o Enter no fim, por isso o ";" é o separador a usar.
 * Se o primeiro campo não for a chave, o texto não é uma configuração e nenhum valor fica lido;
 * getValue de um nome que não veio no texto lança IllegalArgumentException.
 */
public class QRCodeConfig {

	private String m_chave;
	private HashMap<String, String> m_valores = new HashMap<String, String>();

	public QRCodeConfig(String chave) {
		m_chave = chave;
	}

	public void Init(String texto) {
		m_valores.clear();
		String[] campos = texto.trim().split("[;\r\n]+");
		if (!campos[0].trim().equals(m_chave))
			return;

		for (int i = 1; i < campos.length; i++) {
			int pos = campos[i].indexOf('=');
			if (pos > 0)
				m_valores.put(campos[i].substring(0, pos).trim(), campos[i].substring(pos + 1));
		}
	}

	public String getValue(String nome) {
		if (!m_valores.containsKey(nome))
			throw new IllegalArgumentException("O código QR não tem o valor " + nome);
		return m_valores.get(nome);
	}
}
