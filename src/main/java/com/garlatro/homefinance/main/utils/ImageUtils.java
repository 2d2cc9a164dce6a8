/*
 * Loads drawable resources and image files as bitmaps scaled down toward 100 by 100 pixels, and
 * fetches theme-aware drawables and colors through the global AppContext. The resource loaders
 * fall back to the no_foto_n drawable when a named or numeric resource is missing or fails to
 * decode. Every bitmap load decodes twice: once to read only the dimensions, which
 * calculateInSampleSize turns into a subsampling factor, and once to build the pixels at that
 * reduced size.
 */
package com.garlatro.homefinance.main.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.garlatro.homefinance.main.AppContext;

public class ImageUtils
{
    public static Bitmap getImage(Context context, String textImage)
    {
        // getIdentifier returns 0 when no drawable has this name, so 0 triggers the placeholder
        // substitution below.
        int id = context.getResources().getIdentifier("drawable/" + textImage, null, context.getPackageName());

        if (id == 0)
            id = context.getResources().getIdentifier("drawable/no_foto_n", null, context.getPackageName());

        try
        {
            return getSizedBitmap(context.getResources(), id, 100, 100, false);
        }
        catch (Exception e)
        {
            // Any exception from decoding is retried once with the placeholder; a failure there
            // propagates to the caller.
            id = context.getResources().getIdentifier("drawable/no_foto_n", null, context.getPackageName());
            return getSizedBitmap(context.getResources(), id, 100, 100, false);
        }
    }

    /**
     * Same as the name-based overload, but takes an already resolved resource id and treats 0 as
     * unknown.
     */
    public static Bitmap getImage(Context context, int id)
    {
        //если не понятно какое вернем фото человека
        if (id == 0)
            id = context.getResources().getIdentifier("drawable/no_foto_n", null, context.getPackageName());

        try
        {
            return getSizedBitmap(context.getResources(), id, 100, 100, false);
        }
        catch (Exception e)
        {
            id = context.getResources().getIdentifier("drawable/no_foto_n", null, context.getPackageName());
            return getSizedBitmap(context.getResources(), id, 100, 100, false);
        }
    }

    public static Bitmap getImage(String path, String fileName)
    {
        // The path and file name are joined with no separator, so path must already end with one.
        // No placeholder fallback applies here, and BitmapFactory.decodeFile yields null for an
        // unreadable file.
        return getSizedBitmap(path + fileName, 100, 100, false);
    }

    private static Bitmap getSizedBitmap(Resources resources, int id, int reqWidth, int reqHeight, boolean withOrientation)
    {
        // Get dimensions of bitmap
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the decoder allocates no pixels and only fills outWidth and
        // outHeight in bounds.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, id, bounds);

        // Determine how much to scale down the image
        int sampleSize = calculateInSampleSize(bounds, reqWidth, reqHeight);

        // Decode the image file into a Bitmap sized to fill the view
        bounds.inJustDecodeBounds = false;
        // The same Options object is reused for the real decode, now carrying the sample size
        // derived from the measured bounds.
        bounds.inSampleSize = sampleSize;

        if (withOrientation)
            return fixOrientation(BitmapFactory.decodeResource(resources, id, bounds));
        else
            return BitmapFactory.decodeResource(resources, id, bounds);
    }

    private static Bitmap getSizedBitmap(String path, int reqWidth, int reqHeight, boolean withOrientation)
    {
        // Get dimensions of bitmap
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Mirrors the resource variant, reading the dimensions from the file path instead.
        BitmapFactory.decodeFile(path, bounds);

        // Determine how much to scale down the image
        int sampleSize = calculateInSampleSize(bounds, reqWidth, reqHeight);

        // Decode the image file into a Bitmap sized to fill the view
        bounds.inJustDecodeBounds = false;
        bounds.inSampleSize = sampleSize;

        if (withOrientation)
            return fixOrientation(BitmapFactory.decodeFile(path, bounds));
        else
            return BitmapFactory.decodeFile(path, bounds);
    }

    /**
     * Returns the rounded ratio of source size to requested size on the axis that needs less
     * shrinking, or 1 when the image already fits. For a 400 by 300 image and a 100 by 100
     * request, the ratios are round(300/100)=3 and round(400/100)=4, so the result is 3.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        // Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize;

        // Scaling applies only when either side exceeds the request; a smaller image is decoded at
        // full size.
        if (height > reqHeight || width > reqWidth)
        {
            int halfHeight = Math.round((float) height / reqHeight);
            int halfWidth = Math.round((float) width / reqWidth);

            // Choose the smallest ratio as inSampleSize value.
            inSampleSize = Math.min(halfHeight,
                    halfWidth);
        }
        else
        {
            inSampleSize = 1;
        }
        return inSampleSize;
    }

    private static Bitmap fixOrientation(Bitmap mBitmap) //Check for width larger than height (landscape) and rotate 90* if required
    {
        // A bitmap wider than it is tall is rotated 90 degrees into a new filtered bitmap. A
        // square or portrait bitmap is returned unchanged.
        if (mBitmap.getWidth()>mBitmap.getHeight())
        {
            Matrix matrix = new Matrix();
            matrix.postRotate(90);

            mBitmap = Bitmap.createBitmap(mBitmap , 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
        }

        return mBitmap;
    }

    public static Drawable getDrawable(int id)
    {
        Context context = AppContext.get();

        // API 21 added the theme-aware getDrawable overload, so older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= 21)
        {
            return context.getResources().getDrawable(id, context.getTheme());
        }
        else
            return context.getResources().getDrawable(id);
    }

    public static int getColor(int id)
    {
        Context context = AppContext.get();

        // Likewise, the theme-aware getColor exists only from API 23 (M) onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return context.getResources().getColor(id, context.getTheme());
        }
        else
            return context.getResources().getColor(id);
    }
}
