package org.test.flashtest;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUtils2;

/**
 * The image loader's downloader for the file lists' thumbnails. Besides the library's own sources
 * it serves the icon of an APK file for "apk://" + its path and, for a file:// URI, the cover
 * picture that an audio file embeds or an SVG file drawn to a bitmap (the library itself makes the
 * frames of video files).
 */
public class ThumbnailImageDownloader extends BaseImageDownloader {

    public static final String SCHEME_APK = "apk://";

    /** The longer side, in pixels, of a drawn SVG file */
    private static final int SVG_SIZE = 512;

    public ThumbnailImageDownloader(Context context) {
        super(context);
    }

    @Override
    protected InputStream getStreamFromFile(String imageUri, Object extra) throws IOException {
        File file = new File(Scheme.FILE.crop(imageUri));
        // Uri.fromFile(...).toString() escapes the path (spaces, non-ASCII names)
        if (!file.exists() && new File(Uri.decode(file.getPath())).exists()) {
            file = new File(Uri.decode(file.getPath()));
            imageUri = Scheme.FILE.wrap(file.getPath());
        }
        if (file.getName().toLowerCase(Locale.US).endsWith(".svg")) {
            return getSvgStream(file);
        }
        if (FileUtils2.isAudioFile(file)) {
            byte[] picture = getEmbeddedPicture(file.getPath());
            if (picture != null) {
                return new ByteArrayInputStream(picture);
            }
            // ogg and a few others may also be video; any other audio file has no picture
            if (!FileUtils2.isVideoFile(file)) {
                return null;
            }
        }
        return super.getStreamFromFile(imageUri, extra);
    }

    @Override
    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
        if (imageUri.startsWith(SCHEME_APK)) {
            return getApkIconStream(imageUri.substring(SCHEME_APK.length()));
        }
        return super.getStreamFromOtherSource(imageUri, extra);
    }

    private static byte[] getEmbeddedPicture(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getEmbeddedPicture();
        } catch (RuntimeException e) {
            ErrorLogger.log(e);
            return null;
        } finally {
            retriever.release();
        }
    }

    /**
     * The icon of the package in the archive at apkPath, drawn to a PNG stream; null when the
     * file is no package.
     */
    private InputStream getApkIconStream(String apkPath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apkPath, 0);
        if (info == null || info.applicationInfo == null) {
            return null;
        }
        ApplicationInfo appInfo = info.applicationInfo;
        // An archive's ApplicationInfo doesn't name its file, from which the icon is read
        appInfo.sourceDir = apkPath;
        appInfo.publicSourceDir = apkPath;
        Drawable icon = appInfo.loadIcon(pm);
        int width = icon.getIntrinsicWidth();
        int height = icon.getIntrinsicHeight();
        if (width <= 0 || height <= 0) {
            width = height = context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, width, height);
        icon.draw(new Canvas(bitmap));
        return toPngStream(bitmap);
    }

    /**
     * The SVG file drawn to a PNG stream, SVG_SIZE pixels on its longer side; null when it doesn't
     * parse.
     */
    private static InputStream getSvgStream(File file) throws IOException {
        SVG svg;
        InputStream in = new FileInputStream(file);
        try {
            svg = SVG.getFromInputStream(in);
        } catch (SVGParseException e) {
            ErrorLogger.log(e);
            return null;
        } finally {
            in.close();
        }
        // without a view box the drawing keeps its document size whatever the bitmap's
        if (svg.getDocumentViewBox() == null) {
            float width = svg.getDocumentWidth();
            float height = svg.getDocumentHeight();
            if (width <= 0 || height <= 0) {
                width = height = SVG_SIZE;
            }
            svg.setDocumentViewBox(0, 0, width, height);
        }
        // a document width and height would keep that size too: the view box fills the bitmap
        try {
            svg.setDocumentWidth("100%");
            svg.setDocumentHeight("100%");
        } catch (SVGParseException e) {
            ErrorLogger.log(e);
        }
        RectF box = svg.getDocumentViewBox();
        float scale = SVG_SIZE / Math.max(box.width(), box.height());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(box.width() * scale)),
                Math.max(1, Math.round(box.height() * scale)), Bitmap.Config.ARGB_8888);
        svg.renderToCanvas(new Canvas(bitmap), new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()));
        return toPngStream(bitmap);
    }

    private static InputStream toPngStream(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        bitmap.recycle();
        return new ByteArrayInputStream(out.toByteArray());
    }
}
