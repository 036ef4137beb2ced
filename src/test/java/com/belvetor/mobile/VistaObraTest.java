/*
 * Robolectric tests of the VistaObra work screen, opened with a "SLUG" extra against the stub
 * site, with AsyncTasks run inline. They check the HTML title and record sheet, the cover and its
 * dialog, and that a work without formats or a failed load does not break the screen. They also
 * check the format icons and the three ways a format opens: a YouTube intent, the in-app HTML
 * viewer, and a PDF download to shared storage followed by a viewer intent. A failed download must
 * warn and start nothing.
 */
package com.belvetor.mobile;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belvetor.stubs.SitioStub;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VistaObraTest {

    private static final String QUIJOTE = "el-ingenioso-hidalgo-don-quijote-de-la-mancha";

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

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the full lifecycle, then idles so the work's data and cover reach the views.
     */
    private static ActivityController<VistaObra> abrir(String slug) {
        ActivityController<VistaObra> controller = Robolectric.buildActivity(VistaObra.class, new Intent().putExtra("SLUG", slug)).setup();
        idle();
        return controller;
    }

    /** The row of the formats list at that position, tapped. */
    private static void pulsarFormato(VistaObra obra, int posicion) {
        ListView formatos = (ListView) obra.findViewById(R.id.lista_formatos_img);
        // The row is detached from the list, so the click only works because the row view itself
        // carries the click handler.
        formatos.getAdapter().getView(posicion, null, formatos).performClick();
    }

    @Test
    public void fichaConTituloPortadaYCamposDelRegistro() {
        // Only create() has run here, so the cover can be checked before any posted result is
        // delivered.
        ActivityController<VistaObra> controller = Robolectric.buildActivity(VistaObra.class, new Intent().putExtra("SLUG", QUIJOTE)).create();
        VistaObra obra = controller.get();
        ImageView portada = (ImageView) obra.findViewById(R.id.portada);
        // the screen does not wait for the cover: it is shown when its download ends
        assertFalse(portada.getDrawable() instanceof BitmapDrawable);
        controller.start().postCreate(null).resume().visible();
        idle();
        assertTrue(shadowOf((WebView) obra.findViewById(R.id.titulo)).getLastLoadDataWithBaseURL().data
                .contains("<h3>El ingenioso hidalgo don Quijote de la Mancha</h3>"));
        String ficha = shadowOf((WebView) obra.findViewById(R.id.ficha)).getLastLoadDataWithBaseURL().data;
        // Each fragment must appear word for word in the sheet's HTML. Fields with several values
        // are placed under their label with <br> and a four-space indent; single values follow on
        // the same line.
        String[] campos = {
                "Autor: </strong></font><br><font color=#000000>&nbsp;&nbsp;&nbsp;&nbsp;<a href=\"http://www.belvetor.com/obras/autor/miguel-de-cervantes-saavedra\">Cervantes Saavedra, Miguel de</a>",
                "Publicacion: </strong></font><font color=#000000>Madrid, Juan de la Cuesta, 1605",
                "Publicacion original: </strong></font><font color=#000000>Madrid, 1605",
                "Notas de reproducción original: </strong></font><font color=#000000>Reproducción digital de la edición de 1605.",
                "Nota General: </strong></font><br><font color=#000000>&nbsp;&nbsp;&nbsp;&nbsp;Primera parte., Ejemplar de la Biblioteca Nacional.",
                "ISBN: </strong></font><font color=#000000>978-84-0000-001-1",
                "<a href=\"http://www.belvetor.com/portales/miguel_de_cervantes/\">Miguel de Cervantes</a><br>&nbsp;&nbsp;&nbsp;&nbsp;<a href=\"http://www.belvetor.com/portales/novela/\">Novela picaresca</a>",
                "<a href=\"http://www.belvetor.com/obras/materia-autoridad/cervantes-miguel\">Cervantes Saavedra, Miguel de</a><br>&nbsp;&nbsp;&nbsp;&nbsp;<a href=\"http://www.belvetor.com/obras/materia/caballeria\">Libros de caballerías</a>",
                "Nombre relacionado: </strong></font><br><font color=#000000>&nbsp;&nbsp;&nbsp;&nbsp;<a href=\"http://www.belvetor.com/obras/autor/juan-de-la-cuesta\">Cuesta, Juan de la</a>",
                "CDU: </strong></font><br><font color=#000000>&nbsp;&nbsp;&nbsp;&nbsp;821.134.2-31<br>&nbsp;&nbsp;&nbsp;&nbsp;82-31",
                "Forma/género: </strong></font><font color=#000000>Novela, Texto impreso",
                "Idioma: </strong></font><font color=#000000>Español",
                "URI: </strong></font><a href=\"http://www.belvetor.com/obra/" + QUIJOTE + "/\">"};
        for (String campo : campos) {
            // The fragment itself is the failure message, so a failing run names the missing
            // field.
            assertTrue(campo, ficha.contains(campo));
        }
        // For this work the sheet must leave out these two fields, labels included.
        assertFalse(ficha.contains("Frecuencia Actual"));
        assertFalse(ficha.contains("Fondos"));

        assertEquals(160, ((BitmapDrawable) portada.getDrawable()).getBitmap().getHeight());
        portada.performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // onStart and onStop hand the screen to the app-indexing client
        controller.pause().stop().destroy();
    }

    @Test
    public void obraSinFormatosOSinFichaNoRompeLaPantalla() {
        // A work with no formats still gets its sheet, with the title, and an empty formats list.
        VistaObra tirant = abrir("tirant-lo-blanc").get();
        assertTrue(shadowOf((WebView) tirant.findViewById(R.id.ficha)).getLastLoadDataWithBaseURL().data.contains("Tirant lo Blanc"));
        assertEquals(0, ((ListView) tirant.findViewById(R.id.lista_formatos_img)).getAdapter().getCount());

        sitio.parar();
        // With the site down, only create() is run. The load fails at once, shows a toast and
        // finishes the screen.
        VistaObra obra = Robolectric.buildActivity(VistaObra.class, new Intent().putExtra("SLUG", QUIJOTE)).create().get();
        assertEquals("No se ha podido cargar la obra.", ShadowToast.getTextOfLatestToast());
        assertTrue(obra.isFinishing());
    }

    @Test
    public void formatosConSuIconoYEnlaces() throws Exception {
        VistaObra obra = abrir(QUIJOTE).get();
        ListAdapter formatos = ((ListView) obra.findViewById(R.id.lista_formatos_img)).getAdapter();
        // The formats list rows come in this order: pdf, epub, html, youtube.
        int[] iconos = {R.drawable.pdf, R.drawable.epub, R.drawable.html, R.drawable.youtube};
        assertEquals(iconos.length, formatos.getCount());
        for (int i = 0; i < iconos.length; i++) {
            View fila = formatos.getView(i, null, null);
            assertEquals(iconos[i], shadowOf(((ImageView) fila.findViewById(R.id.formato_img)).getDrawable()).getCreatedFromResId());
        }

        // The youtube row opens an app URI with ACTION_VIEW, not a web page.
        pulsarFormato(obra, 3);
        Intent youtube = shadowOf(obra).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, youtube.getAction());
        assertEquals("vnd.youtube://vidquijote01", youtube.getDataString());

        pulsarFormato(obra, 2);
        Intent html = shadowOf(obra).getNextStartedActivity();
        assertEquals(ShowFormato.class.getName(), html.getComponent().getClassName());
        String pagina = html.getStringExtra("URL");
        // ShowFormato puts its WebView as the only child of the content view and loads the URL it
        // was given. The same URL is then fetched straight from the stub to prove it serves the
        // page.
        ShowFormato visor = Robolectric.buildActivity(ShowFormato.class, html).setup().get();
        assertEquals(pagina, shadowOf((WebView) ((ViewGroup) visor.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());
        assertTrue(IOUtils.toString(new URL(pagina), "UTF-8").contains("<h1>El ingenioso hidalgo don Quijote de la Mancha</h1>"));
    }

    @Test
    public void pdfSeDescargaEnFormatosYSeAbre() throws Exception {
        VistaObra obra = abrir(QUIJOTE).get();
        // A paused executor holds the download task, so the progress fragment tagged "VistaObra"
        // can be seen while the download is pending. runAll() then finishes the download, and
        // idle() delivers its result.
        PausedExecutorService descargas = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(descargas);
        pulsarFormato(obra, 0);
        idle();
        assertNotNull(obra.getSupportFragmentManager().findFragmentByTag("VistaObra"));
        descargas.runAll();
        idle();

        // The file is saved under the app's media folder in external storage, named after the slug
        // with a ".pdf" extension.
        File pdf = new File(Environment.getExternalStorageDirectory(), "Android/media/com.belvetor.mobile/Formatos/" + QUIJOTE + ".pdf");
        assertTrue(IOUtils.toString(pdf.toURI(), "UTF-8").startsWith("El ingenioso hidalgo don Quijote de la Mancha\n"));
        assertNull(obra.getSupportFragmentManager().findFragmentByTag("VistaObra"));
        Intent visor = shadowOf(obra).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, visor.getAction());
        assertEquals(Uri.fromFile(pdf), visor.getData());
        assertEquals("application/pdf", visor.getType());
    }

    @Test
    public void descargaFallidaAvisaYNoAbreElVisor() {
        VistaObra obra = abrir(QUIJOTE).get();
        // The screen loads first, then the site is stopped, so only the download of the epub row
        // fails.
        sitio.parar();
        pulsarFormato(obra, 1);
        idle();
        // After the failure no progress fragment remains, a toast is shown and no viewer is
        // started.
        assertNull(obra.getSupportFragmentManager().findFragmentByTag("VistaObra"));
        assertEquals("No se ha podido descargar el fichero.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(obra).getNextStartedActivity());
    }
}
