/*
 * Factory that Glide's RequestManagerRetriever calls to make request managers. It passes the same
 * glide, lifecycle, tree node and context to a new AppRequestManager, so each manager it builds
 * uses this package's builders and options.
 */
package app.glide.module;

import android.content.Context;

import app.glide.AppRequestManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;

public final class AppRequestManagerFactory implements RequestManagerRetriever.RequestManagerFactory {

    @Override
    public RequestManager build(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode requestManagerTreeNode, Context context) {
        return new AppRequestManager(glide, lifecycle, requestManagerTreeNode, context);
    }
}
