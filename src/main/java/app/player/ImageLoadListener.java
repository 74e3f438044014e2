package app.player;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * Glide listener that hides the given view once the image has loaded.
 */
public class ImageLoadListener implements RequestListener<Drawable> {

    public final ImageView imageView;

    public ImageLoadListener(final VideoFragment host, final ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public boolean onLoadFailed(final GlideException e,
                            final Object model,
                            final Target<Drawable> target,
                            final boolean isFirstResource) {
        // Returning false lets Glide continue its default handling of the failure.
        return false;
    }

    @Override
    public boolean onResourceReady(final Drawable resource,
                               final Object model,
                               final Target<Drawable> target,
                               final DataSource dataSource,
                               final boolean isFirstResource) {
        // Returning false leaves setting the drawable on the target to Glide.
        imageView.setVisibility(View.GONE);
        return false;
    }

}
