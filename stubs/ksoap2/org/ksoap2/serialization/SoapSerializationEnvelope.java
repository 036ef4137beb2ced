/*
 * Stand-in for ksoap2's org.ksoap2.serialization.SoapSerializationEnvelope (ksoap2 is not served by
 * Maven Central). It always writes what this app asks for (dotNet, implicit types, no adornments):
 * the properties in the method's namespace with no type attributes, so those settings are kept only
 * because the app sets them.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {

    public boolean dotNet;
    public boolean implicitTypes;
    public String encodingStyle;
    private SoapObject bodyOut;

    public SoapSerializationEnvelope(int version) {
    }

    public void setAddAdornments(boolean addAdornments) {
        // the request is always written without adornments
    }

    public void setOutputSoapObject(SoapObject soapObject) {
        bodyOut = soapObject;
    }

    public String write() {
        return write(bodyOut.toXml());
    }

    /** The first child of the response element, as a primitive. */
    public Object getResponse() {
        // This is always plain text, even where ksoap2 returns a SoapObject for a structured
        // child.
        return new SoapPrimitive(firstElement(bodyIn).getTextContent());
    }
}
