/*
 * Hands each of Glide's setup calls to a single GlideConfig instance and supplies
 * AppRequestManagerFactory, so Glide's request managers are AppRequestManager. It excludes no
 * modules and keeps manifest parsing on.
 */
package com.bumptech.glide;

import android.content.Context;
import android.util.Log;

import app.glide.GlideConfig;
import app.glide.module.AppRequestManagerFactory;

import java.util.Collections;
import java.util.Set;

/**
 * The module Glide looks up by this name; it applies GlideConfig.
 */
public final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

    public final GlideConfig glideConfig;

    public GeneratedAppGlideModuleImpl(Context context) {
        // One GlideConfig per module instance, reused by both registerComponents and applyOptions.
        glideConfig = new GlideConfig();

        if (Log.isLoggable("Glide", Log.DEBUG)) {
            // Logs only when the Glide tag is loggable at DEBUG.
            Log.d("Glide", "Discovered AppGlideModule from annotation: br.com.teltania.core.util.GlideModuleConfig");
        }
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        glideConfig.registerComponents(context, glide, registry);
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        glideConfig.applyOptions(context, builder);
    }

    // The configured module's answer is ignored; manifest parsing always stays enabled.
    @Override
    public boolean isManifestParsingEnabled() {
        glideConfig.isManifestParsingEnabled();
        return true;
    }

    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        // An empty set, so no discovered module is excluded.
        return Collections.emptySet();
    }

    @Override
    AppRequestManagerFactory getRequestManagerFactory() {
        // Makes a new factory on each call.
        return new AppRequestManagerFactory();
    }
}
