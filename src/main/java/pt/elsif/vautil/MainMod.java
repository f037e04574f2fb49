/*
 * Holds process-wide static state that other classes read and write (database file names, server
 * settings, session user, options, display values, screen and menu codes) plus static helpers over
 * the company database. Each helper that takes a Context opens its own DB_Empresa with
 * DB_EmpresaName and closes it before returning, so that name must be set first;
 * MovimentaProdutoCliente and ActualizaProdutosInventarioChaves use a connection the caller has
 * already opened. Available stock is Existencia plus getQuantidadeTotalLancada, and
 * getLocalizacao654321 uses that sum to choose a location. GravaTransferencia writes all transfer
 * lines and logs reader-mode writes in m_nregistos_browse.
 */
package pt.elsif.vautil;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Módulo principal: definições globais (lidas por WMenu.LoadDados das bases de dados de
 * configuração e da empresa), nomes das bases de dados, códigos dos ecrãs e dos menus, e as rotinas
 * comuns de existências, transferências e inventário.
 */
public class MainMod {

	// ---------------------------------------------------------------------------------------
	// Bases de dados (nomes de ficheiros em databases/)
	// ---------------------------------------------------------------------------------------
	public static String DB_ConfigName = "Config.db";
	/**
	 * Empty until set. Every Context-based helper below opens DB_Empresa with this name, so it
	 * must name the company file before any of them is called.
	 */
	public static String DB_EmpresaName = "";
	public static String DB_EmpresaNameTempTransf = "WUtilTempTransf.db";
	public static String DB_EtiquetasTransfName = "AUtilEtiqTransf.db";
	public static String DB_TransfName = "Transf.db";
	public static String DB_Online_Transf = "OnlineTransf.db";
	public static String DB_Online_Init = "OnlineInit.db";
	public static String DB_Online_Transf_comp = "OnlineComp.db";
	public static String DB_Online_Transf_Pesq = "OnlinePesq.db";

	/**
	 * Shared handles checked by dbEmp_IsOpen and dbConfig_IsOpen. The helpers in this class do not
	 * use them and open their own DB_Empresa instead.
	 */
	public static DB_Empresa dbEmp = null;
	public static DB_Config dbConfig = null;

	public static boolean SQLCipherLoadLibs = false;
	public static String Device_ID = "";

	// Chave enviada com os envios ao servidor
	public static byte[] AssemblyKeyP = "<ASSEMBLY_KEY_PLACEHOLDER>".getBytes(StandardCharsets.UTF_8);

	// ---------------------------------------------------------------------------------------
	// Servidor
	// ---------------------------------------------------------------------------------------
	public static String WS_VAUtilService_ServerAddress = "";
	public static String WS_VAUtilService_SQLServer = "";
	public static String WS_VAUtilService_SQLLogin = "";
	public static String WS_VAUtilService_SQLPassword = "";
	public static String WS_VAUtilService_SQLDataBase = "";
	public static String WS_VAUtilService_SQLServerLIC = "";
	public static String WS_VAUtilService_SQLLoginLIC = "";
	public static String WS_VAUtilService_SQLPasswordLIC = "";
	public static long FileGet_ChunkSize = 64 * 1024;

	// ---------------------------------------------------------------------------------------
	// Versão
	// ---------------------------------------------------------------------------------------
	public static String Mov_AppVersion = "";
	/**
	 * Compared with Mov_AppVersion by CheckLastVersion. While it is null or different, that check
	 * returns false.
	 */
	public static String lastVersion = "";
	public static String Msg_lastVersionWarning = "Os dados foram importados com outra versão da aplicação.\n"
			+ "Importe novamente os dados com esta versão para continuar.";

	// ---------------------------------------------------------------------------------------
	// Sessão
	// ---------------------------------------------------------------------------------------
	public static String Utilizador = "";
	public static String Vendedor = "";
	public static String LastUserSelected = "";
	public static boolean Util_ValidouPass = false;
	// Meses de aviso de validade do utilizador actual (UtilConfGeral.NumMesesValidade)
	public static int Util_MesesAvisoValidade = 0;
	public static String ListaLocalizacoes = "";
	public static String Localizacoes_Importacao_Key = "Localizacoes_Importacao";
	/**
	 * Only GravaTransferencia adds to this list, and only in reader mode. It adds "A" with the
	 * NumRegisto of an updated line, or "N" with the row id returned by the insert of a new line.
	 * Nothing in this class clears it.
	 */
	public static ArrayList<CLancEfect> m_nregistos_browse = new ArrayList<CLancEfect>();

	// ---------------------------------------------------------------------------------------
	// Opções (Configura)
	// ---------------------------------------------------------------------------------------
	public static int USA_Consultas = 0;
	public static int USA_Transferencias = 0;
	public static int USA_Inventario = 0;
	public static int USA_FFornecedores = 0;
	public static int USA_FClientes = 0;
	public static int USA_ImpEtiquetas = 0;
	public static int USA_ImagensProdutos = 0;
	public static int EMP_VerLancaRapidoVoltar = 0;
	public static int PesqProTresNiveis = 0;
	public static int UsaQuantCodBarras = 0;
	public static int VeApenasComExist = 1;

	// ---------------------------------------------------------------------------------------
	// Empresa (ParamGeral)
	// ---------------------------------------------------------------------------------------
	public static int Config_CasaDec = 2;
	public static int Config_CasaDecPreco = 2;
	public static int Config_CasaDecQuant = 2;
	public static String EMP_NomeRef0 = "";
	public static String EMP_NomeRef1 = "";
	public static int EMP_ZerarProduto = 0;
	public static String Config_ProdutoDiversos1 = "";
	public static String Config_ProdutoDiversos2 = "";
	public static String Config_ProdutoDiversos3 = "";
	public static String Config_ProdutoDiversos4 = "";
	public static String Config_ProdutoDiversos5 = "";
	public static String Config_ProdutoDiversos6 = "";
	public static String Config_ProdutoDiversos7 = "";
	public static String Config_ProdutoDiversos8 = "";
	public static int Config_ControlEspecifico = 0;
	public static int Config_Corte1 = 0;
	public static int Config_Corte2 = 0;
	public static double Config_Divisao = 1;
	public static int Config_ControlOficial = 0;
	public static int Config_Prefixo1Preco = 0;
	public static int Config_Prefixo2Preco = 0;
	public static int Config_Prefixo1Quant = 0;
	public static int Config_Prefixo2Quant = 0;
	public static int Config_PrefixoPrecoCorte1 = 0;
	public static int Config_PrefixoPrecoCorte2 = 0;
	public static int Config_PrefixoQuantCorte1 = 0;
	public static int Config_PrefixoQuantCorte2 = 0;
	public static double Config_PrefixoPrecoDivisor = 1;
	public static double Config_PrefixoQuantDivisor = 1;

	// ---------------------------------------------------------------------------------------
	// Ecrã
	// ---------------------------------------------------------------------------------------
	public static float Densidade_Display = 1f;
	public static int BAZ_Height = 60;
	public static int BAZ_Width = 70;
	public static float ButPesqAAZZTextSizeBigScr = 22f;

	// Separadores das listas do Esel (também usados como regex em String.split)
	public static String Esel_SepField = "<#>";
	public static String Esel_SepReg = "<;>";

	// ---------------------------------------------------------------------------------------
	// Códigos dos ecrãs (startActivityForResult)
	// ---------------------------------------------------------------------------------------
	public static int FRMSELEMPRESAS = 101;
	public static int FRMTRANSFARMVEND = 102;
	public static int FRMTRANSFARMVENDSCANNER = 103;
	public static int FRMLANCAPRODUTOS = 104;
	public static int FRMBROWSELANCAMENTOS = 105;
	public static int FRMENVIOTRANSFERENCIASARMAZEMSELECIONA = 106;
	public static int FRMPRODUTOSFILTROS = 107;
	public static int FRMPRODUTOSAZ = 108;
	public static int FRMPRODUTOSAAZZ = 109;
	public static int FRMPRODBASEPESQUISA = 110;
	public static int FRMPRODBASEAAAZZZ = 111;
	public static int FRMRECOLHAINVENTARIO = 112;
	public static int FRMRECOLHADOCFOR = 113;
	public static int FRMRECOLHADOCFORADICIONAR = 114;
	public static int FRMFORNECEDORESPESQUISA = 115;
	public static int FRMRECOLHADOCCLI = 116;
	public static int FRMRECOLHA_OL_DOCCLI = 117;
	public static int FRMPESQUISA_OL = 118;
	public static int FRMPESQPRODUTOS = 119;
	public static int FRMIMPETIQUETAS = 120;
	public static int FRMIMPETIQUETASRESULT = 121;
	public static int FRMSCANNER = 122;

	// Menus de contexto (diferentes dos ids 4 e 5 usados em frmEnvioTransferenciasArmazemSeleciona)
	public static int cmnuInverte = 101;
	public static int cmnuLigaTodos = 102;
	public static int cmnuDesligaTodos = 103;

	// ---------------------------------------------------------------------------------------
	// Geral
	// ---------------------------------------------------------------------------------------

	/** Permissões de execução ainda não concedidas. */
	public static String[] checkPermissions(Context ctx) {
		// Below API 23, permissions are granted at install, so the list stays empty. CAMERA is
		// checked from API 23 and BLUETOOTH_CONNECT from API 31, the level where that permission
		// exists. Only the permissions not yet granted are returned, so an empty array means
		// nothing needs to be requested.
		ArrayList<String> falta = new ArrayList<String>();
		if (Build.VERSION.SDK_INT >= 23) {
			ArrayList<String> pedidas = new ArrayList<String>();
			pedidas.add(Manifest.permission.CAMERA);
			if (Build.VERSION.SDK_INT >= 31)
				pedidas.add(Manifest.permission.BLUETOOTH_CONNECT);
			for (String p : pedidas) {
				if (ctx.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED)
					falta.add(p);
			}
		}
		return falta.toArray(new String[0]);
	}

	public static boolean dbEmp_IsOpen() {
		// The order of the checks matters: each one runs only after the object before it is known
		// to be non-null.
		return dbEmp != null && dbEmp.Database() != null && dbEmp.Database().isOpen();
	}

	public static boolean dbConfig_IsOpen() {
		return dbConfig != null && dbConfig.Database() != null && dbConfig.Database().isOpen();
	}

	/** Os dados foram importados por esta versão da aplicação? */
	public static boolean CheckLastVersion() {
		// A null lastVersion gives false rather than an exception.
		return lastVersion != null && lastVersion.equals(Mov_AppVersion);
	}

	/** dp -> px */
	public static int Medidas_Densi(int medida) {
		// Rounds to the nearest pixel. For example, 11 dp at density 1.5 is 16.5, which becomes
		// 17.
		return Math.round(medida * Densidade_Display);
	}

	/** Mensagem do servidor ("exp_..." / "exx_...") sem o prefixo. */
	public static String FiltraMsgExcep(String msg) {
		if (msg == null)
			return "";
		String m = msg.trim();
		// The prefix check is case-insensitive and runs on the trimmed text, then the four prefix
		// characters are cut. For example, " EXP_Sem stock " becomes "Sem stock". Text without
		// either prefix is returned trimmed, and null gives "".
		if (m.toLowerCase().startsWith("exp_") || m.toLowerCase().startsWith("exx_"))
			m = m.substring(4);
		return m;
	}

	/** Esconde o teclado do campo indicado. */
	public static void FechaTeclado(Context ctx, EditText txt) {
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(txt.getWindowToken(), 0);
	}

	/** Altura da ListView igual à de todas as linhas (ListView dentro de ScrollView). */
	public static void setListViewHeightBasedOnChildren(ListView lv) {
		ListAdapter adp = lv.getAdapter();
		if (adp == null)
			return;

		// UNSPECIFIED lets each row take its natural height; the list width is passed only as a
		// hint.
		int largura = View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.UNSPECIFIED);
		int altura = 0;
		for (int i = 0; i < adp.getCount(); i++) {
			// A fresh view is built for each row, with no recycled view, only so that it can be
			// measured.
			View item = adp.getView(i, null, lv);
			item.measure(largura, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			altura += item.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = lv.getLayoutParams();
		// Dividers sit between rows, so there are count-1 of them. For example, 3 rows of 100 px
		// with a 2 px divider give 306. Math.max keeps an empty list at 0 instead of subtracting
		// one divider.
		params.height = altura + (lv.getDividerHeight() * Math.max(0, adp.getCount() - 1));
		lv.setLayoutParams(params);
		lv.requestLayout();
	}

	// ---------------------------------------------------------------------------------------
	// Utilizador
	// ---------------------------------------------------------------------------------------

	/** Dados do utilizador (UtilConfGeral) com este código; null se não existir. */
	public static Utilizador GetUtilizadorFromLogin(Context ctx, String utilizador) {
		// Reads only the first matching row. Besides returning the user, it stores
		// NumMesesValidade in the static Util_MesesAvisoValidade. CampoString and CampoInt give ""
		// and 0 for columns that older files lack. Any exception is printed, and the method
		// returns whatever it built so far, which is null when no row was reached.
		Utilizador u = null;
		DB_Empresa db = new DB_Empresa(ctx, DB_EmpresaName);
		try {
			db.open();
			Cursor c = db.Database().rawQuery("Select * from UtilConfGeral Where Utilizador=?", new String[] { utilizador });
			if (c.moveToFirst()) {
				u = new Utilizador();
				u.Utilizador = CampoString(c, "Utilizador");
				u.Vendedor = CampoString(c, "Vendedor");
				u.LocalizacaoOrigem = CampoString(c, "LocalizacaoOrigem");
				u.LocalizacaoDestino = CampoString(c, "LocalizacaoDestino");
				u.Precario = CampoString(c, "Precario");
				u.PVP = CampoString(c, "PVP");
				u.NaoPermiteLanRefExpirada = CampoInt(c, "NaoPermiteLanRefExpirada");
				Util_MesesAvisoValidade = CampoInt(c, "NumMesesValidade");
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes only when the database actually opened, since open() itself may have thrown.
			if (db.Database() != null && db.Database().isOpen())
				db.close();
		}
		return u;
	}

	/**
	 * Condição SQL (" and campo in (...)") com as situações de produto que o utilizador pode
	 * pesquisar (UtilConfGeral.SituacoesPesquisa, códigos separados por ';'). Sem situações
	 * indicadas devolve "" (sem restrição).
	 */
	public static String sqlSituacoesPesquisa(Context ctx, String utilizador, String campo) {
		String situacoes = "";
		DB_Empresa db = new DB_Empresa(ctx, DB_EmpresaName);
		try {
			db.open();
			Cursor c = db.Database().rawQuery("Select * from UtilConfGeral Where Utilizador=?", new String[] { utilizador });
			if (c.moveToFirst())
				situacoes = CampoString(c, "SituacoesPesquisa");
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db.Database() != null && db.Database().isOpen())
				db.close();
		}

		// Builds a quoted SQL list from the ';'-separated codes, skipping blanks and doubling
		// single quotes. For example, "A; B;;C'" becomes 'A','B','C''' and the result is " and
		// IfNull(campo,'') in ('A','B','C''') ". A missing user, a missing column or a read
		// failure leaves the text empty, so the method returns "".
		StringBuilder lista = new StringBuilder();
		for (String s : situacoes.split(";")) {
			if (s.trim().length() == 0)
				continue;
			if (lista.length() > 0)
				lista.append(",");
			lista.append("'" + s.trim().replace("'", "''") + "'");
		}
		if (lista.length() == 0)
			return "";
		// campo is inserted exactly as given, so it must be a column expression valid in the query
		// it is appended to. IfNull turns a NULL situation into '', which never matches because
		// blank codes were skipped, so such products are excluded whenever a list exists.
		return " and IfNull(" + campo + ",'') in (" + lista + ") ";
	}

	// ---------------------------------------------------------------------------------------
	// Produtos
	// ---------------------------------------------------------------------------------------

	/** O código existe em Produtos? */
	public static boolean ProdutoValido(Context ctx, String codigo) {
		DB_Empresa db = new DB_Empresa(ctx, DB_EmpresaName);
		db.open();
		Cursor c = db.Database().rawQuery("Select Codigo from Produtos Where Codigo=?", new String[] { codigo });
		// True when at least one Produtos row has this code.
		boolean existe = c.moveToFirst();
		c.close();
		db.close();
		return existe;
	}

	/**
	 * O produto pode ser movimentado para o cliente? Um produto com clientes atribuídos em
	 * ClientesProdutos só se movimenta para esses clientes; sem atribuições (ou sem essa tabela no
	 * ficheiro da empresa) movimenta-se para todos.
	 */
	public static boolean MovimentaProdutoCliente(DB_Empresa conn, String cliente, String produto) {
		try {
			// One query returns both the number of client assignments for the product and how many
			// of them are for this client; Sum over no rows is NULL, hence IfNull. For example, if
			// the product is assigned to X and Y, Total is 2: client X (DoCliente 1) passes and
			// client Z (DoCliente 0) does not. With no rows, Total is 0 and every client passes.
			Cursor c = conn.Database().rawQuery("Select Count(*) as Total, "
					+ "IfNull(Sum(Case When Cliente=? Then 1 Else 0 End),0) as DoCliente "
					+ "from ClientesProdutos Where Produto=?", new String[] { cliente, produto });
			boolean pode = true;
			if (c.moveToFirst()) {
				int total = c.getInt(c.getColumnIndex("Total"));
				int docliente = c.getInt(c.getColumnIndex("DoCliente"));
				pode = (total == 0 || docliente > 0);
			}
			c.close();
			return pode;
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
	}

	/**
	 * Localização onde lançar o código: para um código interno 654321... a localização que tem esse
	 * código de barras com existência para a quantidade (primeiro a do utilizador); se nenhuma tiver,
	 * a primeira que o tem. Nos outros códigos, a localização do utilizador.
	 */
	public static String getLocalizacao654321(Context ctx, String codigo, double quantidade, String localizacaoUtil) {
		String locUtil = nz(localizacaoUtil);
		// codigo must not be null. Any code without the 654321 prefix goes straight to the user's
		// location.
		if (!codigo.startsWith("654321"))
			return locUtil;

		ArrayList<Inventario> regs = new ArrayList<Inventario>();
		DB_Empresa db = new DB_Empresa(ctx, DB_EmpresaName);
		db.open();
		Cursor c = db.Database().rawQuery("Select Codigo,Localizacao,Ref0,Ref1,RefDtValidade,Existencia from ProdutosInventario "
				+ "Where CodigoBarras=? Order By (Localizacao=?) Desc, Localizacao", new String[] { codigo, locUtil });
		while (c.moveToNext()) {
			Inventario i = new Inventario();
			i.Produto = c.getString(c.getColumnIndex("Codigo"));
			i.Localizacao = c.getString(c.getColumnIndex("Localizacao"));
			i.Ref0 = c.getString(c.getColumnIndex("Ref0"));
			i.Ref1 = c.getString(c.getColumnIndex("Ref1"));
			i.RefDtValidade = c.getString(c.getColumnIndex("RefDtValidade"));
			i.Existencia = c.getDouble(c.getColumnIndex("Existencia"));
			regs.add(i);
		}
		c.close();
		// The connection is closed before the loop because getQuantidadeTotalLancada opens its own
		// connection for each row.
		db.close();

		if (regs.size() == 0)
			return locUtil;
		for (Inventario i : regs) {
			// Available stock is Existencia plus pending movements. For example, with quantity 3,
			// the user's location with Existencia 2 and -1 pending (1 available) fails, and the
			// next location with 5 and 0 pending wins. If no location has enough, the first row is
			// used, which is the user's location when it carries this barcode.
			if (i.Existencia + getQuantidadeTotalLancada(ctx, i, i.Localizacao) >= quantidade)
				return i.Localizacao;
		}
		return regs.get(0).Localizacao;
	}

	// ---------------------------------------------------------------------------------------
	// Existências
	// ---------------------------------------------------------------------------------------

	/**
	 * Quantidade lançada no terminal e ainda não reflectida na Existencia do produto/referências na
	 * localização: + documentos de fornecedor, - documentos de cliente, - transferências com origem
	 * na localização. Existencia + este valor = existência disponível.
	 */
	public static double getQuantidadeTotalLancada(Context ctx, Inventario inv, String localizacao) {
		// nz maps null keys to "", so they match rows stored with empty references.
		String p = nz(inv.Produto), l = nz(localizacao);
		String r0 = nz(inv.Ref0), r1 = nz(inv.Ref1), dt = nz(inv.RefDtValidade);
		String sql = "Select "
				+ "IfNull((Select Sum(Quantidade) from DocFor Where Produto=? and Localizacao=? and Ref0C=? and Ref1C=? and RefDtValidade=?),0) "
				+ "- IfNull((Select Sum(Quantidade) from DocCli Where Produto=? and Localizacao=? and Ref0C=? and Ref1C=? and RefDtValidade=?),0) "
				+ "- IfNull((Select Sum(Quantidade) from TransferenciasLocalizacao Where Produto=? and LocalizacaoOri=? and Ref0=? and Ref1=? and RefDtValidade=?),0) as Total";
		// Each subquery has its own five placeholders, so the five keys are passed three times in
		// the same order. For example, 10 received, 3 sold and 2 sent out from this location give
		// 10 - 3 - 2 = 5. DocFor and DocCli match references on Ref0C/Ref1C, and transfers match
		// on Ref0/Ref1. Transfers into this location are not counted.
		return Total(ctx, sql, new String[] { p, l, r0, r1, dt, p, l, r0, r1, dt, p, l, r0, r1, dt });
	}

	/** O mesmo que getQuantidadeTotalLancada para todas as referências do produto na localização. */
	public static double getQuantidadeTotalLancada_Localizacao(Context ctx, Inventario inv, String localizacao) {
		String p = nz(inv.Produto), l = nz(localizacao);
		String sql = "Select "
				+ "IfNull((Select Sum(Quantidade) from DocFor Where Produto=? and Localizacao=?),0) "
				+ "- IfNull((Select Sum(Quantidade) from DocCli Where Produto=? and Localizacao=?),0) "
				+ "- IfNull((Select Sum(Quantidade) from TransferenciasLocalizacao Where Produto=? and LocalizacaoOri=?),0) as Total";
		// Three pairs of product and location fill the six placeholders.
		return Total(ctx, sql, new String[] { p, l, p, l, p, l });
	}

	/** Quantidade já lançada na linha de transferência (opção, produto/referências, origem, destino). */
	public static double getQuantidade(Context ctx, int tipoOpcao, Inventario inv, String locOri, String locDest, Utilizador util) {
		// Sums every matching line and gives 0 when there is none. tipoOpcao is bound as its
		// decimal text.
		String sql = "Select IfNull(Sum(Quantidade),0) as Total from TransferenciasLocalizacao "
				+ "Where TipoOpcao=? and LocalizacaoOri=? and LocalizacaoDest=? and Produto=? and Ref0=? and Ref1=? and RefDtValidade=?";
		return Total(ctx, sql, new String[] { String.valueOf(tipoOpcao), nz(locOri), nz(locDest), nz(inv.Produto),
				nz(inv.Ref0), nz(inv.Ref1), nz(inv.RefDtValidade) });
	}

	/**
	 * Runs a single-row query whose value is aliased Total, on a connection opened and closed for
	 * this call, and returns 0 when no row comes back. Every caller's SQL names its result Total.
	 */
	private static double Total(Context ctx, String sql, String[] args) {
		double total = 0;
		DB_Empresa db = new DB_Empresa(ctx, DB_EmpresaName);
		db.open();
		Cursor c = db.Database().rawQuery(sql, args);
		if (c.moveToFirst())
			total = c.getDouble(c.getColumnIndex("Total"));
		c.close();
		db.close();
		return total;
	}

	// ---------------------------------------------------------------------------------------
	// Transferências
	// ---------------------------------------------------------------------------------------

	/** Pode entrar esta taxa de IVA na transferência origem/destino? (no máximo 4 diferentes) */
	public static boolean PodeMeterIva(Context ctx, int tipoOpcao, String locOri, String locDest, String ivaTabVenda) {
		String iva = nz(ivaTabVenda);
		ArrayList<String> ivas = new ArrayList<String>();
		DB_Empresa db = new DB_Empresa(ctx, DB_EmpresaName);
		db.open();
		// Only lines with a nonzero quantity count, so a line at 0 does not use up one of the VAT
		// slots.
		Cursor c = db.Database().rawQuery("Select Distinct IvaTabVenda from TransferenciasLocalizacao "
				+ "Where TipoOpcao=? and LocalizacaoOri=? and LocalizacaoDest=? and Quantidade<>0",
				new String[] { String.valueOf(tipoOpcao), nz(locOri), nz(locDest) });
		while (c.moveToNext())
			ivas.add(nz(c.getString(0)));
		c.close();
		db.close();

		// A rate that is already present always fits; a new rate fits only while fewer than four
		// are in use. For example, with A, B, C and D present, B is accepted and E is refused;
		// with only A, B and C present, E is accepted and becomes the fourth.
		if (ivas.contains(iva))
			return true;
		return ivas.size() < 4;
	}

	/** Leitor: soma a quantidade à linha de transferência (cria-a se não existir). */
	public static void ActualizaRegistoTransferencias(Context ctx, int tipoOpcao, Inventario inv, double quantidade,
			Utilizador util, String locOri, String locDest) {
		// With soma set to true, the read quantity is added to the existing line: 5 on the line
		// plus 3 scanned gives 8.
		GravaTransferencia(ctx, tipoOpcao, inv, quantidade, util, locOri, locDest, true);
	}

	/** Botões +/- e edição: a linha de transferência fica com esta quantidade (0 apaga-a). */
	public static void ActualizaRegistoTransferenciasMaisMenos(Context ctx, int tipoOpcao, Inventario inv, double quantidade,
			Utilizador util, String locOri, String locDest) {
		// With soma set to false, the given value replaces the line's quantity, so passing 0
		// deletes the line.
		GravaTransferencia(ctx, tipoOpcao, inv, quantidade, util, locOri, locDest, false);
	}

	/**
	 * Lines are keyed by option, origin, destination, product and the three references. A
	 * NumRegisto of 0 from the lookup is taken to mean that no line exists. If the line exists,
	 * the new total is written, or the line is deleted when the total reaches 0 (for example, 5 on
	 * the line plus -5 read). If the line is missing, nothing happens for 0; otherwise a new line
	 * is inserted. The finally block also closes the connection on both early returns.
	 */
	private static void GravaTransferencia(Context ctx, int tipoOpcao, Inventario inv, double quantidade, Utilizador util,
			String locOri, String locDest, boolean soma) {
		String ori = nz(locOri), dest = nz(locDest);
		String r0 = nz(inv.Ref0), r1 = nz(inv.Ref1), dt = nz(inv.RefDtValidade);

		DB_Empresa db = new DB_Empresa(ctx, DB_EmpresaName);
		db.open();
		try {
			int numreg = 0;
			double quantactual = 0;
			// Unlike the other key fields, inv.Produto is bound without nz.
			Cursor c = db.Database().rawQuery("Select NumRegisto,Quantidade from TransferenciasLocalizacao "
					+ "Where TipoOpcao=? and LocalizacaoOri=? and LocalizacaoDest=? and Produto=? and Ref0=? and Ref1=? and RefDtValidade=?",
					new String[] { String.valueOf(tipoOpcao), ori, dest, inv.Produto, r0, r1, dt });
			if (c.moveToFirst()) {
				numreg = c.getInt(c.getColumnIndex("NumRegisto"));
				quantactual = c.getDouble(c.getColumnIndex("Quantidade"));
			}
			c.close();

			double novaquant = soma ? quantactual + quantidade : quantidade;

			if (numreg != 0) {
				if (novaquant == 0) {
					db.Database().delete("TransferenciasLocalizacao", "NumRegisto=?", new String[] { String.valueOf(numreg) });
				} else {
					ContentValues cv = new ContentValues();
					cv.put("Quantidade", novaquant);
					cv.put("DataSys", DataSys());
					db.Update("TransferenciasLocalizacao", cv, numreg);
					// Only reader-mode writes are logged in m_nregistos_browse; deletions never
					// are.
					if (soma)
						m_nregistos_browse.add(new CLancEfect(numreg, "A"));
				}
				return;
			}
			if (novaquant == 0)
				return;

			// Registo de inventário da origem (ligação NumRegistoPI e taxas de IVA)
			int numregpi = inv.NumRegisto;
			String ivavenda = nz(inv.IvaTabVenda), ivacompra = nz(inv.IvaTabCompra);
			c = db.Database().rawQuery("Select NumRegisto,IvaTabVenda,IvaTabCompra from ProdutosInventario "
					+ "Where Codigo=? and Localizacao=? and Ref0=? and Ref1=? and RefDtValidade=?",
					new String[] { inv.Produto, ori, r0, r1, dt });
			// When the origin has no inventory row, NumRegistoPI and the VAT rates fall back to
			// the values carried by inv.
			if (c.moveToFirst()) {
				numregpi = c.getInt(c.getColumnIndex("NumRegisto"));
				ivavenda = nz(c.getString(c.getColumnIndex("IvaTabVenda")));
				ivacompra = nz(c.getString(c.getColumnIndex("IvaTabCompra")));
			}
			c.close();

			ContentValues cv = new ContentValues();
			cv.put("TipoOpcao", tipoOpcao);
			cv.put("NumRegistoPI", numregpi);
			cv.put("Produto", inv.Produto);
			cv.put("IvaTabVenda", ivavenda);
			cv.put("IvaTabCompra", ivacompra);
			cv.put("LocalizacaoOri", ori);
			cv.put("LocalizacaoDest", dest);
			cv.put("Ref0", r0);
			cv.put("Ref1", r1);
			cv.put("RefDtValidade", dt);
			cv.put("Quantidade", novaquant);
			cv.put("Observacoes", "");
			cv.put("Vendedor", nz(util.Vendedor));
			cv.put("Utilizador", nz(util.Utilizador));
			cv.put("DataSys", DataSys());
			// Each new line gets a fresh upper-case GUID in braces.
			cv.put("Identifica", "{" + UUID.randomUUID().toString().toUpperCase() + "}");
			long id = db.Insert("TransferenciasLocalizacao", cv);
			if (soma)
				m_nregistos_browse.add(new CLancEfect(id, "N"));
		} finally {
			db.close();
		}
	}

	// ---------------------------------------------------------------------------------------
	// Inventário
	// ---------------------------------------------------------------------------------------

	/**
	 * Grava a quantidade contada do registo de inventário (NumRegisto). Fica inventariado, excepto
	 * quando a quantidade é 0 e o registo vem desmarcado (Inventariado=0, eliminar recolhas).
	 */
	public static void ActualizaRegistoInventario(Context ctx, Inventario inv, double quantidade, Utilizador util) {
		ContentValues cv = new ContentValues();
		cv.put("Quantidade", quantidade);
		// Inventariado stays 0 only for a zero count on a record that is still unmarked. A zero
		// count on a marked record, or any nonzero count, sets it to 1, which
		// PodeFazerUpdate.ContaRegistosInventariados counts as pending.
		cv.put("Inventariado", (quantidade == 0 && inv.Inventariado == 0) ? 0 : 1);
		cv.put("DataSys", DataSys());

		DB_Empresa db = new DB_Empresa(ctx, DB_EmpresaName);
		db.open();
		// Updates by inv.NumRegisto alone, on a connection opened for this call.
		db.Update("ProdutosInventario", cv, inv.NumRegisto);
		db.close();
	}

	/**
	 * Garante o registo de ProdutosInventario (chave produto, localização, referências) nas duas
	 * localizações; cria-o, sem existência, com os dados de inv quando ainda não existe.
	 */
	public static void ActualizaProdutosInventarioChaves(DB_Empresa db, Inventario inv, String localizacao1, String localizacao2) {
		// nz makes null and "" the same location, and a second location equal to the first is not
		// added, so at most two rows are checked. This method uses the caller's connection without
		// opening or closing it.
		ArrayList<String> locs = new ArrayList<String>();
		locs.add(nz(localizacao1));
		if (!locs.contains(nz(localizacao2)))
			locs.add(nz(localizacao2));

		String r0 = nz(inv.Ref0), r1 = nz(inv.Ref1), dt = nz(inv.RefDtValidade);
		String identifica = nz(inv.Identifica);
		for (String loc : locs) {
			Cursor c = db.Database().rawQuery("Select NumRegisto from ProdutosInventario "
					+ "Where Codigo=? and Localizacao=? and Ref0=? and Ref1=? and RefDtValidade=?",
					new String[] { inv.Produto, loc, r0, r1, dt });
			boolean existe = c.moveToFirst();
			c.close();
			if (existe)
				continue;

			ContentValues cv = new ContentValues();
			cv.put("Codigo", inv.Produto);
			cv.put("CodigoBarras", nz(inv.CodigoBarras));
			cv.put("Descricao", nz(inv.ProdutoDescricao));
			cv.put("TipoProduto", nz(inv.TipoProduto));
			cv.put("IvaTabVenda", nz(inv.IvaTabVenda));
			cv.put("IvaTabCompra", nz(inv.IvaTabCompra));
			cv.put("Grupo", nz(inv.Grupo));
			cv.put("Familia", nz(inv.Familia));
			cv.put("SubFamilia", nz(inv.SubFamilia));
			cv.put("Localizacao", loc);
			cv.put("Ref0", r0);
			cv.put("Ref1", r1);
			cv.put("RefDtValidade", dt);
			// New rows start with Existencia, Quantidade and Inventariado at 0, so they add no
			// stock and are not counted as pending inventory.
			cv.put("Existencia", 0);
			cv.put("Quantidade", 0);
			cv.put("Inventariado", 0);
			cv.put("CtrlExist", inv.CtrlExistencia);
			cv.put("OutUnidades", inv.OutUnidades);
			cv.put("OutUniCod", nz(inv.OutUniCod));
			// Cada registo novo tem o seu identificador
			if (identifica.length() == 0)
				identifica = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
			cv.put("Identifica", identifica);
			cv.put("DataSys", DataSys());
			db.Insert("ProdutosInventario", cv);
			// Clearing identifica after each insert means inv.Identifica goes only to the first
			// row created. For example, with inv.Identifica "{X}" and both locations missing, the
			// first row gets {X} and the second a new GUID. If the first location already exists
			// and is skipped, the second row gets {X}.
			identifica = "";
		}
	}

	// ---------------------------------------------------------------------------------------
	// Auxiliares
	// ---------------------------------------------------------------------------------------

	private static String nz(String s) {
		// Null becomes "", so null and empty key values select and store the same rows.
		return s == null ? "" : s;
	}

	private static String DataSys() {
		// Locale.US keeps ASCII digits whatever the device locale is. The fixed-width, year-first
		// layout also sorts in time order as text.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	// Colunas que os ficheiros mais antigos podem não ter: "" / 0 quando faltam
	private static String CampoString(Cursor c, String campo) {
		// getColumnIndex gives -1 for an absent column; both that case and SQL NULL return "".
		int i = c.getColumnIndex(campo);
		if (i < 0 || c.isNull(i))
			return "";
		return c.getString(i);
	}

	private static int CampoInt(Cursor c, String campo) {
		int i = c.getColumnIndex(campo);
		// Only an absent column gives 0 here; a column that is present is read with getInt as it
		// is.
		if (i < 0)
			return 0;
		return c.getInt(i);
	}
}
