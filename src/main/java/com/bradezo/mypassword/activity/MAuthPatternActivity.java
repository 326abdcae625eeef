/*
 * Runs a pattern-lock screen in one of two modes, chosen by the "requestCode" intent extra. With
 * 2, the user draws a pattern of at least four dots, draws it again to confirm, and presses the
 * right button. That stores 2 in preferences and returns the SHA-1 string of the pattern. With any
 * other value, the right button is hidden and the first drawing is returned at once, whatever its
 * length. The Stage enum drives the UI: updateStage copies a stage's message, button labels,
 * enabled flags and input switch onto the inherited views, and the pattern listener callbacks
 * choose the next stage.
 */
package com.bradezo.mypassword.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.bradezo.mypassword.R;
import com.bradezo.mypassword.common.util.SessionManager;

import java.util.ArrayList;
import java.util.List;

import me.zhanghai.android.patternlock.BasePatternActivity;
import me.zhanghai.android.patternlock.PatternUtils;
import me.zhanghai.android.patternlock.PatternView;

/**
 * 패턴 입력 화면
 * 패턴 입력 및 확인 입력
 */

public class MAuthPatternActivity extends BasePatternActivity implements PatternView.OnPatternListener {
    private static final String TAG = MAuthPatternActivity.class.getSimpleName();
    /**
     * First pattern drawn in two-step mode, kept for comparison during confirmation; it is null
     * until a valid drawing is made or after Redraw, and it must be set before onConfirmed hashes
     * it.
     */
    private List<PatternView.Cell> pattern;
    /**
     * Label and enabled flag for the right button; each Continue or Confirm pair differs only in
     * whether the button can be pressed.
     */
    private enum RightButtonState {
        Continue("계속", true),
        ContinueDisabled("계속", false),
        Confirm("확인", true),
        ConfirmDisabled("확인", false);

        public final String buttonText;
        public final boolean enabled;

        RightButtonState(String buttonText, boolean enabled) {
            this.buttonText = buttonText;
            this.enabled = enabled;
        }
    }

    /**
     * Label and enabled flag for the left button; Cancel ends the screen and Redraw discards the
     * saved first pattern.
     */
    private enum LeftButtonState {
        Cancel("취소", true),
        CancelDisabled("취소", false),
        Redraw("다시 그리기", true),
        RedrawDisabled("다시 그리기", false);

        public final String buttonText;
        public final boolean enabled;

        LeftButtonState(String buttonText, boolean enabled) {
            this.buttonText = buttonText;
            this.enabled = enabled;
        }
    }

    /**
     * Each stage fixes the message, both button states and whether the view accepts input;
     * DrawValid and ConfirmCorrect turn input off, so the finished drawing stays on screen until a
     * button is pressed.
     */
    private enum Stage {
        Draw("잠금해제 패턴을 그리세요.", LeftButtonState.Cancel, RightButtonState.ContinueDisabled, true),
        DrawTooShort("적어도 4개이상 점을 연결하여 그리세요.", LeftButtonState.Redraw, RightButtonState.ContinueDisabled, true),
        DrawValid("패턴이 기억되었습니다.", LeftButtonState.Redraw, RightButtonState.Continue, false),
        Confirm("패턴 확인을 위해 다시 그리세요.", LeftButtonState.Cancel, RightButtonState.ConfirmDisabled, true),
        ConfirmWrong("잘못된 패턴입니다. 다시 시도해주세요.", LeftButtonState.Cancel, RightButtonState.ConfirmDisabled, true),
        ConfirmCorrect("새로운 잠금 해제 패턴", LeftButtonState.Cancel, RightButtonState.Confirm, false);

        public final String messageText;
        public final LeftButtonState leftButtonState;
        public final RightButtonState rightButtonState;
        public final boolean patternEnabled;

        Stage(String messageText, LeftButtonState leftButtonState, RightButtonState rightButtonState, boolean patternEnabled) {
            this.messageText = messageText;
            this.leftButtonState = leftButtonState;
            this.rightButtonState = rightButtonState;
            this.patternEnabled = patternEnabled;
        }
    }

    private Stage stage;
    private int minPatternLength;

    @Override
    public void onBackPressed() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "MAuthPatternActivity-onCreate()");

        // The inherited mPatternView, mLeftButton, mRightButton and mMessageText are used only
        // after the base onCreate has run.
        super.onCreate(savedInstanceState);

        // 패턴 최소 개수 4개
        minPatternLength = 4;

        mPatternView.setOnPatternListener(this);

        // 좌측 버튼
        mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLeftButtonClicked();
            }
        });

        // requestCode 2일 경우 우측 버튼 사용, 그 외에는 숨김
        int requestCode = getIntent().getIntExtra("requestCode", 4);
        // A missing extra reads as 4, so it falls into the single-drawing mode, where only the
        // left button is shown.
        if (requestCode == 2) {
            mRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onRightButtonClicked();
                }
            });
        }
        else
            mRightButton.setVisibility(View.GONE);

        updateStage(Stage.Draw);
    }

    // 좌측 버튼 클릭
    private void onLeftButtonClicked() {
        Log.v(TAG, "MAuthPatternActivity-onLeftButtonClicked()");

        int requestCode = getIntent().getIntExtra("requestCode", 4);
        // Outside two-step mode the left button always cancels, whatever the stage holds.
        if (requestCode == 2) {
            if (stage.leftButtonState == LeftButtonState.Redraw) {
                pattern = null;
                updateStage(Stage.Draw);
            } else if (stage.leftButtonState == LeftButtonState.Cancel) {
                onCanceled();
            } else {
                throw new IllegalStateException("left footer button pressed, but stage of " + stage
                        + " doesn't make sense");
            }
        }
        else {
            onCanceled();
        }
    }

    // 우측 버튼 클릭
    private void onRightButtonClicked() {
        Log.v(TAG, "MAuthPatternActivity-onRightButtonClicked()");

        // The disabled right states match neither branch, so a press in those stages does nothing.
        if (stage.rightButtonState == RightButtonState.Continue) {
            if (stage != Stage.DrawValid) {
                throw new IllegalStateException("expected ui stage " + Stage.DrawValid
                        + " when button is " + RightButtonState.Continue);
            }
            // Confirm clears the view but keeps the saved pattern for the comparison in
            // onPatternDetected.
            updateStage(Stage.Confirm);
        } else if (stage.rightButtonState == RightButtonState.Confirm) {
            if (stage != Stage.ConfirmCorrect) {
                throw new IllegalStateException("expected ui stage " + Stage.ConfirmCorrect
                        + " when button is " + RightButtonState.Confirm);
            }

            // 패턴 사용 설정
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            SharedPreferences.Editor preferencesEditor = preferences.edit();

            // Stores 2 under the unlock key, the same key MAuthPinActivity sets to 1 when a PIN is
            // confirmed.
            preferencesEditor.putInt("mauth_unlock_key", 2).apply();

            onConfirmed();
        }
    }

    // 패턴이 완료되었을 경우
    // 확인 단계까지 처리 완료
    protected void onConfirmed() {
        Log.v(TAG, "MAuthPatternActivity-onConfirmed()");

        // 세션 재시작
        SessionManager sm = SessionManager.getInstance();
        sm.restart();

        // 패턴 저장
        Intent i = getIntent();
        // The hash is written into the launching intent itself, which is returned with result 10;
        // both callers set pattern before calling this.
        i.putExtra("extraPattern", PatternUtils.patternToSha1String(pattern));

        setResult(10, i);
        finish();
    }

    protected void onCanceled() {
        Log.v(TAG, "MAuthPatternActivity-onCanceled()");

        setResult(7, getIntent());
        finish();
    }

    private void updateStage(Stage stage) {
        Log.v(TAG, "MAuthPatternActivity-updateStage()");

        Stage previousStage = this.stage;
        this.stage = stage;

        if (this.stage == Stage.DrawTooShort) {
            // 패턴 시도 충분하지 않음 값 변경
            mMessageText.setText(this.stage.messageText);
        }
        else {
            mMessageText.setText(this.stage.messageText);
        }

        mLeftButton.setText(this.stage.leftButtonState.buttonText);
        mLeftButton.setEnabled(this.stage.leftButtonState.enabled);

        mRightButton.setText(this.stage.rightButtonState.buttonText);
        mRightButton.setEnabled(this.stage.rightButtonState.enabled);

        mPatternView.setInputEnabled(this.stage.patternEnabled);

        // Draw and Confirm wipe the view for a fresh drawing, the two error stages show the
        // drawing in the wrong style and post the inherited delayed clear, and DrawValid and
        // ConfirmCorrect leave the drawing as it is.
        switch (stage) {
            case Draw:
                mPatternView.clearPattern();
                break;
            case DrawTooShort:
                mPatternView.setDisplayMode(PatternView.DisplayMode.Wrong);
                postClearPatternRunnable();
                break;
            case Confirm:
                mPatternView.clearPattern();
                break;
            case ConfirmWrong:
                mPatternView.setDisplayMode(PatternView.DisplayMode.Wrong);
                postClearPatternRunnable();
                break;
        }

        if (previousStage != this.stage) {
        }
    }

    @Override
    public void onPatternStart() {
        Log.v(TAG, "MAuthPatternActivity-onPatternStart()");

        // A new stroke cancels any pending delayed clear from an error stage, so the drawing is
        // not wiped while the finger is down.
        removeClearPatternRunnable();
        mMessageText.setText(getString(R.string.detach_finger));
        mPatternView.setDisplayMode(PatternView.DisplayMode.Correct);
        // Both buttons stay disabled while drawing; the updateStage call that follows detection
        // restores them from the new stage.
        mLeftButton.setEnabled(false);
        mRightButton.setEnabled(false);
    }

    @Override
    public void onPatternCleared() {
        Log.v(TAG, "MAuthPatternActivity-onPatternCleared()");

        removeClearPatternRunnable();
    }

    @Override
    public void onPatternCellAdded(List<PatternView.Cell> pattern) {

    }

    @Override
    public void onPatternDetected(List<PatternView.Cell> pattern) {
        Log.v(TAG, "MAuthPatternActivity-onPatternDetected()");

        int requestCode = getIntent().getIntExtra("requestCode", 4);
        if (requestCode == 2) {
            switch (stage) {
                case Draw:
                case DrawTooShort:
                    // For example, three dots give DrawTooShort and the view clears after a delay;
                    // five dots are saved and the stage moves to DrawValid.
                    if (pattern.size() < minPatternLength) {
                        updateStage(Stage.DrawTooShort);
                    } else {
                        // Copied into its own list so that the saved first pattern does not depend
                        // on the list object the view passes to this callback.
                        this.pattern = new ArrayList<>(pattern);
                        updateStage(Stage.DrawValid);
                    }
                    break;
                case Confirm:
                case ConfirmWrong:
                    // List.equals compares cells in order, so the same dots drawn in another order
                    // go to ConfirmWrong, which keeps input on for another try against the same
                    // saved pattern.
                    if (pattern.equals(this.pattern)) {
                        updateStage(Stage.ConfirmCorrect);
                    } else {
                        updateStage(Stage.ConfirmWrong);
                    }
                    break;
                case ConfirmCorrect:
                case DrawValid:
                default:
                    // Input is off in DrawValid and ConfirmCorrect, so a detection in those stages
                    // is treated as an invalid state.
                    throw new IllegalStateException("Unexpected stage " + stage
                            + " when entering the pattern.");
            }
        }
        else {
            // Single-drawing mode does no length check and no confirmation; the list is hashed and
            // returned right away.
            this.pattern = pattern;
            onConfirmed();
        }
    }
}
