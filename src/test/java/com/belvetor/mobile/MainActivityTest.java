/*
 * Robolectric tests of the home screen against the stub site. Before each test the stub is
 * started, AsyncTasks are made to run inline, and MainActivity is built and idled so every feed
 * has loaded. The tests cover the no-connection warning on all three screens, the carousel of
 * featured items and its wrap-around arrows, the two lists opening their targets, the footer link,
 * and searching by send key or by tapping the search field's icon.
 */
package com.belvetor.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.belvetor.stubs.SitioStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private SitioStub sitio;
    private MainActivity home;

    @Before
    public void arrancar() throws Exception {
        sitio = SitioStub.arrancar();
        // each task runs as soon as it is started; its result reaches the screen when the main looper runs
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void parar() {
        sitio.parar();
    }

    /**
     * Pops the next intent the home screen started, or null if there is none.
     */
    private Intent siguiente() {
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void sinConexionCadaPantallaAvisa() {
        // One intent carries both extras, so Busqueda finds its "cadena" and VistaObra its "SLUG".
        Intent intent = new Intent().putExtra("cadena", "rimas").putExtra("SLUG", "rimas");
        for (Class<? extends Activity> pantalla : Arrays.asList(MainActivity.class, Busqueda.class, VistaObra.class)) {
            // Clearing toasts stops a toast from the previous screen from passing the check for
            // this one.
            ShadowToast.reset();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(pantalla, intent);
            // Network info is removed before setup(), so the connection check made while the
            // screen starts up already sees no network.
            shadowOf((ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            controller.setup();
            assertEquals(pantalla.getSimpleName(), "Necesita conexión a Internet.", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void carruselMuestraLosDestacadosYSusFlechasAvanzanDeUnoEnUno() {
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        // The carousel starts on page index 1, not 0.
        assertEquals(1, pager.getCurrentItem());

        Set<String> abiertos = new HashSet<String>();
        // Only the pages the pager has already created as children are checked. Clicking each
        // opens its portal URL with ACTION_VIEW, and the set compares the distinct URLs opened.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView imagen = (ImageView) pager.getChildAt(i);
            assertEquals(160, ((BitmapDrawable) imagen.getDrawable()).getBitmap().getHeight());
            imagen.performClick();
            Intent abrir = siguiente();
            assertEquals(Intent.ACTION_VIEW, abrir.getAction());
            abiertos.add(abrir.getDataString());
        }
        assertEquals(new HashSet<String>(Arrays.asList("http://www.belvetor.com/portales/miguel_de_cervantes/",
                "http://www.belvetor.com/portales/teatro/", "http://www.belvetor.com/portales/poesia/")), abiertos);

        // The left arrow goes 1→0, wraps 0→3, then 3→2. The right arrow then goes 2→3, wraps 3→0,
        // then 0→1. Both arrows move one page and wrap at the ends.
        int[] izquierda = {0, 3, 2};
        for (int esperada : izquierda) {
            home.findViewById(R.id.left_nav).performClick();
            assertEquals(esperada, pager.getCurrentItem());
        }
        int[] derecha = {3, 0, 1};
        for (int esperada : derecha) {
            home.findViewById(R.id.right_nav).performClick();
            assertEquals(esperada, pager.getCurrentItem());
        }
        pager.setCurrentItem(3);
        home.findViewById(R.id.right_nav).performClick();
        assertEquals(0, pager.getCurrentItem());

        // a page does not wait for its image: it is shown when its download ends
        ImageView pagina = (ImageView) pager.getAdapter().instantiateItem(pager, 2);
        assertFalse(pagina.getDrawable() instanceof BitmapDrawable);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(160, ((BitmapDrawable) pagina.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void recientesAbrenLaObraYActualidadSuEnlace() {
        ListView recientes = (ListView) home.findViewById(R.id.listview);
        assertEquals(8, recientes.getAdapter().getCount());
        assertEquals("Cancionero de Baena", recientes.getAdapter().getItem(0).toString());
        // Clicking row 1 opens VistaObra with that recent work's slug.
        shadowOf(recientes).performItemClick(1);
        Intent obra = siguiente();
        assertEquals(VistaObra.class.getName(), obra.getComponent().getClassName());
        assertEquals("rimas", obra.getStringExtra("SLUG"));

        ListView actualidad = (ListView) home.findViewById(R.id.listactualidad);
        assertEquals(3, actualidad.getAdapter().getCount());
        assertEquals("Las Rimas, ahora en audio", actualidad.getAdapter().getItem(1).toString());
        // A news item opens its own link as a view intent.
        shadowOf(actualidad).performItemClick(1);
        assertEquals("http://www.belvetor.com/noticias/rimas-en-audio/", siguiente().getDataString());
    }

    @Test
    public void pieAbreElSitioDeAmigos() {
        home.findViewById(R.id.primera).performClick();
        Intent amigos = siguiente();
        assertEquals(Intent.ACTION_VIEW, amigos.getAction());
        assertEquals("https://amigos.belvetor.com", amigos.getDataString());
    }

    @Test
    public void buscadorBuscaConEnvioYConLaLupa() {
        EditText buscador = (EditText) home.findViewById(R.id.buscador);
        buscador.setText("quijote");
        buscador.onEditorAction(EditorInfo.IME_ACTION_SEND);
        Intent busqueda = siguiente();
        assertEquals(Busqueda.class.getName(), busqueda.getComponent().getClassName());
        assertEquals("quijote", busqueda.getStringExtra("cadena"));

        buscador.setText("rimas");
        // An ACTION_UP near the left edge of the field starts nothing. One near the right edge,
        // where the end compound drawable sits, starts a search for the field's text.
        buscador.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, buscador.getLeft() + 1, 5, 0));
        assertNull(siguiente());
        buscador.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, buscador.getRight() - 2, 5, 0));
        busqueda = siguiente();
        assertEquals(Busqueda.class.getName(), busqueda.getComponent().getClassName());
        assertEquals("rimas", busqueda.getStringExtra("cadena"));
        // Confirms the field is wider than its icon, so the left-edge touch really falls outside
        // the icon.
        assertTrue(buscador.getRight() > buscador.getCompoundDrawables()[2].getBounds().width());
    }
}
