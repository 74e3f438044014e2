package app.player;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import d.b.a.q.a_2;
import d.b.a.q.n.q;
import d.b.a.u.d_2;
import d.b.a.u.i.h;

public class ImageLoadListener implements d_2 {

    public final ImageView imageView;

    public ImageLoadListener(final VideoFragment host, final ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public boolean a(final q e,
                            final Object model,
                            final h target,
                            final boolean isFirstResource) {
        return false;
    }

    @Override
    public boolean a(final Object resource,
                               final Object model,
                               final h target,
                               final a_2 dataSource,
                               final boolean isFirstResource) {
        final Drawable drawable = (Drawable) resource;
        imageView.setVisibility(View.GONE);
        return false;
    }

}
