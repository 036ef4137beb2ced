/*
 * Robolectric tests of the Busqueda results screen, run against the stub site on a wide screen so
 * covers are shown. Before each test the stub is started and AsyncTasks are made to run inline, so
 * only the results posted to the main looper need an idle() call. buscar opens the screen with a
 * search string; fila draws one row and waits for its cover. The tests cover the first page and
 * its cover cache, malformed responses, paging on scroll, the cover dialog and row click, a new
 * search and a failed one.
 */
package com.belvetor.mobile;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvetor.stubs.SitioStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Busqueda hides the covers on screens 450dp wide or less: these run on a wider one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h500dp")
public class BusquedaTest {

    private SitioStub sitio;

    @Before
    public void arrancar() throws Exception {
        sitio = SitioStub.arrancar();
        // each task runs as soon as it is started; its result reaches the screen when the main looper runs
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void parar() {
        sitio.parar();
    }

    /**
     * setup() runs the lifecycle up to resume, and idle() then delivers the search results to the
     * list.
     */
    private Busqueda buscar(String cadena) {
        Busqueda busqueda = Robolectric.buildActivity(Busqueda.class, new Intent().putExtra("cadena", cadena)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return busqueda;
    }

    private static String total(Busqueda busqueda) {
        // The result count lives in the first header view of the list, not in a row.
        return ((TextView) shadowOf(busqueda.ListBusqueda).getHeaderViews().get(0)).getText().toString();
    }

    /** The row of the work at that position of the results, as the list draws it, once its cover has come. */
    private static View fila(Busqueda busqueda, int posicion) {
        // A null convertView forces a freshly inflated row. The idle that follows lets the cover's
        // load task post its bitmap to the row.
        View fila = busqueda.adapter.getView(posicion, null, busqueda.ListBusqueda);
        shadowOf(Looper.getMainLooper()).idle();
        return fila;
    }

    private static Bitmap portada(View fila) {
        return ((BitmapDrawable) ((ImageView) fila.findViewById(R.id.iv_avatar)).getDrawable()).getBitmap();
    }

    private static boolean conPortada(View fila) {
        // True only once a decoded bitmap is set; a placeholder or an empty image gives false.
        return ((ImageView) fila.findViewById(R.id.iv_avatar)).getDrawable() instanceof BitmapDrawable;
    }

    @Test
    public void primeraPaginaConTotalFilasYPortadas() throws Exception {
        Busqueda busqueda = buscar("de");
        // The total comes from the response (12), while only the first page's 10 works are loaded
        // into the adapter.
        assertEquals("Resultados en catálogo con formato: 12", total(busqueda));
        assertEquals(10, busqueda.adapter.getCount());
        assertEquals("historia-de-la-vida-del-buscon", busqueda.adapter.getItem(0).getSlug());

        // the list does not wait for a cover: it is shown when its download ends
        View celestina = busqueda.adapter.getView(6, null, busqueda.ListBusqueda);
        assertFalse(conPortada(celestina));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("La Celestina: tragicomedia de Calisto y Melibea\nRojas, Fernando de, Anónimo\nSevilla, Jacobo Cromberger, 1502",
                ((TextView) celestina.findViewById(R.id.obra_mostrar)).getText().toString().trim());
        assertEquals(R.drawable.pdf, shadowOf(((ImageView) celestina.findViewById(R.id.iv_formato)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, celestina.findViewById(R.id.iv_avatar).getVisibility());
        assertEquals(160, portada(celestina).getHeight());
        // The downloaded cover is also written, non-empty, to the file cache under this key.
        assertTrue(busqueda.fileCache.getFile("PORT_la-celestina_celestina.png").length() > 0);

        // With the site down, row 6 still gets its cover from the cache file. Once that file is
        // deleted, the same row gets no bitmap, which shows the cover is read from that file.
        sitio.parar();
        assertNotNull(portada(fila(busqueda, 6)));
        assertTrue(busqueda.fileCache.getFile("PORT_la-celestina_celestina.png").delete());
        assertNull(portada(fila(busqueda, 6)));
    }

    @Test
    public void respuestaSinListaYObraSinFormatosNoRompenLaLista() {
        Busqueda busqueda = buscar("de");
        // A JSON reply without "lista" and a reply that is not JSON both leave the 10 existing
        // rows in place, without throwing or clearing the list.
        busqueda.insertarObras("{\"total\": 12}");
        busqueda.insertarObras("<html>Error</html>");
        assertEquals(10, busqueda.adapter.getCount());

        // Adds one work with only a title and slug, as row index 10.
        busqueda.insertarObras("{\"total\": 13, \"lista\": [{\"titulo\": \"Tirant lo Blanc\", \"slug\": \"tirant-lo-blanc\"}]}");
        View celestina = fila(busqueda, 6);
        assertTrue(conPortada(celestina));
        // the list hands the row back for another work: nothing of La Celestina stays on it
        View tirant = busqueda.adapter.getView(10, celestina, busqueda.ListBusqueda);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tirant lo Blanc", ((TextView) tirant.findViewById(R.id.obra_mostrar)).getText().toString().trim());
        assertFalse(conPortada(tirant));
        assertNull(((ImageView) tirant.findViewById(R.id.iv_formato)).getDrawable());
    }

    @Test
    public void alLlegarAlFinalCargaLaPaginaSiguiente() {
        Busqueda busqueda = buscar("de");
        ListView lista = busqueda.ListBusqueda;
        // The arguments are first visible item, visible count and total count. The total of 11 is
        // the ten rows plus the header view. After these two scroll reports the second page is
        // loaded, taking the list to all 12 works while the total header stays the same.
        shadowOf(lista).getOnScrollListener().onScroll(lista, 0, 4, 11);
        shadowOf(lista).getOnScrollListener().onScroll(lista, 6, 4, 11);
        assertEquals(12, busqueda.adapter.getCount());
        assertEquals("fuenteovejuna", busqueda.adapter.getItem(11).getSlug());
        assertEquals("Resultados en catálogo con formato: 12", total(busqueda));
    }

    @Test
    public void portadaEnGrandeFilaAbreLaObraYBarraVuelveAlInicio() {
        Busqueda busqueda = buscar("quijote");
        View fila = fila(busqueda, 0);
        ImageView portada = (ImageView) fila.findViewById(R.id.iv_avatar);
        // Tapping a cover opens a dialog that shows the very same drawable enlarged.
        portada.performClick();
        Dialog dialogo = ShadowDialog.getLatestDialog();
        assertTrue(dialogo.isShowing());
        assertEquals(portada.getDrawable(), ((ImageView) dialogo.findViewById(R.id.fullimage)).getDrawable());

        // Tapping the rest of the row opens the work's own screen, with its slug passed as "SLUG".
        fila.performClick();
        Intent obra = shadowOf(busqueda).getNextStartedActivity();
        assertEquals(VistaObra.class.getName(), obra.getComponent().getClassName());
        assertEquals("el-ingenioso-hidalgo-don-quijote-de-la-mancha", obra.getStringExtra("SLUG"));

        Toolbar barra = (Toolbar) busqueda.findViewById(R.id.toolbar);
        // The toolbar's navigation button is the only ImageButton among its children here, so
        // every ImageButton child is clicked.
        for (int i = 0; i < barra.getChildCount(); i++) {
            if (barra.getChildAt(i) instanceof android.widget.ImageButton) {
                barra.getChildAt(i).performClick();
            }
        }
        Intent inicio = shadowOf(busqueda).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), inicio.getComponent().getClassName());
        // Masking tests the CLEAR_TOP bit alone, whatever other flags are set. With CLEAR_TOP, an
        // existing home screen is brought back and the screens above it are closed.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, inicio.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void nuevaBusquedaRelanzaLaPantalla() {
        Busqueda busqueda = buscar("quijote");
        EditText buscador = (EditText) busqueda.findViewById(R.id.buscador);
        buscador.setText("rimas");
        // The send action starts a new Busqueda with the typed text and finishes the current
        // screen.
        buscador.onEditorAction(EditorInfo.IME_ACTION_SEND);
        Intent otra = shadowOf(busqueda).getNextStartedActivity();
        assertEquals(Busqueda.class.getName(), otra.getComponent().getClassName());
        assertEquals("rimas", otra.getStringExtra("cadena"));
        assertTrue(busqueda.isFinishing());
        assertEquals(1, buscar("rimas").adapter.getCount());
    }

    @Test
    public void busquedaFallidaAvisaYMuestraCero() {
        // The site is stopped before the screen is built, so the search request fails.
        sitio.parar();
        Busqueda busqueda = buscar("de");
        assertEquals("Error en la búsqueda.", ShadowToast.getTextOfLatestToast());
        assertEquals("Resultados en catálogo con formato: 0", total(busqueda));
        assertEquals(0, busqueda.adapter.getCount());
    }
}
