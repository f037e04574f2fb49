/*
 * Part of the IAndroidImport stand-in (see Servidor): the company's data in SQLite
 * (<data dir>/servidor.db, seeded from dados.sql on the first start) and the SQLite files the
 * service builds from it, kept in <data dir>/ficheiros until KillFile; the app's uploads are kept in
 * <data dir>/recebidos.
 */
package stub.servidor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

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
		// The driver straight from this class loader: under Robolectric each sandbox loads its own copy,
		// and DriverManager turns down the copy another sandbox registered
		m_con = new org.sqlite.JDBC().connect("jdbc:sqlite:" + db.getPath(), new Properties());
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

	/** The staging TransferenciasLocalizacao columns kept in TransferenciasRecebidas. */
	private static final String COLS_TRANSF = "TipoOpcao, Produto, IvaTabVenda, IvaTabCompra, LocalizacaoOri,"
			+ " LocalizacaoDest, Observacoes, Vendedor, Ref0, Ref1, RefDtValidade, Quantidade, DataSys, Utilizador, Identifica";

	/**
	 * VAUtil_Transferencias: keeps the staging database the app sent (base64) in <data dir>/recebidos and
	 * takes its TransferenciasLocalizacao lines pair by pair (origin, destination): a pair whose every line
	 * the origin holds has its quantities moved in ProdutosInventario and its lines kept in
	 * TransferenciasRecebidas; a pair with a line the origin can't give changes nothing. Returns "0" when
	 * every pair was taken, else "exp_" followed by "<#@#>" + origin + destination + message per refused pair.
	 */
	String recebeTransferencias(String data, String utilizador, String nome, String base64) throws IOException, SQLException {
		File pasta = new File(m_pasta, "recebidos");
		pasta.mkdirs();
		File f = new File(pasta, new File(nome).getName());
		Files.write(f.toPath(), Base64.getDecoder().decode(base64));

		StringBuilder recusas = new StringBuilder();
		anexa(f);
		try {
			List<String[]> pares = new ArrayList<String[]>();
			try (Statement st = m_con.createStatement();
					ResultSet rs = st.executeQuery("Select Distinct LocalizacaoOri, LocalizacaoDest from exp.TransferenciasLocalizacao Order by 1, 2")) {
				while (rs.next())
					pares.add(new String[] { rs.getString(1), rs.getString(2) });
			}
			m_con.setAutoCommit(false);
			try {
				for (String[] par : pares) {
					Savepoint sp = m_con.setSavepoint();
					String erro = movePar(par[0], par[1]);
					if (erro == null) {
						altera("Insert Into TransferenciasRecebidas (DataEnvio, UtilizadorEnvio, Ficheiro, " + COLS_TRANSF + ") Select ?, ?, ?, "
								+ COLS_TRANSF + " from exp.TransferenciasLocalizacao Where LocalizacaoOri=? and LocalizacaoDest=?",
								data, utilizador, f.getName(), par[0], par[1]);
					} else {
						m_con.rollback(sp);
						recusas.append("<#@#>").append(par[0]).append(par[1]).append(erro);
					}
				}
				m_con.commit();
			} catch (SQLException e) {
				m_con.rollback();
				throw e;
			} finally {
				m_con.setAutoCommit(true);
			}
		} finally {
			desanexa();
		}
		return recusas.length() == 0 ? "0" : "exp_" + recusas;
	}

	/** Moves the pair's lines from origin to destination; the message of the first line the origin can't give, else null. */
	private String movePar(String ori, String dest) throws SQLException {
		try (PreparedStatement ps = prepara("Select Produto, Ref0, Ref1, RefDtValidade, Quantidade from exp.TransferenciasLocalizacao"
				+ " Where LocalizacaoOri=? and LocalizacaoDest=?", ori, dest);
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				String produto = rs.getString(1), ref0 = rs.getString(2), ref1 = rs.getString(3), dtval = rs.getString(4);
				double quant = rs.getDouble(5);
				long numreg = 0;
				double existencia = 0;
				try (PreparedStatement po = prepara("Select NumRegisto, Existencia from ProdutosInventario"
						+ " Where Codigo=? and Localizacao=? and Ref0=? and Ref1=? and RefDtValidade=?", produto, ori, ref0, ref1, dtval);
						ResultSet ro = po.executeQuery()) {
					if (ro.next()) {
						numreg = ro.getLong(1);
						existencia = ro.getDouble(2);
					}
				}
				if (numreg == 0 || existencia < quant)
					return "Produto " + produto + ": a localização " + ori + " só tem " + numero(existencia) + " (pedido " + numero(quant) + ").";
				altera("Update ProdutosInventario Set Existencia=Existencia-? Where NumRegisto=?", quant, numreg);
				if (altera("Update ProdutosInventario Set Existencia=Existencia+?"
						+ " Where Codigo=? and Localizacao=? and Ref0=? and Ref1=? and RefDtValidade=?", quant, produto, dest, ref0, ref1, dtval) == 0)
					altera("Insert Into ProdutosInventario (Codigo, CodigoBarras, Descricao, TipoProduto, IvaTabVenda, IvaTabCompra, Grupo,"
							+ " Familia, SubFamilia, Localizacao, Ref0, Ref1, RefDtValidade, Existencia, CtrlExist, OutUnidades, OutUniCod, Identifica)"
							+ " Select Codigo, CodigoBarras, Descricao, TipoProduto, IvaTabVenda, IvaTabCompra, Grupo, Familia, SubFamilia, ?, Ref0,"
							+ " Ref1, RefDtValidade, ?, CtrlExist, OutUnidades, OutUniCod, ? from ProdutosInventario Where NumRegisto=?",
							dest, quant, "{" + UUID.randomUUID().toString().toUpperCase() + "}", numreg);
			}
		}
		return null;
	}

	private static String numero(double d) {
		return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
	}

	private PreparedStatement prepara(String sql, Object... args) throws SQLException {
		PreparedStatement ps = m_con.prepareStatement(sql);
		for (int i = 0; i < args.length; i++)
			ps.setObject(i + 1, args[i]);
		return ps;
	}

	private int altera(String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = prepara(sql, args)) {
			return ps.executeUpdate();
		}
	}

	/** The staging DocFor columns kept in DocForRecebidos. */
	private static final String COLS_DOCFOR = "Utilizador, Vendedor, Fornecedor, Tipo, Localizacao, Produto, Descricao,"
			+ " DescricaoAgeMar, Quantidade, Ref0C, Ref0D, Ref1C, Ref1D, RefDtValidade, Identifica, SAFT_SerialNumber, Preco, PrecoAlterado";

	/**
	 * VAUtil_RecolhasDocFor: keeps the staging database the app sent (base64) in <data dir>/recebidos and
	 * stores its DocFor lines in DocForRecebidos, dated data. Returns "0".
	 */
	String recebeDocFor(String data, String nome, String base64) throws IOException, SQLException {
		File pasta = new File(m_pasta, "recebidos");
		pasta.mkdirs();
		File f = new File(pasta, new File(nome).getName());
		Files.write(f.toPath(), Base64.getDecoder().decode(base64));
		anexa(f);
		try (PreparedStatement ps = m_con.prepareStatement("Insert Into DocForRecebidos (DataEnvio, Ficheiro, " + COLS_DOCFOR
				+ ") Select ?, ?, " + COLS_DOCFOR + " from exp.DocFor")) {
			ps.setString(1, data);
			ps.setString(2, f.getName());
			ps.executeUpdate();
		} finally {
			desanexa();
		}
		return "0";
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
