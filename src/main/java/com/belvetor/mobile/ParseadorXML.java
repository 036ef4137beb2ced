/*
 * Turns the three home-screen XML feeds into lists of small holder objects. Each public parse
 * method reads the whole stream into a DOM through elementos. It then takes every element with one
 * tag name and uses texto to copy the trimmed text of two child tags into a new holder. Each call
 * consumes its stream, and any parser or I/O failure goes to the caller as an exception.
 */
package com.belvetor.mobile;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Lee con DOM los XML de la portada: destacados, recientes y actualidad.
 */
public class ParseadorXML {

    /**
     * Unlike the other two holders it has no toString, so printing one shows the default object
     * text, not a URL.
     */
    public static class Portal {
        public String imgurl;
        public String url;
    }

    /**
     * toString returns the title, so printing the item or listing it through its string form shows
     * just the title.
     */
    public static class Reciente {
        public String titulo;
        public String slug;

        @Override
        public String toString() {
            return titulo;
        }
    }

    public static class Actualidad {
        public String title;
        public String link;

        @Override
        public String toString() {
            return title;
        }
    }

    public List<Portal> parseDestacados(InputStream stream) throws Exception {
        List<Portal> portales = new ArrayList<Portal>();
        for (Element e : elementos(stream, "portal")) {
            Portal portal = new Portal();
            portal.imgurl = texto(e, "imgurl");
            portal.url = texto(e, "url");
            portales.add(portal);
        }
        return portales;
    }

    public ArrayList<Reciente> parseRecientes(InputStream stream) throws Exception {
        ArrayList<Reciente> recientes = new ArrayList<Reciente>();
        for (Element e : elementos(stream, "obra")) {
            Reciente reciente = new Reciente();
            reciente.titulo = texto(e, "titulo");
            reciente.slug = texto(e, "slug");
            recientes.add(reciente);
        }
        return recientes;
    }

    public ArrayList<Actualidad> parseActualidad(InputStream stream) throws Exception {
        ArrayList<Actualidad> actualidad = new ArrayList<Actualidad>();
        for (Element e : elementos(stream, "item")) {
            Actualidad item = new Actualidad();
            item.title = texto(e, "title");
            item.link = texto(e, "link");
            actualidad.add(item);
        }
        return actualidad;
    }

    /**
     * getElementsByTagName matches at any depth and in document order. The returned NodeList is
     * copied into a plain list of Elements. A well-formed document with no matching tag yields an
     * empty list.
     */
    private static List<Element> elementos(InputStream stream, String etiqueta) throws Exception {
        NodeList nodos = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream)
                .getElementsByTagName(etiqueta);
        List<Element> elementos = new ArrayList<Element>();
        for (int i = 0; i < nodos.getLength(); i++) {
            elementos.add((Element) nodos.item(i));
        }
        return elementos;
    }

    private static String texto(Element padre, String etiqueta) {
        NodeList nodos = padre.getElementsByTagName(etiqueta);
        return nodos.getLength() == 0 ? "" : nodos.item(0).getTextContent().trim();
    }
}
