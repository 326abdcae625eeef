/*
 * Stand-in for the PinLockView library (com.andrognito.pinlockview), which no registry serves:
 * a row of circles, one per PIN digit, filled for the digits typed so far. PinLockView updates
 * it once attached with PinLockView.attachIndicatorDots.
 */
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a centred row of white circles, one per PIN digit, filled for the digits typed so far.
 * Unlike the library's view, it ignores every XML attribute: diameter and spacing are fixed at
 * 14dp, the colours at white, and only the fixed-dot style exists.
 */
public class IndicatorDots extends View {

    private static final int DEFAULT_PIN_LENGTH = 4;
    private static final float DOT_DIAMETER_DP = 14f;
    private static final float DOT_SPACING_DP = 14f;
    private static final float STROKE_WIDTH_DP = 1.5f;

    private final Paint filledPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotDiameter;
    private final float dotSpacing;

    private int pinLength = DEFAULT_PIN_LENGTH;
    private int filledCount;

    public IndicatorDots(Context context) {
        this(context, null);
    }

    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        dotDiameter = DOT_DIAMETER_DP * density;
        dotSpacing = DOT_SPACING_DP * density;

        filledPaint.setStyle(Paint.Style.FILL);
        filledPaint.setColor(Color.WHITE);
        emptyPaint.setStyle(Paint.Style.STROKE);
        emptyPaint.setStrokeWidth(STROKE_WIDTH_DP * density);
        emptyPaint.setColor(Color.WHITE);
    }

    /** Sets how many circles are drawn. */
    void setPinLength(int length) {
        pinLength = Math.max(0, length);
        filledCount = Math.min(filledCount, pinLength);
        requestLayout();
        invalidate();
    }

    /** Sets how many circles are filled. */
    void setFilledCount(int count) {
        filledCount = Math.max(0, Math.min(count, pinLength));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wanted = Math.round(pinLength * dotDiameter + Math.max(0, pinLength - 1) * dotSpacing)
                + getPaddingLeft() + getPaddingRight();
        int wantedHeight = Math.round(dotDiameter) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(wanted, widthMeasureSpec),
                resolveSize(wantedHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pinLength == 0) {
            return;
        }
        float radius = dotDiameter / 2f;
        float rowWidth = pinLength * dotDiameter + (pinLength - 1) * dotSpacing;
        int innerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float left = getPaddingLeft() + (innerWidth - rowWidth) / 2f;
        float centerY = getPaddingTop() + innerHeight / 2f;
        // The outline is drawn inside the circle so that it is not clipped.
        float outlineRadius = radius - emptyPaint.getStrokeWidth() / 2f;
        for (int i = 0; i < pinLength; i++) {
            float centerX = left + radius + i * (dotDiameter + dotSpacing);
            if (i < filledCount) {
                canvas.drawCircle(centerX, centerY, radius, filledPaint);
            } else {
                canvas.drawCircle(centerX, centerY, outlineRadius, emptyPaint);
            }
        }
    }
}
