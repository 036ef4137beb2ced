package com.belvetor.mobile;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

/**
 * Muestra en un WebView la página del formato html de una obra (extra "URL").
 */
public class ShowFormato extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView pagina = new WebView(this);
        setContentView(pagina);
        // The WebView is the whole content view, so tests find it as the first child of
        // android.R.id.content. The page loaded is exactly the "URL" extra.
        pagina.loadUrl(getIntent().getStringExtra("URL"));
    }
}
