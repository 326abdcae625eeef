/*
 * Collects a four-digit PIN on a full-screen pad and returns it to the caller. The "requestCode"
 * extra picks the flow. Codes 1 and 38 ask for the PIN twice and, when both entries match, store 1
 * under "mauth_unlock_key". Any other value, or 3 when the extra is missing, returns the first PIN
 * entered. On success the session restarts and the activity finishes with result 9 and the PIN in
 * "extraPin"; the cancel button finishes with result 6, and the back key does nothing.
 */
package com.bradezo.mypassword.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.bradezo.mypassword.R;
import com.bradezo.mypassword.common.util.MAuthUtil;
import com.bradezo.mypassword.common.util.SessionManager;

/**
 * passcode 입력 화면
 * passcode 입력 및 확인 입력
 */

public class MAuthPinActivity extends AppCompatActivity {
    private static final String TAG = MAuthPinActivity.class.getSimpleName();
    /**
     * First entry in the two-step flows; null means the next entry is treated as the first.
     */
    private String firstPin = null;
    private PinLockListener pinLockListener = null;
    private PinLockView pinLockView = null;
    private IndicatorDots indicatorDots = null;

    @Override
    public void onBackPressed() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "MAuthPinActivity-onCreate()");

        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before the setContentView below, or the window throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_mauth_pin);

        // Codes 1, 38 and 41 only change the heading here; onComplete reads the extra again to
        // choose the flow.
        int requestCode = getIntent().getIntExtra("requestCode", 3);
        if (requestCode == 1) {
            TextView profileName = (TextView) findViewById(R.id.profile_name);
            profileName.setText(getString(R.string.input_passcode));
        }
        if (requestCode == 38) {
            TextView profileName = (TextView) findViewById(R.id.profile_name);
            profileName.setText(getString(R.string.input_refair_passcode));
        }
        if (requestCode == 41) {
            TextView profileName = (TextView) findViewById(R.id.profile_name);
            profileName.setText(getString(R.string.confirm_refair_passcode));
        }

        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(6, getIntent());
                finish();
            }
        });

        pinLockListener = new PinLockListener() {
            @Override
            public void onComplete(String pin) {
                Intent intent = getIntent();

                // 요청 구분
                // PIN 확인
                int requestCode = intent.getIntExtra("requestCode", 3);
                if (requestCode == 1 || requestCode == 38) {
                    // Worked example: 1234 is stored as firstPin; entering 1243 then shows the
                    // mismatch toast and keeps 1234, so a following 1234 succeeds.
                    if (firstPin != null) {
                        // PIN 입력 확인 성공
                        if (firstPin.equalsIgnoreCase(pin)) {
                            SharedPreferences preferences = PreferenceManager
                                    .getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor preferencesEditor = preferences.edit();

                            preferencesEditor.putInt("mauth_unlock_key", 1).apply();

                            intent.putExtra("extraPin", pin);
                            setResult(9, intent);

                            firstPin = null;

                            // 세션 재시작
                            SessionManager sm = SessionManager.getInstance();
                            sm.restart();

                            finish();
                            return;
                        } else
                            MAuthUtil.centerToast(getApplicationContext(), R.string.mismatch_passcode);
                    } else {
                        // 첫번째 PIN 입력
                        firstPin = pin;
                    }

                    // After a first entry or a mismatch, the heading switches to the confirmation
                    // prompt and the pad is reset for the next four digits.
                    TextView profileName = (TextView) findViewById(R.id.profile_name);
                    if (requestCode == 38) {
                        profileName.setText(getString(R.string.confirm_refair_passcode));
                    }
                    else
                        profileName.setText(getString(R.string.confirm_passcode));

                    pinLockView.resetPinLockView();
                } else {
                    // PIN 사용하여 로그인
                    // 세션 재시작
                    SessionManager sm = SessionManager.getInstance();
                    sm.restart();
                    // The single-entry flow does no comparison here; the caller receives the entry
                    // in "extraPin" with result 9.
                    intent.putExtra("extraPin", pin);
                    setResult(9, intent);

                    finish();
                }
            }

            @Override
            public void onEmpty() {
                Log.v(TAG, "Pin empty");
            }

            @Override
            public void onPinChange(int pinLength, String intermediatePin) {
                Log.v(TAG, "Pin changed, new length " + pinLength);
            }
        };

        // 번호 버튼들
        pinLockView = (PinLockView) findViewById(R.id.pin_lock_view);

        // 핀 입력 표시
        indicatorDots = (IndicatorDots) findViewById(R.id.indicator_dots);
        pinLockView.attachIndicatorDots(indicatorDots);
        pinLockView.setPinLockListener(pinLockListener);
        // With a length of four, onComplete is called once the fourth digit is entered.
        pinLockView.setPinLength(4);
        pinLockView.setTextColor(ContextCompat.getColor(this, R.color.white));
    }
}
