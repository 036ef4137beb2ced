/*
 * Shows the catalogue record of one work, identified by the slug in the launching intent's "SLUG"
 * extra. onCreate sizes the views from the screen width in dp and waits on MyDownloadSOAPTask,
 * which calls the SOAP service and turns the JSON reply into an Obra whose author, subject,
 * portal, CDU and secondary-entry lists are already HTML. It then renders the title and the record
 * into two WebViews and turns the formats array into icon rows served by FormatosAdapter. The
 * cover is fetched apart by MyDownloadTaskIMG and shown when it arrives. Rows open links directly,
 * open HTML in ShowFormato, or download the file through DownloadFileFromURL, which shares the
 * progress dialog through the mDialogFragment field.
 */
package com.belvetor.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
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
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class VistaObra extends AppCompatActivity {
    private static String TAG = VistaObra.class.getSimpleName();
    /**
     * Built at the end of onCreate and connected only between onStart and onStop, where it carries
     * the app-indexing start and end calls.
     */
    private GoogleApiClient client;

    /**
     * Progress dialog shared across a download: DownloadFileFromURL.onPreExecute creates and
     * stores it here, doInBackground feeds it percentages, and each new download replaces it.
     */
    private CustomDialogFragment mDialogFragment = null;
    EditText buscador;
    String cadena = "";
    /**
     * Slug of the work, read from the intent in onCreate and sent as the only SOAP parameter; the
     * format URLs are built from the slug returned in the reply instead.
     */
    String SLUG = "";
    /**
     * Parsed record; stays null when the SOAP call or the outer JSON parse fails, and onCreate
     * then closes the screen before touching any of its getters.
     */
    Obra OBRA = null;
    private ListView ListaFormatosIMG;


    public VistaObra(){
        super();

    }

    // *** Webservices ********************************************//
    private final String NAMESPACE = "http://ws.belvetor.com/";
    /**
     * NAMESPACE and METHOD_NAME name the request element built in MyDownloadSOAPTask, URL is the
     * endpoint given to the HTTP transport, and SOAP_ACTION is sent with the call.
     */
    private final String URL = "http://www.belvetor.com/belvetor-web-services/FichaObraWSService";
    private final String SOAP_ACTION = "http://ws.belvetor.com/recuperarFichaObraWebSlugJson";
    private final String METHOD_NAME = "recuperarFichaObraWebSlugJson";



    /**
     * Reports true when there is an active network that is connected or still connecting; with no
     * active network getActiveNetworkInfo gives null and the result is false.
     */
    public boolean isOnline() {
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



        // Only warns; loading goes on regardless, and a failed call later ends in the OBRA null
        // check, which shows its own message and closes the screen.
        if(isOnline() == false){// Si no hay conexion
            Toast.makeText(getApplicationContext(), "Necesita conexión a Internet.", Toast.LENGTH_SHORT).show();
        }

        /************************************************************/
        /******************* MEDIDAS PANTALLA ****************************/
        /************************************************************/
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int dpi = displaymetrics.densityDpi;
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;
        // Converts the height to dp with the 160-dpi baseline, for example 1920 px at 480 dpi
        // gives 640; it is only logged.
        int dp = height * 160 / dpi;
        float dp_Height = displaymetrics.heightPixels / displaymetrics.density;
        // dp_Width drives every size choice below: for example 1080 px at density 3.0 gives 360
        // dp, which picks the narrow layout and the 400-pixel search field.
        float dp_Width = displaymetrics.widthPixels / displaymetrics.density;

        /** Impresion de las medidas de la pantalla **/
        Log.d(TAG, "height: " + height);
        Log.d(TAG, "width: " + width);
        Log.d(TAG, "dpi: " + dpi);
        Log.d(TAG, "dp: " + dp);
        Log.d(TAG, "dp_Height: " + dp_Height);
        Log.d(TAG, "dp_Width: " + dp_Width);


        // The layout must be set before any findViewById call below, or each lookup returns null.
        setContentView(R.layout.visor_obra);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar can be null, so the whole block is guarded and a failure is only
        // logged; the toolbar setup after it still runs.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setTitleTextColor(Color.WHITE);
        }
        catch(NullPointerException e){
            Log.e(TAG, "ERROR: en OnCreate: getSupportActionBar().setDisplayHomeAsUpEnabled"+e);
            e.printStackTrace();
        }

        toolbar.setNavigationIcon(R.drawable.app_icon_peq);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(getApplicationContext(), MainActivity.class);
                // CLEAR_TOP finishes any activities above an existing MainActivity in the task, so
                // the icon returns to that screen instead of stacking a new one over this record.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        /** BUSCADOR **/
        buscador = (EditText) findViewById(R.id.buscador);
        buscador.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the IME send action starts a search; other editor actions return false so
                // the system handles them as usual.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    handled = true;

                    Bundle tmpBundle = new Bundle();
                    tmpBundle.putString("cadena", buscador.getText().toString());//cadena de texto a buscar

                    // Passes the typed text under "cadena" to Busqueda and finishes this screen,
                    // so going back does not return to the record.
                    Intent mainIntent = new Intent(VistaObra.this, Busqueda.class)
                            .putExtras(tmpBundle)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    VistaObra.this.startActivity(mainIntent);
                    VistaObra.this.finish();
                }
                return handled;
            }
        });

        // ****BUSQUEDA SIMPLE**** Introducir cadena **********//
        buscador.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = false;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Index 2 of getCompoundDrawables is the right-hand drawable; a release inside
                    // its width at the right edge of the field counts as a tap on the search icon,
                    // and any other touch is left to the field.
                    if (event.getRawX() >= (buscador.getRight() - buscador.getCompoundDrawables()[2].getBounds().width())) {
                        handled = true;

                        Bundle tmpBundle = new Bundle();
                        /** Cadena de texto a buscar **/
                        tmpBundle.putString("cadena", buscador.getText().toString());

                        Intent mainIntent = new Intent(VistaObra.this, Busqueda.class)
                                .putExtras(tmpBundle)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        VistaObra.this.startActivity(mainIntent);
                        VistaObra.this.finish();
                    }
                }
                return handled;
            }
        });


        /*************************************************************/
        /************** Medidas de elementos del BUSCADOR ****************/
        /*************************************************************/
        Toolbar.LayoutParams buscaparams = (Toolbar.LayoutParams) buscador.getLayoutParams();
        // Widths above 500 dp get a 600-pixel field with 25-point text, 350 dp or less gets 300,
        // and 351 to 450 gets 400; between 450 and 500 none of the branches match and the field
        // keeps its layout size.
        if (dp_Width > 500) {
            buscaparams.width = 600;
            buscador.setTextSize(25);
            buscador.setPadding(5, 5, 5, 5);
        } else if (dp_Width <= 350){
            buscaparams.width = 300;
            buscador.setTextSize(15);
            buscador.setPadding(5, 5, 5, 5);
        }else if (dp_Width <= 450){
            buscaparams.width = 400;
            buscador.setTextSize(15);
            buscador.setPadding(5, 5, 5, 5);
        }
        buscador.setLayoutParams(buscaparams);



        Intent intent = getIntent();
        SLUG = intent.getStringExtra("SLUG");


        // titulo takes focus first, presumably so the page opens at the title instead of in the
        // search field; the views fetched here are sized below and filled once the record arrives.
        WebView titulo  = (WebView) findViewById(R.id.titulo);
        titulo.requestFocus();
        final ImageView portada = (ImageView) findViewById(R.id.portada);
        WebView ficha  = (WebView) findViewById(R.id.ficha);
        ListaFormatosIMG = (ListView)findViewById(R.id.lista_formatos_img);

        // Narrow screens stack cover, record and format list vertically; the cover is half the
        // screen wide with a quarter-width left margin, so it is centred: at 1080 px it is 540
        // wide with a 270 margin.
        if (dp_Width <= 450){

            RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams)portada.getLayoutParams();
            lparams.height =  RelativeLayout.LayoutParams.WRAP_CONTENT;
            lparams.width = width / 2;
             lparams.setMargins(width/4, 0, 0, 0);
            portada.setScaleType(ImageView.ScaleType.FIT_START);
            portada.setLayoutParams(lparams);

            RelativeLayout.LayoutParams listaparams = (RelativeLayout.LayoutParams) ListaFormatosIMG.getLayoutParams();
            listaparams.width = width;
            listaparams.setMargins(10, 20, 10, 20);
            listaparams.addRule(RelativeLayout.BELOW, R.id.ficha);
            ListaFormatosIMG.setLayoutParams(listaparams);

            RelativeLayout.LayoutParams fichaparams = (RelativeLayout.LayoutParams)ficha.getLayoutParams();
            fichaparams.setMargins(10, 0, 10, 0);
            fichaparams.width = width;
            fichaparams.addRule(RelativeLayout.BELOW, R.id.portada);
            ficha.setLayoutParams(fichaparams);
        }
        else {
            // Wide screens keep the cover and format list in a left column one fifth of the screen
            // wide and the record on the right: at 1920 px the cover is 384 wide, the list starts
            // 640 px down, and the record is 1440 wide with a 480 left margin.
            RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams)portada.getLayoutParams();
            lparams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            lparams.width = width / 5;
            lparams.setMargins(10, 0, 10, 0);
            lparams.addRule(RelativeLayout.ALIGN_START);
            portada.setScaleType(ImageView.ScaleType.FIT_START);
            portada.setLayoutParams(lparams);

            RelativeLayout.LayoutParams listaparams = (RelativeLayout.LayoutParams) ListaFormatosIMG.getLayoutParams();
            listaparams.width = width / 5;
            listaparams.setMargins(10, (width / 6)*2, 10, 20);
            listaparams.addRule(RelativeLayout.BELOW, R.id.portada);
            ListaFormatosIMG.setLayoutParams(listaparams);

            RelativeLayout.LayoutParams fichaparams = (RelativeLayout.LayoutParams)ficha.getLayoutParams();
            fichaparams.width = width * 3 / 4;
            fichaparams.setMargins(width/4, 0, 10, 0);
            listaparams.addRule(RelativeLayout.BELOW, R.id.titulo);
            lparams.addRule(RelativeLayout.ALIGN_END);
            ficha.setLayoutParams(fichaparams);

        }



        /************************* PASS PARAMETRO SLUG con SOAP **************************************/

        try{
            // get() waits for the background SOAP task to finish, so OBRA is filled, or left null,
            // before any of the rendering below reads it.
            OBRA = new MyDownloadSOAPTask().execute(SLUG).get();
        }
        catch(Exception e){
            Log.e(TAG, "ERROR: en PASS automático: MyDownloadTask().execute"+e);
            e.printStackTrace();
        }
        if (OBRA == null) { // Sin ficha no hay nada que mostrar
            Toast.makeText(getApplicationContext(), "No se ha podido cargar la obra.", Toast.LENGTH_SHORT).show();
            // Calling finish inside onCreate sends the activity straight to onDestroy, so onStart
            // never runs while client is still null.
            finish();
            return;
        }

        // The formats come as JSON array text; wrapping it as {"formatos":[...]} lets JSONObject
        // parse it and optJSONArray pull the array back out.
        String formatosJson = "{\"formatos\":"+OBRA.getFormatos()+"}";
        JSONObject jsonFormatosRaiz = new JSONObject();
        try {
            // If the wrapped text does not parse, the empty object made above stays in place,
            // optJSONArray returns null and the loop below adds no rows.
            jsonFormatosRaiz = new JSONObject(formatosJson);
        } catch (Exception e1) {
            e1.printStackTrace();
            Log.e(TAG, "ERROR: jsonFormatosRaiz.optJSONArray(\"formatos\") ");
        }
        JSONArray jsonFormatosArray = jsonFormatosRaiz.optJSONArray("formatos");

        String linkTMP ="";
        Log.d(TAG, "INICIO_linkTMP -> "+linkTMP);

        /* ListaFormatos ArrayList y Adapter  IMG */
        String Formato_codigo;
        String Formato_url;
        String Formato_id_provider;

        ArrayList<String> array_nombreFormato = new ArrayList<String>();
        ArrayList<String> array_enlacesFormato = new ArrayList<String>();
        int h=0;

        // The null check in the loop condition covers both a failed parse and a "formatos" value
        // that is not an array.
        for(int j=0;jsonFormatosArray != null && j<jsonFormatosArray.length();j++){
            JSONObject jsonFormatosObject = null;
            try {
                jsonFormatosObject = jsonFormatosArray.getJSONObject(j);


            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "ERROR: jsonFormatosObject = jsonFormatosArray.getJSONObject(j) ");
            }


            Formato_codigo = jsonFormatosObject.optString("codigo");
            Formato_url = jsonFormatosObject.optString("url");
            Log.d(TAG, j+"Formato_codigo: "+Formato_codigo);
            Log.d(TAG, j+"Formato_url: "+Formato_url);

            // The "portada" entry is never a list row; it only starts the cover download from the
            // obra/<slug>/portada/<url> address.
            if(Formato_codigo.compareTo("portada") == 0){
                try{

                    String param1 = "http://www.belvetor.com/obra/"+OBRA.getSlug()+"/portada/"+Formato_url;
                    // La portada se muestra cuando llega, sin esperarla aquí
                    new MyDownloadTaskIMG() {
                        @Override
                        protected void onPostExecute(Bitmap bmp) {
                            if(bmp != null){
                                portada.setImageBitmap(bmp);
                                portada.setOnClickListener(new View.OnClickListener()
                                {   public void onClick(View view)
                                    {
                                        // The width and height arguments are passed along but
                                        // loadPhoto copies the drawable as it is.
                                        loadPhoto(portada,200,200);
                                    }

                                });
                            }
                            else{
                                Log.d(TAG, "NULL bmp: ");
                            }
                        }
                    }.execute(param1);

                }
                catch(Exception e){
                    Log.e(TAG, "ERROR: "+e);
                    e.printStackTrace();
                }
            }
            else{
                if(Formato_codigo.compareTo("pdf") == 0){
                    // h always equals the current list size, so each add appends and the two lists
                    // stay parallel: the name at index i matches the link at index i.
                    array_nombreFormato.add(h, Formato_codigo);
                    array_enlacesFormato.add(h, "http://www.belvetor.com/descargaPdf/"+OBRA.getSlug()+"/");
                    h++;

                }
                else if(Formato_codigo.compareTo("html") == 0){
                    array_nombreFormato.add(h, Formato_codigo);
                    array_enlacesFormato.add(h, "http://www.belvetor.com/s3/BVMC_OBRAS"+OBRA.getPath()+"/mimes/"+OBRA.getUuid()+".html");
                    h++;

                }

                else if(Formato_codigo.compareTo("epub") == 0){
                    array_nombreFormato.add(h, Formato_codigo);
                    array_enlacesFormato.add(h, "http://www.belvetor.com/descargaepub/"+OBRA.getSlug()+"/");
                    h++;

                }

                else if(Formato_codigo.compareTo("video") == 0){
                    array_nombreFormato.add(h, Formato_codigo);
                    array_enlacesFormato.add(h, "http://www.belvetor.com/obra-visor/"+OBRA.getSlug()+"/video/");
                    h++;

                }

                else if(Formato_codigo.compareTo("audio") == 0){
                    array_nombreFormato.add(h, Formato_codigo);
                    array_enlacesFormato.add(h, "http://www.belvetor.com/obra-visor/"+OBRA.getSlug()+"/audio/");
                    h++;
                }

                else if(Formato_codigo.compareTo("url_int") == 0){
                    // url_int entries are split by idProvider: a non-empty id becomes a "youtube"
                    // row with a vnd.youtube: URI, otherwise the entry keeps its code and the
                    // relative url is joined to the site address.
                    Formato_id_provider = jsonFormatosObject.optString("idProvider");
                    Log.d(TAG, j+"Formato_id_provider: "+Formato_id_provider);

                    if(!Formato_id_provider.isEmpty()){
                        array_nombreFormato.add(h, "youtube");
                        array_enlacesFormato.add(h, "vnd.youtube://"+Formato_id_provider);
                        h++;

                    }
                    else{
                        array_nombreFormato.add(h, Formato_codigo);
                        array_enlacesFormato.add(h, "http://www.belvetor.com"+Formato_url);
                        h++;
                    }  // if()

                }   // if()

            }   // if()

        }   // for()


        if (array_nombreFormato != null) {
            // Codes other than pdf, html, epub, video, audio and url_int were skipped above and
            // never reach the adapter.
            FormatosAdapter adapter = new FormatosAdapter(this, array_nombreFormato, array_enlacesFormato);

            int totalHeight = 0;
            // Each row is inflated and measured with unspecified size so the list can be made
            // exactly as tall as its rows and show them all inside the page.
            for (int i = 0; i < adapter.getCount(); i++) {
                View listItem = adapter.getView(i, null, ListaFormatosIMG);
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }

            RelativeLayout.LayoutParams listaparams = (RelativeLayout.LayoutParams) ListaFormatosIMG.getLayoutParams();
            // Adds one divider between each pair of rows: three rows of 120 px with 2-pixel
            // dividers give 360 + 2 * 2 = 364.
            listaparams.height = totalHeight + (ListaFormatosIMG.getDividerHeight() * (adapter.getCount() - 1));
            ListaFormatosIMG.setLayoutParams(listaparams);
            ListaFormatosIMG.setAdapter(adapter);

        }


        String TMP = "";
        String tmp_tit1     = "<p style=\"text-align: justify;\"><font color=#b21f1f><strong>";
        String tmp_tit2     = "</strong></font><font color=#000000><big>";
        String tmp_tit2_salto = "</strong></font><br><big><font color=#000000>";
        String tmp_fin      = "</big></font></p>";


        // Up to 800 dp wide the value markup drops the <big> tags; tmp_tit2 keeps label and value
        // on one line, while tmp_tit2_salto puts the value on its own line after a <br>.
        if (dp_Width <= 800) {
            TMP = "";
            tmp_tit1     = "<p style=\"text-align: justify;\"><font color=#b21f1f><strong>";
            tmp_tit2     = "</strong></font><font color=#000000>";
            tmp_tit2_salto = "</strong></font><br><font color=#000000>";
            tmp_fin      = "</font></p>";
        }

        // Each field that is not the empty string appends one paragraph, so fields without data
        // leave no empty label.
        if (OBRA.getAutores().compareTo("") != 0) {
            TMP = TMP +tmp_tit1+ "Autor: " +tmp_tit2_salto+ OBRA.getAutores()+ tmp_fin;
        }
        if (OBRA.getTitulo().compareTo("") != 0) {
            // Narrow screens get an h3 title inside 10-pixel margins, wider ones an h2; the log
            // lines always print h2.
            if (dp_Width <= 800) {

                TableRow.LayoutParams params = (TableRow.LayoutParams) titulo.getLayoutParams();
                params.setMargins(10, 10, 10, 10);
                titulo.setLayoutParams(params);
                Log.d(TAG,"<450_TITULO_OBRA -> <p style=\"text-align: justify; color: #000000;\"><h2>"+ Html.fromHtml(OBRA.getTitulo()).toString() + "</h2></p>");
                // Html.fromHtml(...).toString() keeps only the plain text of the title, dropping
                // any markup the service put in it.
                titulo.loadDataWithBaseURL(null, "<p style=\"text-align: justify;color: #000000;\"><h3>"+ Html.fromHtml(OBRA.getTitulo()).toString() + "</h3></p>", "text/html", "US-ASCII", null);
            } else {
                Log.d(TAG, ">450_TITULO_OBRA -> <p style=\"text-align: justify; color: #000000;\"><h2>"+ Html.fromHtml(OBRA.getTitulo()).toString() + "</h2></p>");

                titulo.loadDataWithBaseURL(null, "<p style=\"text-align: justify;color: #000000;\"><h2>"+ Html.fromHtml(OBRA.getTitulo()).toString() + "</h2></p>", "text/html", "US-ASCII", null);
            }
            TMP = TMP +tmp_tit1+ "Título: " +tmp_tit2+ OBRA.getTitulo()+ tmp_fin;
        }else{
            // With no title the WebView still gets a line break, so it keeps its place in the
            // layout.
            titulo.loadDataWithBaseURL(null, "<br>", "text/html", "US-ASCII", null);
        }

        if (OBRA.getLugarPublicacion().compareTo("")!= 0) {
            // Plain fields go through Html.fromHtml to strip markup, while authors, portals,
            // subjects, secondary entries and CDUs below are appended as the HTML built in
            // MyDownloadSOAPTask.
            TMP = TMP +tmp_tit1+ "Publicacion: " +tmp_tit2+  Html.fromHtml(OBRA.getLugarPublicacion()).toString()+tmp_fin;
        }

        if (OBRA.getLugarPublicacionOriginal().compareTo("")!= 0) {
            TMP = TMP +tmp_tit1+ "Publicacion original: "+tmp_tit2 +  Html.fromHtml(OBRA.getLugarPublicacionOriginal()).toString() + tmp_fin;
        }



        if (OBRA.getReproduccion().compareTo("") != 0) {
            TMP = TMP +tmp_tit1+ "Notas de reproducción original: "+tmp_tit2 +  Html.fromHtml(OBRA.getReproduccion()).toString() + tmp_fin;
        }
        if (OBRA.getFrecuenciaActual().compareTo("") != 0) {
            TMP = TMP +tmp_tit1+ "Frecuencia Actual: " +tmp_tit2+ Html.fromHtml(OBRA.getFrecuenciaActual()).toString()+tmp_fin;
        }
        if (OBRA.getFondos().compareTo("") != 0) {
            TMP = TMP +tmp_tit1+ "Fondos: " +tmp_tit2+ Html.fromHtml(OBRA.getFondos()).toString()+tmp_fin;
        }

        if (OBRA.getNotasGenerales().compareTo("") != 0) {
            // The four non-breaking spaces indent the note text the same way the HTML lists are
            // indented.
            TMP = TMP +tmp_tit1+ "Nota General: "+tmp_tit2_salto +"&nbsp;&nbsp;&nbsp;&nbsp;"+ Html.fromHtml(OBRA.getNotasGenerales()).toString()+tmp_fin;
        }

        if (OBRA.getISBN().compareTo("") != 0) {
            TMP = TMP +tmp_tit1+ "ISBN: " +tmp_tit2+ Html.fromHtml(OBRA.getISBN()).toString()+tmp_fin;
        }
        if (OBRA.getPortales().compareTo("") != 0) {
            TMP = TMP +tmp_tit1+ "Portales: " +tmp_tit2_salto+"" +OBRA.getPortales()+""+tmp_fin;
        }
        if (OBRA.getMaterias().compareTo("") != 0) {
            TMP = TMP +tmp_tit1+ "Materias: " +tmp_tit2_salto+ OBRA.getMaterias()+tmp_fin;
        }

        if (OBRA.getEntradasSecundarias().compareTo("") != 0) {
            TMP = TMP +tmp_tit1+ "Nombre relacionado: " +tmp_tit2_salto+ OBRA.getEntradasSecundarias()+tmp_fin;
        }

        if (OBRA.getCDUs().compareTo("") != 0) {
            TMP = TMP +tmp_tit1+ "CDU: " +tmp_tit2_salto+ OBRA.getCDUs()+tmp_fin;
        }
        if (OBRA.getFormaSoporte().compareTo("") != 0) {
            TMP = TMP +tmp_tit1+ "Forma/género: " +tmp_tit2+ Html.fromHtml(OBRA.getFormaSoporte()).toString()+tmp_fin;
        }
        if (OBRA.getIdioma().compareTo("") != 0) {
            TMP = TMP +tmp_tit1+ "Idioma: " +tmp_tit2+ Html.fromHtml(OBRA.getIdioma()).toString()+tmp_fin;
        }


        if (OBRA.getPermanentLink().compareTo("") != 0) {
            // The permanent link closes its paragraph by hand because it uses an anchor instead of
            // the tmp_tit2 and tmp_fin pair.
            TMP = TMP + tmp_tit1+ "URI: </strong></font><a href=\"" + OBRA.getPermanentLink() + "\"><font color=#000000> " + OBRA.getPermanentLink() + "</font></a></p>";
        }

        Log.d(TAG, "OBRA_FICHA -> "+TMP);

        ficha.setVerticalScrollBarEnabled(true);
        // A null base URL and US-ASCII encoding are used for the whole record; the page scrolls
        // inside the WebView.
        ficha.loadDataWithBaseURL(null, TMP, "text/html", "US-ASCII", null);

        // Built last, after every early return, so onStart and onStop always find it set.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    /** FUNCIONES AUXILIARES **/
    private void loadPhoto(ImageView imageView, int width, int height) {
        Log.d(TAG, "PORTADA EN GRANDE: ");

        AlertDialog.Builder imageDialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.fullimage_dialog,(ViewGroup) findViewById(R.id.layout_root));
        ImageView image = (ImageView) layout.findViewById(R.id.fullimage);
        image.setImageDrawable(imageView.getDrawable());

        imageDialog.setView(layout);
        imageDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        imageDialog.create();
        imageDialog.show();
    }



    /**********************************************************/
    /** *****           ADAPTER FORMATOS                 *******/
    /*********************************************************/

    public class FormatosAdapter extends BaseAdapter {
        /**
         * This TAG is both the fragment tag for the progress dialog and the key onPostExecute uses
         * to find and dismiss it.
         */
        private String TAG = VistaObra.class.getSimpleName();
        private Context mContext;
        /**
         * formatos holds row names and enlaces the matching links at the same index; getCount and
         * every lookup rely on the two lists having the same length.
         */
        private ArrayList<String> formatos, enlaces;
        public LayoutInflater inflater = null;


        public FormatosAdapter(Context context, ArrayList<String> form, ArrayList<String> link) {
            mContext = context;
            formatos = form;
            inflater = LayoutInflater.from(context);
            enlaces = link;
        }

        @Override
        public int getCount() {
            return formatos.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are addressed only by position through the captured index in getView, so no
            // item object or id is provided.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View rowView, ViewGroup parent) {

            int imagenTMP;

            // A recycled row is reused and only its icon and click handler are replaced, so
            // nothing from its old position remains.
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.list_formatos_imagen, null);

            }
            ImageView imagen = (ImageView) rowView.findViewById(R.id.formato_img);

            // Picks the icon from the row name; any name not listed, url_int included, falls back
            // to the www icon.
            if (formatos.get(position).compareTo("pdf") == 0) {
                imagenTMP = R.drawable.pdf;
            } else if (formatos.get(position).compareTo("html") == 0) {
                imagenTMP = R.drawable.html;
            } else if (formatos.get(position).compareTo("epub") == 0) {
                imagenTMP = R.drawable.epub;
            } else if (formatos.get(position).compareTo("video") == 0) {
                imagenTMP = R.drawable.videos;
            } else if (formatos.get(position).compareTo("audio") == 0) {
                imagenTMP = R.drawable.audios;
            } else if (formatos.get(position).compareTo("youtube") == 0) {
                imagenTMP = R.drawable.youtube;
            } else {
                imagenTMP = R.drawable.www;
            }
            imagen.setImageResource(imagenTMP);


            // The handler captures this row's position, so a click reads the name and link of that
            // row from the shared lists.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // YouTube and url_int links open through ACTION_VIEW, letting the system
                    // choose the app or browser.
                    if (formatos.get(position).compareTo("youtube") == 0 || formatos.get(position).compareTo("url_int") == 0  ) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(enlaces.get(position)));
                        startActivity(i);
                    } else if (formatos.get(position).compareTo("html") == 0) {
                        Bundle tmpBundle = new Bundle();
                        Log.d(TAG, "URL -> "+enlaces.get(position));
                        tmpBundle.putString("URL", enlaces.get(position));
                        // ShowFormato gets the link under both "URL" and "formato".
                        tmpBundle.putString("formato", enlaces.get(position));
                        startActivity(new Intent(VistaObra.this, ShowFormato.class).putExtras(tmpBundle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                    } else {
                        // pdf, epub, video and audio links are downloaded to local storage and
                        // then opened with an installed viewer.
                        new DownloadFileFromURL(VistaObra.this).execute(enlaces.get(position));
                    }

                }
            });  // OnClickListener
            return rowView;
        }   // getView

        class DownloadFileFromURL extends AsyncTask<String, String, String> {
            /**
             * Downloads go to Android/media/com.belvetor.mobile/Formatos on external storage, and
             * a file already there is reused instead of fetched again.
             */
            String dir = Environment.getExternalStorageDirectory()
                    .toString() + "/Android/media/com.belvetor.mobile/Formatos";
            private static final int BUFFER_SIZE = 4096;
            boolean makeNewActivityFlag = true;
            String fileName = "";
            String contentType = "";

            Activity activity;

            public DownloadFileFromURL(Activity activity) {

                this.activity = activity;
            }

            /**
             * Before starting background thread
             * Show Progress Bar Dialog
             */
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Creates the progress dialog and stores it in the activity field that
                // doInBackground updates; setRetainInstance keeps the fragment across
                // configuration changes.
                mDialogFragment = (CustomDialogFragment) CustomDialogFragment.newInstance(progress_bar_type);
                mDialogFragment.setRetainInstance(true);
                // commitAllowingStateLoss lets the dialog be added even when the activity state
                // has already been saved, where commit would throw.
                getSupportFragmentManager().beginTransaction().add(mDialogFragment,TAG).commitAllowingStateLoss();
            }

            @Override
            protected String doInBackground(String... f_url) {
                int count;
                InputStream input = null;
                OutputStream output = null;
                // Lowers this worker thread's priority so the copy competes less with the UI
                // thread.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                try {
                    URL url = new URL(f_url[0]);
                    URLConnection connection = url.openConnection();
                    connection.connect();

                    // this will be useful so that you can show a tipical 0-100% progress bar
                    int contentLength = connection.getContentLength();

                        // contentType is saved in the field because onPostExecute uses it as the
                        // MIME type for the viewer.
                        String disposition = connection.getHeaderField("Content-Disposition");
                        contentType = connection.getContentType();

                        if (disposition != null) {
                            // extracts file name from header field
                            int index = disposition.indexOf("filename=");
                            // The name is everything after "filename=": for "attachment;
                            // filename=obra.pdf" the index is 12 and fileName becomes "obra.pdf";
                            // a header without "filename=" leaves fileName empty.
                            if (index > 0) {
                                fileName = disposition.substring(index + 9);
                            }
                        } else {
                            // extracts file name from URL
                            fileName = f_url[0].substring(f_url[0].lastIndexOf("/")+1,
                                    f_url[0].length());
                        }

                    Log.d(TAG, "Content-Type = " + contentType);
                    Log.d(TAG, "Content-Disposition = " + disposition);
                    Log.d(TAG, "Content-Length = " + contentLength);
                    Log.d(TAG, "fileName = " + fileName);

                     // downloading file in which directory?
                    File dirFile = new File(dir);
                    if (!dirFile.exists()) {
                        dirFile.mkdirs();
                    }

                    String ruta = dir + "/" + fileName;
                    File outFile = new File(ruta);
                    // The resolved path must lie inside the download directory: an empty name
                    // resolves to the directory itself and a name such as "../x" resolves above
                    // it, and both give null, so nothing is written.
                    if (!outFile.getCanonicalPath().startsWith(dirFile.getCanonicalPath() + File.separator)) {
                        Log.e(TAG, "fileName fuera de " + dir + ": " + fileName);
                        return null;
                    }
                    // An existing file skips the transfer and its name is returned as on success,
                    // so the cached copy is opened.
                    if (!outFile.exists()) {

                        input = new BufferedInputStream(url.openStream(), 8192);


                        output = new FileOutputStream(ruta);

                        byte data[] = new byte[BUFFER_SIZE];
                        long total = 0;

                        // Each chunk raises the percentage from bytes read so far: with a length
                        // of 8192, the first 4096-byte read gives 50 and the second gives 100.
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            // publishing the progress....
                            publishProgress("" + (int) ((total * 100) / contentLength));

                            mDialogFragment.setProgress((int) ((total*100)/contentLength));

                            // writing data to file
                            output.write(data, 0, count);
                        }
                        // flushing output
                        output.flush();
                        // closing streams
                        output.close();
                        input.close();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error: " + e);
                    // No half-written file is left to be opened next time
                    try {
                        if (input != null) input.close();
                        if (output != null) {
                            output.close();
                            new File(dir + "/" + fileName).delete();
                        }
                    } catch (Exception e2) {
                        Log.e(TAG, "Error: " + e2);
                    }
                    return null;
                }

                // A non-null result tells onPostExecute the file is in place; null on any path
                // means failure.
                return fileName;
            }

            /**
             * Updating progress bar
             */
            protected void onProgressUpdate(Integer... progress) {
                // setting progress percentage
                mDialogFragment.setProgress(progress[0]);
            }


            /**
             * After completing background task
             * **/
            @Override
            protected void onPostExecute(String file_url) {

                // The dialog is found by the tag it was added under and dismissed only while still
                // attached to an activity.
                Fragment prev = getSupportFragmentManager().findFragmentByTag(TAG);
                if (prev != null && prev.getActivity() != null) {
                    DialogFragment df = (DialogFragment) prev;
                    df.dismiss();
                }
                // A failed or rejected download shows a message and opens nothing.
                if (file_url == null) { // La descarga ha fallado o se ha rechazado
                    Toast.makeText(getApplicationContext(), "No se ha podido descargar el fichero.", Toast.LENGTH_SHORT).show();
                    return;
                }


                Intent i = new Intent(Intent.ACTION_VIEW);

                String ruta = dir + "/" + fileName;
                File file = new File(ruta);

                // Abrir con el VISOR predeterminado
                i.setDataAndType(Uri.fromFile(file), contentType);
                // NO_HISTORY removes the viewer activity from the back stack once the user leaves
                // it.
                i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(i);
            }


        } /** AsyncTask DownloadFileFromURL **/
    }  // FormatosAdapter

    /**********************************************************/
    /*********************           METODOS                */
    /**********************************************************/

    public Action getIndexApiAction() {
        // Describes this screen as a completed view action; the same object is built for the start
        // call in onStart and the end call in onStop.
        Thing object = new Thing.Builder()
                .setName("VistaObra Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder("http://schema.org/ViewAction")
                .setObject(object)
                .setActionStatus("http://schema.org/CompletedActionStatus")
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The client must connect before the indexing start call, and onStop ends indexing before
        // disconnecting, keeping the two calls paired.
        client.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    public void onStop() {
        super.onStop();

        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }

    /**
     * Passed to CustomDialogFragment.newInstance when a download starts.
     */
    public static final int progress_bar_type = 0;


    /*************************************/
    /***** CLASE PARA LAS IMAGENES ****************/
    /*************************************/
    private class MyDownloadTaskIMG extends AsyncTask<String, Void, Bitmap> {
        protected String TAG = MainActivity.class.getSimpleName();

        protected void onPreExecute() {
        }


        /**
         * Downloads the first URL and decodes it into a bitmap; a missing parameter, a network
         * error or undecodable data all return null, which the caller's onPostExecute checks.
         */
        protected Bitmap doInBackground(String... params) {
            Bitmap mIcon_val = null;
            String param0 = null;
            if (params != null && params.length > 0) {
                param0 = params[0];
                Log.d(TAG, "ParametroURL: "+param0);

                try{
                    URL url = new URL (param0);
                    InputStream in = url.openConnection().getInputStream();
                    mIcon_val = BitmapFactory.decodeStream(in);
                    in.close();
                }
                catch(Exception e){
                    Log.e(TAG, "ERROR: "+e);
                    e.printStackTrace();
                }
            }
            return mIcon_val;
        }


        protected void onPostExecute(Void result) {
        }

    }   /** CLASS MyDownloadTaskIMG **/


    /*************************************/
    /***** CLASE PARA LOS ELEMENTOS ****************/
    /*************************************/
    private class MyDownloadSOAPTask extends AsyncTask<String, String, Obra>
    {
        protected String TAG = "VO_MyDownloadSOAPTask";

        @Override
        protected void onPreExecute() {
        }

        /**
         * Runs the lookup for the slug in params[0] and returns the built Obra, or null when the
         * call gives no reply or the outer JSON parse fails.
         */
        @Override
        protected Obra doInBackground(String... params) {
            String param0 = null;
            String salidaSINC="";
            Obra tmpObra = null;
            if (params != null && params.length > 0) {
                param0 = params[0];

                    /** ***************** CONSUMIR SOAP ***************** */
                SoapObject Peticion = new SoapObject(NAMESPACE, METHOD_NAME);

                // Propiedades que apunta a la variable web
                Log.d(TAG, "SLUG:"+param0+"->"+param0.toString());
                Peticion.addProperty("slug", param0.toString());
                // A SOAP 1.1 envelope with dotNet on, no type adornments and implicit types, so
                // the slug is sent as a bare string value.
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setAddAdornments(false);
                envelope.implicitTypes = true;
                envelope.encodingStyle="UTF-8";
                envelope.setOutputSoapObject(Peticion);


                // The transport posts to the fixed service URL; the XML tag set next fixes the
                // declaration written before the envelope.
                final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);

                androidHttpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                try
                {
                    androidHttpTransport.call(SOAP_ACTION, envelope);
                    //Obtener la respuesta
                    salidaSINC = ((SoapPrimitive) envelope.getResponse()).toString();
                    Log.d(TAG, "SALIDA_response: "+salidaSINC);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Log.e(TAG, "ERROR: No se ha hecho correctamente el SOAP");
                }
                    /** ***************** FIN CONSUMIR SOAP ***************** */

            }


            // An empty reply skips all parsing and the method returns null.
            if (!salidaSINC.isEmpty() ) {

                Log.d(TAG, "Listado Busqueda: " + salidaSINC);

                try {
                    int idEntidadDocumental;
                    String titulo;
                    String slug;
                    String lugarPublicacion;
                    String lugarPublicacionOriginal;
                    String uuid;
                    String formatos;
                    String autores;
                    String portales;
                    String cdus;
                    String permanentLink;
                    String notasGenerales;
                    String reproduccion;
                    String frecuenciaActual;
                    String fondos;
                    String materias;
                    String autoridadMateria;
                    String formaSoporte;
                    String formaObra; // FORMA O GENERO
                    String idioma;
                    String isbn;
                    String entradasSecundarias;

                    JSONArray jsonArray = new JSONArray(salidaSINC);

                    // The reply is a JSON array and only its first object is used as the record.
                    JSONObject jsonObject = jsonArray.getJSONObject(0); // parse obras

                    idEntidadDocumental = jsonObject.optInt("idEntidadDocumental");
                    titulo = jsonObject.optString("titulo");
                    slug = jsonObject.optString("slug");
                    lugarPublicacion = jsonObject.optString("lugarPublicacion");
                    lugarPublicacionOriginal = jsonObject.optString("lugarPublicacionOriginal");
                    uuid = jsonObject.optString("uuid");

                    /** GUARDO EN "formatos" array completo con los datos formatos del JSON ***/
                    formatos = jsonObject.optString("formatos");


                    autores = jsonObject.optString("autores");
                    portales = jsonObject.optString("portales");
                    cdus = jsonObject.optString("cdus");

                    permanentLink = jsonObject.optString("permanentLink");

                    notasGenerales = jsonObject.optString("notasGenerales");

                    reproduccion = jsonObject.optString("reproduccion");
                    frecuenciaActual = jsonObject.optString("frecuenciaActual");
                    fondos = jsonObject.optString("fondos");
                    materias = jsonObject.optString("materias");

                    autoridadMateria = jsonObject.optString("autoridadMateria");
                    formaSoporte = jsonObject.optString("formaSoporte");

                    formaObra = jsonObject.optString("formaObra");
                    idioma = jsonObject.optString("idioma");

                    isbn = jsonObject.optString("isbn");


                    entradasSecundarias = jsonObject.optString("entradasSecundarias");



                            /*  ENTRADAS SECUNDARIAS */
                    String entradasSecJson = "{\"entradasSecundarias\":"+entradasSecundarias+"}";
                    String listEntradasSec = "";
                    try {
                        JSONObject jsonEntradasSecRaiz = new JSONObject(entradasSecJson);
                        JSONArray jsonEntradasSecArray = jsonEntradasSecRaiz.optJSONArray("entradasSecundarias");
                        JSONObject jsonEntradasSecObject;

                        // Builds one indented link per entry, with <br> before every entry after
                        // the first: two entries give "&nbsp;x4<a ...>A</a><br>&nbsp;x4<a
                        // ...>B</a>".
                        for (int h = 0; h < jsonEntradasSecArray.length(); h++) {
                            jsonEntradasSecObject = jsonEntradasSecArray.getJSONObject(h);

                            if (listEntradasSec == "") {
                                listEntradasSec = "&nbsp;&nbsp;&nbsp;&nbsp;<a href=\"" + "http://www.belvetor.com/obras/autor/"+ jsonEntradasSecObject.optString("slug") + "\">"+Html.fromHtml(jsonEntradasSecObject.optString("nombre")).toString() + "</a>";
                            } else {
                                listEntradasSec = listEntradasSec + "<br>&nbsp;&nbsp;&nbsp;&nbsp;<a href=\"" + "http://www.belvetor.com/obras/autor/" + jsonEntradasSecObject.optString("slug") + "\">" + Html.fromHtml(jsonEntradasSecObject.optString("nombre")).toString() + "</a>";
                            }

                        }
                    } catch (Exception e) {
                        // A failure here only leaves the secondary entries empty or partly built;
                        // the record is still created.
                        Log.e(TAG, "JSONObject jsonEntradasSecRaiz = new JSONObject(entradasSecJson);");
                    }


                    // formaSoporte is an array of objects whose "descripcion" values are joined
                    // onto formaObra.
                    String formaJson = "{\"forma\":"+formaSoporte+"}";

                    try {

                        JSONObject jsonFormaRaiz = new JSONObject(formaJson);
                        JSONArray jsonFormaArray = jsonFormaRaiz.optJSONArray("forma");

                        JSONObject jsonFormaObject;

                        for (int h = 0; h < jsonFormaArray.length(); h++) {
                            jsonFormaObject = jsonFormaArray.getJSONObject(h);
                            Log.d(TAG, h+ "formaSoporte: "+jsonFormaObject.optString("descripcion"));

                            // If the reply already had a formaObra value, the descriptions are
                            // appended after it with ", "; otherwise the first description starts
                            // the list.
                            if (formaObra.isEmpty()) {
                                formaObra = jsonFormaObject.optString("descripcion");
                            } else {
                                formaObra = formaObra + ", " + jsonFormaObject.optString("descripcion");
                            }

                        }

                    } catch (Exception e) {
                        Log.e(TAG,"JSONObject jsonFormaRaiz = new JSONObject(formaJson)");
                    }

                    /*
                    //                     * MATERIAS
                     */
                    String materiasJson = "{\"materias\":"+materias+"}";
                    // Authority subjects and plain subjects feed one list: authority entries come
                    // first, linking under materia-autoridad, then plain ones under materia.
                    String matAutoridadJson = "{\"autoridadMateria\":"+autoridadMateria+"}";
                    String listMaterias="";
                    try {
                        JSONObject jsonAutorMatRaiz = new JSONObject(matAutoridadJson);
                        JSONArray jsonAutorMatArray = jsonAutorMatRaiz.optJSONArray("autoridadMateria");
                        JSONObject jsonAutorMatObject;

                        for (int h = 0; h < jsonAutorMatArray.length(); h++) {
                            jsonAutorMatObject = jsonAutorMatArray.getJSONObject(h);

                            if (listMaterias == "") {
                                listMaterias = "&nbsp;&nbsp;&nbsp;&nbsp;<a href=\"" + "http://www.belvetor.com/obras/materia-autoridad/" + jsonAutorMatObject.optString("slug") + "\">"+Html.fromHtml(jsonAutorMatObject.optString("nombre")).toString()+"</a>";
                            } else {
                                listMaterias = listMaterias + "<br>&nbsp;&nbsp;&nbsp;&nbsp;<a href=\"" + "http://www.belvetor.com/obras/materia-autoridad/" + jsonAutorMatObject.optString("slug") + "\">"+Html.fromHtml(jsonAutorMatObject.optString("nombre")).toString()+"</a>";
                            }

                        }

                        // Runs in the same try as the authority loop, so a failure there means the
                        // plain subjects are never added.
                        JSONObject jsonMateriasRaiz = new JSONObject(materiasJson);
                        JSONArray jsonMateriasArray = jsonMateriasRaiz.optJSONArray("materias");
                        JSONObject jsonMateriasObject;

                        for (int h = 0; h < jsonMateriasArray.length(); h++) {
                            jsonMateriasObject = jsonMateriasArray.getJSONObject(h);

                            if (listMaterias == "") {
                                listMaterias = "&nbsp;&nbsp;&nbsp;&nbsp;<a href=\"" + "http://www.belvetor.com/obras/materia/" + jsonMateriasObject.optString("slug") + "\">"+Html.fromHtml(jsonMateriasObject.optString("nombre")).toString()+"</a>";

                            } else {
                                listMaterias = listMaterias + "<br>&nbsp;&nbsp;&nbsp;&nbsp;<a href=\"" + "http://www.belvetor.com/obras/materia/" + jsonMateriasObject.optString("slug") + "\">"+Html.fromHtml(jsonMateriasObject.optString("nombre")).toString()+"</a>";
                            }
                            Log.d(TAG, "LIST_MATERIAS: "+listMaterias);
                        }
                    }
                    catch (Exception e) {
                        Log.e(TAG, "JSONObject jsonMateriasRaiz = new JSONObject(materiasJson);");
                        Log.e(TAG, "JSONArray jsonAutorMatArray = jsonAutorMatRaiz.optJSONArray(\"autoridadMateria\");");
                    }



                    /*
                    //                     * PORTALES
                     */
                    String portalesJson = "{\"portales\":"+portales+"}";

                    String listPortales = "";

                    try {
                        JSONObject jsonPortalesRaiz = new JSONObject(portalesJson);
                        JSONArray jsonPortalesArray = jsonPortalesRaiz.optJSONArray("portales");
                        JSONObject jsonPortalesObject;
                        for (int h = 0; h < jsonPortalesArray.length(); h++) {
                            jsonPortalesObject = jsonPortalesArray.getJSONObject(h);

                            if (listPortales == "") {
                                listPortales = "&nbsp;&nbsp;&nbsp;&nbsp;<a href=\"http://www.belvetor.com" + jsonPortalesObject.optString("url") + "\">"+Html.fromHtml(jsonPortalesObject.optString("titulo")).toString()+"</a>";
                            } else {
                                listPortales = listPortales + "<br>&nbsp;&nbsp;&nbsp;&nbsp;<a href=\"http://www.belvetor.com" + jsonPortalesObject.optString("url") + "\">"+Html.fromHtml(jsonPortalesObject.optString("titulo")).toString()+"</a>";
                            }
                            Log.d(TAG, "LIST_PORTALES: "+listPortales);
                        }
                    }
                    catch (Exception e) {
                        Log.e(TAG, "JSONObject jsonPortalesRaiz = new JSONObject(portalesJson);");
                    }

                    /*
                    //                     * AUTORES
                     */
                    String autoresJson = "{\"autores\":"+autores+"}";

                    String nombreAutor ="";
                    try{

                        JSONObject jsonAutoresRaiz;
                        JSONArray jsonAutoresArray;
                        JSONObject jsonAutoresObject;

                        jsonAutoresRaiz = new JSONObject(autoresJson);
                        jsonAutoresArray = jsonAutoresRaiz.optJSONArray("autores");


                        for(int h=0; h < jsonAutoresArray.length(); h++) {
                            jsonAutoresObject = jsonAutoresArray.getJSONObject(h);

                            //NOMBRE AUTORES
                            if (nombreAutor == "") {
                                nombreAutor = "&nbsp;&nbsp;&nbsp;&nbsp;<a href=\"http://www.belvetor.com/obras/autor/" + jsonAutoresObject.optString("slug") + "\">"+Html.fromHtml(jsonAutoresObject.optString("nombre")).toString()+"</a>";
                            } else {
                                nombreAutor = nombreAutor + "<br>&nbsp;&nbsp;&nbsp;&nbsp;<a href=\"http://www.belvetor.com/obras/autor/" + jsonAutoresObject.optString("slug") + "\">"+Html.fromHtml(jsonAutoresObject.optString("nombre")).toString()+"</a>";
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG,"JSONObject jsonAutoresRaiz = new JSONObject(autoresJson)");
                    }

                    /*
                    //                     * IDIOMAS
                     */

                     String listIdiomas = "";

                    if(idioma != ""){
                        // Languages are plain strings in the array and are joined with ", ", for
                        // example ["spa","lat"] gives "spa, lat".
                        String idiomasJson = "{\"idioma\":"+idioma+"}";
                        Log.d(TAG, "1_IDIOMAS: "+idiomasJson);

                        try{

                            JSONObject jsonIdiomasRaiz;
                            JSONArray jsonIdiomasArray;

                            jsonIdiomasRaiz = new JSONObject(idiomasJson);
                            jsonIdiomasArray = jsonIdiomasRaiz.optJSONArray("idioma");

                            for(int h=0; h < jsonIdiomasArray.length(); h++) {

                                if (listIdiomas == "") {
                                    listIdiomas = jsonIdiomasArray.getString(h);
                                } else {
                                    listIdiomas = listIdiomas + ", " + jsonIdiomasArray.getString(h);
                                }
                            }

                            Log.d(TAG, "2_IDIOMAS: "+listIdiomas);
                        } catch (Exception e) {
                            Log.e(TAG,"JSONObject jsonIdiomasRaiz = new JSONObject(idiomasJson)");
                        }
                    }

                    /*
                    //                     * CDUs
                     */
                    String listCDU ="";
                    // CDU entries are plain text lines without links, using the same indent and
                    // <br> separators.
                    String cdusJson = "{\"cdus\":"+cdus+"}";

                    try {
                        JSONObject jsonCDUsRaiz = new JSONObject(cdusJson);
                        JSONArray jsonCDUsArray = jsonCDUsRaiz.optJSONArray("cdus");
                        JSONObject jsonCDUsObject;

                        for (int h = 0; h < jsonCDUsArray.length(); h++) {
                            jsonCDUsObject = jsonCDUsArray.getJSONObject(h);

                            Log.d(TAG, h+ "cdus_nombre: "+jsonCDUsObject.optString("nombre"));

                            if (listCDU == "") {

                                listCDU = "&nbsp;&nbsp;&nbsp;&nbsp;"+ Html.fromHtml(jsonCDUsObject.optString("nombre")).toString();
                            } else {
                                listCDU = listCDU + "<br>&nbsp;&nbsp;&nbsp;&nbsp;"+ Html.fromHtml(jsonCDUsObject.optString("nombre")).toString();
                            }

                        }
                    } catch (Exception e) {
                        Log.e(TAG,"JSONObject jsonCDUsObject = jsonCDUsArray.getJSONObject(h)");
                    }


                    String listNotas ="";
                    if(notasGenerales != ""){

                        // Notes are plain strings joined with ", " into one line.
                        String notasGeneralesJson = "{\"Notas\":"+notasGenerales+"}";


                        Log.d(TAG, "1_Notas: "+notasGeneralesJson);
                        try{

                            JSONObject jsonNotasRaiz;
                            JSONArray jsonNotasArray;

                            jsonNotasRaiz = new JSONObject(notasGeneralesJson);
                            jsonNotasArray = jsonNotasRaiz.optJSONArray("Notas");

                            for(int h=0; h < jsonNotasArray.length(); h++) {

                                if (listNotas == "") {
                                    listNotas =  jsonNotasArray.getString(h);
                                } else {
                                    listNotas = listNotas + ", " + jsonNotasArray.getString(h);
                                }

                            }

                            Log.d(TAG, "2_Notas: "+listNotas);
                        } catch (Exception e) {
                            Log.e(TAG,"JSONObject jsonNotasRaiz = new JSONObject(NotasJson)");
                        }

                    }

                    // The built HTML and joined lists go into the Obra instead of the raw JSON,
                    // except formatos, which is passed as the raw array text.
                    tmpObra = new Obra(idEntidadDocumental, titulo, slug, lugarPublicacion, uuid, nombreAutor, formatos, listPortales, listCDU, permanentLink, listNotas, reproduccion, frecuenciaActual, fondos, listMaterias, listIdiomas, formaObra, isbn, listEntradasSec, lugarPublicacionOriginal);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "ERROR: salidaSINC "+salidaSINC);
                    }

            }

            // null here makes onCreate show its failure message and finish.
            return tmpObra;
        }   //doInBackground ()



        protected void onPostExecute(Void result)
        {
        }   // onPostExecute(Void result)

    }  // MyDownloadSOAPTask
}
