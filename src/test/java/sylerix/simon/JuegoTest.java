/*
 * Checks the game activity under Robolectric, building a fresh activity before each test. Two
 * shared lists record which note data sources were prepared and which shadow players were created,
 * filled by listeners set up before the activity starts. The helpers read the activity's sequence
 * list, click buttons by position and read back texts and drawable ids, so each test can trace
 * what happens to the score, the sequence and the views.
 */
package sylerix.simon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class JuegoTest {
	/**
	 * The three arrays are parallel: index i is button position i, with its normal image, lit
	 * image and note.
	 */
	final static int[] NORMALES = { R.drawable.boton1, R.drawable.boton2, R.drawable.boton3, R.drawable.boton4 };
	final static int[] PULSADAS = { R.drawable.boton21, R.drawable.boton22, R.drawable.boton23, R.drawable.boton24 };
	final static int[] NOTAS = { R.raw.nota1, R.raw.nota2, R.raw.nota3, R.raw.nota4 };
	final List<DataSource> notasSonadas = new ArrayList<DataSource>();
	final List<ShadowMediaPlayer> reproductores = new ArrayList<ShadowMediaPlayer>();
	Juego juego;

	@Before
	public void preparaDispositivo() {
		// los hilos de secuencia de un test anterior pueden sonar en este
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			// Data sources from other tests' leftover threads land here too, which is why tests
			// use contains or clear the list before reading index 0.
			notasSonadas.add(ds);
			// cada nota dura lo que el boton iluminado
			return new ShadowMediaPlayer.MediaInfo(Juego.TIEMPO_DELAY_USUARIO, 0);
		});
		ShadowMediaPlayer.setCreateListener((mp, sombra) -> reproductores.add(sombra));
		// After setup the game has started with a one-step sequence, which the first test asserts.
		juego = Robolectric.buildActivity(Juego.class).setup().get();
	}

	private int paso(final int i) {
		// Returns the button position stored for step i of the sequence.
		return (Integer) juego.arrPulsaciones.get(i);
	}

	private void pulsa(final int posicion) {
		juego.arrBotones.get(posicion).performClick();
	}

	private void aciertaUnaRondaYFalla() {
		// Repeating the one-step sequence scores a round and grows it to two steps with the
		// position back at 0.
		pulsa(paso(0));
		// The next button modulo NUM_BOTONES never equals step 0, so this press is wrong. For
		// example, with step 0 at 3 and four buttons it presses 0.
		pulsa((paso(0) + 1) % Juego.NUM_BOTONES);
	}

	private String texto(final int id) {
		return ((TextView) juego.findViewById(id)).getText().toString();
	}

	private int imagen(final int posicion) {
		// Returns the resource id the current drawable was built from, so it can be compared with
		// NORMALES and PULSADAS.
		return shadowOf(juego.arrBotones.get(posicion).getDrawable()).getCreatedFromResId();
	}

	private DataSource nota(final int posicion) {
		// The URI must equal the source the player is given for contains and assertEquals to
		// match.
		return DataSource.toDataSource("android.resource://sylerix.simon/" + NOTAS[posicion]);
	}

	// el hilo de la secuencia duerme de verdad: se espera hasta 5 s a que se cumpla
	private void esperaA(final BooleanSupplier condicion) throws InterruptedException {
		// 100 tries of 50 ms give at most 5 s. A timeout returns silently, so callers assert the
		// condition afterwards to get a failure.
		for (int i = 0; i < 100 && !condicion.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void arrancaYEnsenaElPrimerPaso() throws Exception {
		Context contexto = RuntimeEnvironment.getApplication();
		assertEquals(Juego.class.getName(), contexto.getPackageManager()
				.getLaunchIntentForPackage(contexto.getPackageName()).getComponent().getClassName());
		assertEquals("0", texto(R.id.tvContador));
		assertEquals(juego.getString(R.string.recuerdaMovimientos), texto(R.id.tvTurno));
		assertEquals(1, juego.arrPulsaciones.size());

		// Waits for the sequence thread to light the button of the first step.
		esperaA(() -> imagen(paso(0)) == PULSADAS[paso(0)]);
		assertEquals(PULSADAS[paso(0)], imagen(paso(0)));
		assertTrue(notasSonadas.contains(nota(paso(0))));
		final String tuTurno = juego.getString(R.string.tuTurno);
		esperaA(() -> tuTurno.equals(texto(R.id.tvTurno)));
		assertEquals(tuTurno, texto(R.id.tvTurno));
	}

	@Test
	public void repetirLaSecuenciaSumaUnPuntoYUnPaso() {
		pulsa(paso(0));
		assertEquals("1", texto(R.id.tvContador));
		// The sequence grew to two steps and the expected position restarted at 0.
		assertEquals(2, juego.arrPulsaciones.size());
		assertEquals(0, juego.posPulsacionusuario);
	}

	@Test
	public void unaPulsacionCorrectaAntesDelFinalSoloAvanza() {
		// Adding a step first means one correct press does not finish the sequence: the position
		// moves to 1, the score stays 0 and the size stays 2.
		juego.btPrueba.performClick();
		pulsa(paso(0));
		assertEquals("0", texto(R.id.tvContador));
		assertEquals(2, juego.arrPulsaciones.size());
		assertEquals(1, juego.posPulsacionusuario);
	}

	@Test
	public void fallarTerminaLaPartidaConLasRondasSuperadas() {
		aciertaUnaRondaYFalla();

		for (ImageView boton : juego.arrBotones) {
			assertEquals(View.INVISIBLE, boton.getVisibility());
		}
		assertEquals(View.INVISIBLE, juego.tvContador.getVisibility());
		assertEquals(View.INVISIBLE, juego.tvTextoContador.getVisibility());
		assertEquals("0", texto(R.id.tvContador));
		assertEquals("GAME OVER!!!", ShadowToast.getTextOfLatestToast());
		// secuencia de 2 pasos: 1 ronda superada
		assertEquals(juego.getString(R.string.gameOver) + 1, texto(R.id.tvTurno));
		assertEquals(View.VISIBLE, juego.tvOtraPartida.getVisibility());
		assertEquals(View.VISIBLE, juego.ivSi.getVisibility());
		assertEquals(View.VISIBLE, juego.ivNo.getVisibility());
	}

	@Test
	public void siEmpiezaOtraPartida() {
		aciertaUnaRondaYFalla();
		// Restarting brings the sequence back to a single step and hides the yes and no images.
		juego.ivSi.performClick();

		assertEquals(1, juego.arrPulsaciones.size());
		for (ImageView boton : juego.arrBotones) {
			assertEquals(View.VISIBLE, boton.getVisibility());
		}
		assertEquals(View.VISIBLE, juego.tvContador.getVisibility());
		assertEquals(View.INVISIBLE, juego.ivSi.getVisibility());
		assertEquals(View.INVISIBLE, juego.ivNo.getVisibility());
	}

	@Test
	public void noCierraElJuego() {
		juego.ivNo.performClick();
		// The no image is expected to call finish().
		assertTrue(juego.isFinishing());
	}

	@Test
	public void elBotonDePruebaAnadeUnPaso() {
		juego.btPrueba.performClick();
		assertEquals(2, juego.arrPulsaciones.size());
	}

	@Test
	public void cadaBotonSuenaYSeIluminaConLoSuyoYVuelveASuImagen() {
		for (int i = 0; i < Juego.NUM_BOTONES; i++) {
			// Both lists are cleared so that index 0 holds only this press's note and player.
			notasSonadas.clear();
			reproductores.clear();
			pulsa(i);
			assertEquals(PULSADAS[i], imagen(i));
			assertEquals(nota(i), notasSonadas.get(0));
			// The provider gives each note a length of TIEMPO_DELAY_USUARIO, so this advance ends
			// the note and runs the delayed image restore.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Juego.TIEMPO_DELAY_USUARIO));
			assertEquals(NORMALES[i], imagen(i));
			// la nota acabada suelta su reproductor
			assertEquals(ShadowMediaPlayer.State.END, reproductores.get(0).getState());
		}
	}
}
