/*
 * Combines a continuous QR code scanner with a summary of stored data read from the default shared
 * preferences: the password count under "count" and the last login time under "login". Each new
 * non-empty scan pauses the camera, is saved under "QRCode" and is passed to the host through
 * OnFragmentInteractionListener.relayQR. Scanning then stays paused until the host calls
 * barcodeViewResume. onAttach requires the host to implement the listener, onCreate loads the
 * preferences that onCreateView and the label helpers read, and onPause/onResume pause and resume
 * the camera while refreshing the labels.
 */
package com.bradezo.mypassword.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.ResultPoint;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.bradezo.mypassword.R;
import com.bradezo.mypassword.activity.MAuthListActivity;
import com.bradezo.mypassword.common.util.BarcodeDecoderFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement
 * {@link OnFragmentInteractionListener}.
 */
public class QRCodeFragment extends Fragment {
    private static final String TAG = QRCodeFragment.class.getSimpleName();

    /**
     * Set in onAttach and cleared in onDetach; the scan callback reports results through it.
     */
    private OnFragmentInteractionListener listener;
    private DecoratedBarcodeView barcodeView = null;
    private BarcodeCallback barcodeCallback = null;
    private View rootView = null;
    /**
     * Last accepted scan text; the callback skips a result equal to it, so a code held in front of
     * the camera is relayed once.
     */
    private String lastScannedText = null;
    /**
     * Loaded in onCreate, which runs before onCreateView, so the label helpers can read it.
     */
    private SharedPreferences sharedPreferences = null;
    private IntentIntegrator scanIntegrator;

    public QRCodeFragment() {
        Log.v(TAG, "QRCodeFragment()");
    }

    /**
     * Shows the stored count with the "ea" suffix (0 when unset) and makes both the count and its
     * label open MAuthListActivity.
     */
    private void initializeText() {
        Log.v(TAG, "FavoriteFragment-initializeText()");
        int count = sharedPreferences.getInt("count", 0);
        
        TextView btn = (TextView)rootView.findViewById(R.id.passwrod_count);
        btn.setText(String.valueOf(count) + getString(R.string.ea));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), MAuthListActivity.class);
                startActivity(i);
            }
        });

        TextView passwordText = (TextView)rootView.findViewById(R.id.password_label);
        passwordText.setText(R.string.stored_password);
        passwordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), MAuthListActivity.class);
                startActivity(i);
            }
        });
    }

    /**
     * Must run after rootView is inflated, since it looks up the scanner view from it.
     */
    private void initializeBarcode() {
        Log.v(TAG, "FavoriteFragment-initializeBarcode()");
        barcodeView = (DecoratedBarcodeView) rootView.findViewById(R.id.barcode_scanner);
        barcodeCallback = new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                // Null text is dropped, as is a repeat of lastScannedText.
                if (result.getText() != null && !result.getText().equals(lastScannedText)) {

                    // Scanning pauses after a new code and stays paused until barcodeViewResume is
                    // called; after an empty one it goes on at once.
                    barcodeView.pause();

                    lastScannedText = result.getText();
                    if (!lastScannedText.isEmpty()) {
                        // apply writes the value in the background, so the host may receive
                        // relayQR before the preference is on disk.
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("QRCode", lastScannedText);
                        editor.apply();
                        listener.relayQR(lastScannedText);
                    } else {
                        barcodeView.resume();
                    }
                }
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }
        };
        // The status text is cleared and the viewfinder overlay is hidden, leaving only the camera
        // preview.
        barcodeView.getStatusView().setText("");
        barcodeView.getViewFinder().setVisibility(View.INVISIBLE);
        BarcodeDecoderFactory df = new BarcodeDecoderFactory();
        barcodeView.getBarcodeView().setDecoderFactory(df);
        // Decoding keeps running and calls barcodeCallback for every decode, not just the first.
        barcodeView.decodeContinuous(barcodeCallback);
    }

    /**
     * Resetting lastScannedText to "" lets the same code that was last relayed be accepted again
     * after resuming.
     */
    public void barcodeViewResume() {
        Log.v(TAG, "FavoriteFragment-barcodeViewResume()");
        barcodeView.resume();
        lastScannedText = "";
    }

    @Override
    public void onAttach(Context context) {
        Log.v(TAG, "FavoriteFragment-onAttach()");
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "FavoriteFragment-onCreate()");
        super.onCreate(savedInstanceState);
        IntentIntegrator.forSupportFragment(this);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    /**
     * rootView is inflated first because initializeText, setLastLogin and initializeBarcode all
     * find their views through it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.v(TAG, "FavoriteFragment-onCreateView()");
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_qrcode, container, false);

        initializeText();
        setLastLogin();
        initializeBarcode();

        scanIntegrator = new IntentIntegrator(getActivity());
        return rootView;
    }

    @Override
    public void onDetach() {
        Log.v(TAG, "FavoriteFragment-onDetach()");
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        Log.v(TAG, "FavoriteFragment-onPause()");
        barcodeView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.v(TAG, "FavoriteFragment-onResume()");
        // Resuming here restarts the camera even if the host had left scanning paused after a
        // relay.
        barcodeView.resume();
        super.onResume();
        // The count and last login are re-read because they may have changed while another screen
        // was shown.
        int count = sharedPreferences.getInt("count", 0);
        ((TextView)rootView.findViewById(R.id.passwrod_count)).setText(String.valueOf(count) + getString(R.string.ea));

        setLastLogin();
    }


    /**
     * Lets the host refresh the count label after it changes the stored count.
     */
    public void setCount() {
        Log.v(TAG, "FavoriteFragment-setCount()");
        int count = sharedPreferences.getInt("count", 0);
        TextView textView = (TextView) rootView.findViewById(R.id.passwrod_count);
        textView.setText(String.valueOf(count) + getString(R.string.ea));
    }

    /**
     * Turns the stored "login" timestamp into a relative text: "-" (also the default when unset)
     * is shown as is, otherwise the largest whole unit of days, hours or minutes is used.
     */
    public void setLastLogin() {
        Log.v(TAG, "FavoriteFragment-setLastLogin()");
        TextView last_login = (TextView) rootView.findViewById(R.id.last_login);

        String login = sharedPreferences.getString("login", "-");
        if (login.equalsIgnoreCase("-")) {
            last_login.setText(login);
        } else {
            try {
                // The stored value is expected as, for example, 2020-01-02T03:04:05 and is read as
                // Asia/Seoul local time.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
                Date date = simpleDateFormat.parse(login);
                long elapsed = (new Date(System.currentTimeMillis())).getTime() - date.getTime();
                // Integer division picks the unit: 90,000,000 ms gives 1 day, 5,400,000 ms gives 1
                // hour, 120,000 ms gives 2 minutes.
                if (elapsed / (1000 * 60 * 60 * 24) > 0) {
                    last_login.setText(elapsed / (1000 * 60 * 60 * 24) + getString(R.string.day_after));
                } else if (elapsed / (1000 * 60 * 60) > 0) {
                    last_login.setText(elapsed / (1000 * 60 * 60) + getString(R.string.time_after));
                } else if (elapsed / (1000 * 60) > 0) {
                    last_login.setText(elapsed / (1000 * 60) + getString(R.string.min_after));
                } else {
                    int idx = login.indexOf('T');
                    String year = login.substring(0, idx);
                    String time = login.substring(idx + 1);
                    last_login.setText(getString(R.string.soon_before));
                }
            } catch (ParseException e) {
                e.printStackTrace();

                int idx = login.indexOf('T');
                String year = login.substring(0, idx);
                String time = login.substring(idx + 1);

                last_login.setText(getString(R.string.soon_before));
            }
        }

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the decoded text of each new non-empty scan; the fragment stays paused until
         * barcodeViewResume.
         */
        void relayQR(String qr);
    }
}
