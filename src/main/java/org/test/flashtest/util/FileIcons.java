/*
 * Maps numeric file-type codes to file icons in three forms: a drawable resource id, preloaded
 * BitmapDrawable fields, or an asynchronous load through Universal Image Loader. Each mapping
 * first checks a few exact codes and then the group formed by the code's high nibble (fileType &
 * 0xf0), falling back to the default icon. An instance is built with create, which fills the
 * drawable fields via loadIcons. showIcon and getIcon read those fields, and clearIcons nulls
 * them, after which both hand out null until a new instance is created. The static getIconResId
 * and displayThumbnail need no instance.
 */
package org.test.flashtest.util;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.dalvero.zippertools.R;

public class FileIcons {
	public BitmapDrawable swfIcon;
	public BitmapDrawable imageIcon;
	public BitmapDrawable audioIcon;
	public BitmapDrawable movieIcon;
	public BitmapDrawable pdfIcon;
	public BitmapDrawable apkIcon;
	public BitmapDrawable archiveIcon;
	public BitmapDrawable htmlIcon;
	public BitmapDrawable docIcon;
	public BitmapDrawable defaultIcon;
	public BitmapDrawable icon001;
	public BitmapDrawable torrentIcon;
	public BitmapDrawable ccIcon;
	public BitmapDrawable folderIcon;
	public BitmapDrawable unknownIcon;

	/**
	 * Guarantees the fields are loaded before use, since the plain constructor leaves them all
	 * null.
	 */
	public static FileIcons create(Context context) {
		FileIcons fi = new FileIcons();
		fi.loadIcons(context);
		return fi;
	}

	/**
	 * Exact codes are tested first, so for example 33 gets the PDF drawable instead of being
	 * grouped by 33 & 0xf0 = 32. Code 35 is not listed, and its group 32 matches no case, so it
	 * gets file_default_icon.
	 */
	public static int getIconResId(int fileType) {
		// switch basic file types
		switch (fileType) {
		case 2:
			return R.drawable.folder_basic;

		case 32:
			return R.drawable.file_swf_icon;
		case 33:
			return R.drawable.file_pdf_icon;
		case 36:
			return R.drawable.file_html_icon;
		case 145:
			return R.drawable.file_torrent_icon;
		case 146:
			return R.drawable.file_cc_icon;
		}

		// switch basic group types
		switch (fileType & 0xf0) {
		case 16:
			return R.drawable.file_img_icon;
		// Group 48 uses the audio drawable and group 64 the movie drawable, as in showIcon.
		case 48:
			return R.drawable.file_audio_icon;
		case 64:
			return R.drawable.file_movie_icon;
		case 80:
		case 128:
			return R.drawable.file_archive_icon;
		case 96:
			return R.drawable.file_doc_icon;
		}

		return R.drawable.file_default_icon;
	}

	/**
	 * Each cast assumes the resource decodes to a bitmap drawable; a resource of another drawable
	 * type would throw ClassCastException here.
	 */
	void loadIcons(Context context) {
		swfIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_swf_icon);
		imageIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_img_icon);
		audioIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_audio_icon);
		movieIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_movie_icon);
		pdfIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_pdf_icon);
		apkIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_apk_icon);
		archiveIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_archive_icon);
		htmlIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_html_icon);
		docIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_doc_icon);
		icon001 = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_001_icon);

		torrentIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_torrent_icon);
		ccIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_cc_icon);

		folderIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.folder_basic);
		defaultIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_default_icon);
		unknownIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_unknow_icon);
	}

	/**
	 * Exact codes return at once. The group switch then sets a drawable on every path, including
	 * the default, so the view never keeps its previous image.
	 */
	public void showIcon(ImageView icon, int fileType) {
		switch (fileType) {
		case 2:
			icon.setImageDrawable(folderIcon);
			return;

		case 32:
			icon.setImageDrawable(swfIcon);
			return;
		case 33:
			icon.setImageDrawable(pdfIcon);
			return;
		case 35:
			icon.setImageDrawable(apkIcon);
			return;
		case 36:
			icon.setImageDrawable(htmlIcon);
			return;
		case 113:
			icon.setImageDrawable(icon001);
			return;
		case 145:
			icon.setImageDrawable(torrentIcon);
			return;
		case 146:
			icon.setImageDrawable(ccIcon);
			return;
		}

		switch (fileType & 0xf0) {
		case 16:
			icon.setImageDrawable(imageIcon);
			break;

		case 48:
			icon.setImageDrawable(audioIcon);
			break;

		case 64:
			icon.setImageDrawable(movieIcon);
			break;

		case 80:
		case 128:
			icon.setImageDrawable(archiveIcon);
			break;

		case 96:
			icon.setImageDrawable(docIcon);
			break;

		default:
			icon.setImageDrawable(defaultIcon);
			break;
		}
	}

	public static void displayThumbnail(ImageLoader loader, int fileType, ImageView thumbnail, DisplayImageOptions imageOptions, ImageSize imageSize,
			int borderPadding, ImageLoadingListener loadingListener) throws Exception {
		switch (fileType) {
		case 2:
			loader.displayImage("drawable://" + R.drawable.folder_basic, new ImageViewAware(thumbnail), imageOptions, imageSize, null, null);
			return;

		case 32:
			loader.displayImage("drawable://" + R.drawable.file_swf_icon, new ImageViewAware(thumbnail), imageOptions, imageSize, loadingListener, null);
			return;
		case 33:
			loader.displayImage("drawable://" + R.drawable.file_pdf_icon, new ImageViewAware(thumbnail), imageOptions, imageSize, null, null);
			return;
		case 35:
			loader.displayImage("drawable://" + R.drawable.file_apk_icon, new ImageViewAware(thumbnail), imageOptions, imageSize, null, null);
			return;
		case 36:
			loader.displayImage("drawable://" + R.drawable.file_html_icon, new ImageViewAware(thumbnail), imageOptions, imageSize, null, null);
			return;
		case 113:
			loader.displayImage("drawable://" + R.drawable.file_001_icon, new ImageViewAware(thumbnail), imageOptions, imageSize, null, null);
			return;
		case 145:
			loader.displayImage("drawable://" + R.drawable.file_torrent_icon, new ImageViewAware(thumbnail), imageOptions, imageSize, null, null);
			return;
		case 146:
			loader.displayImage("drawable://" + R.drawable.file_cc_icon, new ImageViewAware(thumbnail), imageOptions, imageSize, null, null);
			return;
		}

		// Image, audio and video groups throw instead of showing an icon, so callers must catch
		// the exception and produce those thumbnails another way.
		switch (fileType & 0xf0) {
		case 16:
			throw new Exception("FileThumbNail/setImageDrawable/image not supported");

		case 48:
			throw new Exception("FileThumbNail/setImageDrawable/audio not supported");

		case 64:
			throw new Exception("FileThumbNail/setImageDrawable/video not supported");

		case 80:
		case 128:
			loader.displayImage("drawable://" + R.drawable.file_archive_icon, new ImageViewAware(thumbnail), imageOptions, imageSize, null, null);
			return;

		case 96:
			loader.displayImage("drawable://" + R.drawable.file_doc_icon, new ImageViewAware(thumbnail), imageOptions, imageSize, null, null);
			return;

		default:
			loader.displayImage("drawable://" + R.drawable.file_default_icon, new ImageViewAware(thumbnail), imageOptions, imageSize, null, null);
			return;
		}

	}

	/**
	 * The group tests come before the exact PDF, APK, HTML and 113 tests. This still works because
	 * those codes fall in groups 32 and 112, which no group test matches. Codes 2, 145 and 146 and
	 * group 128 have no branch here and get defaultIcon.
	 */
	public BitmapDrawable getIcon(int fileType) {
		BitmapDrawable icon;
		int group = fileType & 0xf0;
		if (fileType == 32)
			icon = swfIcon;
		else if (group == 16)
			icon = imageIcon;
		else if (group == 48)
			icon = audioIcon;
		else if (group == 64)
			icon = movieIcon;
		else if (group == 80)
			icon = archiveIcon;
		else if (group == 96)
			icon = docIcon;
		else if (fileType == 33)
			icon = pdfIcon;
		else if (fileType == 35)
			icon = apkIcon;
		else if (fileType == 36)
			icon = htmlIcon;
		else if (fileType == 113)
			icon = icon001;
		else
			icon = defaultIcon;
		return icon;
	}

	/**
	 * Drops the references so the bitmaps can be collected. After this, showIcon sets null
	 * drawables and getIcon returns null.
	 */
	public void clearIcons() {
		swfIcon = null;
		imageIcon = null;
		audioIcon = null;
		movieIcon = null;
		pdfIcon = null;
		apkIcon = null;
		archiveIcon = null;
		htmlIcon = null;
		docIcon = null;
		defaultIcon = null;
		icon001 = null;

		torrentIcon = null;
		ccIcon = null;

		unknownIcon = null;
		folderIcon = null;
	}
}
