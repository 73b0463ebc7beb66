/*
 * Loads remote images into ImageViews through the app's generated Glide API. One overload loads a
 * plain URL and shows the theme's no-photo placeholder on failure. The other tries a news item's
 * enclosure image, then its channel's icon, and then the placeholder. The theme placeholder is
 * resolved fresh on each call, and exceptions thrown while starting a load are swallowed.
 */
package net.velneno.uanews.glide;

import android.content.Context;
import android.content.res.TypedArray;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;

import net.velneno.uanews.R;
import net.velneno.uanews.data.database.model.Channel;
import net.velneno.uanews.data.database.model.NewsItem;
import net.velneno.uanews.data.datamanager.DataHolder;

import org.jetbrains.annotations.Contract;

public class GlideImageDownloader {

    private static final GlideImageDownloader instance = new GlideImageDownloader(); // singleton

    //--------------------------------------------------------------------------

    private GlideImageDownloader() {
    }

    @Contract(pure = true)
    public static GlideImageDownloader getInstance() {
        return instance;
    }

    //--------------------------------------------------------------------------

    public void load(Context context, String url, ImageView view){

        try {
            // Resolves the current theme's no_photo_placeholder attribute so the placeholder
            // follows the active theme.
            TypedArray attributes = context.getTheme()
                    .obtainStyledAttributes(new int[]{R.attr.no_photo_placeholder});

            // Gives 0 if the theme does not define the attribute.
            int res = attributes.getResourceId(0, 0);

            // The TypedArray must be returned to the pool once the id has been read.
            attributes.recycle();

            GlideApp.with(context)
                    .asBitmap()
                    .load(url)
                    .error(res)
                    .into(view);
        }catch (Throwable e) {
        }

    }

    public void load(Context context, NewsItem item, ImageView view) {

        Channel channel = DataHolder.getInstance().getChannel(item.getFeedId());
        // An empty string stands in when the channel or its icon is missing, so the Glide load
        // simply fails into its error target.
        String channelFaviconUrl = channel != null && channel.getIconUrl() != null ? channel.getIconUrl() : "";

        // This theme lookup sits outside the try block, so exceptions from it reach the caller,
        // unlike in the URL overload.
        TypedArray attributes = context.getTheme()
                .obtainStyledAttributes(new int[]{R.attr.no_photo_placeholder});

        int res = attributes.getResourceId(0, 0);

        attributes.recycle();

        try {

            // A null or empty enclosure skips the photo and goes straight to the channel icon.
            // Otherwise the icon request is the error fallback for the photo.
            if (item.getEnclosure() != null && !item.getEnclosure().isEmpty()) {

                //load news photo
                GlideApp.with(context)
                        .asBitmap()
                        .load(item.getEnclosure())
                        .error(GlideApp.with(context).asBitmap().load(channelFaviconUrl)) // load channel logo
                        .transition(BitmapTransitionOptions.withCrossFade())
                        .into(view);

            } else {

                //load channel logo, placeholder on error
                GlideApp.with(context)
                        .asBitmap()
                        .load(channelFaviconUrl)
                        .error(res)
                        .transition(BitmapTransitionOptions.withCrossFade())
                        .into(view);
            }

        } catch (Throwable e) {
        }
    }
}
