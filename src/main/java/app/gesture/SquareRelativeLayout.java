package app.gesture;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

public class SquareRelativeLayout extends RelativeLayout {
    public SquareRelativeLayout(Context context) {
        super(context);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The super call measures the children first, and then the measured size is replaced.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Square whose side is the size given by the height spec.
        setMeasuredDimension(View.MeasureSpec.getSize(heightMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
    }
}
