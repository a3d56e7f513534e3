/*
 * Runs a memory game of four buttons: each round appends a random position from 0 to 3 to
 * arrPulsaciones, then a background thread replays the whole list by posting messages to
 * vistaHandler, which lights each button and plays its note on the UI thread. Taps reach onClick,
 * which animates the button and compares it with the entry at posPulsacionusuario. A complete
 * correct round raises the score and starts the next round, while a wrong tap shows the game-over
 * panel. The numSecuencia counter is shared with the playback threads: each new replay and
 * onDestroy increment it, and a thread stops once its own token is out of date.
 */
package sylerix.simon;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Random;

public class Juego extends Activity implements OnClickListener {
	final static int MILISEGUNDOS_500 = 500;
	final static int MILISEGUNDOS_1000 = 1000;
	final static int MILISEGUNDOS_2000 = 2000;
	final static int PINTA_SECUENCIA = 1;
	final static int TIEMPO_DELAY_SIMON = MILISEGUNDOS_1000;
	/**
	 * The lit image stays for 500 + 150 = 650 ms before the resting image is restored.
	 */
	final static int TIEMPO_DELAY_USUARIO = MILISEGUNDOS_500 + 150;
	/**
	 * Bound for nextInt, giving positions 0 to 3, which are the indices into arrBotones.
	 */
	final static int NUM_BOTONES = 4;
	Button btPrueba;
	Button btOtraPartida;
	ImageView ivBoton1;
	ImageView ivBoton2;
	ImageView ivBoton3;
	ImageView ivBoton4;
	ImageView ivNo;
	ImageView ivSi;
	TextView tvGameOver;
	TextView tvTurno;
	TextView tvOtraPartida;
	TextView tvContador;
	TextView tvTextoContador;
	ImageView ivPulsada;
	/**
	 * Holds Integer positions into arrBotones, one more per round, and is replaced with an empty
	 * list at every new game.
	 */
	ArrayList arrPulsaciones;
	/**
	 * Index of the next entry the player must match, reset to 0 after a full round or a new game.
	 */
	int posPulsacionusuario = 0;
	int marcadorUsuario = 0;
	// cada secuencia nueva, o el fin de la actividad, corta la que se este mostrando
	volatile int numSecuencia = 0;
	Drawable imagenInicial;
	/**
	 * Order matters here: index i holds the button whose tag is i + 1, which is what
	 * compruebaSecuencia relies on.
	 */
	ArrayList<ImageView> arrBotones;
	// ilumina y hace sonar en el hilo de UI cada boton de la secuencia
	Handler vistaHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case PINTA_SECUENCIA:
				Bundle datos = msg.getData();
				// The key must match the one muestraSecuencia puts in the bundle.
				int idVistaPulsada = datos.getInt("imagen");
				animacionBoton(idVistaPulsada);

				break;
			}
			super.handleMessage(msg);
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pantalla_juego);

		//anuncio
		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		tvGameOver = (TextView) findViewById(R.id.tvGameOver);
		tvTurno = (TextView) findViewById(R.id.tvTurno);
		tvTextoContador = (TextView) findViewById(R.id.tvTextoContador);
		tvContador = (TextView) findViewById(R.id.tvContador);
		tvContador.setText(marcadorUsuario + "");

		ivBoton1 = (ImageView) findViewById(R.id.ivBoton1);
		ivBoton2 = (ImageView) findViewById(R.id.ivBoton2);
		ivBoton3 = (ImageView) findViewById(R.id.ivBoton3);
		ivBoton4 = (ImageView) findViewById(R.id.ivBoton4);

		ivBoton1.setOnClickListener(this);
		ivBoton2.setOnClickListener(this);
		ivBoton3.setOnClickListener(this);
		ivBoton4.setOnClickListener(this);
		ivNo = (ImageView) findViewById(R.id.ivNo);
		ivSi = (ImageView) findViewById(R.id.ivSi);
		tvOtraPartida = (TextView) findViewById(R.id.tvOtraPartida);
		arrBotones = new ArrayList<ImageView>();
		arrBotones.add(ivBoton1);
		arrBotones.add(ivBoton2);
		arrBotones.add(ivBoton3);
		arrBotones.add(ivBoton4);

		btPrueba = (Button) findViewById(R.id.btPrueba);
		btOtraPartida = (Button) findViewById(R.id.btJuegaOtraVez);

		// Each press appends one more random step and replays the whole sequence.
		btPrueba.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				muestraSecuencia();
			}
		});
		ivNo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				finish();
			}
		});

		ivSi.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				generaNuevaPartida();
			}
		});
		// Creates the sequence list before any tap can reach compruebaSecuencia.
		generaNuevaPartida();
	}

	/**
	 * Chooses the resting and lit drawables from the view id; any other id does nothing.
	 */
	private void animacionBoton(final int idBoton) {
		switch (idBoton) {
		case R.id.ivBoton1:
			imagenPulsada((ImageView) findViewById(idBoton),
					getResources().getDrawable(R.drawable.boton1),
					getResources().getDrawable(R.drawable.boton21));

			break;
		case R.id.ivBoton2:
			imagenPulsada((ImageView) findViewById(idBoton),
					getResources().getDrawable(R.drawable.boton2),
					getResources().getDrawable(R.drawable.boton22));

			break;
		case R.id.ivBoton3:
			imagenPulsada((ImageView) findViewById(idBoton),
					getResources().getDrawable(R.drawable.boton3),
					getResources().getDrawable(R.drawable.boton23));

			break;
		case R.id.ivBoton4:
			imagenPulsada((ImageView) findViewById(idBoton),
					getResources().getDrawable(R.drawable.boton4),
					getResources().getDrawable(R.drawable.boton24));

			break;
		}
	}

	// el tag de cada boton empieza en 1 y la secuencia guarda posiciones desde 0
	private void compruebaSecuencia(final String tag) {
		// For example, tapping the button tagged "3" matches a stored 2. When the tag is null, the
		// check is skipped and the tap counts as correct.
		if (arrPulsaciones != null && tag != null && Integer.valueOf(arrPulsaciones.get(posPulsacionusuario).toString()) != new Integer(tag) - 1) {
			gameOver();
		} else if (arrPulsaciones.size() == (posPulsacionusuario + 1)) {
			tvTurno.setText(getResources().getString(R.string.turnoCorrecto));

			posPulsacionusuario = 0;
			actualizaMarcador();
			// Starts the next round, which is one step longer.
			muestraSecuencia();

		} else {
			posPulsacionusuario++;
		}
	}

	protected void actualizaMarcador() {
		marcadorUsuario++;
		tvContador.setText(marcadorUsuario + "");
	}

	// dispara sonido al pulsar boton
	@Override
	public void onClick(final View v) {

		animacionBoton(v.getId());
		compruebaSecuencia((String) v.getTag());
	}

	private void gameOver() {
		ivBoton1.setVisibility(View.INVISIBLE);
		ivBoton2.setVisibility(View.INVISIBLE);
		ivBoton3.setVisibility(View.INVISIBLE);
		ivBoton4.setVisibility(View.INVISIBLE);
		tvContador.setVisibility(View.INVISIBLE);
		tvTextoContador.setVisibility(View.INVISIBLE);
		// The score goes back to zero on a loss, so the label below always shows 0 here.
		marcadorUsuario=0;
		tvContador.setText(marcadorUsuario + "");
		ivNo.setVisibility(View.VISIBLE);
		ivSi.setVisibility(View.VISIBLE);
		tvOtraPartida.setVisibility(View.VISIBLE);

		Toast.makeText(getBaseContext(), "GAME OVER!!!", Toast.LENGTH_LONG)
				.show();

		// Shows size minus one, the number of rounds completed: failing in a round whose sequence
		// has 5 entries shows 4.
		tvTurno.setText(getResources().getString(R.string.gameOver)
				+ (arrPulsaciones.size() - 1));
	}

	private void generaNuevaPartida() {
		// A fresh empty list; muestraSecuencia below adds the first step.
		arrPulsaciones = new ArrayList();
		posPulsacionusuario = 0;
		ivBoton1.setVisibility(View.VISIBLE);
		ivBoton2.setVisibility(View.VISIBLE);
		ivBoton3.setVisibility(View.VISIBLE);
		ivBoton4.setVisibility(View.VISIBLE);
		tvContador.setVisibility(View.VISIBLE);
		tvTextoContador.setVisibility(View.VISIBLE);
		ivNo.setVisibility(View.INVISIBLE);
		ivSi.setVisibility(View.INVISIBLE);
		tvOtraPartida.setVisibility(View.INVISIBLE);

		tvTurno.setText(getResources().getString(R.string.recuerdaMovimientos));
		muestraSecuencia();
	}

	private void muestraSecuencia() {
		final Random r = new Random();

		final int proximaPosicion = r.nextInt(NUM_BOTONES);
		arrPulsaciones.add(proximaPosicion);

		try {

			tvTurno.setText(getResources().getString(
					R.string.recuerdaMovimientos));

			// Taking a new token makes any earlier playback loop stop at its next check.
			final int estaSecuencia = ++numSecuencia;
			// The thread reads this snapshot, so steps added later on the UI thread do not change
			// the replay in progress.
			final ArrayList secuenciaMostrada = new ArrayList(arrPulsaciones);
			final Thread secuencia = new Thread(new Runnable() {

				@Override
				public void run() {

					// Waits 2 seconds before the first button lights up.
					pausa(MILISEGUNDOS_2000);
					// Steps are sent 1000 ms apart, and the loop ends early once the token no
					// longer matches.
					for (int i = 0; i < secuenciaMostrada.size() && estaSecuencia == numSecuencia; i++) {
						ivPulsada = arrBotones.get((Integer) secuenciaMostrada
								.get(i));
						imagenInicial = ivPulsada.getDrawable();
						Message message = new Message();
						message.what = PINTA_SECUENCIA;
						Bundle datos = new Bundle();
						datos.putInt("imagen", ivPulsada.getId());
						message.setData(datos);

						vistaHandler.sendMessage(message);
						pausa(TIEMPO_DELAY_SIMON);
					}
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Only the current replay may switch the text to the player's turn.
							if (estaSecuencia == numSecuencia) {
								tvTurno.setText(getResources().getString(
										R.string.tuTurno));
							}
						}
					});
					// This last pause only keeps the thread alive and changes nothing on screen.
					pausa(TIEMPO_DELAY_SIMON + MILISEGUNDOS_1000);
				}
			});

			secuencia.start();

		} catch (final Exception e) {
		}

	}

	/**
	 * Receives the button tag from 1 to 4; any other value plays the first note.
	 */
	protected void ponSonido(final int posicion) {

		MediaPlayer mp = null;
		switch (posicion) {
		case 1:
			mp = MediaPlayer.create(getApplicationContext(), R.raw.nota1);
			break;
		case 2:
			mp = MediaPlayer.create(getApplicationContext(), R.raw.nota2);
			break;
		case 3:
			mp = MediaPlayer.create(getApplicationContext(), R.raw.nota3);
			break;
		case 4:
			mp = MediaPlayer.create(getApplicationContext(), R.raw.nota4);
			break;
		default:
			mp = MediaPlayer.create(getApplicationContext(), R.raw.nota1);

		}
		// el reproductor se libera al acabar la nota
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(final MediaPlayer reproductor) {
				reproductor.release();
			}
		});
		mp.start();
	}

	private void pausa(final int milisPausa) {
		try {
			// An interrupted sleep just ends the pause early.
			Thread.sleep(milisPausa);
		} catch (final Exception e) {
		}
	}

	private synchronized void imagenPulsada(final ImageView ivTratada,
			final Drawable imagenInicial, final Drawable imagenTransicion) {
		ivTratada.setImageDrawable(imagenTransicion);
		// The tag is parsed as a number, so a tag that is not numeric throws here.
		ponSonido(new Integer(ivTratada.getTag().toString()));
		Handler handler = new Handler();
		// The Handler is tied to the calling thread's looper, which is the UI thread for both
		// callers, and it restores the resting image after 650 ms.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {

				ivTratada.setImageDrawable(imagenInicial);
			}
		}, TIEMPO_DELAY_USUARIO);
	}

	@Override
	protected void onDestroy() {
		// Invalidates the token so that a replay still running stops before it posts further
		// steps.
		numSecuencia++;

		super.onDestroy();
	}

}
