/*
 * Stand-in for the de.nitri.gauge Gauge view, which no package registry serves: a round dial with
 * nicks, a needle and an upper and a lower text, holding only the members this app calls.
 */
package de.nitri.gauge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The dial shows totalNicks nicks around the circle; nick 0 is minValue and each nick adds
 * valuePerNick. The needle walks towards the value given to moveToValue(float), one step of
 * needleStepFactor nicks every deltaTimeInterval ms. The setters may be called from any thread.
 */
public class Gauge extends View {

    private volatile int totalNicks = 120;
    private volatile int majorNickInterval = 10;
    private volatile float minValue = 0;
    private volatile float maxValue = 100;
    private volatile float valuePerNick = 1;
    private volatile int deltaTimeInterval = 5;
    private volatile float needleStepFactor = 3;
    private volatile String upperText = "";
    private volatile String lowerText = "";
    private volatile float value;
    private float needleValue;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Gauge(Context context) {
        super(context);
    }

    public Gauge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTotalNicks(int totalNicks) {
        this.totalNicks = totalNicks;
        postInvalidate();
    }

    public void setMajorNickInterval(int majorNickInterval) {
        this.majorNickInterval = majorNickInterval;
        postInvalidate();
    }

    public void setMinValue(float minValue) {
        this.minValue = minValue;
        postInvalidate();
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        postInvalidate();
    }

    public void setValuePerNick(float valuePerNick) {
        this.valuePerNick = valuePerNick;
        postInvalidate();
    }

    public void setDeltaTimeInterval(int deltaTimeInterval) {
        this.deltaTimeInterval = deltaTimeInterval;
    }

    public void setNeedleStepFactor(float needleStepFactor) {
        this.needleStepFactor = needleStepFactor;
    }

    public void setUpperText(String upperText) {
        this.upperText = upperText;
        postInvalidate();
    }

    public void setLowerText(String lowerText) {
        this.lowerText = lowerText;
        postInvalidate();
    }

    /** Moves the needle to value. */
    public void moveToValue(float value) {
        this.value = value;
        postInvalidate();
    }

    public float getValue() {
        return value;
    }

    public String getUpperText() {
        return upperText;
    }

    public String getLowerText() {
        return lowerText;
    }

    /** Degrees clockwise from 12 o'clock; the middle nick of the scale stands at the top. */
    private float angleOf(float v) {
        float nicksFromMiddle = valuePerNick == 0 ? 0 : (v - (minValue + maxValue) / 2) / valuePerNick;
        return nicksFromMiddle * 360f / totalNicks;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) * 0.95f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(0xEE, 0xEE, 0xEE));
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.DKGRAY);
        paint.setStrokeWidth(radius * 0.03f);
        canvas.drawCircle(cx, cy, radius, paint);

        float scaleNicks = valuePerNick == 0 ? 0 : (maxValue - minValue) / valuePerNick;
        for (int nick = 0; nick <= scaleNicks; nick++) {
            float length = nick % majorNickInterval == 0 ? 0.15f : 0.07f;
            canvas.save();
            canvas.rotate(angleOf(minValue + nick * valuePerNick), cx, cy);
            canvas.drawLine(cx, cy - radius * 0.92f, cx, cy - radius * (0.92f - length), paint);
            canvas.restore();
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(radius * 0.16f);
        paint.setColor(Color.BLACK);
        canvas.drawText(upperText, cx, cy - radius * 0.35f, paint);
        canvas.drawText(lowerText, cx, cy + radius * 0.5f, paint);

        float step = needleStepFactor * valuePerNick;
        if (needleValue != value) {
            float left = value - needleValue;
            needleValue = step <= 0 || Math.abs(left) <= step ? value : needleValue + Math.signum(left) * step;
            postInvalidateDelayed(deltaTimeInterval);
        }
        paint.setColor(Color.RED);
        paint.setStrokeWidth(radius * 0.04f);
        canvas.save();
        canvas.rotate(angleOf(needleValue), cx, cy);
        canvas.drawLine(cx, cy + radius * 0.1f, cx, cy - radius * 0.8f, paint);
        canvas.restore();
        canvas.drawCircle(cx, cy, radius * 0.06f, paint);
    }
}
