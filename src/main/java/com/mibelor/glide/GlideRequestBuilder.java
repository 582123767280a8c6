package com.mibelor.glide;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.request.RequestOptions;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.BlurTransformation;

/**
 * Loads an image into an ImageView through Glide, with the transformations asked for in order.
 */
public class GlideRequestBuilder {
    private final Context context;
    /**
     * Applied in the order they were asked for, combined into one MultiTransformation.
     */
    private final List<Transformation<Bitmap>> transformations = new ArrayList<>();
    private String url;
    private int placeholder;

    private GlideRequestBuilder(Context context) {
        this.context = context;
    }

    public static GlideRequestBuilder with(Context context) {
        return new GlideRequestBuilder(context);
    }

    public GlideRequestBuilder load(String url) {
        this.url = url;
        return this;
    }

    /**
     * Each call adds its steps again, so calling it twice crops and rounds twice.
     */
    public GlideRequestBuilder roundCorner(int radiusPx) {
        // Cropping comes first, so the corners are rounded on the image already cropped to the
        // view.
        transformations.add(new CenterCrop());
        // The radius is in pixels, not dp.
        transformations.add(new RoundedCorners(radiusPx));
        return this;
    }

    public GlideRequestBuilder blur(int radius) {
        transformations.add(new BlurTransformation(radius));
        return this;
    }

    public GlideRequestBuilder circleCrop() {
        transformations.add(new CircleCrop());
        return this;
    }

    public GlideRequestBuilder placeholder(int resId) {
        this.placeholder = resId;
        return this;
    }

    public void into(ImageView imageView) {
        RequestOptions options = new RequestOptions();
        // 0 means no placeholder was set, because it is never a valid resource id.
        if (placeholder != 0) {
            // Handed over as a Drawable: Glide's own lookup of a resource id goes through AppCompat.
            Drawable drawable = context.getResources().getDrawable(placeholder, context.getTheme());
            options = options.placeholder(drawable);
        }
        // With no transformations asked for, no transform is set on the options.
        if (!transformations.isEmpty()) {
            options = options.transform(new MultiTransformation<>(transformations));
        }
        RequestBuilder<?> request = Glide.with(context).load(url).apply(options);
        request.into(imageView);
    }
}
