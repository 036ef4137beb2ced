/*
 * Holds one catalogue work as twenty values passed in a fixed order to the constructor. Each field
 * is stored exactly as given, and nothing in this class changes it afterwards. Most methods hand
 * the stored value back unchanged. The one derived value is getPath, which builds a path from the
 * uuid.
 */
package com.belvetor.mobile;

/**
 * Una obra del catálogo, tal como la leen Busqueda (listado) y VistaObra (ficha).
 */
public class Obra {

    private int idEntidadDocumental;
    private String titulo;
    private String slug;
    private String lugarPublicacion;
    private String uuid;
    private String autores;
    private String formatos;
    private String portales;
    private String cdus;
    private String permanentLink;
    private String notasGenerales;
    private String reproduccion;
    private String frecuenciaActual;
    private String fondos;
    private String materias;
    private String idioma;
    private String formaSoporte;
    private String isbn;
    private String entradasSecundarias;
    private String lugarPublicacionOriginal;

    /**
     * The parameters are positional and all but the first are Strings, so a call that swaps two of
     * them still compiles and quietly fills the wrong fields. Their order here follows the field
     * order above, and null arguments are kept as null with no check.
     */
    public Obra(int idEntidadDocumental, String titulo, String slug, String lugarPublicacion, String uuid,
                String autores, String formatos, String portales, String cdus, String permanentLink,
                String notasGenerales, String reproduccion, String frecuenciaActual, String fondos,
                String materias, String idioma, String formaSoporte, String isbn,
                String entradasSecundarias, String lugarPublicacionOriginal) {
        this.idEntidadDocumental = idEntidadDocumental;
        this.titulo = titulo;
        this.slug = slug;
        this.lugarPublicacion = lugarPublicacion;
        this.uuid = uuid;
        this.autores = autores;
        this.formatos = formatos;
        this.portales = portales;
        this.cdus = cdus;
        this.permanentLink = permanentLink;
        this.notasGenerales = notasGenerales;
        this.reproduccion = reproduccion;
        this.frecuenciaActual = frecuenciaActual;
        this.fondos = fondos;
        this.materias = materias;
        this.idioma = idioma;
        this.formaSoporte = formaSoporte;
        this.isbn = isbn;
        this.entradasSecundarias = entradasSecundarias;
        this.lugarPublicacionOriginal = lugarPublicacionOriginal;
    }

    /** Carpeta de la obra en el almacén de ficheros del sitio, a partir de su uuid. */
    public String getPath() {
        // Plain string concatenation: a uuid of "1234-ab" gives "/1234-ab". A null uuid gives
        // "/null" rather than throwing.
        return "/" + uuid;
    }

    /**
     * Each getter returns the stored reference as it is. getCDUs and getISBN use capitalised names
     * that differ from their fields cdus and isbn, so a search by field name will not find them.
     */
    public String getTitulo() { return titulo; }
    public String getSlug() { return slug; }
    public String getLugarPublicacion() { return lugarPublicacion; }
    public String getUuid() { return uuid; }
    public String getAutores() { return autores; }
    public String getFormatos() { return formatos; }
    public String getPortales() { return portales; }
    public String getCDUs() { return cdus; }
    public String getPermanentLink() { return permanentLink; }
    public String getNotasGenerales() { return notasGenerales; }
    public String getReproduccion() { return reproduccion; }
    public String getFrecuenciaActual() { return frecuenciaActual; }
    public String getFondos() { return fondos; }
    public String getMaterias() { return materias; }
    public String getIdioma() { return idioma; }
    public String getFormaSoporte() { return formaSoporte; }
    public String getISBN() { return isbn; }
    public String getEntradasSecundarias() { return entradasSecundarias; }
    public String getLugarPublicacionOriginal() { return lugarPublicacionOriginal; }
}
