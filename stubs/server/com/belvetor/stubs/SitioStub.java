/*
 * Replacement for the library's web site (www.belvetor.com, and suscripcion.belvetor.com for the news)
 * and its two SOAP services, which can't be had here; used by the tests and the start. An HttpServer on
 * 127.0.0.1 that the JVM reaches through its standard proxy settings (http.proxyHost, http.proxyPort):
 * it routes each absolute-URI request on its path. Every answer is computed from stubs/catalogo.json.
 */
package com.belvetor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

public class SitioStub {

    private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final Pattern PORTAL = Pattern.compile("/upload/(.+)");
    private static final Pattern PORTADA = Pattern.compile("/obra/([^/]+)/portada/([^/]+)");
    private static final Pattern DESCARGA = Pattern.compile("/(descargaPdf|descargaepub)/([^/]+)/|/obra-visor/([^/]+)/(video|audio)/");
    private static final Pattern PAGINA = Pattern.compile("/s3/BVMC_OBRAS/([^/]+)/mimes/([^/]+)\\.html");

    /** Content-Type and file extension of the pdf, epub, video and audio downloads. */
    private static final String[][] DESCARGAS = {{"application/pdf", "pdf"}, {"application/epub+zip", "epub"}, {"video/mp4", "mp4"}, {"audio/mpeg", "mp3"}};

    private final JSONObject catalogo;
    private final HttpServer server;

    private SitioStub(JSONObject catalogo, HttpServer server) {
        this.catalogo = catalogo;
        this.server = server;
    }

    /** Starts the site on a free port of 127.0.0.1 and points this JVM's HTTP proxy at it. */
    public static SitioStub arrancar() throws Exception {
        JSONObject catalogo = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/catalogo.json")), StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final SitioStub sitio = new SitioStub(catalogo, server);
        server.createContext("/", ex -> {
            try {
                sitio.atender(ex);
            } catch (Exception e) {
                responder(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return sitio;
    }

    public void parar() {
        server.stop(0);
    }

    private void atender(HttpExchange ex) throws Exception {
        String ruta = ex.getRequestURI().getPath();
        Matcher m;
        if (ruta.equals("/includes/xml/destacados.xml")) {
            texto(ex, 200, "text/xml", "<destacados>" + entradas(lista("portales"), "portal", "imgurl", "url") + "</destacados>");
        } else if (ruta.equals("/includes/xml/recientes.xml")) {
            List<JSONObject> obras = lista("obras");
            obras.sort((a, b) -> b.optString("alta").compareTo(a.optString("alta")));
            texto(ex, 200, "text/xml", "<recientes>" + entradas(obras.subList(0, Math.min(8, obras.size())), "obra", "titulo", "slug") + "</recientes>");
        } else if (ruta.equals("/novedades-bvmc") && "format=xml".equals(ex.getRequestURI().getQuery())) {
            texto(ex, 200, "application/rss+xml", "<rss version=\"2.0\"><channel><title>Actualidad</title><link>http://www.belvetor.com/</link>"
                    + entradas(lista("noticias"), "item", "title", "link") + "</channel></rss>");
        } else if (ruta.equals("/belvetor-web-services/BVMCSearchWSService")) {
            JSONObject p = peticion(ex, "http://facade.belvetor.com/", "doBVMCSearchPortal");
            soap(ex, "http://facade.belvetor.com/", "doBVMCSearchPortal", p == null ? null : buscar(p).toString());
        } else if (ruta.equals("/belvetor-web-services/FichaObraWSService")) {
            JSONObject p = peticion(ex, "http://ws.belvetor.com/", "recuperarFichaObraWebSlugJson");
            JSONObject obra = p == null ? null : obra("slug", p.optString("slug"));
            soap(ex, "http://ws.belvetor.com/", "recuperarFichaObraWebSlugJson", obra == null ? null : new JSONArray().put(obra).toString());
        } else if ((m = PORTAL.matcher(ruta)).matches() && !buscarEn(lista("portales"), "imgurl", m.group(1)).isEmpty()) {
            imagen(ex, ruta);
        } else if ((m = PORTADA.matcher(ruta)).matches() && formato(obra("slug", m.group(1)), "portada", m.group(2))) {
            imagen(ex, ruta);
        } else if ((m = DESCARGA.matcher(ruta)).matches()) {
            String slug = m.group(2) != null ? m.group(2) : m.group(3);
            String codigo = m.group(1) != null ? m.group(1).substring("descarga".length()).toLowerCase(Locale.ROOT) : m.group(4);
            descargar(ex, obra("slug", slug), codigo);
        } else if ((m = PAGINA.matcher(ruta)).matches() && m.group(1).equals(m.group(2)) && formato(obra("uuid", m.group(1)), "html", null)) {
            JSONObject obra = obra("uuid", m.group(1));
            texto(ex, 200, "text/html; charset=utf-8", new StringBuilder("<html><head><title>").append(xml(obra.optString("titulo")))
                    .append("</title></head><body><h1>").append(xml(obra.optString("titulo"))).append("</h1><p>")
                    .append(xml(autores(obra))).append("</p><p>").append(xml(obra.optString("lugarPublicacion"))).append("</p></body></html>"));
        } else {
            texto(ex, 404, "text/plain", "No encontrado: " + ruta);
        }
    }

    /** The works whose title or an author's name holds q and that have a format of the portal filter, one page of them. */
    private JSONObject buscar(JSONObject p) throws Exception {
        String q = p.optString("q").toLowerCase(Locale.ROOT);
        Set<String> formatos = null;
        if (!p.optString("portal").isEmpty()) {
            formatos = new HashSet<String>();
            JSONArray filtros = new JSONObject(p.optString("portal")).optJSONArray("filter");
            for (int i = 0; i < filtros.length(); i++) {
                if ("FORMATITEM".equals(filtros.optJSONObject(i).optString("field"))) {
                    formatos.add(filtros.optJSONObject(i).optString("value"));
                }
            }
        }
        List<JSONObject> halladas = new ArrayList<JSONObject>();
        for (JSONObject obra : lista("obras")) {
            boolean coincide = (obra.optString("titulo") + "\n" + autores(obra)).toLowerCase(Locale.ROOT).contains(q);
            boolean conFormato = formatos == null;
            JSONArray suyos = obra.optJSONArray("formatos");
            for (int i = 0; suyos != null && i < suyos.length() && !conFormato; i++) {
                conFormato = formatos.contains(suyos.optJSONObject(i).optString("codigo"));
            }
            if (coincide && conFormato) {
                halladas.add(obra);
            }
        }
        int desde = Math.min(Integer.parseInt(p.optString("start", "0")), halladas.size());
        int hasta = Math.min(desde + Integer.parseInt(p.optString("maxResults", "10")), halladas.size());
        return new JSONObject().put("total", halladas.size()).put("lista", new JSONArray(halladas.subList(desde, hasta)));
    }

    /** A small file made from the work's record, if the work has that format. */
    private void descargar(HttpExchange ex, JSONObject obra, String codigo) throws IOException {
        if (!formato(obra, codigo, null)) {
            texto(ex, 404, "text/plain", "Formato no disponible");
            return;
        }
        String[] tipo = DESCARGAS[Arrays.asList("pdf", "epub", "video", "audio").indexOf(codigo)];
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + obra.optString("slug") + "." + tipo[1]);
        // The download body is only the work's title, its authors joined with "; " and its place
        // of publication, one per line, sent under the pdf, epub, mp4 or mp3 Content-Type and file
        // name, so a client gets a short labelled text, not a file in that format.
        texto(ex, 200, tipo[0], new StringBuilder(obra.optString("titulo")).append("\n").append(autores(obra))
                .append("\n").append(obra.optString("lugarPublicacion")).append("\n"));
    }

    /** The request's parameters, or null when it is not a call to that operation. */
    private static JSONObject peticion(HttpExchange ex, String ns, String operacion) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Node cuerpo = factory.newDocumentBuilder().parse(ex.getRequestBody()).getElementsByTagNameNS(SOAP_ENV, "Body").item(0);
        Element metodo = cuerpo == null ? null : primerElemento(cuerpo.getFirstChild());
        String accion = String.valueOf(ex.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
        if (metodo == null || !ns.equals(metodo.getNamespaceURI()) || !operacion.equals(metodo.getLocalName())
                || !accion.equals(ns + operacion)) {
            return null;
        }
        JSONObject parametros = new JSONObject();
        for (Element e = primerElemento(metodo.getFirstChild()); e != null; e = primerElemento(e.getNextSibling())) {
            parametros.put(e.getLocalName(), e.getTextContent());
        }
        return parametros;
    }

    private static Element primerElemento(Node n) {
        while (n != null && !(n instanceof Element)) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    /** Answers the operation with one return element holding the text; with no text, a SOAP fault. */
    private static void soap(HttpExchange ex, String ns, String operacion, String retorno) throws IOException {
        if (retorno == null) {
            texto(ex, 500, "text/xml; charset=utf-8", new StringBuilder("<S:Envelope xmlns:S=\"").append(SOAP_ENV)
                    .append("\"><S:Body><S:Fault><faultcode>S:Client</faultcode><faultstring>Sin respuesta para esta petición de ")
                    .append(operacion).append("</faultstring></S:Fault></S:Body></S:Envelope>"));
            return;
        }
        texto(ex, 200, "text/xml; charset=utf-8", new StringBuilder("<S:Envelope xmlns:S=\"").append(SOAP_ENV).append("\"><S:Body><ns2:")
                .append(operacion).append("Response xmlns:ns2=\"").append(ns).append("\"><return>").append(xml(retorno))
                .append("</return></ns2:").append(operacion).append("Response></S:Body></S:Envelope>"));
    }

    /** A small PNG of one plain colour, taken from the image's path. */
    private static void imagen(HttpExchange ex, String ruta) throws IOException {
        BufferedImage img = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        // The picture is a 120 by 160 fill whose RGB colour is the low 24 bits of the path's hash,
        // so the same path always gets the same colour and no actual cover or banner image is
        // served.
        g.setColor(new Color(ruta.hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, 120, 160);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        responder(ex, 200, "image/png", png.toByteArray());
    }

    private List<JSONObject> lista(String clave) {
        List<JSONObject> lista = new ArrayList<JSONObject>();
        JSONArray array = catalogo.optJSONArray(clave);
        for (int i = 0; i < array.length(); i++) {
            lista.add(array.optJSONObject(i));
        }
        return lista;
    }

    private static List<JSONObject> buscarEn(List<JSONObject> lista, String clave, String valor) {
        List<JSONObject> halladas = new ArrayList<JSONObject>();
        for (JSONObject o : lista) {
            if (valor.equals(o.optString(clave))) {
                halladas.add(o);
            }
        }
        return halladas;
    }

    private JSONObject obra(String clave, String valor) {
        List<JSONObject> halladas = buscarEn(lista("obras"), clave, valor);
        return halladas.isEmpty() ? null : halladas.get(0);
    }

    /** Whether the work has the format (and, for a url, that file). */
    private static boolean formato(JSONObject obra, String codigo, String url) {
        if (obra == null) {
            return false;
        }
        JSONArray formatos = obra.optJSONArray("formatos");
        for (int i = 0; formatos != null && i < formatos.length(); i++) {
            JSONObject f = formatos.optJSONObject(i);
            if (codigo.equals(f.optString("codigo")) && (url == null || url.equals(f.optString("url")))) {
                return true;
            }
        }
        return false;
    }

    /** One element per entry, holding those fields of the entry as child elements. */
    private static String entradas(List<JSONObject> lista, String elemento, String... campos) {
        StringBuilder xml = new StringBuilder();
        for (JSONObject entrada : lista) {
            xml.append('<').append(elemento).append('>');
            for (String campo : campos) {
                xml.append('<').append(campo).append('>').append(xml(entrada.optString(campo))).append("</").append(campo).append('>');
            }
            xml.append("</").append(elemento).append('>');
        }
        return xml.toString();
    }

    private static String autores(JSONObject obra) {
        StringBuilder nombres = new StringBuilder();
        JSONArray autores = obra.optJSONArray("autores");
        for (int i = 0; i < autores.length(); i++) {
            nombres.append(i == 0 ? "" : "; ").append(autores.optJSONObject(i).optString("nombre"));
        }
        return nombres.toString();
    }

    private static String xml(String texto) {
        return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void texto(HttpExchange ex, int estado, String tipo, CharSequence cuerpo) throws IOException {
        responder(ex, estado, tipo, cuerpo.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void responder(HttpExchange ex, int estado, String tipo, byte[] cuerpo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(estado, cuerpo.length);
        ex.getResponseBody().write(cuerpo);
        ex.close();
    }
}
