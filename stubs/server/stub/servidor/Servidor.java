/*
 * Stand-in for the company's IAndroidImport SOAP service, for tests and tries (not part of the app).
 * A small SOAP 1.1 server on the JDK's HttpServer, bound to 127.0.0.1; the company's data lives in
 * SQLite (Dados), seeded on the first start from stubs/server/dados.sql. Requests: POST, any path,
 * SOAPAction http://tempuri.org/IAndroidImport/<Method>, body <Method xmlns="http://tempuri.org/">
 * with one child element per parameter (read by local name). Reply:
 * <MethodResponse><MethodResult>text</MethodResult></MethodResponse>; an unknown method gets a
 * SOAP Fault. A failure inside a known method answers "exp_<message>", as the app reads errors.
 *
 * Methods and what they return:
 * - Teste (aa): "ok".
 * - CheckPassword (sqlServer, dbName, uid, pwd): "ok" when pwd is the password in UtilConfGeral
 *   of the user uid (Utilizador or Login; stored as Base64 of the UTF-8 text), else "exp_...".
 * - CheckRegVerba (s, db, u, p, did, aid): always refuses, "exp_Dispositivo não registado.".
 * - VLIC_Init (...): always refuses, "-1". VLIC_IsAlive (In), VLIC_LicCheckIn (terminalid),
 *   VLIC_LicLogoff (terminalid): always refuse, "exp_Licença não disponível.".
 * - VAUtil_OL_Localizacoes (sqlServer, dbName, uid, pwd): base64 of a SQLite file with the table
 *   Localizacoes(Codigo, Descricao) built from the company's locations.
 * - SQLToSQLite_VAUtil (i_pp, i_ser, i_db, i_l, i_p, UC, UT, UI, UFF, UFC, UOB, IMG,
 *   listalocalizacoes, UET, appversion, androidversion, ls, ll, lp, vendedor, did): builds the
 *   company database file in the working folder and returns its name. Stock rows
 *   (ProdutosInventario) only for the locations in listalocalizacoes ("<@>COD;<@>COD2;"); photos
 *   only with IMG=1, label models and labelled products only with UET=1, suppliers only with
 *   UFF=1, customers (Clientes, ClientesProdutos) only with UFC=1 or UET=1; DocFor, DocCli and
 *   TransferenciasLocalizacao empty.
 * - CheckFile_New (i_pp, fn): "name|size" of the file fn in the files folder (<data dir>/ficheiros:
 *   a built file, ready at once, or one put there, such as the app's package "pt.elsif.vautil.apk");
 *   "exp_Ficheiro inexistente: fn" when there is none.
 * - GetFileSize (db_filename): the file's size in bytes.
 * - GetFileChunk_New (db_filename, StartIndex, Length): base64 of those bytes of the file.
 * - KillFile (db_filename): deletes the file, "0".
 * - SQLToSQLite_VAUtilTempTransf (i_pp, i_ser, i_db, i_l, i_p): builds the empty staging database
 *   (DocCli, DocFor, ProdutosInventario, TransferenciasLocalizacao) and returns "name|size".
 * - VAUtil_Transferencias (pp, Data, Utilizador, AssemblyKeyp, s, db, u, p, db_filename, db_data, sl,
 *   ul, pl): keeps the uploaded staging database (db_data, base64) in <data dir>/recebidos and takes
 *   its TransferenciasLocalizacao lines per (origin, destination) pair: the pair's stock moves in
 *   ProdutosInventario and its lines go to TransferenciasRecebidas (with Data and Utilizador); "0"
 *   when every pair was taken, else "exp_" and "<#@#>OOODDDmessage" for each pair with a line the
 *   origin can't give (that pair changes nothing); an upload it can't read gives "exx_message".
 * - VAUtil_RecolhasDocFor (pp, Data, AssemblyKeyp, s, db, u, p, db_filename, db_data, sl, ul, pl):
 *   keeps the uploaded staging database (db_data, base64) in <data dir>/recebidos and stores its DocFor
 *   lines in DocForRecebidos with Data (one document per Tipo and Fornecedor); "0".
 * - VAUtil_RecolhasDocCli (same parameters): as VAUtil_RecolhasDocFor, its DocCli lines in DocCliRecebidos
 *   (one document per Tipo and Cliente); "0".
 * - VAUtil_RecolhasInventario (pp, Utilizador, Vendedor, AssemblyKeyp, s, db, u, p, db_filename, db_data,
 *   sl, ul, pl): keeps the uploaded staging database (db_data, base64) in <data dir>/recebidos and takes
 *   its ProdutosInventario rows' counted Quantidade as the stock (Existencia) of that product and lot at
 *   that location (a lot it lacks is added); "0".
 * - VAUtil_OL_LockUser (pp, sqlServer, dbName, uid, pwd, utilizador): locks the user for online
 *   customer documents, "0"; a user already locked (by any device) gets "exp_O utilizador ... já está em
 *   uso noutro equipamento!" until VAUtil_OL_UnlockUser (same parameters), which frees it, closes the
 *   user's open documents and returns "0".
 * - VAUtil_OL_RecolhaDocCli_Ins_0 (sqlServer, dbName, uid, pwd, utilizador): base64 of a SQLite file
 *   with ParamGeral (the line settings: decimals, Ref captions, QuantDef, ParaQuant, ParaPreco,
 *   ParaDesc1-3, ParaObsLin) and TabTipoMov.
 * - VAUtil_OL_RecolhaDocCli_Ins_1 (sqlServer, dbName, uid, pwd, tipomov, cliente, produto, localizacao,
 *   utilizador, vendedor_pda, identifica): base64 of a SQLite file with the product (code or barcode)
 *   for that customer: Produto, one row per stock row (lot/location; only the location asked unless
 *   ""), with prices at the user's or the customer's level, discounts and their limits, stock, flags,
 *   the barcode's quantity; TabDescProQuant (its quantity discounts), Clientes (the customer's group,
 *   family, subfamily) and OutUnidades; ProdutoComposicao is 1 for a product with components
 *   (ProdutosComposicao). No promotions or withholding tax are kept.
 * - VAUtil_OL_RecolhaDocCli_Ins_GravaLinha (pp, sqlServer, dbName, uid, pwd, sl, ul, pl, identifica,
 *   tipomov, cliente, produto, quantidade, preco, d1-d3, observacoes, localizacao, ref0, ref1,
 *   refdtvalidade, utilizador, vendedor, tabiva, taxaiva, ivaincluido, unidadevenda, ..., outunicod,
 *   outuniquant, strPvp, produtoempromocao, pcusto, pcompra, atualizacustospdiversos, ...,
 *   saft_serialnumber): adds the line to DocCliOnlineLinhas, in the user's open document
 *   (DocCliOnline) for that seller, customer and type, opened when there is none; returns the line's
 *   Identifica. A line is always added (the app sends new lines only).
 * - VAUtil_OL_RecolhaDocCli_Ins_1_Composicao (sqlServer, dbName, uid, pwd, utilizador, produto, quantidade,
 *   armazem, cliente, tipo): base64 of a SQLite file with Composicao (NumRegisto, Codigo, Descricao,
 *   Quantidade, Preco, Localizacao, Existencia): the product's components times quantidade, priced as
 *   VAUtil_OL_RecolhaDocCli_Ins_1 prices, with their stock at armazem.
 * - VAUtil_OL_Composicao2Srv (pp, s, db, u, p, db_filename, db_data, utilizador, vendedor, tipo, cliente,
 *   quantidade, localizacao, clienteirs): keeps the uploaded Composicao file (db_data, base64) in
 *   <data dir>/recebidos and adds its lines to the user's open document as GravaLinha does; "0"
 *   (quantidade, localizacao and clienteirs are not used: the file's lines carry their own).
 * - VAUtil_OL_PesquisaFiltros (sqlServer, dbName, uid, pwd, tabela): base64 of a SQLite file for a
 *   search: "produtos" (any case) gives Produtos(Codigo, Descricao), every product, and the label
 *   filters Localizacao, Grupos, Familias, SubFamilias (Codigo, Descricao); "clientes" gives
 *   Clientes(Codigo, Descricao); another name gets "exp_Tabela desconhecida: ...".
 * - GetVAUtilDadosProduto (sqlServer, dbName, uid, pwd, Produto): base64 of a SQLite file with the table
 *   Produto (Codigo, Descricao, prices, TaxaIva, ..., Foto, ControloRef), the product's row, none when there is no
 *   such product; Localizacoes (Codigo, Descricao, Existencia), its stock summed per location; Referencias
 *   (Localizacao, Ref0, Ref1, RefDtValidade, Existencia), its stock rows; ProdutosImpostos, its taxes.
 * - SQLToSQLite_VAUtil_Etiquetas_OL (i_pp, i_ser, i_db, i_l, i_p, localizacao, grupo, familia, subfamilia,
 *   produto, clientearred): builds the labels database and returns "name|size": Etiq (the label models),
 *   EtiqProdutos (the labelled products of that product, else of that group (any case), family and
 *   subfamily; with stock at that location when one is given), their ProdutosInventario rows (of that
 *   location when given), their Produtos prices and Clientes (Codigo, Descricao, PrecoStock).
 *   clientearred is not used.
 *
 * Start alone: java -cp <sqlite-jdbc jar>:<classes> stub.servidor.Servidor <port> [data dir]
 * (port 0 = a free one; the port is printed). The seed file is stubs/server/dados.sql relative to
 * the working directory, or the system property stub.servidor.dados.
 */
package stub.servidor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Servidor {

	static final String NS_SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String NS_SERVICO = "http://tempuri.org/";

	private final HttpServer m_http;
	private final Dados m_dados;

	private Servidor(HttpServer http, Dados dados) {
		m_http = http;
		m_dados = dados;
	}

	/** Starts the service on 127.0.0.1:port (0 = a free port); dataDir null = a fresh temp folder. */
	public static Servidor inicia(int port, File dataDir) throws Exception {
		return inicia(port, dataDir, new File(System.getProperty("stub.servidor.dados", "stubs/server/dados.sql")));
	}

	/** As inicia(port, dataDir), seeding a new data folder from the given SQL file. */
	public static Servidor inicia(int port, File dataDir, File dadosSql) throws Exception {
		if (dataDir == null)
			dataDir = Files.createTempDirectory("servidor").toFile();
		Dados dados = new Dados(dataDir, dadosSql);
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		Servidor s = new Servidor(http, dados);
		http.createContext("/", s::atende);
		http.start();
		return s;
	}

	public int getPort() {
		return m_http.getAddress().getPort();
	}

	public void stop() {
		m_http.stop(0);
		m_dados.fecha();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		File pasta = args.length > 1 ? new File(args[1]) : null;
		Servidor s = inicia(port, pasta);
		System.out.println(s.getPort());
		System.out.println("IAndroidImport (stand-in) em http://127.0.0.1:" + s.getPort() + "/ ; dados em "
				+ s.m_dados.getPasta().getAbsolutePath());
	}

	private void atende(HttpExchange ex) throws IOException {
		int estado = 200;
		String resposta;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()));
			Element body = (Element) doc.getElementsByTagNameNS(NS_SOAP, "Body").item(0);
			Element pedido = primeiroElemento(body.getFirstChild());
			String metodo = pedido.getLocalName();
			Map<String, String> p = new HashMap<String, String>();
			for (Element e = primeiroElemento(pedido.getFirstChild()); e != null; e = primeiroElemento(e.getNextSibling()))
				p.putIfAbsent(e.getLocalName(), e.getTextContent());

			String r;
			try {
				r = executa(metodo, p);
			} catch (Exception e) {
				r = "exp_" + e.getMessage();
			}
			if (r == null) {
				estado = 500;
				resposta = falha("Método desconhecido: " + metodo);
			} else
				resposta = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + NS_SOAP + "\"><soap:Body><"
						+ metodo + "Response xmlns=\"" + NS_SERVICO + "\"><" + metodo + "Result>" + escapa(r) + "</" + metodo
						+ "Result></" + metodo + "Response></soap:Body></soap:Envelope>";
		} catch (Exception e) {
			estado = 500;
			resposta = falha("Pedido inválido: " + e);
		}
		byte[] b = resposta.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(estado, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	/** The reply text of a method, or null for a method this service does not have. */
	private String executa(String metodo, Map<String, String> p) throws Exception {
		switch (metodo) {
		case "Teste":
			return "ok";
		case "CheckPassword":
			return m_dados.verificaPassword(p.get("uid"), p.get("pwd"))
					? "ok" : "exp_Utilizador ou palavra-passe inválidos.";
		case "CheckRegVerba":
			return "exp_Dispositivo não registado.";
		case "VLIC_Init":
			return "-1";
		case "VLIC_IsAlive":
		case "VLIC_LicCheckIn":
		case "VLIC_LicLogoff":
			return "exp_Licença não disponível.";
		case "VAUtil_OL_Localizacoes":
			return m_dados.exportaLocalizacoes();
		case "SQLToSQLite_VAUtil":
			return m_dados.exportaEmpresa(p.get("listalocalizacoes"), flag(p, "IMG"), flag(p, "UET"), flag(p, "UFF"),
					flag(p, "UFC") || flag(p, "UET"));
		case "SQLToSQLite_VAUtilTempTransf": {
			String nome = m_dados.exportaTempTransf();
			return nome + "|" + m_dados.ficheiro(nome).length();
		}
		case "CheckFile_New":
			return m_dados.existe(p.get("fn")) ? p.get("fn") + "|" + m_dados.ficheiro(p.get("fn")).length()
					: "exp_Ficheiro inexistente: " + p.get("fn");
		case "GetFileSize":
			return m_dados.existe(p.get("db_filename")) ? String.valueOf(m_dados.ficheiro(p.get("db_filename")).length())
					: "exp_Ficheiro inexistente: " + p.get("db_filename");
		case "GetFileChunk_New":
			return m_dados.parteFicheiro(p.get("db_filename"), Long.parseLong(p.get("StartIndex").trim()),
					Long.parseLong(p.get("Length").trim()));
		case "VAUtil_Transferencias":
			try {
				return m_dados.recebeTransferencias(p.get("Data"), p.get("Utilizador"), p.get("db_filename"), p.get("db_data"));
			} catch (Exception e) {
				return "exx_" + e.getMessage();
			}
		case "VAUtil_RecolhasDocFor":
			return m_dados.recebeDocFor(p.get("Data"), p.get("db_filename"), p.get("db_data"));
		case "VAUtil_RecolhasDocCli":
			return m_dados.recebeDocCli(p.get("Data"), p.get("db_filename"), p.get("db_data"));
		case "VAUtil_RecolhasInventario":
			return m_dados.recebeInventario(p.get("db_filename"), p.get("db_data"));
		case "KillFile":
			m_dados.ficheiro(p.get("db_filename")).delete();
			return "0";
		case "VAUtil_OL_LockUser":
			return m_dados.bloqueiaUtilizador(p.get("utilizador"));
		case "VAUtil_OL_UnlockUser":
			return m_dados.desbloqueiaUtilizador(p.get("utilizador"));
		case "VAUtil_OL_RecolhaDocCli_Ins_0":
			return m_dados.exportaOnlineInit();
		case "VAUtil_OL_RecolhaDocCli_Ins_1":
			return m_dados.exportaProdutoOnline(p.get("cliente"), p.get("produto"), p.get("localizacao"), p.get("utilizador"),
					p.get("vendedor_pda"));
		case "VAUtil_OL_RecolhaDocCli_Ins_GravaLinha":
			return m_dados.gravaLinhaDocCli(p);
		case "VAUtil_OL_RecolhaDocCli_Ins_1_Composicao":
			return m_dados.exportaComposicao(p.get("cliente"), p.get("produto"), p.get("quantidade"), p.get("armazem"), p.get("utilizador"));
		case "VAUtil_OL_Composicao2Srv":
			return m_dados.recebeComposicao(p);
		case "VAUtil_OL_PesquisaFiltros":
			return m_dados.exportaPesquisa(p.get("tabela"));
		case "GetVAUtilDadosProduto":
			return m_dados.exportaDadosProduto(p.get("Produto"));
		case "SQLToSQLite_VAUtil_Etiquetas_OL": {
			String nome = m_dados.exportaEtiquetas(p.get("localizacao"), p.get("grupo"), p.get("familia"), p.get("subfamilia"),
					p.get("produto"));
			return nome + "|" + m_dados.ficheiro(nome).length();
		}
		default:
			return null;
		}
	}

	private static boolean flag(Map<String, String> p, String nome) {
		return p.get(nome) != null && p.get(nome).trim().equals("1");
	}

	private static Element primeiroElemento(Node n) {
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
			n = n.getNextSibling();
		return (Element) n;
	}

	private static String falha(String msg) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + NS_SOAP
				+ "\"><soap:Body><soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escapa(msg)
				+ "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
	}

	private static String escapa(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
