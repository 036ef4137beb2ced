/*
 * Starts the app by hand against the stub site; it prints what it finds and asserts nothing. It
 * runs MainActivity through its full start-up, drains the main looper so the loaded feeds reach
 * the views, and prints the title, the carousel and both lists. The stub is stopped in finally
 * even if a lookup fails.
 */
package com.belvetor.mobile;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.belvetor.stubs.SitioStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app: MainActivity under Robolectric (its host here) against the stubs/ site, and prints
 * what the home screen shows. Run with: mvn -q test -Dtest=Arranque
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void inicio() throws Exception {
        SitioStub sitio = SitioStub.arrancar();
        try {
            MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Results from the background loads are posted to the main looper. Nothing reaches the
            // pager or the lists until this runs.
            shadowOf(Looper.getMainLooper()).idle();
            ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
            System.out.println("== " + home.getTitle() + " ==");
            // getCurrentItem counts from 0, so 1 is added to print the page as a person would
            // number it.
            System.out.println("Destacados (" + pager.getAdapter().getCount() + "), se ve el " + (pager.getCurrentItem() + 1) + ":");
            for (ParseadorXML.Portal portal : home.portales) {
                System.out.println("  " + portal.url + "  [/upload/" + portal.imgurl + "]");
            }
            imprimir("MÁS RECIENTES", (ListView) home.findViewById(R.id.listview));
            imprimir("ACTUALIDAD", (ListView) home.findViewById(R.id.listactualidad));
        } finally {
            sitio.parar();
        }
    }

    private static void imprimir(String pestana, ListView lista) {
        System.out.println(pestana + ":");
        // Each row prints through its item's toString, which is the title for both feed holder
        // types.
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            System.out.println("  " + lista.getAdapter().getItem(i));
        }
    }
}
