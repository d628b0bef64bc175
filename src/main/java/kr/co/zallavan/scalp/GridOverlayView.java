/*
 * Draws an alignment grid over the camera preview: two vertical and two horizontal lines at the
 * thirds of the view, plus a short cross at its centre. Everything is recomputed from the current
 * size on each draw.
 */
package kr.co.zallavan.scalp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 카메라 미리보기 위에 얹는 정렬 그리드(삼등분선 + 중심 십자).
 */
public class GridOverlayView extends View {

    private final Paint mLine  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCross = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GridOverlayView(Context c) { this(c, null); }

    public GridOverlayView(Context c, AttributeSet a) {
        super(c, a);
        mLine.setColor(Color.argb(85, 255, 255, 255));   // 옅은 흰색 삼등분선
        mLine.setStrokeWidth(1.5f);
        mCross.setColor(Color.argb(150, 0xFF, 0x4D, 0x4D)); // 중심 십자(반투명 빨강)
        mCross.setStrokeWidth(2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        for (int i = 1; i <= 2; i++) {
            // i = 1 and 2 give the lines at one and two thirds, e.g. a width of 900 gives x = 300
            // and 600.
            float x = w * i / 3f, y = h * i / 3f;
            canvas.drawLine(x, 0, x, h, mLine);
            canvas.drawLine(0, y, w, y, mLine);
        }
        // Each cross arm is 3.5% of the shorter side, e.g. a 1080×1920 view gives 37.8 px per arm.
        float cx = w / 2f, cy = h / 2f, s = Math.min(w, h) * 0.035f;
        canvas.drawLine(cx, cy - s, cx, cy + s, mCross);
        canvas.drawLine(cx - s, cy, cx + s, cy, mCross);
    }
}
