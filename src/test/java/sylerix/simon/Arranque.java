/*
 * Starts whichever activity the package's launcher intent names, waits until the turn label shows
 * the player's-turn text, and lets the simulated clock run one more user delay. It then draws the
 * whole window into a bitmap, writes it to disk and prints the turn, counter label and counter
 * value.
 */
package sylerix.simon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Arranque del juego: Robolectric hace de dispositivo. Lanza la actividad que nombra el intent
 * de inicio del paquete, deja sonar la primera secuencia y guarda la pantalla en
 * target/pantalla.png. Se ejecuta con: mvn -q test -Dtest=Arranque
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

	@Test
	public void arranca() throws Exception {
		// An empty media info is returned for every data source, so the shadow players can prepare
		// any note instead of failing on an unregistered source.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		Context contexto = RuntimeEnvironment.getApplication();
		// If no launcher activity is declared this is null and the next line throws.
		Intent inicio = contexto.getPackageManager().getLaunchIntentForPackage(contexto.getPackageName());
		Class<? extends Activity> clase = Class.forName(inicio.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup() drives the activity through create, start, resume and visible, so the views are
		// laid out before they are read.
		Activity actividad = Robolectric.buildActivity(clase, inicio).setup().get();

		TextView tvTurno = actividad.findViewById(R.id.tvTurno);
		String tuTurno = actividad.getString(R.string.tuTurno);
		// The sequence is played on a thread that really sleeps, so real time passes between
		// checks, and each pass runs whatever that thread posted to the main looper.
		while (!tuTurno.contentEquals(tvTurno.getText())) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Advancing the simulated clock by this delay runs callbacks posted with that delay before
		// the screen is captured.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Juego.TIEMPO_DELAY_USUARIO));

		View pantalla = actividad.getWindow().getDecorView();
		// The decor view's laid-out size sets the bitmap size, at four bytes per pixel.
		Bitmap imagen = Bitmap.createBitmap(pantalla.getWidth(), pantalla.getHeight(), Bitmap.Config.ARGB_8888);
		pantalla.draw(new Canvas(imagen));
		try (FileOutputStream salida = new FileOutputStream("target/pantalla.png")) {
			// PNG is lossless, so the quality argument has no effect.
			imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
		}
		TextView tvContador = actividad.findViewById(R.id.tvContador);
		System.out.println(tvTurno.getText() + " - " + actividad.getString(R.string.textoContador) + " "
				+ tvContador.getText());
	}
}
