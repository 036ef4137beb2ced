/*
 * Runs a catalogue search against a SOAP web service and shows the matching works as a scrolling
 * list, ten at a time. onCreate reads the query from the launching intent's "cadena" extra and
 * runs MyDownloadSOAPTask, waiting for its JSON text. insertarObras parses that text into Obra
 * items added through the adapter, and scrolling near the end of the list bumps the shared
 * paginacion counter to fetch the next page the same way. ObraAdapter builds each row from an
 * Obra, decoding its formats JSON to pick a format icon and a cover. The cover comes from the file
 * cache or is fetched by MyDownloadTaskIMG, which saves the file to the cache before decoding it.
 * A new query relaunches this activity with the new string and finishes the current one.
 */
package com.belvetor.mobile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Busqueda extends AppCompatActivity {

    /**
     * Logging
     */
    private static String TAG = Busqueda.class.getSimpleName();

    ListView ListBusqueda;
    /**
     * Backing list handed to ObraAdapter; items are added only through adapter.add in
     * insertarObras, so this list and the adapter always hold the same works.
     */
    private ArrayList<Obra> ListadoObras;
    ArrayAdapter<Obra> adapter;
    /**
     * Query text; onCreate replaces it with the intent's "cadena" extra, and every page request
     * sends it as the "q" property.
     */
    String cadena = "";
    /**
     * -1 means no response has set the total yet. insertarObras overwrites it from the "total"
     * field, and onCreate turns a remaining -1 into 0 with an error toast.
     */
    int TOTAL_OBRAS = -1;
    /**
     * Set once in onCreate and read by the search box sizing and by every getView call to decide
     * whether rows hide the cover.
     */
    float dpWidth; // Para obtener el ancho en DP
    EditText buscador;

    /**
     * SOAP Conexión
     */
    private final String NAMESPACE = "http://facade.belvetor.com/";
    /**
     * Endpoint that HttpTransportSE posts each search envelope to.
     */
    private final String URL = "http://www.belvetor.com/belvetor-web-services/BVMCSearchWSService";
    /**
     * The SOAPAction sent with each call is the namespace joined with the operation name.
     */
    private final String SOAP_ACTION = NAMESPACE + "doBVMCSearchPortal";
    private final String METHOD_NAME = "doBVMCSearchPortal";
    /**
     * Zero-based page index read by MyDownloadSOAPTask to compute the first requested result as
     * paginacion * 10, so page 2 asks for results from 20. Only the scroll listener increments it.
     */
    int paginacion = 0;
    /**
     * Built while the activity's fields are initialised, with the activity as context. getBitmap
     * looks covers up through it, and MyDownloadTaskIMG writes downloads to the File it returns.
     */
    FileCache fileCache = new FileCache(this);

    //Función que devuelve si estamos ONLINE o no
    public boolean isOnline() {
        // Returns true only when there is an active network that is connected or connecting; with
        // no active network getActiveNetworkInfo gives null and the result is false.
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Being offline only shows a toast; onCreate carries on, the SOAP call then fails and
        // returns "", and the later "Error en la búsqueda" toast follows.
        if (!isOnline())
        { Toast.makeText(getApplicationContext(), "Necesita conexión a Internet.", Toast.LENGTH_SHORT).show();}
            /* OBTENER DENSIDAD DE LA PANTALLA DPI*/
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int densityDpi = displaymetrics.densityDpi;
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;
        // dp and dpHeight are only logged. dp scales the pixel height by the 160 dpi baseline, so
        // 1920 pixels at 480 dpi gives 640.
        int dp = height * 160 / densityDpi;
        float dpHeight = displaymetrics.heightPixels / displaymetrics.density;
        // Width in density-independent pixels, e.g. 1080 pixels at density 3.0 gives 360 dp, which
        // lands in the 350–450 sizing branch below.
        dpWidth = displaymetrics.widthPixels / displaymetrics.density;

        Log.d(TAG, "height: " + height);
        Log.d(TAG, "width: " + width);
        Log.d(TAG, "dpi: " + densityDpi);
        Log.d(TAG, "dp: " + dp);
        Log.d(TAG, "dp_Height: " + dpHeight);
        Log.d(TAG, "dp_Width: " + dpWidth);
        // Must come before any findViewById, which would otherwise find no views.
        setContentView(R.layout.listado_busqueda);

        /**
         *  INICIALIZACION DEL TOOLBAR
         */
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // A NullPointerException from the action bar calls is logged and skipped, so only the
        // title and up-arrow settings are lost and the rest of the screen is still built.
        try {
            // ACTIVAR CAMBIO DE ACTIVIDADES CON LA FLECHA
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setTitleTextColor(Color.WHITE);  //Letra del Toolbar en blanco
        } catch (NullPointerException e) {
            Log.e(TAG, "ERROR: en OnCreate: getSupportActionBar().setDisplayHomeAsUpEnabled" + e);
            e.printStackTrace();
        }
        /*ICONO DE LA APP EN EL TOOLBAR */
        toolbar.setNavigationIcon(R.drawable.app_icon_peq);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                // Añadir el indicador para borrar todas las activity también
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        /* ****** CUADRO DE BÚSQUEDA ******** */
        buscador = (EditText) findViewById(R.id.buscador);
        /* Controla la tecla de retorno del Teclado */
        buscador.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's send action starts a search; any other action returns false
                // so the system handles it as usual.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) { //Comprobar que se pulsa la tecla de envío
                    handled = true;
                    Bundle extras = new Bundle();         //Crear UN OBJETO BUNDLE.
                    extras.putString("cadena", buscador.getText().toString());   //Añadir en el bundle la cadena de búsqueda
                    /* Relanzar esta misma pantalla con la nueva búsqueda */
                    Intent starterIntent =  getIntent();
                    // Reusing the intent that started this screen keeps the same target class and
                    // overwrites its "cadena" extra. finish() then closes the old screen so only
                    // one result list stays open.
                    starterIntent.putExtras(extras);
                    startActivity(starterIntent);
                    finish();
                }
                return handled;
            }
        });
        /* LA LUPA TIENE LA MISMA FUNCIÓN QUE LA TECLA DE ENVÍO*/
        buscador.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int DRAWABLE_RIGHT = 2;

                if(event.getAction() == MotionEvent.ACTION_UP) {
                    // A touch release counts as a tap on the magnifier when its raw X falls within
                    // the right compound drawable's width from the box's right edge (index 2 is
                    // the right drawable). With getRight() 700 and a 48-pixel icon, any release at
                    // X 652 or more searches.
                    if(event.getRawX() >= (buscador.getRight() - buscador.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width()))	{
                        Bundle extras = new Bundle();         //Crear UN OBJETO BUNDLE.
                        extras.putString("cadena", buscador.getText().toString());   //Añadir en el bundle la cadena de búsqueda
                        Intent starterIntent =  getIntent();
                        starterIntent.putExtras(extras);
                        startActivity(starterIntent);
                        finish();
                        return true;
                    }
                }
                // Other touches return false so the EditText still handles focus and cursor
                // placement.
                return false;
            }
        });
        /* RENDIMENSIONAR EL CUADRO DE TEXTO */
        Toolbar.LayoutParams buscaparams = (Toolbar.LayoutParams) buscador.getLayoutParams();
        // Widths over 500 dp get a 600-pixel box, up to 350 dp get 300, and over 350 up to 450 get
        // 400. Between 450 and 500 dp no branch matches and the layout's width is kept. The <= 350
        // test comes first, so a 400 dp screen falls to the third branch.
        if (dpWidth > 500) {
            buscaparams.width = 600;
            buscador.setTextSize(25);
            buscador.setPadding(5, 5, 5, 5);
        } else if (dpWidth <= 350) {
            buscaparams.width = 300;
            buscador.setTextSize(15);
            buscador.setPadding(5, 5, 5, 5);
        } else if (dpWidth <= 450) {
            buscaparams.width = 400;
            buscador.setTextSize(15);
            buscador.setPadding(5, 5, 5, 5);
        }
        buscador.setLayoutParams(buscaparams);

        /* Recibe el parámetro cadena*/
        Intent intent = getIntent();
        // This extra is the query for the first page and for every later page fetched while this
        // screen is open.
        cadena = intent.getStringExtra("cadena");

        /*CREARÁ LA LISTA CON LOS DATOS DE LA BÚSQUEDA. */
        ListBusqueda = (ListView) findViewById(R.id.Listado);
        ListadoObras = new ArrayList<Obra>();
        // The adapter wraps ListadoObras itself, so adding through it grows that same list.
        adapter = new ObraAdapter(this, ListadoObras);

        String listadoJson = "";
        // get() waits for the background task to finish, so the first page is in the adapter
        // before the header and adapter are attached. From Honeycomb on, plain execute runs tasks
        // one after another on a serial executor, so the thread pool is named explicitly. Any
        // exception leaves listadoJson as "".
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                listadoJson = new MyDownloadSOAPTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cadena).get();
            } else {
                listadoJson = new MyDownloadSOAPTask().execute(cadena).get();
            }
        } catch (Exception e) {
            Log.e(TAG, "ERROR: en PASS automático: MyDownloadTask().execute" + e);
            e.printStackTrace();
        }
        // With "" from a failed call, insertarObras adds nothing and TOTAL_OBRAS stays -1, which
        // the check below reports.
        insertarObras(listadoJson);
        // Si no se ha obtenido el total, la búsqueda ha fallado
        if (TOTAL_OBRAS == -1) {
            TOTAL_OBRAS = 0;
            Toast.makeText(getApplicationContext(), "Error en la búsqueda.", Toast.LENGTH_SHORT).show();
        }
        /*PONER LOS TOTALES ---------------------------*/
        DecimalFormat formatter = new DecimalFormat("###,##0");
        String totalFormateado = formatter.format(TOTAL_OBRAS);
        TextView textoTotalObras = new TextView(this);
        String texto = "Resultados en catálogo con formato: " + totalFormateado;
        textoTotalObras.setText(texto);
        // The header goes in after the first page is loaded, so it shows the total from that first
        // response, and before the adapter, as Android before 4.4 requires.
        ListBusqueda.addHeaderView(textoTotalObras);
        ListBusqueda.setAdapter(adapter);

        // Endless scrolling. loading starts true, so the first onScroll that sees more rows than
        // previousTotal records that count and arms the listener. Once armed, coming within
        // visibleThreshold rows of the end fetches the next page and disarms it again. With 11
        // rows, 6 visible and the first visible at 0, 11 - 6 = 5 <= 0 + 5, so the next page is
        // requested at once.
        ListBusqueda
                .setOnScrollListener(new AbsListView.OnScrollListener() {
                    private int visibleThreshold = 5;
                    // currentPage is only counted; the page actually requested comes from the
                    // activity's paginacion.
                    private int currentPage = 0;
                    private int previousTotal = 0;
                    private boolean loading = true;

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                    }

                    public void onScrollListener(int threshold) {
                        visibleThreshold = threshold;
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem,
                                         int visibleItemCount, int totalItemCount) {
                        if (loading) {
                            // Re-arming needs the row count to grow. If a page brings no works,
                            // totalItemCount stays equal to previousTotal, loading stays true, and
                            // no further pages are requested.
                            if (totalItemCount > previousTotal) {
                                loading = false;
                                previousTotal = totalItemCount;
                                currentPage++;
                            }
                        }
                        if (!loading
                                && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                            // Cargar la siguiente página de resultados
                            paginacion++;
                            // paginacion was incremented just before, so this request starts ten
                            // results after the previous one. The task waits like the first load,
                            // and a failure is only logged.
                            String salida = "";
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    salida = new MyDownloadSOAPTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cadena).get();
                                } else {
                                    salida = new MyDownloadSOAPTask().execute(cadena).get();
                                }
                                insertarObras(salida);
                                // Redraws the list so the rows added by insertarObras appear.
                                adapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                Log.e(TAG, "ERROR setOnScrollListener: en PASS automático: MyDownloadTask().execute" + e);
                                e.printStackTrace();
                            }
                            // Set back to true even after a failed fetch, so the row count must
                            // grow again before another page is tried.
                            loading = true;
                        }
                    }
                });
    }

    /*INSERTA LAS OBRAS EN EL ARRAYADAPTER.*/
    void insertarObras(String json) {
        // An empty response, or one that is not JSON, adds nothing and leaves TOTAL_OBRAS unchanged,
        // which onCreate reads as a failed search. A response without "lista" adds nothing.
        if (!json.isEmpty()) {
            Log.d(TAG, "Listado Busqueda: " + json);
            JSONArray jsonArray = null;
            /*Obtiene el campo "lista" donde están todas las obras obtenidas*/
            try {
                JSONObject jsonRootObject = new JSONObject(json);
                // optInt gives 0 when "total" is absent or not a number, so parsable JSON without
                // it counts as a successful search with zero results.
                jsonArray = jsonRootObject.optJSONArray("lista");
                TOTAL_OBRAS = jsonRootObject.optInt("total");
                Log.d(TAG, "    TOTAL " + TOTAL_OBRAS);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "ERROR: salidaSINC " + json);
            }

            // The null check covers both a missing "lista" and a root that failed to parse.
            for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = jsonArray.getJSONObject(i);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "ERROR: jsonArray.getJSONObject(i) ");
                }
                /* ******************** CAMPOS OBTENIDOS DE LAS OBRAS **********  */
                int idEntidadDocumental = jsonObject.optInt("idEntidadDocumental");
                // optString gives "" for any missing key, so Obra never receives null strings.
                // Nested arrays such as formatos and autores arrive as their JSON text and are
                // parsed again later.
                String titulo = jsonObject.optString("titulo");
                String slug = jsonObject.optString("slug");
                String lugarPublicacion = jsonObject.optString("lugarPublicacion");
                String lugarPublicacionOriginal = jsonObject.optString("lugarPublicacionOriginal");
                String uuid = jsonObject.optString("uuid");
                String formatos = jsonObject.optString("formatos");
                String autores = jsonObject.optString("autores");
                String portales = jsonObject.optString("portales");
                String cdus = jsonObject.optString("cdus");
                String permanentLink = jsonObject.optString("permanentLink");
                String notasGenerales = jsonObject.optString("notasGenerales");
                String reproduccion = jsonObject.optString("reproduccion");
                String frecuenciaActual = jsonObject.optString("frecuenciaActual");
                String fondos = jsonObject.optString("fondos");
                String materias = jsonObject.optString("materias");
                String idioma = jsonObject.optString("idioma");
                String formaSoporte = jsonObject.optString("formaSoporte");
                String isbn = jsonObject.optString("isbn");
                String entradasSecundarias = jsonObject.optString("entradasSecundarias");

                Log.d(TAG, i + "_idEntidadDocumental: " + idEntidadDocumental);
                Log.d(TAG, i + "_titulo: " + titulo);
                Log.d(TAG, i + "_slug: " + slug);
                Log.d(TAG, i + "_uuid: " + uuid);
                Log.d(TAG, i + "_lugarPublicacion: " + lugarPublicacion);
                Log.d(TAG, i + "_formatos: " + formatos);
                Log.d(TAG, i + "_autores: " + autores);

                /* --------   PARSEAR EL ARRAY DE AUTORES  ----------- */
                String AutoresJson = "{\"autores\":" + autores + "}";
                // autores holds the array's JSON text, so it is wrapped as the value of an
                // "autores" key to be parsed as an object. For example, [{"id":"1","nombre":"A"}]
                // becomes {"autores":[{"id":"1","nombre":"A"}]} and yields the name A.
                Log.d(TAG, i + "JSON_Autores: " + AutoresJson);
                String nombreAutor = "";
                JSONObject jsonAutoresRaiz;
                JSONObject jsonAutoresObject;
                try {
                    jsonAutoresRaiz = new JSONObject(AutoresJson);
                    JSONArray jsonAutoresArray = jsonAutoresRaiz.optJSONArray("autores");
                    // When "autores" is missing or not an array, optJSONArray returns null and
                    // length() throws. The catch below logs it, and nombreAutor keeps what was
                    // built so far.
                    for (int h = 0; h < jsonAutoresArray.length(); h++) {
                        jsonAutoresObject = jsonAutoresArray.getJSONObject(h);
                        String id = jsonAutoresObject.optString("id");
                        // Every author's name, joined with ", ". It stays "" when the array is
                        // empty or fails to parse.
                        nombreAutor += (nombreAutor.isEmpty() ? "" : ", ") + jsonAutoresObject.optString("nombre");
                        Log.d(TAG, h + "Autores_id: " + id);
                        Log.d(TAG, h + "Autores_nombre: " + nombreAutor);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "JSONObject jsonAutoresRaiz = new JSONObject(autoresJson)");
                }

                // Obra receives the joined author names in place of the raw autores JSON, and
                // lugarPublicacionOriginal goes last. adapter.add also appends to ListadoObras.
                adapter.add(new Obra(idEntidadDocumental, titulo, slug, lugarPublicacion, uuid, nombreAutor, formatos, portales, cdus, permanentLink, notasGenerales, reproduccion, frecuenciaActual, fondos, materias, idioma, formaSoporte, isbn, entradasSecundarias, lugarPublicacionOriginal));
            }
        }
    }

    /*********  ADAPTADOR   *********/
    public class ObraAdapter extends ArrayAdapter<Obra> {

        /**
         * Resource 0 is passed because getView inflates list_item_obra itself and never uses the
         * superclass view.
         */
        public ObraAdapter(Context context, List<Obra> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Comprobar si existe view almacenada o no
            if (convertView == null) {
                // If there's no view to re-use, inflate a brand new view for row
                convertView = inflater.inflate(R.layout.list_item_obra, parent, false);
            }
            /* ***** DATOS DEL ADAPTADOR * ******/
            final ImageView avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
            ImageView imgformato = (ImageView) convertView.findViewById(R.id.iv_formato);

            TextView mostrarObra = (TextView) convertView.findViewById(R.id.obra_mostrar);
            // A reused row still shows the cover and format of its previous work
            avatar.setTag(null);
            // Clearing the tag first means any cover download still running for the row's previous
            // work no longer matches, so its onPostExecute leaves this row alone.
            avatar.setImageResource(R.color.sin_imagen);
            imgformato.setImageDrawable(null);
                    /*Esta opción modifica el tamaño de letra, alineación y tamaño de la imagen para resoluciones pequeñas*/
            if (dpWidth <= 450) {
                // Up to 450 dp the cover is hidden, and the text gets pixel margins of 10 left and
                // 150 right at 15 sp. Larger screens keep the layout's values.
                avatar.setVisibility(View.GONE);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mostrarObra.getLayoutParams();
                layoutParams.setMargins(10, 0, 150, 0);
                mostrarObra.setLayoutParams(layoutParams);
                mostrarObra.setTextSize(15);
            }
            final Obra obra = getItem(position);
                   /* ----   PARSEAR LA CADENA FORMATO   ----- */
            String FormatosJson = "{\"formatos\":" + obra.getFormatos() + "}";
            // Starts as an empty object, so a formats string that fails to parse makes
            // optJSONArray return null and the loop is skipped.
            JSONObject jsonFormatosRaiz = new JSONObject();
            try {
                jsonFormatosRaiz = new JSONObject(FormatosJson);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "ERROR: jsonFormatosRaiz.optJSONArray(\"formatos\") ");
            }

            JSONArray jsonFormatosArray = jsonFormatosRaiz.optJSONArray("formatos");
            for (int j = 0; jsonFormatosArray != null && j < jsonFormatosArray.length(); j++) {
                JSONObject jsonFormatosObject = null;
                try {
                    jsonFormatosObject = jsonFormatosArray.getJSONObject(j);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "ERROR: jsonFormatosObject = jsonFormatosArray.getJSONObject(j) ");
                }
                // codigo selects the cover handling and the format icon below; idProvider only
                // matters for url_int entries.
                String codigo = jsonFormatosObject.optString("codigo");
                String idProvider = jsonFormatosObject.optString("idProvider");
                String url = jsonFormatosObject.optString("url");
                Log.d(TAG, j + "Formato_codigo: " + codigo);
                Log.d(TAG, j + "Formato_url: " + url);
                     /* ***** IMAGEN DE PORTADA   * ******/
                if (codigo.compareTo("portada") == 0) {
                    // The cache name joins "PORT_", the slug and the url field: slug "abc" with
                    // url "p.jpg" gives PORT_abc_p.jpg. MyDownloadTaskIMG saves under the same
                    // pattern using the last path segment of the full URL, so the names match when
                    // url is a plain file name.
                    try {
                        Log.d(TAG, "PORT_" + obra.getSlug() + "_" + url);
                        Bitmap bmp = getBitmap("PORT_" + obra.getSlug() + "_" + url);
                        if (bmp != null) {
                            Log.d(TAG, "CACHEADA -> PORT_" + obra.getSlug() + "_" + url);
                            avatar.setImageBitmap(bmp);
                        } else {
                            Log.d(TAG, "NO_CACHEADA -> PORT_" + obra.getSlug() + "_" + url);
                            MyDownloadTaskIMG tarea = new MyDownloadTaskIMG(avatar);
                            // The tag ties the view to its newest download, which onPostExecute
                            // compares against before showing the bitmap.
                            avatar.setTag(tarea);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                // The task shows the cover when it is downloaded and decoded. A
                                // failed download returns null, and the avatar is then cleared.
                                tarea.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "http://www.belvetor.com/obra/" + obra.getSlug() + "/portada/" + url, obra.getSlug());
                            } else {
                                tarea.execute("http://www.belvetor.com/obra/" + obra.getSlug() + "/portada/" + url, obra.getSlug());
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "ERROR: " + e);
                        e.printStackTrace();
                    }
                }
                /* ****************** ACCIONES DEL ADAPTADOR DE IMÁGENES  *********************** */
                        /* ***** LANZAR UNA VENTANA EMERGENTE AL PULSAR SOBRE EL ICONO  * ******/
                avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        /* **** MOSTRAR LA IMAGEN EN UN DIÁLOGO PERSONALIZADO  *** */
                        AlertDialog.Builder imageDialog = new AlertDialog.Builder(getContext());
                        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View layout = inflater.inflate(R.layout.fullimage_dialog,
                                (ViewGroup) findViewById(R.id.layout_root));
                        ImageView image = (ImageView) layout.findViewById(R.id.fullimage);
                        image.setMinimumWidth(1000);
                        image.setMinimumHeight(1000);
                        // The dialog shows whatever drawable the avatar holds when tapped, which
                        // is the placeholder colour until the cover has arrived.
                        image.setImageDrawable(avatar.getDrawable());
                        imageDialog.setView(layout);

                        imageDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        imageDialog.create();
                        imageDialog.show();
                    }
                });
                // ICONO DE FORMATO  ***********
                if (codigo.compareTo("pdf") == 0) {
                    imgformato.setImageResource(R.drawable.pdf);
                } else if (codigo.compareTo("html") == 0) {
                    imgformato.setImageResource(R.drawable.html);
                } else if (codigo.compareTo("epub") == 0) {
                    imgformato.setImageResource(R.drawable.epub);
                } else if (codigo.compareTo("video") == 0) {
                    imgformato.setImageResource(R.drawable.videos);
                } else if (codigo.compareTo("audio") == 0) {
                    imgformato.setImageResource(R.drawable.audios);
                } else if (codigo.compareTo("url_int") == 0 && !idProvider.isEmpty()) {
                    // url_int gets the youtube icon when idProvider is set and the www icon
                    // otherwise. A later recognised entry in the array replaces the icon set by an
                    // earlier one.
                    imgformato.setImageResource(R.drawable.youtube);
                } else if (codigo.compareTo("url_int") == 0 && idProvider.isEmpty()) {
                    imgformato.setImageResource(R.drawable.www);
                }
            }
                    /* Muestra del listado de Obras */
            String OBRA_MOSTRAR = "<p>";
            // The title is bold, and authors and place each go on a new line only when non-empty,
            // so a work with only a title renders as a single bold line.
            if (!obra.getTitulo().isEmpty()) OBRA_MOSTRAR += "<strong>" + obra.getTitulo() + "</strong>";
            if (!obra.getAutores().isEmpty()) OBRA_MOSTRAR += "<br>" + obra.getAutores() + "";
            if (!obra.getLugarPublicacion().isEmpty())
                OBRA_MOSTRAR += "<br>" + obra.getLugarPublicacion() + "";
            mostrarObra.setText(Html.fromHtml(OBRA_MOSTRAR + "</p>"));
                    /*DETALLE DE LA OBRA SELECCIONADA*/
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle extras = new Bundle();         //Crear UN OBJETO BUNDLE.
                    // VistaObra receives the chosen work's slug under the "SLUG" key.
                    extras.putString("SLUG", obra.getSlug());   //Añadir en el bundle el SLUG SELECCIONADO
                     /*CAMBIAR DE PANTALLA A LA QUE TENEMOS SELECCIONADA */
                    Intent mainIntent = new Intent(Busqueda.this, VistaObra.class).putExtras(extras).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mainIntent);
                }
            });
            return convertView;
        } /*VIEW*/

        private Bitmap getBitmap(String url) {
            // Returns the decoded cached file, or null when it is missing, undecodable or its read
            // throws. getView then starts a download.
            File f = fileCache.getFile(url);
            try {
                if (f.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                    if (bitmap != null) return bitmap;
                }
            } catch (Exception ex) {
                Log.e(TAG, "ERROR: " + ex);
                ex.printStackTrace();
            }
            return null;
        }

        public void CopyStream(InputStream is, OutputStream os) {
            // Copies in 1 KB chunks until read returns -1. A read or write exception ends the copy
            // without reaching the caller, keeping the bytes already written.
            final int buffer_size = 1024;
            try {
                byte[] bytes = new byte[buffer_size];
                for (; ; ) {
                    int count = is.read(bytes, 0, buffer_size);
                    if (count == -1) { break; }
                    os.write(bytes, 0, count);
                }
            } catch (Exception ex) {
            }
        }

        /**************************************************************/
        /* DescargaURL_IMG en segundo plano.
        * -Sirve para descargar las IMAGENES de portada como FILE en la caché. */
        /**************************************************************/
        private class MyDownloadTaskIMG extends AsyncTask<String, String, Bitmap> {
            protected String TAG = MainActivity.class.getSimpleName();
            /**
             * The row's cover view, kept so onPostExecute can check its tag and set the bitmap.
             */
            private final ImageView avatar;

            MyDownloadTaskIMG(ImageView avatar) {
                this.avatar = avatar;
            }

            @Override
            protected Bitmap doInBackground(String... params) {
                Bitmap bitmap = null;
                Process.setThreadPriority(9); // Prioridad de hilo baja
                if (params != null && params.length > 0) {
                    String param0 = params[0]; // URL de la portada
                    // Callers pass the cover URL first and the work's slug second.
                    String param1 = params[1]; // SLUG de la obra
                    Log.d(TAG, "ParametroURL: " + param0);
                    Log.d(TAG, "ParametroSLUG: " + params[1]);
                    try {
                        URL url = new URL(param0);
                        // The cache name uses the last path segment of the URL, the same name
                        // getView looks up for this cover.
                        File f = fileCache.getFile("PORT_" + param1 + "_" + FilenameUtils.getName(url.getPath()));
                        Log.d(TAG, ("PORT_" + param1 + "_" + FilenameUtils.getName(url.getPath())));
           /* ******** ESTABLECER CONEXIÓN CON EL SERVIDOR  ***** */
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        // Connect and read each time out after 30 seconds. A timeout throws, is
                        // logged below, and the task returns null.
                        conn.setConnectTimeout(30000);
                        conn.setReadTimeout(30000);
                        conn.setInstanceFollowRedirects(true);
            /* ********** OBTENER LOS DATOS ***** */
                        InputStream is = conn.getInputStream();

                        // The whole response is written to the cache file before decoding, so the
                        // next getView for this cover finds it cached even if this row has been
                        // reused.
                        OutputStream os = new FileOutputStream(f);
                        CopyStream(is, os);
                        os.close();

                        // El flujo ya se ha consumido; se decodifica desde el fichero guardado
                        bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                        is.close();
                        return bitmap;
                    } catch (Exception ex) {
                        Log.e(TAG, "ERROR: " + ex);
                        ex.printStackTrace();
                    }
                }
                return bitmap;
            }

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // Unless the row has been reused for another work meanwhile
                if (avatar.getTag() == this) {
                    avatar.setImageBitmap(bitmap);
                }
            }
        }
    }
    /**************************************************************/
            /* DescargaURL_SOAP en segundo plano.
            * -Realiza la búsqueda en el servicio web SOAP y devuelve la respuesta JSON. */
    /**************************************************************/
    private class MyDownloadSOAPTask extends AsyncTask<String, String, String> {
        protected String TAG = MyDownloadSOAPTask.class.getSimpleName();

        @Override
        protected String doInBackground(String... params) {
            // Returns "" when no parameter is given or the call fails, which insertarObras treats
            // as no results.
            String salidaSINC = "";
            Process.setThreadPriority(9); // Prioridad de hilo baja
            if (params != null && params.length > 0) {
                String param0 = params[0]; // Obtener el parámetro que hemos pasado
            /* ****************** PETICIÓN ********************************* */
                SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
                Log.d(TAG, "PARAM: " + param0 + " -> " + param0.toString());
                request.addProperty("q", param0.toString()); //CAMPO DE BÚSQUEDA
                request.addProperty("order", "ponderacion"); //ORDENACIÓN
                // start and maxResults select one page: page 0 covers results 0 to 9 and page 1
                // covers 10 to 19.
                request.addProperty("start", paginacion * 10);
                request.addProperty("maxResults", 10);
                /* FILTROS */
                String FILTROS = "{\"filter\": [";

                // The portal property is a JSON string joining six FORMATITEM values with "or".
                // These are the same six codes the adapter has format icons for.
                FILTROS += "{\"filter\":[], \"value\": " + "\"" + "url_int" + "\"" + " ,\"operator\": \"or\" , \"field\": \"FORMATITEM\"},";
                FILTROS += "{\"filter\":[], \"value\": " + "\"" + "audio" + "\"" + " ,\"operator\": \"or\" , \"field\": \"FORMATITEM\"},";
                FILTROS += "{\"filter\":[], \"value\": " + "\"" + "epub" + "\"" + " ,\"operator\": \"or\" , \"field\": \"FORMATITEM\"},";
                FILTROS += "{\"filter\":[], \"value\": " + "\"" + "video" + "\"" + " ,\"operator\": \"or\" , \"field\": \"FORMATITEM\"},";
                FILTROS += "{\"filter\":[], \"value\": " + "\"" + "pdf" + "\"" + " ,\"operator\": \"or\" , \"field\": \"FORMATITEM\"},";
                FILTROS += "{\"filter\":[], \"value\": " + "\"" + "html" + "\"" + " ,\"operator\": \"or\" , \"field\": \"FORMATITEM\"}],\"operator\": \"or\"}";

                request.addProperty("portal", FILTROS);
                request.addProperty("facetFields", "");
                request.addProperty("facetValues", "");

            /* ******************** ENVELOPE  ********************************* */
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // The envelope settings apply to every request: SOAP 1.1, implicit types and no
                // extra adornments.
                envelope.dotNet = true;
                envelope.setAddAdornments(false);
                envelope.implicitTypes = true;
                envelope.encodingStyle = "UTF-8";

                envelope.setOutputSoapObject(request);

                HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
                androidHttpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                try {
                    androidHttpTransport.call(SOAP_ACTION, envelope);
                    // The response is expected to be a single primitive holding the JSON text. Any
                    // other response type makes the cast throw, and the catch leaves the result as
                    // "".
                    SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                    salidaSINC = response.toString();
                    Log.d(TAG, "SALIDA_response: " + salidaSINC);

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "ERROR: No se ha hecho correctamente el SOAP");
                }
            }
            return salidaSINC;
        }

        @Override
        protected void onPreExecute() {
        }

        protected void onPostExecute(final Void unused) {
        }
    }
}
