/*
 * Checks that each of the three parsers returns an empty list for a well-formed feed with no
 * entries. In the RSS case the channel has its own title and link, but no item, so text outside an
 * item is not turned into an entry.
 */
package com.belvetor.mobile;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import static org.junit.Assert.assertTrue;

public class ParseadorXMLTest {

    private static InputStream xml(String texto) throws Exception {
        return new ByteArrayInputStream(texto.getBytes("UTF-8"));
    }

    @Test
    public void feedsSinEntradasDanListasVacias() throws Exception {
        ParseadorXML parseador = new ParseadorXML();
        assertTrue(parseador.parseDestacados(xml("<destacados></destacados>")).isEmpty());
        assertTrue(parseador.parseRecientes(xml("<recientes/>")).isEmpty());
        assertTrue(parseador.parseActualidad(xml("<rss><channel><title>Actualidad</title><link>http://x/</link></channel></rss>")).isEmpty());
    }
}
