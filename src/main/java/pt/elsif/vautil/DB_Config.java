package pt.elsif.vautil;

import android.content.Context;

/**
 * Base de dados das configurações: tabela Configura, um registo por empresa/servidor, com um
 * único registo Activo=1. A tabela é criada na primeira abertura.
 */
public class DB_Config extends DB_Empresa {

	public DB_Config(Context ctx, String nomeFicheiro) {
		super(ctx, nomeFicheiro);
	}

	/** Chave vazia (ver DB_Empresa): este ficheiro é criado no dispositivo. */
	@Override
	public void open() {
		super.open();
		Database().execSQL("Create Table If Not Exists Configura ("
				+ "NumRegisto INTEGER PRIMARY KEY, "
				+ "NomeEmpresa TEXT DEFAULT '', "
				+ "ServerAddress TEXT DEFAULT '', "
				+ "SQLServer TEXT NOT NULL, "
				+ "SQLLogin TEXT DEFAULT '', "
				+ "SQLPassword TEXT DEFAULT '', "
				+ "SQLDatabase TEXT NOT NULL, "
				+ "SQLServerLic TEXT DEFAULT '', "
				+ "SQLLoginLic TEXT DEFAULT '', "
				+ "SQLPasswordLic TEXT DEFAULT '', "
				+ "FileName TEXT DEFAULT '', "
				+ "Activo INTEGER DEFAULT 0, "
				+ "LastActivo INTEGER DEFAULT 0, "
				+ "LastUserSelected TEXT DEFAULT '', "
				+ "LastVersion TEXT DEFAULT '', "
				+ "VibraAlertas INTEGER DEFAULT 0, "
				+ "TocaAlertas INTEGER DEFAULT 0, "
				+ "UsaConsultas INTEGER DEFAULT 0, "
				+ "UsaTransferencias INTEGER DEFAULT 0, "
				+ "UsaInventario INTEGER DEFAULT 0, "
				+ "UsaFFornecedores INTEGER DEFAULT 0, "
				+ "UsaFClientes INTEGER DEFAULT 0, "
				+ "UsaImpEtiquetas INTEGER DEFAULT 0, "
				+ "ImagensProdutos INTEGER DEFAULT 0, "
				+ "VerLancaRapidoVoltar INTEGER DEFAULT 0, "
				+ "PesqProTresNiveis INTEGER DEFAULT 0, "
				+ "UsaQuantCodBarras INTEGER DEFAULT 0, "
				+ "UNIQUE (SQLServer, SQLDatabase))");
	}
}
