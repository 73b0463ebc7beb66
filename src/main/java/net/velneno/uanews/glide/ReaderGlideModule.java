/*
 * Glide's app module, which swaps Glide's default network loader when Glide registers components.
 * As a result, every GlideUrl load in the app goes through the OkHttp client built by
 * NNMTrustOkHttpClient.
 */
package net.velneno.uanews.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;

import okhttp3.OkHttpClient;

@GlideModule
public class ReaderGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        OkHttpClient okHttpClient = NNMTrustOkHttpClient.getOkHttpClient(context);

        // replace rather than append, so the OkHttp-backed loader is the only one used for
        // GlideUrl to InputStream loads.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(okHttpClient));
    }
}
