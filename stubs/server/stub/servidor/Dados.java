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
import java.util.Map;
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
					"ConfiguraExportVendedores", "Localizacoes", "Clientes", "ClientesProdutos", "Fornecedores", "Etiq", "EtiqProdutos",
					"DocCli", "DocFor", "TransferenciasLocalizacao" };
			for (String t : tabelas)
				criaComo(t);
			for (String t : new String[] { "ParamGeral", "UtilConfGeral", "ProdutosInventarioTabelas", "Produtos",
					"ProdutosCodigosBarras", "ProdutosImpostos", "TabTipoMov", "ConfiguraExportVendedores", "Localizacoes" })
				copia(t, "", List.of());
			if (locs.size() > 0)
				copia("ProdutosInventario", " Where Localizacao in (" + marcas + ")", locs);
			if (clientes) {
				copia("Clientes", "", List.of());
				copia("ClientesProdutos", "", List.of());
			}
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
		return recebeLinhas("DocFor", COLS_DOCFOR, data, nome, base64);
	}

	/** The staging DocCli columns kept in DocCliRecebidos. */
	private static final String COLS_DOCCLI = "Utilizador, Vendedor, Cliente, Tipo, Localizacao, Produto, Descricao,"
			+ " Quantidade, Ref0C, Ref0D, Ref1C, Ref1D, RefDtValidade, Identifica, SAFT_SerialNumber";

	/** VAUtil_RecolhasDocCli: as recebeDocFor, its DocCli lines into DocCliRecebidos. Returns "0". */
	String recebeDocCli(String data, String nome, String base64) throws IOException, SQLException {
		return recebeLinhas("DocCli", COLS_DOCCLI, data, nome, base64);
	}

	/** Keeps the upload in <data dir>/recebidos and copies the columns of its table into <table>Recebidos. */
	private String recebeLinhas(String tabela, String colunas, String data, String nome, String base64) throws IOException, SQLException {
		File pasta = new File(m_pasta, "recebidos");
		pasta.mkdirs();
		File f = new File(pasta, new File(nome).getName());
		Files.write(f.toPath(), Base64.getDecoder().decode(base64));
		anexa(f);
		try (PreparedStatement ps = m_con.prepareStatement("Insert Into " + tabela + "Recebidos (DataEnvio, Ficheiro, " + colunas
				+ ") Select ?, ?, " + colunas + " from exp." + tabela)) {
			ps.setString(1, data);
			ps.setString(2, f.getName());
			ps.executeUpdate();
		} finally {
			desanexa();
		}
		return "0";
	}

	/**
	 * VAUtil_RecolhasInventario: keeps the staging database the app sent (base64) in <data dir>/recebidos and
	 * takes the counted Quantidade of each of its ProdutosInventario rows as the stock (Existencia) of that
	 * product and lot at that location, adding the lots it does not have. Returns "0".
	 */
	String recebeInventario(String nome, String base64) throws IOException, SQLException {
		File pasta = new File(m_pasta, "recebidos");
		pasta.mkdirs();
		File f = new File(pasta, new File(nome).getName());
		Files.write(f.toPath(), Base64.getDecoder().decode(base64));
		String chave = " Where c.Codigo=ProdutosInventario.Codigo and c.Localizacao=ProdutosInventario.Localizacao"
				+ " and c.Ref0=ProdutosInventario.Ref0 and c.Ref1=ProdutosInventario.Ref1 and c.RefDtValidade=ProdutosInventario.RefDtValidade";
		anexa(f);
		try {
			m_con.setAutoCommit(false);
			try {
				altera("Update ProdutosInventario Set Existencia=(Select c.Quantidade From exp.ProdutosInventario c" + chave + ")"
						+ " Where Exists (Select 1 From exp.ProdutosInventario c" + chave + ")");
				altera("Insert Into ProdutosInventario (Codigo, CodigoBarras, Descricao, IvaTabVenda, IvaTabCompra, Localizacao, Ref0, Ref1,"
						+ " RefDtValidade, Existencia, Identifica) Select Codigo, CodigoBarras, Descricao, IvaTabVenda, IvaTabCompra, Localizacao,"
						+ " Ref0, Ref1, RefDtValidade, Quantidade, Identifica From exp.ProdutosInventario c"
						+ " Where Not Exists (Select 1 From ProdutosInventario" + chave + ")");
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
		return "0";
	}

	/** VAUtil_OL_LockUser: "0" when the user was free and is now locked, else "exp_" and why. */
	String bloqueiaUtilizador(String utilizador) throws SQLException {
		if (altera("Insert Or Ignore Into UtilizadoresOnline (Utilizador) Values (?)", utilizador) == 0)
			return "exp_O utilizador " + utilizador + " já está em uso noutro equipamento!";
		return "0";
	}

	/** VAUtil_OL_UnlockUser: frees the user and closes its open documents. Returns "0". */
	String desbloqueiaUtilizador(String utilizador) throws SQLException {
		altera("Delete From UtilizadoresOnline Where Utilizador=?", utilizador);
		altera("Update DocCliOnline Set Aberto=0 Where Utilizador=? and Aberto=1", utilizador);
		return "0";
	}

	/** VAUtil_OL_RecolhaDocCli_Ins_0: base64 of a SQLite file with the line settings (ParamGeral) and TabTipoMov. */
	String exportaOnlineInit() throws IOException, SQLException {
		File f = File.createTempFile("OnlineInit", ".db", m_ficheiros);
		anexa(f);
		try (Statement st = m_con.createStatement()) {
			st.executeUpdate("Create Table exp.ParamGeral As Select ZerarProduto, CasaDec, CasaDecPreco, CasaDecQuant, DescRef0, DescRef1,"
					+ " QuantDef, ParaQuant, ParaPreco, ParaDesc1, ParaDesc2, ParaDesc3, ParaObsLin from main.ParamGeral");
			criaComo("TabTipoMov");
			copia("TabTipoMov", "", List.of());
		} finally {
			desanexa();
		}
		return base64(f);
	}

	/**
	 * VAUtil_OL_RecolhaDocCli_Ins_1: base64 of a SQLite file with the product (its code, or a barcode of
	 * ProdutosCodigosBarras or ProdutosInventario) as the customer gets it, one Produto row per stock row
	 * (of the location asked, "" = all): prices at the level of the user (PVP when Precario is "P"), or of
	 * the customer (PrecoStock, when the user's PVP is "C"), else level 1; its discounts and limits;
	 * ProdutoComposicao 1 when it has components (ProdutosComposicao); no promotions or withholding tax
	 * (the stand-in keeps none). Beside it the product's
	 * quantity discounts (TabDescProQuant), the customer (Clientes: Codigo, Grupo, Familia, SubFamilia)
	 * and the other units (OutUnidades).
	 */
	String exportaProdutoOnline(String cliente, String produto, String localizacao, String utilizador, String vendedor)
			throws IOException, SQLException {
		String codigo = primeiro("Select Codigo From Produtos Where Codigo=? Union All Select ProdutoBase From ProdutosCodigosBarras"
				+ " Where CodigoBarras=? Union All Select Codigo From ProdutosInventario Where CodigoBarras=?", produto, produto, produto);
		String nivel = nivelPreco(cliente, utilizador);
		String diversos = primeiro("Select ProdutoDiversos1||'|'||ProdutoDiversos2||'|'||ProdutoDiversos3||'|'||ProdutoDiversos4||'|'"
				+ "||ProdutoDiversos5||'|'||ProdutoDiversos6||'|'||ProdutoDiversos7||'|'||ProdutoDiversos8 From ParamGeral");
		int produtodiversos = codigo != null && diversos != null && List.of(diversos.split("\\|")).contains(codigo) ? 1 : 0;
		String preco = "Case ? When '2' Then p.PrecoVenda2 When '3' Then p.PrecoVenda3 When '4' Then p.PrecoVenda4 Else p.PrecoVenda1 End";

		File f = File.createTempFile("OnlineTransf", ".db", m_ficheiros);
		anexa(f);
		try {
			altera("Create Table exp.Produto As Select p.Codigo, p.Descricao, i.TipoProduto, i.Localizacao, i.Ref0, i.Ref1, i.RefDtValidade,"
					+ " i.Existencia, i.IvaTabVenda, p.IvaTaxaVenda, p.IvaIncluido,"
					+ " " + preco + " as PrecoVenda,"
					+ " Case When p.IvaIncluido=1 Then (" + preco + ")/(1+p.IvaTaxaVenda/100) Else " + preco + " End as PrecoVendaSemIva,"
					+ " p.PrecoVenda1, p.PrecoVenda2, p.PrecoVenda3, p.PrecoVenda4, 'N' as PrecoEmPromocao, 'N' as DescontoEmPromocao,"
					+ " 0 as DescontoPromocaoValor, p.Desconto1, p.Desconto2, p.Desconto3, p.MaxDesconto1, p.MaxDesconto2, p.MaxDesconto3,"
					+ " p.UnidadeVenda, ? as Vendedor, p.SAFT_SerialNumber, p.SAFT_SerialNumberT, p.Movimenta,"
					+ " Case When Exists (Select 1 From ClientesProdutos Where Produto=p.Codigo)"
					+ "  And Not Exists (Select 1 From ClientesProdutos Where Produto=p.Codigo And Cliente=?) Then 0 Else 1 End as Movimenta_ClienteProdutos,"
					+ " i.CtrlExist as CtrlExistencia, ? as ProdutoDiversos, i.OutUnidades as ProdutoOutUni, i.OutUniCod as OutUniDefault,"
					+ " Case When i.TipoProduto='S' Then 1 Else 0 End as ProdutoServicos, 0 as ClienteIRS, 0 as ClienteIRSTaxa,"
					+ " p.UltPrecoCompra as PrecoCompra, p.UltPrecoCusto as PrecoCusto,"
					+ " Case When Exists (Select 1 From ProdutosComposicao Where Produto=p.Codigo) Then 1 Else 0 End as ProdutoComposicao, ? as ProdutoPreco,"
					+ " 0 as InibirMensagemAviso, IfNull(b.ActivaQuantidade,0) as CodBarras_ActivaQuant, IfNull(b.Quantidade,0) as CodBarras_Quant"
					+ " From Produtos p Join ProdutosInventario i On i.Codigo=p.Codigo"
					+ " Left Join ProdutosCodigosBarras b On b.CodigoBarras=? And b.ProdutoBase=p.Codigo"
					+ " Where p.Codigo=? And (?='' Or i.Localizacao=?)",
					nivel, nivel, nivel, vendedor, cliente, produtodiversos, Integer.parseInt(nivel), produto, codigo, localizacao, localizacao);
			altera("Create Table exp.TabDescProQuant As Select * From main.TabDescProQuant Where Produto=?", codigo);
			altera("Create Table exp.Clientes As Select Codigo, Grupo, Familia, SubFamilia From main.Clientes Where Codigo=?", cliente);
			altera("Create Table exp.OutUnidades As Select Codigo, Descricao From main.OutUnidades");
		} finally {
			desanexa();
		}
		return base64(f);
	}

	/** The sale price level ("1".."4") of the user (PVP when Precario is "P"), or of the customer (when the user's PVP is "C"), else "1". */
	private String nivelPreco(String cliente, String utilizador) throws SQLException {
		String precario = primeiro("Select Precario From UtilConfGeral Where Utilizador=?", utilizador);
		String pvp = primeiro("Select PVP From UtilConfGeral Where Utilizador=?", utilizador);
		String nivel = "P".equals(precario) ? pvp
				: "C".equals(pvp) ? primeiro("Select PrecoStock From Clientes Where Codigo=?", cliente) : "1";
		return List.of("1", "2", "3", "4").contains(String.valueOf(nivel)) ? nivel : "1";
	}

	/**
	 * VAUtil_OL_RecolhaDocCli_Ins_1_Composicao: base64 of a SQLite file with Composicao(NumRegisto, Codigo,
	 * Descricao, Quantidade, Preco, Localizacao, Existencia), the product's components for that quantity of
	 * it, priced at the level of exportaProdutoOnline, with their stock at the location (armazem).
	 */
	String exportaComposicao(String cliente, String produto, String quantidade, String armazem, String utilizador)
			throws IOException, SQLException {
		String nivel = nivelPreco(cliente, utilizador);
		File f = File.createTempFile("OnlineComp", ".db", m_ficheiros);
		anexa(f);
		try {
			altera("Create Table exp.Composicao As Select c.NumRegisto, c.Componente as Codigo, p.Descricao, c.Quantidade*? as Quantidade,"
					+ " Case ? When '2' Then p.PrecoVenda2 When '3' Then p.PrecoVenda3 When '4' Then p.PrecoVenda4 Else p.PrecoVenda1 End as Preco,"
					+ " ? as Localizacao, (Select IfNull(Sum(i.Existencia),0) From ProdutosInventario i Where i.Codigo=c.Componente"
					+ " And i.Localizacao=?) as Existencia From ProdutosComposicao c Join Produtos p On p.Codigo=c.Componente"
					+ " Where c.Produto=? Order by c.NumRegisto", num(quantidade), nivel, armazem, armazem, produto);
		} finally {
			desanexa();
		}
		return base64(f);
	}

	/**
	 * VAUtil_OL_Composicao2Srv: keeps the Composicao file the app sent (base64) in <data dir>/recebidos and adds
	 * each of its lines (the components the user kept) to the user's open document for (vendedor, cliente, tipo),
	 * as gravaLinhaDocCli adds a line: its quantity, price, location, the price level that price is (else "D"),
	 * and the product's tax and unit. Returns "0".
	 */
	String recebeComposicao(Map<String, String> p) throws IOException, SQLException {
		File pasta = new File(m_pasta, "recebidos");
		pasta.mkdirs();
		File f = new File(pasta, new File(p.get("db_filename")).getName());
		Files.write(f.toPath(), Base64.getDecoder().decode(p.get("db_data")));
		String numdoc = documentoAberto(p.get("utilizador"), p.get("vendedor"), p.get("cliente"), p.get("tipo"));
		anexa(f);
		try {
			List<Long> linhas = new ArrayList<Long>();
			try (Statement st = m_con.createStatement(); ResultSet rs = st.executeQuery("Select NumRegisto From exp.Composicao Order by NumRegisto")) {
				while (rs.next())
					linhas.add(rs.getLong(1));
			}
			for (long n : linhas)
				altera("Insert Into DocCliOnlineLinhas (Identifica, NumDoc, Produto, Localizacao, Quantidade, Preco, PVP, TaxaIva, IvaIncluido, UnidadeVenda)"
						+ " Select ?, ?, c.Codigo, c.Localizacao, c.Quantidade, c.Preco, Case c.Preco When p.PrecoVenda1 Then '1'"
						+ " When p.PrecoVenda2 Then '2' When p.PrecoVenda3 Then '3' When p.PrecoVenda4 Then '4' Else 'D' End,"
						+ " p.IvaTaxaVenda, p.IvaIncluido, p.UnidadeVenda From exp.Composicao c Join Produtos p On p.Codigo=c.Codigo Where c.NumRegisto=?",
						"{" + UUID.randomUUID().toString().toUpperCase() + "}", numdoc, n);
		} finally {
			desanexa();
		}
		return "0";
	}

	/**
	 * VAUtil_OL_RecolhaDocCli_Ins_GravaLinha: adds the line to the user's open document for (vendedor,
	 * cliente, tipomov), opening one dated today when there is none. Returns the line's Identifica.
	 */
	String gravaLinhaDocCli(Map<String, String> p) throws SQLException {
		String numdoc = documentoAberto(p.get("utilizador"), p.get("vendedor"), p.get("cliente"), p.get("tipomov"));
		String identifica = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
		altera("Insert Into DocCliOnlineLinhas (Identifica, NumDoc, Produto, Localizacao, Ref0, Ref1, RefDtValidade, Quantidade, Preco, PVP,"
				+ " Desconto1, Desconto2, Desconto3, TabIva, TaxaIva, IvaIncluido, UnidadeVenda, OutUniCod, OutUniQuant, PrecoCusto,"
				+ " PrecoCompra, ActualizaCustos, Promocao, Observacoes, SAFT_SerialNumber)"
				+ " Values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				identifica, numdoc, p.get("produto"), p.get("localizacao"), p.get("ref0"), p.get("ref1"), p.get("refdtvalidade"),
				num(p.get("quantidade")), num(p.get("preco")), p.get("strPvp"), num(p.get("d1")), num(p.get("d2")), num(p.get("d3")),
				p.get("tabiva"), num(p.get("taxaiva")), num(p.get("ivaincluido")), p.get("unidadevenda"), p.get("outunicod"),
				num(p.get("outuniquant")), num(p.get("pcusto")), num(p.get("pcompra")), num(p.get("atualizacustospdiversos")),
				p.get("produtoempromocao"), p.get("observacoes"), p.get("saft_serialnumber"));
		return identifica;
	}

	/** The user's open document for (vendedor, cliente, tipo), opened dated today when there is none. */
	private String documentoAberto(String utilizador, String vendedor, String cliente, String tipo) throws SQLException {
		String numdoc = primeiro("Select NumDoc From DocCliOnline Where Utilizador=? and Vendedor=? and Cliente=? and Tipo=? and Aberto=1",
				utilizador, vendedor, cliente, tipo);
		if (numdoc == null) {
			altera("Insert Into DocCliOnline (Tipo, Cliente, Utilizador, Vendedor, Data) Values (?, ?, ?, ?, Date('now','localtime'))",
					tipo, cliente, utilizador, vendedor);
			numdoc = primeiro("Select last_insert_rowid()");
		}
		return numdoc;
	}

	/**
	 * VAUtil_OL_PesquisaFiltros: base64 of a SQLite file to search the table asked (any case):
	 * "produtos" gives Produtos(Codigo, Descricao) and the filters Localizacao, Grupos, Familias and
	 * SubFamilias (Codigo, Descricao); "clientes" gives Clientes(Codigo, Descricao).
	 */
	String exportaPesquisa(String tabela) throws IOException, SQLException {
		String t = String.valueOf(tabela).trim().toLowerCase();
		if (!t.equals("produtos") && !t.equals("clientes"))
			return "exp_Tabela desconhecida: " + tabela;
		File f = File.createTempFile("OnlinePesq", ".db", m_ficheiros);
		anexa(f);
		try {
			if (t.equals("clientes")) {
				altera("Create Table exp.Clientes As Select Codigo, Descricao From main.Clientes");
			} else {
				altera("Create Table exp.Produtos As Select Codigo, Descricao From main.Produtos");
				altera("Create Table exp.Localizacao As Select Codigo, Descricao From main.Localizacoes");
				String[][] filtros = { { "Grupos", "GrupoPro" }, { "Familias", "FamPro" }, { "SubFamilias", "SubFamPro" } };
				for (String[] fl : filtros)
					altera("Create Table exp." + fl[0] + " As Select Codigo, Descricao From main.ProdutosInventarioTabelas Where Tabela=?", fl[1]);
			}
		} finally {
			desanexa();
		}
		return base64(f);
	}

	/**
	 * GetVAUtilDadosProduto: base64 of a SQLite file with Produto, the product's row (none when it does not exist),
	 * and for the product queries its stock per location (Localizacoes), per location and lot (Referencias) and its
	 * taxes (ProdutosImpostos).
	 */
	String exportaDadosProduto(String produto) throws IOException, SQLException {
		File f = File.createTempFile("Transf", ".db", m_ficheiros);
		anexa(f);
		try {
			altera("Create Table exp.Produto As Select Codigo, Descricao, DescricaoAgeMar, UnidadeVenda, Observa, PrecoVenda1, PrecoVenda2,"
					+ " PrecoVenda3, PrecoVenda4, IvaTaxaVenda as TaxaIva, IvaIncluido, UltPrecoCompra, UltPrecoCusto, PrecoMedioCusto, Foto,"
					+ " ControloRef From main.Produtos Where Codigo=?", produto);
			altera("Create Table exp.Localizacoes As Select i.Localizacao as Codigo, IfNull(l.Descricao,'') as Descricao,"
					+ " Sum(i.Existencia) as Existencia From main.ProdutosInventario i Left Join main.Localizacoes l On l.Codigo=i.Localizacao"
					+ " Where i.Codigo=? Group by i.Localizacao Order by i.Localizacao", produto);
			altera("Create Table exp.Referencias As Select Localizacao, Ref0, Ref1, RefDtValidade, Existencia From main.ProdutosInventario"
					+ " Where Codigo=?", produto);
			altera("Create Table exp.ProdutosImpostos As Select * From main.ProdutosImpostos Where Produto=?", produto);
		} finally {
			desanexa();
		}
		return base64(f);
	}

	/**
	 * SQLToSQLite_VAUtil_Etiquetas_OL: the labels database for the filters ("" = any), as the app filters its
	 * own (a product asked for leaves the group, family and subfamily out). Returns the file's name.
	 */
	String exportaEtiquetas(String loc, String grupo, String familia, String subfamilia, String produto) throws IOException, SQLException {
		loc = loc == null ? "" : loc;
		File f = File.createTempFile("AUtilEtiq", ".db", m_ficheiros);
		anexa(f);
		try {
			criaComo("Etiq");
			copia("Etiq", "", List.of());
			criaComo("EtiqProdutos");
			String naLoc = " And (?='' Or Codigo In (Select Codigo From main.ProdutosInventario Where Localizacao=?))";
			if (produto != null && produto.length() > 0)
				altera("Insert Into exp.EtiqProdutos Select * From main.EtiqProdutos Where Codigo=?" + naLoc, produto, loc, loc);
			else
				altera("Insert Into exp.EtiqProdutos Select * From main.EtiqProdutos Where (?='' Or Grupo=?) And (?='' Or Familia=?)"
						+ " And (?='' Or SubFamilia=?)" + naLoc, grupo, grupo, familia, familia, subfamilia, subfamilia, loc, loc);
			altera("Create Table exp.ProdutosInventario As Select Codigo, Localizacao, Ref0, Ref1, RefDtValidade, CodigoBarras, Existencia"
					+ " From main.ProdutosInventario Where Codigo In (Select Codigo From exp.EtiqProdutos) And (?='' Or Localizacao=?)", loc, loc);
			altera("Create Table exp.Produtos As Select Codigo, PrecoVenda1, PrecoVenda2, PrecoVenda3, PrecoVenda4 From main.Produtos"
					+ " Where Codigo In (Select Codigo From exp.EtiqProdutos)");
			altera("Create Table exp.Clientes As Select Codigo, Descricao, PrecoStock From main.Clientes");
		} finally {
			desanexa();
		}
		return f.getName();
	}

	private static double num(String s) {
		return s == null || s.trim().isEmpty() ? 0 : Double.parseDouble(s.trim());
	}

	/** The first column of the query's first row, or null. */
	private String primeiro(String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = prepara(sql, args); ResultSet rs = ps.executeQuery()) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** The built file as base64, deleting it. */
	private static String base64(File f) throws IOException {
		byte[] b = Files.readAllBytes(f.toPath());
		f.delete();
		return Base64.getEncoder().encodeToString(b);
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
