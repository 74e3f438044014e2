/*
 * Glide request manager that makes requests use this package's types. Default options are wrapped
 * as GlideRequestOptions, and every builder made by as() is an AppRequestBuilder. asBitmap and
 * asDrawable cast what the base versions return to AppRequestBuilder.
 */
package app.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class AppRequestManager extends RequestManager {
    public AppRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    // Options that are not GlideRequestOptions yet are copied into a new GlideRequestOptions.
    @Override
    public void setRequestOptions(RequestOptions requestOptions) {
        RequestOptions defaultOptions = requestOptions instanceof GlideRequestOptions ? requestOptions : new GlideRequestOptions().apply(requestOptions);
        super.setRequestOptions(defaultOptions);
    }

    @Override
    public <ResourceType> RequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        // Uses the inherited glide and context fields and passes this manager, so the new builder
        // belongs to it.
        return new AppRequestBuilder<>(glide, this, resourceClass, context);
    }

    @Override
    public RequestBuilder asBitmap() {
        return (AppRequestBuilder) super.asBitmap();
    }


    @Override
    public RequestBuilder asDrawable() {
        return (AppRequestBuilder) super.asDrawable();
    }

    @Override
    public RequestBuilder load(String string) {
        // Goes through asDrawable, so a string model becomes a Drawable request built by this
        // manager.
        return (AppRequestBuilder) asDrawable().load(string);
    }
}
