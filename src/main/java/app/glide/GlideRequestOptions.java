/*
 * RequestOptions subclass whose overrides call the base method and cast the result to
 * GlideRequestOptions. As a result, option chains started from this type keep that runtime type,
 * and lock hands back this object itself. AppRequestManager builds one of these to wrap default
 * options that arrive as plain RequestOptions.
 */
package app.glide;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

public final class GlideRequestOptions extends RequestOptions implements Cloneable {
    /**
     * AppRequestManager uses this no-argument constructor to create the wrapper before applying
     * plain options to it.
     */
    public GlideRequestOptions() {}

    
    @Override
    public RequestOptions clone() {
        return (GlideRequestOptions) super.clone();
    }

    
    @Override
    public final GlideRequestOptions apply(BaseRequestOptions<?> other) {
        // Merges another option set into this one; AppRequestManager relies on it to copy plain
        // RequestOptions into a new GlideRequestOptions.
        return (GlideRequestOptions) super.apply(other);
    }

    
    @Override
    public final GlideRequestOptions skipMemoryCache(boolean skip) {
        // Here and in the overrides below, the cast throws ClassCastException if the base method
        // returns an object of another class.
        return (GlideRequestOptions) super.skipMemoryCache(skip);
    }

    
    @Override
    public final GlideRequestOptions override(int overrideWidth, int overrideHeight) {
        return (GlideRequestOptions) super.override(overrideWidth, overrideHeight);
    }

    
    @Override
    public final GlideRequestOptions signature(Key key) {
        return (GlideRequestOptions) super.signature(key);
    }

    /**
     * From here on the declared return type is RequestOptions. Callers that need
     * GlideRequestOptions must cast, even though the cast inside has already checked the object.
     */
    @Override
    public RequestOptions sizeMultiplier(float sizeMultiplier) {
        return (GlideRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public RequestOptions onlyRetrieveFromCache(boolean flag) {
        return (GlideRequestOptions) super.onlyRetrieveFromCache(flag);
    }

    @Override
    public RequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return (GlideRequestOptions) super.diskCacheStrategy(strategy);
    }

    @Override
    public RequestOptions priority(Priority priority) {
        return (GlideRequestOptions) super.priority(priority);
    }

    @Override
    public RequestOptions downsample(DownsampleStrategy downsampleStrategy) {
        return (GlideRequestOptions) super.downsample(downsampleStrategy);
    }

    @Override
    public <T> RequestOptions set(Option<T> option, T argument) {
        return (GlideRequestOptions) super.set(option, argument);
    }

    @Override
    public RequestOptions decode(Class<?> resourceClass) {
        return (GlideRequestOptions) super.decode(resourceClass);
    }

    @Override
    public RequestOptions lock() {
        // Unlike the other overrides, lock ignores the base return value and returns this
        // directly.
        super.lock();
        return this;
    }

    
    @Override
    public RequestOptions autoClone() {
        return (GlideRequestOptions) super.autoClone();
    }

    
    @Override
    public RequestOptions optionalCenterInside() {
        return (GlideRequestOptions) super.optionalCenterInside();
    }

    
    @Override
    public RequestOptions optionalFitCenter() {
        return (GlideRequestOptions) super.optionalFitCenter();
    }

    
    @Override
    public RequestOptions optionalCenterCrop() {
        return (GlideRequestOptions) super.optionalCenterCrop();
    }

    /**
     * Takes a raw Transformation, so the resource type is not checked at compile time.
     */
    @Override
    public RequestOptions transform(Transformation transformation) {
        return (GlideRequestOptions) super.transform(transformation);
    }
}
