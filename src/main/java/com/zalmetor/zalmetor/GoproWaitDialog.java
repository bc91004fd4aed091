/*
 * A non-cancelable dialog that shows a message and a progress bar whose maximum and position are
 * built up by adding amounts to running totals. When setAutoDismiss(true) is called before the
 * view is created, it asks the host activity every 5 seconds whether the files are ready and
 * closes itself once they are. Polling starts in onCreateView and stops in onDestroyView, and the
 * host must be a CreateExperienceActivity for that check to run.
 */
package com.zalmetor.zalmetor;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

public class GoproWaitDialog extends DialogFragment {

    /**
     * Read only in onCreateView, so it must be set before the dialog is shown to have any effect.
     */
    private boolean autoDismiss;
    private TextView message;
    private ProgressBar progress;
    /**
     * Running sum of all amounts passed to addComplete, used as the bar's maximum; this class
     * never resets it.
     */
    private int total = 0;
    /**
     * Running sum of all amounts passed to addProgressing, used as the bar's position; it starts
     * at 0 and is never reset here.
     */
    private int progressing;

    Handler handler;
    Runnable runnable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater1 = getActivity().getLayoutInflater();
        View view = inflater1.inflate(R.layout.gopro_wait_dialog, null);

        message = (TextView) view.findViewById(R.id.message);
        progress = (ProgressBar) view.findViewById(R.id.progress);

        setCancelable(false);
        handler = new Handler();
        // Each run either dismisses the dialog or posts itself again 5000 ms later, so at most one
        // check is pending at a time.
        runnable = new Runnable() {
            @Override
            public void run() {
                // The cast requires the host activity to be a CreateExperienceActivity; null is
                // passed as the only argument.
                if (((CreateExperienceActivity)getActivity()).goprosFilesAreReadyToUpload(null)) {
                    dismiss();
                } else {
                    handler.postDelayed(runnable, 5000);
                }
            }
        };
        // post rather than postDelayed, so the first readiness check happens right after the view
        // is built instead of 5 seconds later.
        if (autoDismiss)
            handler.post(runnable);
        return view;
    }

    @Override
    public void onDestroyView() {
        // The polling stops with the view; a new view starts it again.
        handler.removeCallbacks(runnable);
        super.onDestroyView();
    }

    public void setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
    }

    /**
     * Before onCreateView has run, message is null and the text is dropped rather than kept for
     * later.
     */
    public void setTextMesage(String text) {
        if (message != null)
            message.setText(text);
    }

    public void showProgress() {
        if (progress != null)
            progress.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progress.setVisibility(View.GONE);
    }

    /**
     * Adds to the running total and resets the bar's max; e.g. 30 then 45 gives a max of 75. The
     * fetch thread can call it before onCreateView; the bar's max is then silently left as it is.
     */
    public void addComplete(int SampleTime){
        Log.d("TOTAL1",String.valueOf(total));
        total = total + SampleTime;
        if (progress != null)
            progress.setMax(total);
        Log.d("TOTAL2",String.valueOf(total));
    }

    /**
     * Adds a delta to the bar position; e.g. with a max of 75, calls with 30 and then 15 move the
     * bar to 45.
     */
    public void addProgressing(int progressing){
        Log.d("TOTAL3",String.valueOf(this.progressing));
        this.progressing = this.progressing + progressing;
        progress.setProgress(this.progressing);
        Log.d("TOTAL4",String.valueOf(this.progressing));
    }
}
