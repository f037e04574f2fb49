package pt.elsif.vautil;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Funções gerais: números, datas ("AMD" = yyyy-MM-dd), preferências, limpeza de códigos, ecrã,
 * Bluetooth e envio de PDF para outra aplicação.
 */
public class Funcoes {

	// Cor do cabeçalho das grelhas (SetCorCab)
	private static final int COR_CABECALHO = Color.rgb(0xB0, 0xC4, 0xDE);

	// ---------------------------------------------------------------------------------------
	// Números
	// ---------------------------------------------------------------------------------------

	public static String[] ArrayList2Array(ArrayList<String> lista) {
		return lista.toArray(new String[0]);
	}

	/** Arredonda às casas decimais indicadas (meio para cima). */
	public static double Arredonda(double valor, int casasdec) {
		return Arredonda(valor, casasdec, 1);
	}

	/** modo 1 arredonda (meio para cima); outro valor trunca. */
	public static double Arredonda(double valor, int casasdec, int modo) {
		RoundingMode rm = (modo == 1) ? RoundingMode.HALF_UP : RoundingMode.DOWN;
		return BigDecimal.valueOf(valor).setScale(casasdec, rm).doubleValue();
	}

	public static int BoolToInt(boolean b) {
		return b ? 1 : 0;
	}

	public static boolean IntToBool(int i) {
		return i == 1;
	}

	/** Número formatado com as casas decimais indicadas (como o Valor o mostra). */
	public static String FDNum(double valor, int casasdec) {
		return String.format("%,." + casasdec + "f", valor);
	}

	public static int ParseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static long drlong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	// ---------------------------------------------------------------------------------------
	// Strings / códigos
	// ---------------------------------------------------------------------------------------

	/** Completa o código com zeros à esquerda até ao tamanho indicado. */
	public static String Zerar(String codigo, int tamanho) {
		StringBuilder sb = new StringBuilder(codigo.trim());
		while (sb.length() < tamanho)
			sb.insert(0, '0');
		return sb.toString();
	}

	/** Tira os caracteres de controlo (CR, LF, TAB que os leitores acrescentam) e os espaços das pontas. */
	public static String LimpaStringsChrEsp(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= ' ' && c != 127)
				sb.append(c);
		}
		return sb.toString().trim();
	}

	/** Troca a plica (') por um acento agudo, para não partir o texto. */
	public static String ReplacePelicula(String s) {
		return s.replace("'", "\u00b4");
	}

	/** Parte de uma string sem erro de limites: inicio e comprimento; apara=true tira os espaços. */
	public static String cSubString(String s, int inicio, int comprimento, boolean apara) {
		if (inicio >= s.length() || comprimento <= 0)
			return "";
		int fim = Math.min(inicio + comprimento, s.length());
		String r = s.substring(inicio, fim);
		return apara ? r.trim() : r;
	}

	// ---------------------------------------------------------------------------------------
	// Datas
	// ---------------------------------------------------------------------------------------

	public static String getCurrentDateAMD() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}

	public static String getCurrentTime() {
		return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
	}

	public static String getCalendarDate(GregorianCalendar cal) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime());
	}

	/** Data yyyy-MM-dd para mostrar (dd/MM/yyyy); o que não for data volta como veio. */
	public static String gData(String dataAMD) {
		try {
			Date d = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(dataAMD);
			return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(d);
		} catch (Exception e) {
			return dataAMD;
		}
	}

	/**
	 * Aviso de validade: Val=0 (com a mensagem) quando a data de validade da referência cai dentro
	 * dos meses de aviso do utilizador (MainMod.Util_MesesAvisoValidade, lidos em
	 * GetUtilizadorFromLogin); senão Val=1.
	 */
	public static Val_Msg_RET ControloDataValidadeNumMeses(Utilizador util, String ref0, String ref1, String refDtValidade) {
		Val_Msg_RET ret = new Val_Msg_RET();
		ret.Val = 1;
		ret.Msg = "";

		int meses = MainMod.Util_MesesAvisoValidade;
		if (meses <= 0 || refDtValidade == null || refDtValidade.trim().length() == 0)
			return ret;

		Calendar limite = Calendar.getInstance();
		limite.add(Calendar.MONTH, meses);
		String dtlimite = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(limite.getTime());

		if (refDtValidade.compareTo(dtlimite) < 0) {
			StringBuilder sb = new StringBuilder("A referência");
			if (ref0 != null && ref0.trim().length() > 0)
				sb.append(" " + ref0.trim());
			if (ref1 != null && ref1.trim().length() > 0)
				sb.append(" " + ref1.trim());
			sb.append(" tem validade até " + gData(refDtValidade) + " (menos de " + meses + " meses).");
			sb.append("\nPretende continuar?");
			ret.Val = 0;
			ret.Msg = sb.toString();
		}
		return ret;
	}

	// ---------------------------------------------------------------------------------------
	// Preferências
	// ---------------------------------------------------------------------------------------

	public static int GetSettings_Int(Context ctx, String chave) {
		return SaveSettings.getIntSetting(ctx, chave, 0);
	}

	public static int GetSettings_Int(Context ctx, String chave, int omissao) {
		return SaveSettings.getIntSetting(ctx, chave, omissao);
	}

	public static String GetSettings_String(Context ctx, String chave) {
		return SaveSettings.getStringSetting(ctx, chave, "");
	}

	public static void SaveSetting_Int(Context ctx, String chave, int valor) {
		SaveSettings.setIntSetting(ctx, chave, valor);
	}

	public static void SaveSetting_String(Context ctx, String chave, String valor) {
		SaveSettings.setStringSetting(ctx, chave, valor);
	}

	// ---------------------------------------------------------------------------------------
	// Ecrã
	// ---------------------------------------------------------------------------------------

	/** Tablet: menor largura do ecrã de 600dp ou mais. */
	public static boolean IsBigDisplay(Context ctx) {
		return ctx.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/** Pinta o fundo do cabeçalho (a view com o id indicado). */
	public static void SetCorCab(Activity act, int id) {
		View v = act.findViewById(id);
		v.setBackgroundColor(COR_CABECALHO);
	}

	/** Quantos botões com esta largura cabem numa linha do ecrã. */
	public static int getTotBotoesPorCol(Activity act, int larguraBotao) {
		DisplayMetrics dm = act.getResources().getDisplayMetrics();
		return Math.max(1, dm.widthPixels / Math.max(1, larguraBotao));
	}

	/** Dimensiona o diálogo em percentagem (0..1) da largura e da altura do ecrã. */
	public static void void_SizeDialog_Perc(Context ctx, Dialog dlg, float percLargura, float percAltura) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		dlg.getWindow().setLayout((int) (dm.widthPixels * percLargura), (int) (dm.heightPixels * percAltura));
	}

	// ---------------------------------------------------------------------------------------
	// Versões
	// ---------------------------------------------------------------------------------------

	public static String String_getAndroidVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String String_getManifestVersion(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	// ---------------------------------------------------------------------------------------
	// Bluetooth / PDF (impressão de etiquetas)
	// ---------------------------------------------------------------------------------------

	public static boolean CheckBluetoothEnabled(Activity act) {
		BluetoothManager bm = (BluetoothManager) act.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adp = (bm == null) ? null : bm.getAdapter();
		return adp != null && adp.isEnabled();
	}

	/** Avisa que o Bluetooth está desligado e pede ao Android para o ligar. */
	public static void TostaBluetooth(Context ctx, String msg) {
		if (msg == null)
			msg = "O Bluetooth está desligado!\nLigue o Bluetooth para imprimir.";
		Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();

		Intent it = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		if (!(ctx instanceof Activity))
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(it);
	}

	/** Entrega o PDF à aplicação indicada (nome do pacote) para o abrir/imprimir. */
	public static void void_SendPDF2App(Activity act, String pacote, String ficheiroPdf) {
		Intent it = new Intent(Intent.ACTION_VIEW);
		it.setDataAndType(Uri.fromFile(new File(ficheiroPdf)), "application/pdf");
		it.setPackage(pacote);
		it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			act.startActivity(it);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(act, "A aplicação " + pacote + " não está instalada!", Toast.LENGTH_LONG).show();
		}
	}

	/** Pedido SOAP ao serviço da empresa (IAndroidImport) com parâmetros de texto {nome, valor}; devolve a resposta. */
	public static String PedidoServico(String endereco, String metodo, String[][] valores) throws Exception {
		SoapObject request = new SoapObject("http://tempuri.org/", metodo);
		for (String[] v : valores) {
			PropertyInfo pi = new PropertyInfo();
			pi.setName(v[0]);
			pi.setValue(v[1]);
			request.addProperty(pi);
		}
		System.setProperty("http.keepAlive", "false");
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		new HttpTransportSE(endereco, 600000).call("http://tempuri.org/IAndroidImport/" + metodo, envelope);
		return envelope.getResponse().toString();
	}

	/**
	 * Pede ao serviço uma base de dados (resposta em base64) e grava-a em databases/ com o nome dado.
	 * Devolve "" quando correu bem, senão a mensagem de erro.
	 */
	public static String PedidoParaFicheiro(Context ctx, String metodo, String[][] valores, String ficheiro) {
		try {
			String resposta = PedidoServico(MainMod.WS_VAUtilService_ServerAddress, metodo, valores);
			if (resposta.toLowerCase().startsWith("exp_"))
				return resposta;
			FileOutputStream fs = new FileOutputStream(new File("//data/data/" + ctx.getPackageName() + "/databases/" + ficheiro));
			fs.write(Base64.decode(resposta));
			fs.close();
			return "";
		} catch (ConnectException ce) {
			return "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
		} catch (Exception e) {
			return e.getMessage();
		}
	}
}
