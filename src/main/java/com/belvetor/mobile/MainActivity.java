/*
 * Builds the home screen. It checks connectivity, then sizes the search box, slider and lists from
 * the screen width in dp. It downloads three XML feeds with MyDownloadTask, waits on each with
 * get(), and hands the text to ParseadorXML. The portals feed SwipeImagePagerAdapter, whose pages
 * load pictures through MyDownloadTaskIMG, and the recent and news lists sit in two tabs. IMGPOS
 * is shared by the pager's page listener and the two arrow buttons; portales, recientes and
 * actualidad are read later by click handlers, so they must stay filled after onCreate.
 */
package com.belvetor.mobile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class MainActivity extends AppCompatActivity {

    private static String TAG = MainActivity.class.getSimpleName();
    /**
     * Feed addresses, each passed to MyDownloadTask in onCreate: portals, recent items, then news.
     */
    private String URL_Destacados = "http://www.belvetor.com/includes/xml/destacados.xml";
    private String URL_Recientes = "http://www.belvetor.com/includes/xml/recientes.xml";
    private String URL_Actualidad = "http://suscripcion.belvetor.com/novedades-bvmc?format=xml";
    /**
     * Parsed feed entries, filled in onCreate and read by position in the adapter and click
     * listeners, so list order must match page and row order.
     */
    List<ParseadorXML.Portal> portales = null;
    ArrayList<ParseadorXML.Reciente> recientes = null;
    ArrayList<ParseadorXML.Actualidad> actualidad = null;
    ListView listView;
    ListView listActualidad;
    EditText buscador;
    /**
     * Index of the slider page on screen. It starts at 1, so the pager opens on the second portal,
     * and it is kept in step by onPageSelected and the arrow buttons.
     */
    public int IMGPOS = 1;


    //Para comprobar si existe conexion
    public boolean isOnline() {
        // True only when an active network exists and is connected or connecting; a null
        // NetworkInfo means no network at all.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    //Inicio de la cache para las imágenes
    FileCache fileCache = new FileCache(this);

    //Inicio de la actividad
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        //Compruebo la conexion a Internet
        if (!isOnline()) {
            // This only warns: onCreate carries on and still attempts the downloads below.
            Toast.makeText(getApplicationContext(),"Necesita conexión a Internet.",Toast.LENGTH_SHORT).show();
        }

        //Compruebo el tamaño del dispositivo y ajusto de los layouts
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        //dpi y altura del dispositivo
        int density = displaymetrics.densityDpi;
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;

        // Screen height in dp from the raw dpi, e.g. 1920 px at 480 dpi gives 1920*160/480 = 640;
        // used only for logging.
        int dp = (height * 160) / density;

        float dpHeight = displaymetrics.heightPixels / displaymetrics.density;
        // Width in dp drives every size choice below. Above 500, up to 350 and up to 450 each get
        // their own sizes, while widths over 450 up to 500 keep the layout's defaults.
        float dpWidth = displaymetrics.widthPixels / displaymetrics.density;

        Log.d(TAG, "height: " + height);
        Log.d(TAG, "width: " + width);
        Log.d(TAG, "dpi: " + density);
        Log.d(TAG, "dp: " + dp);
        Log.d(TAG, "dp_Height: " + dpHeight);
        Log.d(TAG, "dp_Width: " + dpWidth);

        Log.d(TAG, "*******EMPEZAMOS *********");
        Log.d(TAG, "*******EMPEZAMOS *********");
        Log.d(TAG, "*******EMPEZAMOS *********");

        //Layout base
        setContentView(R.layout.activity_main);

        //Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        try {
            // getSupportActionBar() may return null; the catch keeps onCreate going, but the title
            // colour line is then skipped too.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setTitleTextColor(Color.WHITE);

        } catch (NullPointerException e) {
            Log.e(TAG, "ERROR: en OnCreate: getSupportActionBar().setDisplayHomeAsUpEnabled" + e);
            e.printStackTrace();
        }

        toolbar.setNavigationIcon(R.drawable.app_icon_peq);


        buscador = (EditText) findViewById(R.id.buscador);

        //Poniendo el botón de búsqueda en el teclado
        buscador.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;

                // Only the keyboard's send action starts a search; other actions return false so
                // the default handling runs.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    handled = true;
                    Bundle extras = new Bundle();
                    extras.putString("cadena", buscador.getText().toString());
                    // The typed text travels as the "cadena" extra; the touch listener below
                    // builds the same Intent.
                    Intent mainIntent = new Intent(MainActivity.this, Busqueda.class).putExtras(extras).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mainIntent);
                }
                return handled;
            }
        });

        //LLamada a la busqueda al pulsar la imagen de la lupa
        buscador.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int DRAWABLE_RIGHT = 2;
                boolean handled = false;

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Index 2 of getCompoundDrawables() is the right-hand drawable. A release
                    // whose x lies within its width of the box's right edge counts as a tap on the
                    // magnifier icon.
                    if (event.getRawX() >= (buscador.getRight() - buscador.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {

                        Bundle extras = new Bundle();
                        extras.putString("cadena", buscador.getText().toString());
                        Intent mainIntent = new Intent(MainActivity.this, Busqueda.class).putExtras(extras).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(mainIntent);
                        handled = true;
                    }
                }
                // Returning false for other touches leaves normal text editing to the EditText.
                return handled;
            }
        });

        Toolbar.LayoutParams buscaparams = (Toolbar.LayoutParams) buscador.getLayoutParams();

        // E.g. a 411 dp wide phone fails the first two tests and gets a 400 px box with 15 sp
        // text.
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

        //Botón para acceso a AMIGOS
        ImageView pie_pagina = (ImageView) findViewById(R.id.primera);

        pie_pagina.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent openUrl = new Intent();
                openUrl.setAction(Intent.ACTION_VIEW);
                openUrl.addCategory(Intent.CATEGORY_BROWSABLE);
                openUrl.setData(Uri.parse("https://amigos.belvetor.com"));
                startActivity(openUrl);
            }
        });

        try {

            // get() waits for the background download to finish and returns its text;
            // MyDownloadTask returns an empty string when the request fails.
            String destacados = new MyDownloadTask().execute(URL_Destacados).get();

            //XMLDOM
            InputStream stream = new ByteArrayInputStream(destacados.getBytes("UTF-8"));

            ParseadorXML parsear = new ParseadorXML();

            // portales must be set before the adapter is attached, since getCount and
            // instantiateItem read it.
            this.portales = parsear.parseDestacados(stream);

            // The slider and arrow buttons are wired only when at least one portal came back.
            if (!portales.isEmpty()) {

                SwipeImagePagerAdapter swipeNewsAdapter = new SwipeImagePagerAdapter();

                final ViewPager newsPager = (ViewPager) findViewById(R.id.pager);

                // Pager and footer image share one height per width band: 300, 200 or 250 px.
                if (dpWidth > 500) {
                    FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, 300);
                    newsPager.setLayoutParams(lparams);

                    LinearLayout.LayoutParams pieparams = (LinearLayout.LayoutParams) pie_pagina.getLayoutParams();
                    pieparams.height = 300;
                    pieparams.setMargins(0, 20, 0, 10);
                    pie_pagina.setLayoutParams(pieparams);
                } else if (dpWidth <= 350) {
                    FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, 200);
                    newsPager.setLayoutParams(lparams);

                    LinearLayout.LayoutParams pieparams = (LinearLayout.LayoutParams) pie_pagina.getLayoutParams();
                    pieparams.height = 200;
                    pieparams.setMargins(0, 20, 0, 10);
                    pie_pagina.setLayoutParams(pieparams);
                } else if (dpWidth <= 450) {
                    FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, 250);
                    newsPager.setLayoutParams(lparams);

                    LinearLayout.LayoutParams pieparams = (LinearLayout.LayoutParams) pie_pagina.getLayoutParams();
                    pieparams.height = 250;
                    pieparams.setMargins(0, 20, 0, 10);
                    pie_pagina.setLayoutParams(pieparams);
                }


                newsPager.setAdapter(swipeNewsAdapter);
                // Applied before the listener is added, so IMGPOS already matches the page shown.
                newsPager.setCurrentItem(IMGPOS);
                newsPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        IMGPOS = position;
                    }
                });

                ImageButton leftNav = (ImageButton) findViewById(R.id.left_nav);
                ImageButton rightNav = (ImageButton) findViewById(R.id.right_nav);

                leftNav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Wraps from the first page to the last: with 5 portals, IMGPOS 0 becomes
                        // 5 and the pre-decrement lands on 4.
                        if (IMGPOS == 0) {
                            IMGPOS = portales.size();
                        }
                        newsPager.setCurrentItem(--IMGPOS, true);
                    }
                });

                rightNav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Wraps from the last page to the first: with 5 portals, IMGPOS 4 becomes
                        // -1 and the pre-increment lands on 0.
                        if (IMGPOS == portales.size() - 1) {
                            IMGPOS = -1;
                        }
                        newsPager.setCurrentItem(++IMGPOS, true);
                    }
                });

            }

            //SEGUNDO XML-----------------------------------RECIENTES-----------------------------------
            TabHost tabs = (TabHost) findViewById(android.R.id.tabhost);
            // setup() must run before addTab on a TabHost found by id; the tags double as the
            // visible tab labels.
            tabs.setup();

            TabHost.TabSpec spec = tabs.newTabSpec("MÁS RECIENTES");
            spec.setContent(R.id.tab1);
            spec.setIndicator("MÁS RECIENTES");
            tabs.addTab(spec);


            spec = tabs.newTabSpec("ACTUALIDAD");
            spec.setContent(R.id.tab2);
            spec.setIndicator("ACTUALIDAD");
            tabs.addTab(spec);


            tabs.setCurrentTab(0);

            Log.d(TAG, "*************************RECIENTES*******************************");
            // The same waiting download as the portal feed; the parser instance from above is
            // reused.
            String xmlRecientes = new MyDownloadTask().execute(URL_Recientes).get();
            Log.d(TAG, "ACCEDO: " + stream);

            listView = (ListView) findViewById(R.id.listview);

            InputStream stream2 = new ByteArrayInputStream(xmlRecientes.getBytes("UTF-8"));

            this.recientes = parsear.parseRecientes(stream2);

            //adaptar ArrayList a ArrayAdapter
            ArrayAdapter<ParseadorXML.Reciente> adapter= new ArrayAdapter<ParseadorXML.Reciente>(this,
                    android.R.layout.simple_list_item_1,recientes);
            int totalHeight = 0;
            View item;

            //Altura de wraap content en listView
            for (int i = 0; i < adapter.getCount(); i++) {
                item = adapter.getView(i, null, listView);
                item.measure(0, 0);
                totalHeight += item.getMeasuredHeight();
            }

            LinearLayout.LayoutParams listaparams = (LinearLayout.LayoutParams) listView.getLayoutParams();
            // E.g. 10 rows of 100 px with a 2 px divider give 1000 + 2*(10+40) = 1100 px, leaving
            // room beyond the dividers.
            listaparams.height = (totalHeight + (listView.getDividerHeight() * (adapter.getCount() + 40)));
            listView.setLayoutParams(listaparams);

            //Asociar entrada a ListView.
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Log.d(TAG, "POSICION_: " + position);

                    Bundle extras = new Bundle();
                    // The row position indexes recientes directly, which holds because the adapter
                    // was built on that same list.
                    extras.putString("SLUG", recientes.get(position).slug);
                    Intent mainIntent = new Intent(MainActivity.this, VistaObra.class).putExtras(extras).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mainIntent);
                }

            });

            //TERCER XML-----------------------------------ACTUALIDAD-----------------------------------
            Log.d(TAG, "*************************ACTUALIDAD*******************************");
            String xmlActualidad = new MyDownloadTask().execute(URL_Actualidad).get();

            listActualidad = (ListView) findViewById(R.id.listactualidad);

            InputStream stream3 = new ByteArrayInputStream(xmlActualidad.getBytes("UTF-8"));

            this.actualidad = parsear.parseActualidad(stream3);

            //adaptar ArrayList a ArrayAdapter
            ArrayAdapter<ParseadorXML.Actualidad> adapter1= new ArrayAdapter<ParseadorXML.Actualidad>(this,
                    android.R.layout.simple_list_item_1,actualidad);

            totalHeight = 0;

            //Altura de wraap content en listView
            for (int i = 0; i < adapter1.getCount(); i++) {
                item = adapter1.getView(i, null, listActualidad);
                item.measure(0, 0);
                totalHeight += item.getMeasuredHeight();
            }

            LinearLayout.LayoutParams listActualidadaparams = (LinearLayout.LayoutParams) listActualidad.getLayoutParams();
            // Here only the dividers between rows are counted: 10 rows of 100 px with a 2 px
            // divider give 1000 + 2*9 = 1018 px.
            listActualidadaparams.height = (totalHeight + (listActualidad.getDividerHeight() * (adapter1.getCount()-1)));
            listActualidad.setLayoutParams(listActualidadaparams);

            //Asociar entrada a ListView.
            listActualidad.setAdapter(adapter1);

            listActualidad.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Log.d(TAG, "POSICION_: " + position);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // Each news entry's link opens in whatever app handles ACTION_VIEW for that
                    // URI.
                    i.setData(Uri.parse(actualidad.get(position).link));
                    startActivity(i);
                }

            });

            for (ParseadorXML.Actualidad act : actualidad) {
                Log.d(TAG,"Titulo: " + act.title);
                Log.d(TAG,"Link: " + act.link);
            }

        } catch (Exception e) {
            // Any failure in the three downloads or parses lands here, and the sections after it
            // stay unbuilt.
            Log.e(TAG, "ERROR: en PASS automático: MyDownloadTask().execute" + e);
            e.printStackTrace();
        }
    }

    //-------------------------------INICIO CACHE--------------------------------//
    private Bitmap getBitmap(String url) {
        // Looks up the cache file for the address and decodes it shrunk by decodeFile; yields null
        // when the file cannot be opened.
        File f = fileCache.getFile(url);

        return decodeFile(f);
    }

    /**
     * Copies in 1024-byte chunks until read reports -1 at end of stream. Any exception ends the
     * copy without a report, and neither stream is closed here.
     */
    public static void CopyStream(InputStream is, OutputStream os) {
        final int buffer_size = 1024;
        try {
            byte[] bytes = new byte[buffer_size];
            for (; ; ) {
                int count = is.read(bytes, 0, buffer_size);
                if (count == -1)
                    break;
                os.write(bytes, 0, count);
            }
        } catch (Exception ex) {
        }
    }

    private Bitmap decodeFile(File f) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the image bounds into o, without allocating pixels.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(f), null, o);

            final int REQUIRED_SIZE = 70;

            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;

            // Halves the size while both halves stay at least 70 px. E.g. 1000x800 goes to
            // 500x400, 250x200 and 125x100, then stops with scale 8, since 125/2 is under 70.
            while (true) {
                if (width_tmp / 2 < REQUIRED_SIZE
                        || height_tmp / 2 < REQUIRED_SIZE)
                    break;

                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // The second pass decodes the pixels with that power-of-two sample size, through a
            // fresh stream on the same file.
            o2.inSampleSize = scale;
            return BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
        } catch (FileNotFoundException e) {
        }
        return null;
    }

    //--------------------------------FIN CACHE---------------------------------//

    private class SwipeImagePagerAdapter extends PagerAdapter {

        /**
         * Holds the view of the most recently instantiated page; each page's click listener and
         * download task keep their own reference.
         */
        public ImageView imageView;

        @Override
        public int getCount() {
            // One page per portal; the arrows' wrap-around relies on this same size.
            return portales.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity check is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, final int position) {

            LayoutInflater inflater = (LayoutInflater) collection.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = inflater.inflate(R.layout.show_images, null);

            imageView = (ImageView) view.findViewById(R.id.gallery_image);

            try {

                Log.d(TAG, "IMAGEN: " + portales.get(position));
                Log.d(TAG, "POSICION: " + position);

                URL url2 = new URL("http://www.belvetor.com/upload/" + portales.get(position).imgurl);

                // The task shows the image when it is downloaded
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // On API 11 and later the task runs on the thread pool, so page images can
                    // load side by side; earlier versions call execute().
                    new MyDownloadTaskIMG(imageView).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR,
                            "http://www.belvetor.com/upload/" + portales.get(position).imgurl);
                } else {
                    new MyDownloadTaskIMG(imageView).execute("http://www.belvetor.com/upload/" + portales.get(position).imgurl);
                }

            } catch (Exception e) {
                Log.e(TAG, "ERROR: " + e);
                e.printStackTrace();
            }

            imageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent openUrl = new Intent();
                    openUrl.setAction(Intent.ACTION_VIEW);
                    openUrl.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Tapping a picture opens that portal's url in a browser; position is final,
                    // so each page keeps its own index.
                    openUrl.setData(Uri.parse(portales.get(position).url));
                    startActivity(openUrl);
                }
            });
            // The page must be in the container before it is returned as the key.
            collection.addView(view, 0);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            // Removes the page view added in instantiateItem when the pager drops it.
            collection.removeView((View) view);
        }

        @Override
        public void finishUpdate(ViewGroup arg0) {
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved, so restoreState has nothing to read.
            return null;
        }

        @Override
        public void startUpdate(ViewGroup arg0) {
        }
    }

    /**
     * Downloads one picture off the main thread and sets it on the ImageView passed in, which the
     * task holds for its whole life.
     */
    private class MyDownloadTaskIMG extends AsyncTask<String, Void, Bitmap> {
        protected String TAG = MainActivity.class.getSimpleName();
        private final ImageView imageView;

        MyDownloadTaskIMG(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            if (null != params && params.length > 0) {
                String param0 = params[0];

                Log.d(TAG, "ParametroURL: " + param0);

                try {
                    URL url = new URL(param0);

                    File f = fileCache.getFile("DEST_" + FilenameUtils.getName(url.getPath()));

                    // The bitmap is decoded straight from the connection stream; any network or
                    // decode error is logged and yields null.
                    InputStream in = url.openConnection().getInputStream();
                    Bitmap img = BitmapFactory.decodeStream(in);
                    in.close();

                    return img;
                } catch (Exception e) {
                    Log.e(TAG, "ERROR: " + e);
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            // A null bitmap leaves the page's image as it was.
            if (bmp != null) {
                imageView.setImageBitmap(bmp);
            } else {
                Log.d(TAG, "NULL bmp: ");
            }
        }
    }

    /**
     * Fetches a URL as UTF-8 text with a GET request; onCreate reads the result through get().
     */
    private class MyDownloadTask extends AsyncTask<String, String, String> {
        protected String TAG = MainActivity.class.getSimpleName();

        @Override
        protected String doInBackground(String... params) {
            // Stays empty when no URL is given or the request fails, so callers always receive a
            // non-null string.
            String salidaSINC = "";


            if (null != params && params.length > 0) {
                String param0 = params[0];

                try {
                    Log.d(TAG, "URL: " + param0);
                    URL url = new URL(param0);

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                    conn.setRequestProperty("Content-Type", "text/html; charset=UTF-8");
                    conn.setRequestMethod("GET");
                    // getResponseCode() sends the request; the body is then read through a
                    // buffered stream.
                    Log.d(TAG, "5_Response Code: " + conn.getResponseCode());

                    InputStream in = new BufferedInputStream(conn.getInputStream());
                    // Reads the whole body into one string as UTF-8, whatever charset the server
                    // declares.
                    salidaSINC = IOUtils.toString(in, "UTF-8");
                    System.out.println(salidaSINC);
                    Log.d(TAG, "Response Code: " + salidaSINC);
                    in.close();
                    conn.disconnect();
                } catch (Exception e) {
                    Log.e(TAG, "ERROR: " + e);
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "SalidaSINC: " + salidaSINC);

            return salidaSINC;
        }

        @Override
        protected void onPreExecute() {
        }

        protected void onPostExecute(final Void unused) {
        }
    }

}
