package kr.co.zallavan.scalp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 카메라 해상도 비율을 유지하는 미리보기 프레임. 비율이 없으면 일반 FrameLayout 처럼 잰다.
 */
public class AspectFrameLayout extends FrameLayout {

    private double mRatio = 0;   // 가로/세로

    public AspectFrameLayout(Context c, AttributeSet a) { super(c, a); }

    public void setAspectRatio(int width, int height) {
        double r = (double) width / height;
        if (r != mRatio) { mRatio = r; requestLayout(); }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (mRatio > 0) {
            // The largest size of the ratio that fits the given space.
            int w = MeasureSpec.getSize(widthSpec), h = MeasureSpec.getSize(heightSpec);
            if (w > h * mRatio) w = (int) Math.round(h * mRatio);
            else h = (int) Math.round(w / mRatio);
            widthSpec  = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
            heightSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
