/*
 * Stand-in for ksoap2's org.ksoap2.SoapEnvelope (ksoap2 is not served by Maven Central), written for
 * this app: SOAP 1.1 only. It writes the request envelope and reads the response body.
 */
package org.ksoap2;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.InputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;

public class SoapEnvelope {

    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** The first element inside the response's Body. */
    protected Element bodyIn;

    /** The request envelope around the given body. */
    public String write(String body) {
        return "<v:Envelope xmlns:v=\"" + ENV + "\"><v:Header/><v:Body>" + body + "</v:Body></v:Envelope>";
    }

    /** Reads the response envelope; a SOAP fault throws with its faultstring. */
    public void parse(InputStream in) throws IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element body;
        try {
            body = (Element) factory.newDocumentBuilder().parse(in).getElementsByTagNameNS(ENV, "Body").item(0);
        } catch (Exception e) {
            throw new IOException("Not a SOAP envelope: " + e.getMessage(), e);
        }
        bodyIn = body == null ? null : firstElement(body);
        if (bodyIn == null) {
            throw new IOException("SOAP response without a body");
        }
        // A fault is a plain IOException here, while ksoap2 gives a SoapFault that carries its
        // faultcode and detail.
        if (ENV.equals(bodyIn.getNamespaceURI()) && "Fault".equals(bodyIn.getLocalName())) {
            Node faultstring = bodyIn.getElementsByTagName("faultstring").item(0);
            throw new IOException("SOAP fault: " + (faultstring == null ? "" : faultstring.getTextContent()));
        }
    }

    protected static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }
}
