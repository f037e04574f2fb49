/*
 * Part of the IAndroidImport stand-in (see Servidor): the company's data in SQLite
 * (<data dir>/servidor.db, seeded from dados.sql on the first start) and the SQLite files the
 * service builds from it, kept in <data dir>/ficheiros until KillFile.
 */
package stub.servidor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

class Dados {

	/** Staging database (WUtilTempTransf.db), schema.md 4.3: the tables the app fills and sends back. */
	private static final String[] TEMP_TRANSF = {
		"CREATE TABLE exp.DocCli (Utilizador TEXT, Vendedor TEXT, Cliente TEXT, Tipo TEXT, Localizacao TEXT,"
				+ " Produto TEXT, Descricao TEXT, Quantidade REAL, Ref0C TEXT, Ref0D TEXT, Ref1C TEXT, Ref1D TEXT,"
				+ " RefDtValidade TEXT, Identifica TEXT, SAFT_SerialNumber TEXT)",
		"CREATE TABLE exp.DocFor (Utilizador TEXT, Vendedor TEXT, Fornecedor TEXT, Tipo TEXT, Localizacao TEXT,"
				+ " Produto TEXT, Descricao TEXT, DescricaoAgeMar TEXT, Quantidade REAL, Ref0C TEXT, Ref0D TEXT,"
				+ " Ref1C TEXT, Ref1D TEXT, RefDtValidade TEXT, Identifica TEXT, SAFT_SerialNumber TEXT,"
				+ " Preco REAL DEFAULT 0, PrecoAlterado INTEGER DEFAULT 0)",
		"CREATE TABLE exp.ProdutosInventario (Codigo TEXT, CodigoBarras TEXT, Descricao TEXT, IvaTabVenda TEXT,"
				+ " IvaTabCompra TEXT, Localizacao TEXT, Ref0 TEXT, Ref1 TEXT, RefDtValidade TEXT, Quantidade REAL,"
				+ " Existencia REAL, Inventariado INTEGER, Identifica TEXT, DataSys TEXT)",
		"CREATE TABLE exp.TransferenciasLocalizacao (TipoOpcao INTEGER, Produto TEXT, IvaTabVenda TEXT,"
				+ " IvaTabCompra TEXT, LocalizacaoOri TEXT, LocalizacaoDest TEXT, Observacoes TEXT, Vendedor TEXT,"
				+ " Ref0 TEXT, Ref1 TEXT, RefDtValidade TEXT, Quantidade REAL, DataSys TEXT, Utilizador TEXT,"
				+ " Identifica TEXT)"
	};

	private final File m_pasta;
	private final File m_ficheiros;
	private final Connection m_con;

	Dados(File pasta, File dadosSql) throws IOException, SQLException {
		m_pasta = pasta;
		m_ficheiros = new File(pasta, "ficheiros");
		m_ficheiros.mkdirs();
		File db = new File(pasta, "servidor.db");
		boolean novo = !db.exists();
		m_con = DriverManager.getConnection("jdbc:sqlite:" + db.getPath());
		if (novo) {
			try {
				semeia(dadosSql);
			} catch (IOException | SQLException e) {
				m_con.close();
				db.delete();
				throw e;
			}
		}
	}

	File getPasta() {
		return m_pasta;
	}

	void fecha() {
		try {
			m_con.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** Runs the seed file: statements end with ';' at the end of a line. */
	private void semeia(File dadosSql) throws IOException, SQLException {
		String sql = new String(Files.readAllBytes(dadosSql.toPath()), StandardCharsets.UTF_8);
		m_con.setAutoCommit(false);
		try (Statement st = m_con.createStatement()) {
			for (String s : sql.split(";[ \\t\\r]*\\n")) {
				if (!s.replaceAll("(?m)^\\s*--.*$", "").isBlank())
					st.executeUpdate(s);
			}
			m_con.commit();
		} finally {
			m_con.setAutoCommit(true);
		}
	}

	/** A built file by the name the app was given (no folders). */
	File ficheiro(String nome) {
		return new File(m_ficheiros, new File(nome).getName());
	}

	boolean existe(String nome) {
		return ficheiro(nome).isFile();
	}

	/** Base64 of the bytes [inicio, inicio+tamanho) of the file, cut at its end. */
	String parteFicheiro(String nome, long inicio, long tamanho) throws IOException {
		if (!existe(nome))
			return "exp_Ficheiro inexistente: " + nome;
		try (RandomAccessFile f = new RandomAccessFile(ficheiro(nome), "r")) {
			byte[] b = new byte[(int) Math.max(0, Math.min(tamanho, f.length() - inicio))];
			f.seek(inicio);
			f.readFully(b);
			return Base64.getEncoder().encodeToString(b);
		}
	}

	/** CheckPassword: the user (code or login) and the password kept encoded in UtilConfGeral. */
	boolean verificaPassword(String utilizador, String password) throws SQLException {
		try (PreparedStatement ps = m_con.prepareStatement("Select Password from UtilConfGeral Where Utilizador=? or Login=?")) {
			ps.setString(1, utilizador);
			ps.setString(2, utilizador);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					String guardada = new String(Base64.getDecoder().decode(rs.getString(1)), StandardCharsets.UTF_8);
					if (guardada.equals(password))
						return true;
				}
			}
		}
		return false;
	}

	/** VAUtil_OL_Localizacoes: base64 of a SQLite file holding Localizacoes(Codigo, Descricao). */
	String exportaLocalizacoes() throws IOException, SQLException {
		File f = File.createTempFile("Localizacoes", ".db", m_ficheiros);
		anexa(f);
		try (Statement st = m_con.createStatement()) {
			st.executeUpdate("CREATE TABLE exp.Localizacoes (Codigo TEXT PRIMARY KEY, Descricao TEXT DEFAULT '')");
			st.executeUpdate("Insert Into exp.Localizacoes (Codigo, Descricao) Select Codigo, Descricao from main.Localizacoes");
		} finally {
			desanexa();
		}
		byte[] b = Files.readAllBytes(f.toPath());
		f.delete();
		return Base64.getEncoder().encodeToString(b);
	}

	/**
	 * SQLToSQLite_VAUtil: the company database, with the stock rows of the locations in lista
	 * ("<@>COD;<@>COD2;"). Returns the file's name.
	 */
	String exportaEmpresa(String lista, boolean imagens, boolean etiquetas, boolean fornecedores, boolean clientes)
			throws IOException, SQLException {
		List<String> locs = new ArrayList<String>();
		for (String s : (lista == null ? "" : lista).split(";")) {
			s = s.replace("<@>", "").trim();
			if (s.length() > 0)
				locs.add(s);
		}
		StringBuilder marcas = new StringBuilder();
		for (int i = 0; i < locs.size(); i++)
			marcas.append(i == 0 ? "?" : ",?");

		File f = File.createTempFile("Empresa", ".db", m_ficheiros);
		anexa(f);
		try {
			String[] tabelas = { "ParamGeral", "UtilConfGeral", "ProdutosInventarioTabelas", "Produtos",
					"ProdutosCodigosBarras", "ProdutosInventario", "ProdutosImpostos", "TabTipoMov",
					"ConfiguraExportVendedores", "Localizacoes", "Clientes", "Fornecedores", "Etiq", "EtiqProdutos",
					"DocCli", "DocFor", "TransferenciasLocalizacao" };
			for (String t : tabelas)
				criaComo(t);
			for (String t : new String[] { "ParamGeral", "UtilConfGeral", "ProdutosInventarioTabelas", "Produtos",
					"ProdutosCodigosBarras", "ProdutosImpostos", "TabTipoMov", "ConfiguraExportVendedores", "Localizacoes" })
				copia(t, "", List.of());
			if (locs.size() > 0)
				copia("ProdutosInventario", " Where Localizacao in (" + marcas + ")", locs);
			if (clientes)
				copia("Clientes", "", List.of());
			if (fornecedores)
				copia("Fornecedores", "", List.of());
			if (etiquetas) {
				copia("Etiq", "", List.of());
				copia("EtiqProdutos", "", List.of());
			}
			if (!imagens) {
				try (Statement st = m_con.createStatement()) {
					st.executeUpdate("Update exp.Produtos Set Foto=Null");
				}
			}
		} finally {
			desanexa();
		}
		return f.getName();
	}

	/** SQLToSQLite_VAUtilTempTransf: the empty staging database. Returns the file's name. */
	String exportaTempTransf() throws IOException, SQLException {
		File f = File.createTempFile("WUtilTempTransf", ".db", m_ficheiros);
		anexa(f);
		try (Statement st = m_con.createStatement()) {
			for (String s : TEMP_TRANSF)
				st.executeUpdate(s);
		} finally {
			desanexa();
		}
		return f.getName();
	}

	private void anexa(File f) throws SQLException {
		try (PreparedStatement ps = m_con.prepareStatement("ATTACH DATABASE ? AS exp")) {
			ps.setString(1, f.getPath());
			ps.execute();
		}
	}

	private void desanexa() throws SQLException {
		try (Statement st = m_con.createStatement()) {
			st.execute("DETACH DATABASE exp");
		}
	}

	/** Creates the table (and its indexes) in the attached file as it is in the server's database. */
	private void criaComo(String tabela) throws SQLException {
		List<String> sqls = new ArrayList<String>();
		try (PreparedStatement ps = m_con.prepareStatement(
				"Select sql from main.sqlite_master Where tbl_name=? and sql is not null Order by type='index'")) {
			ps.setString(1, tabela);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					sqls.add(rs.getString(1).replaceFirst("(?i)^CREATE\\s+(UNIQUE\\s+)?(TABLE|INDEX)\\s+", "CREATE $1$2 exp."));
			}
		}
		try (Statement st = m_con.createStatement()) {
			for (String s : sqls)
				st.executeUpdate(s);
		}
	}

	private void copia(String tabela, String onde, List<String> args) throws SQLException {
		try (PreparedStatement ps = m_con.prepareStatement("Insert Into exp." + tabela + " Select * from main." + tabela + onde)) {
			for (int i = 0; i < args.size(); i++)
				ps.setString(i + 1, args.get(i));
			ps.executeUpdate();
		}
	}
}
