package pt.elsif.vautil;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

/**
 * Aviso de erro: vibração e som, conforme as opções VibraAlertas / TocaAlertas da empresa activa
 * (Configura, carregadas em WMenu).
 */
public class VibraSounds {

	/** 1 = tocar som nos alertas. */
	public static int TocaSonsAlerta = 0;
	/** 1 = vibrar nos alertas. */
	public static int VibraAlerta = 0;

	private static final int DURACAO_MS = 300;

	public static void Play_Fail(Context ctx) {
		if (VibraAlerta == 1) {
			Vibrator vib = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
			vib.vibrate(DURACAO_MS);
		}

		if (TocaSonsAlerta == 1) {
			final ToneGenerator tom = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
			tom.startTone(ToneGenerator.TONE_PROP_NACK, DURACAO_MS);
			// Libertar o gerador depois de acabar o som
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

				@Override
				public void run() {
					tom.release();
				}
			}, DURACAO_MS + 100);
		}
	}
}
