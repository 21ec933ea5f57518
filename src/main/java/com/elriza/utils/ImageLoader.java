/*
 * Loads images into views with Glide. The static helpers fetch URLs with disk caching, and one of
 * them crops the image to a circle. displayImage meets the gallery library's ImageLoader contract
 * for local files. CircleTransform is the Glide transformation behind the avatar shape: it takes
 * the centered square of the bitmap and paints it through a circular shader.
 */
package com.elriza.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.elriza.yhb.R;

import cn.finalteam.galleryfinal.widget.GFImageView;

public class ImageLoader implements cn.finalteam.galleryfinal.ImageLoader {

    /**
     * Avatars cache both the source and the transformed result on disk (ALL), show default_head
     * while loading and on error, and pass through CircleTransform.
     */
    public static void loadAvatar(Context context, String url, ImageView imageView) {
        com.bumptech.glide.Glide.with(context).load(url)
                .asBitmap()
                .fitCenter()
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                .transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[] { new CircleTransform(context)})
                .placeholder(R.mipmap.default_head)
                .error(R.mipmap.default_head)
                .into(imageView);
    }

    /**
     * Same fetch and disk caching as loadAvatar, but with no circle and no placeholder or error
     * image.
     */
    public static void loadImageFull(Context context, String url, ImageView imageView) {
        com.bumptech.glide.Glide.with(context).load(url)
                .asBitmap()
                .fitCenter()
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                .into(imageView);
    }

    /**
     * Plain load that uses Glide's default caching and sizing.
     */
    public static void loadImageSimple(Context context, String url, ImageView imageView) {
        com.bumptech.glide.Glide.with(context).load(url)
                .into(imageView);
    }

    /**
     * Empty body, so the gallery library's request to clear the memory cache does nothing here.
     */
    @Override
    public void clearMemoryCache() {

    }

    @Override
    public void displayImage(Activity activity, final String s, final GFImageView img, Drawable dw_noPhoto, final int i, final int i_2) {
        com.bumptech.glide.Glide.with(activity)
                .load("file://" + s)
                .placeholder(dw_noPhoto)
                .error(dw_noPhoto)
                .override(i, i_2)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(new com.bumptech.glide.request.target.ImageViewTarget<com.bumptech.glide.load.resource.drawable.GlideDrawable>(img) {
                    @Override
                    protected void setResource(com.bumptech.glide.load.resource.drawable.GlideDrawable drawable) {
                        img.setImageDrawable(drawable);

                    }

                    @Override
                    public void setRequest(com.bumptech.glide.request.Request request) {
                        // The request is stored under the adapter_item_tag_key id instead of the
                        // view's plain tag, which leaves setTag/getTag free for other code.
                        // getRequest must read the same key so that Glide can find and clear the
                        // earlier request when the view is reused.
                        img.setTag(R.id.adapter_item_tag_key, request);
                    }

                    @Override
                    public com.bumptech.glide.request.Request getRequest() {
                        return (com.bumptech.glide.request.Request) img.getTag(R.id.adapter_item_tag_key);
                    }
                });
    }

    public static class CircleTransform extends com.bumptech.glide.load.resource.bitmap.BitmapTransformation {

        public CircleTransform(Context context) {
            super(context);
        }

        @Override
        protected Bitmap transform(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            return toCircle(pool, toTransform);
        }

        private Bitmap toCircle(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap source) {
            // The side is the shorter dimension, and x and y offset the square to the center: a
            // 300x200 source gives size 200, x 50 and y 0.
            int size = Math.min(source.getWidth(), source.getHeight());

            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;

            // Reuses a pooled bitmap of matching size and config when one is available; otherwise
            // it allocates a new one.
            Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
            if (result == null) {
                result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            }

            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // Shifting the shader by -x, -y makes canvas point (0,0) sample source point (x, y),
            // so the centered square is what gets drawn.
            if (x != 0 || y != 0) {
                Matrix matrix = new Matrix();
                matrix.setTranslate(-x, -y);
                shader.setLocalMatrix(matrix);
            }
            paint.setShader(shader);
            paint.setAntiAlias(true);

            float r = size / 2f;
            // Only pixels inside the circle of radius size/2 around the center are painted.
            canvas.drawCircle(r, r, r, paint);

            return result;
        }

        @Override
        public String getId() {
            // Glide uses this id in its cache key. The class name is constant, so every
            // CircleTransform instance shares cached results.
            return getClass().getName();
        }
    }
}
