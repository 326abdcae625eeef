/*
 * Stand-in for the PinLockView library (com.andrognito.pinlockview), which no registry serves:
 * a small PIN pad built in code (digit buttons "1".."9" and "0", and a "지우기" delete button).
 * It keeps the typed digits, reports each change to its PinLockListener and to the attached
 * IndicatorDots, and calls onComplete once the set PIN length (4 unless set) is reached.
 */
package com.andrognito.pinlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class PinLockView extends LinearLayout {

    private static final int DEFAULT_PIN_LENGTH = 4;
    private static final String DELETE_TEXT = "지우기";
    /** The keys row by row; null is an empty cell. */
    private static final String[][] KEYS = {
            {"1", "2", "3"},
            {"4", "5", "6"},
            {"7", "8", "9"},
            {null, "0", DELETE_TEXT},
    };

    private final StringBuilder pin = new StringBuilder();
    private final List<Button> buttons = new ArrayList<>();
    private int pinLength = DEFAULT_PIN_LENGTH;
    private PinLockListener listener;
    private IndicatorDots indicatorDots;

    public PinLockView(Context context) {
        this(context, null);
    }

    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        buildKeys(context);
    }

    private void buildKeys(Context context) {
        for (String[] keys : KEYS) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(HORIZONTAL);
            row.setGravity(Gravity.CENTER);
            for (final String key : keys) {
                LayoutParams cellParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
                if (key == null) {
                    row.addView(new View(context), cellParams);
                    continue;
                }
                Button button = new Button(context);
                button.setText(key);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (DELETE_TEXT.equals(key)) {
                            deleteDigit();
                        } else {
                            typeDigit(key.charAt(0));
                        }
                    }
                });
                buttons.add(button);
                row.addView(button, cellParams);
            }
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    private void typeDigit(char digit) {
        if (pin.length() >= pinLength) {
            return;
        }
        pin.append(digit);
        String current = pin.toString();
        updateDots();
        if (listener != null) {
            listener.onPinChange(current.length(), current);
            if (current.length() == pinLength) {
                listener.onComplete(current);
            }
        }
    }

    private void deleteDigit() {
        if (pin.length() == 0) {
            return;
        }
        pin.deleteCharAt(pin.length() - 1);
        String current = pin.toString();
        updateDots();
        if (listener != null) {
            listener.onPinChange(current.length(), current);
            if (current.isEmpty()) {
                listener.onEmpty();
            }
        }
    }

    private void updateDots() {
        if (indicatorDots != null) {
            indicatorDots.setFilledCount(pin.length());
        }
    }

    /** Sets the listener that receives the typed PIN. */
    public void setPinLockListener(PinLockListener pinLockListener) {
        listener = pinLockListener;
    }

    /** Attaches the dots that show how many digits are typed. */
    public void attachIndicatorDots(IndicatorDots dots) {
        indicatorDots = dots;
        if (dots != null) {
            dots.setPinLength(pinLength);
            dots.setFilledCount(pin.length());
        }
    }

    /** Clears the typed digits. */
    public void resetPinLockView() {
        pin.setLength(0);
        updateDots();
    }

    /** Sets the number of digits after which onComplete is called; clears the typed digits. */
    public void setPinLength(int length) {
        if (length < 1) {
            throw new IllegalArgumentException("PIN length must be at least 1: " + length);
        }
        pinLength = length;
        pin.setLength(0);
        if (indicatorDots != null) {
            indicatorDots.setPinLength(length);
        }
        updateDots();
    }

    /** Sets the text colour of the keys. */
    public void setTextColor(int color) {
        for (Button button : buttons) {
            button.setTextColor(color);
        }
    }
}
