package com.belvetor.mobile;

import android.content.Context;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Caché de imágenes: un fichero por clave en la carpeta de caché de la aplicación.
 * Se crea en los inicializadores de campo, antes de que la actividad tenga contexto,
 * así que la carpeta se pide al contexto sólo cuando se pide un fichero.
 */
public class FileCache {

    private final Context context;

    public FileCache(Context context) {
        this.context = context;
    }

    public File getFile(String key) {
        try {
            // The key is URL-encoded so that any key names one file directly in the cache folder;
            // for example "a/b" becomes "a%2Fb" rather than a subfolder.
            return new File(context.getCacheDir(), URLEncoder.encode(key, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch is not reached.
            throw new IllegalStateException(e);
        }
    }
}
