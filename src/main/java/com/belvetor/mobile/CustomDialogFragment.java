/*
 * Shows a cancelable horizontal progress dialog, picked by an integer id kept in the fragment's
 * arguments. Create it through newInstance so getDialogId can read that id. pDialog exists only
 * after onCreateDialog has run, and the progress methods and onCancel all use it.
 */
package com.belvetor.mobile;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

public class CustomDialogFragment extends DialogFragment {

    // Progress Dialog
    private ProgressDialog pDialog;

    /**
     * Updating progress bar
     * */

    protected void setProgress(Integer... progress) {
        // Only the first value is used, read against the 0–100 range set in onCreateDialog.
        pDialog.setProgress(progress[0]);
    }

    protected void onProgressUpdate(Integer... progress) {
        pDialog.setProgress(progress[0]);
    }

    public static DialogFragment newInstance(int displayedDialogId) {
        CustomDialogFragment frag = new CustomDialogFragment();
        Bundle args = new Bundle();
        // Kept in the arguments Bundle so the id is still readable if the system recreates the
        // fragment.
        args.putInt("dialog_id", displayedDialogId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        Log.i("teste RETORNO:", String.valueOf(getDialogId()));
        switch (getDialogId()){
            // Only this id builds a dialog; any other id makes onCreateDialog return null.
            case VistaObra.progress_bar_type: pDialog = new ProgressDialog(getActivity());
                    pDialog.setMessage("Descargando el fichero... Por favor espere.");
                    pDialog.setIndeterminate(false);
                    pDialog.setMax(100);
                    pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    pDialog.setCancelable(true);
                    pDialog.show();
                    return pDialog;
        }
        return null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        pDialog.dismiss();
    }

    public int getDialogId(){
        return getArguments().getInt("dialog_id");
    }
}
