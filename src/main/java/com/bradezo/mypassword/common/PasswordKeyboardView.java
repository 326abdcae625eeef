/*
 * Draws a small grey hint string on every keyboard key whose primary code is an ASCII letter, on
 * top of the normal key rendering. The constructor fills jamoMap once, and onDraw looks up each
 * key on every redraw.
 */
package com.bradezo.mypassword.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

import java.util.HashMap;

public class PasswordKeyboardView extends KeyboardView {

    private HashMap<Integer, String> jamoMap;

    public PasswordKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        //영문 키에 대응하는 한글 자모 표시(Keyboard View에 표시)
        jamoMap = new HashMap<>();

        // Each array holds 26 entries in letter order; ja serves the uppercase codes and yu the
        // lowercase ones.
        String[] ja = {"\u3141", "\u3160", "\u314a", "\u3147", "\u3138", "\u3139", "\u314e", "\u3157", "\u3151",
                "\u3153", "\u314f", "\u3163", "\u3161", "\u315c", "\u3152", "\u3156", "\u3143", "\u3132", "\u3134",
                "\u3146", "\u3155", "\u314d", "\u3149", "\u314c", "\u315b", "\u314b"};

        String[] yu = {"\u3141", "\u3160", "\u314a", "\u3147", "\u3137", "\u3139", "\u314e", "\u3157", "\u3151",
                "\u3153", "\u314f", "\u3163", "\u3161", "\u315c", "\u3150", "\u3154", "\u3142", "\u3131", "\u3134",
                "\u3145", "\u3155", "\u314d", "\u3148", "\u314c", "\u315b", "\u314b"};

        // Codes 65 to 90 are 'A' to 'Z', so code 65 maps to ja[0]; codes 97 to 122 are 'a' to 'z'
        // and map into yu by the same offset.
        for (int i = 65; i < 91; i++)
        {
            jamoMap.put(i, ja[i-65]);
        }
        for (int i = 97; i < 123; i++)
        {
            jamoMap.put(i, yu[i-97]);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Runs first so the hints are painted over the keys rather than under them.
        super.onDraw(canvas);

        Paint paint = new Paint();
        paint.setTextSize(35);
        paint.setColor(Color.GRAY);
        for (Keyboard.Key k : getKeyboard().getKeys())
        {
            // Keys whose first code is not in the map get no hint.
            if (jamoMap.containsKey(k.codes[0]))
            {
                // Paint aligns text left by default, so the hint starts at the key's horizontal
                // centre, with its baseline 50 pixels below the key's top edge.
                canvas.drawText(jamoMap.get(k.codes[0]), k.x + (k.width / 2), k.y + 50, paint);
            }
        }
    }
}
