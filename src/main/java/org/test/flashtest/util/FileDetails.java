/*
 * Collects type-specific detail rows for one file into a caller-owned list of DetailItem entries.
 * addFileDetails is the only public entry, and it routes on the file type code. The routes are
 * media metadata, APK package data, EXIF or image-header data, a delegated detail reader, or two
 * action rows for text files. The private readers append through addDetail, which drops empty
 * values, so a missing tag simply yields no row. Failures are logged and swallowed, keeping
 * whatever rows were already added, and the cancel flag is polled at a few points to stop early.
 */
package org.test.flashtest.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import filetype.FileTypeDetails;
import textformat.Formatters;
import org.dalvero.zippertools.R;
import org.dalvero.zipperplus.photocalendar.b.DelimitedTokenizer;
import org.lordevia.SubTitleActivity;
import org.test.flashtest.browser.dialog.details.DetailItem;
import org.test.flashtest.browser.dialog.details.GetAddressTask;
import org.test.flashtest.settings.AppSettings;

public class FileDetails {
  private static final String TAG = FileDetails.class.getSimpleName();

  /**
   * Adds the details of the given file, depending on its type, to the list.
   */
  public static void addFileDetails(final File f, String path, int fileType, final Context context, final ArrayList<DetailItem> items, AtomicBoolean cancel) {
    try {
      // The high nibble of fileType picks a category, with exact codes tested in between. For
      // example, 19 (0x13) masks to 0x10 and reaches the image branch with the bitmap parser. 35
      // (0x23) masks to 0x20, so it only matches its own exact test.
      int matchedType = fileType & 0xf0;
      if (matchedType == 0x30) {
        // media file
        readMediaMetadata(context, f, items, cancel);
      } else if (matchedType == 0x40) {
        // media file
        readMediaMetadata(context, f, items, cancel);
      } else if (fileType == 35) {
        // application package
        boolean err = false;
        try {
          PackageManager pm = context.getPackageManager();
          // GET_PERMISSIONS makes requestedPermissions available for the label loop below. The
          // archive is parsed from its path without being installed.
          PackageInfo mPkgInfo = pm.getPackageArchiveInfo(f.getAbsolutePath(), PackageManager.GET_PERMISSIONS | PackageManager.GET_CONFIGURATIONS);
          if (mPkgInfo != null && mPkgInfo.applicationInfo != null) {
            String appName = (String) mPkgInfo.applicationInfo.loadLabel(pm);
            if (appName == null)
              appName = "";
            items.add(new DetailItem("Name", appName));
            items.add(new DetailItem("Package name", mPkgInfo.packageName));
            items.add(new DetailItem("Version", mPkgInfo.versionName));
            items.add(new DetailItem("Version Code", String.valueOf(mPkgInfo.versionCode)));
            items.add(new DetailItem("Target SDK", AndroidVersions.describeVersion(mPkgInfo.applicationInfo.targetSdkVersion)));

            // Cancellation is checked once, after the five basic rows and before the
            // per-permission lookups, so a cancelled call keeps those five rows.
            if (cancel != null && cancel.get()) {
              return;
            }

            String[] packagePermissions = mPkgInfo.requestedPermissions;

            // Permissions
            if (packagePermissions != null) {
              StringBuilder permissions = new StringBuilder();
              // Each permission name is resolved to its display label. A name the system cannot
              // resolve makes getPermissionInfo throw, which is logged and that entry skipped, so
              // the text may hold fewer lines than the array.
              for (int i = 0; i < packagePermissions.length; i++) {
                try {
                  String label = (String) pm.getPermissionInfo(packagePermissions[i], 0).loadLabel(pm);
                  if (permissions.length() > 0)
                    permissions.append("\n");
                  permissions.append(label);
                } catch (Exception e) {
                  org.test.flashtest.util.ErrorLogger.logException(e);
                }
              }
              // All labels go into one row joined by newlines; an empty permission array still
              // yields the row with empty text.
              items.add(new DetailItem("Permission", permissions.toString()));
            }
          }
        } catch (Exception e) {
          // Linkage errors are caught alongside exceptions so they also switch to the manifest
          // fallback. Logging of these three cases depends on the AppSettings animate flag.
          err = true;
          if (AppSettings.getInstance().animate) {
            org.test.flashtest.util.ErrorLogger.logException(e);
          }
        } catch (NoSuchMethodError e) {
          err = true;
          if (AppSettings.getInstance().animate) {
            org.test.flashtest.util.ErrorLogger.logException(e);
          }
        } catch (NoSuchFieldError e) {
          err = true;
          if (AppSettings.getInstance().animate) {
            org.test.flashtest.util.ErrorLogger.logException(e);
          }
        }
        if (err) {
          // fall back to the "key: value" lines read from the manifest
          try {
            // The fallback splits readApkManifest's text on newlines and keeps each line whose
            // first colon is past position 0 as a trimmed pair. For example, "versionName: 1.0"
            // becomes key "versionName" and value "1.0".
            String readedManifest = FileIntentHelper.readApkManifest(context, f);
            DelimitedTokenizer st = new DelimitedTokenizer(readedManifest, "\n");
            int i = 0, cmax = 50;
            while (st.hasMoreTokens()) {
              String line = st.advanceToken();
              int idx = line.indexOf(":");
              if (idx > 0) {
                items.add(new DetailItem(line.substring(0, idx).trim(), line.substring(idx + 1).trim()));
              }
              // The post-increment test lets up to 52 lines through: the loop breaks after the
              // line read while i was already 51.
              if (i++ > cmax)
                break;
            }
          } catch (Exception e1) {
            org.test.flashtest.util.ErrorLogger.logException(e1);
          }
        }
      } else if (matchedType == 0x10) {
        // image file
        if (fileType == 17) {
          // Only code 17 goes through ExifInterface. The other codes pick a Sanselan parser below,
          // and an image code with no parser adds nothing.
          readExifInfo(context, f, items, cancel);
        } else {
          org.apache.sanselan.ImageParser imageinfo = null;
          if (fileType == 18) {
            imageinfo = new org.apache.sanselan.formats.png.PngImageParser();
          } else if (fileType == 20) {
            imageinfo = new org.apache.sanselan.formats.tiff.TiffImageParser();
          } else if (fileType == 19) {
            imageinfo = new org.apache.sanselan.formats.bmp.BmpImageParser();
          } else if (fileType == 16) {
            imageinfo = new org.apache.sanselan.formats.gif.GifImageParser();
          }
          if (imageinfo != null) {
            // Width and height are added as a pair and only when both are positive; the mime type
            // is added when non-empty.
            org.apache.sanselan.ImageInfo info = imageinfo.getImageInfo(f, null);
            if (info != null && !cancel.get()) {
              ErrorLogger.debug("Zipper", info.toString());
              int w = info.getWidth();
              int h = info.getHeight();
              if (w > 0 && h > 0) {
                addDetail(items, context.getString(R.string.width), String.valueOf(w));
                addDetail(items, context.getString(R.string.height), String.valueOf(h));
              }
              String mimetype = info.getMimeType();
              if (StringUtils.isNotEmpty(mimetype)) {
                addDetail(items, context.getString(R.string.mimetype), mimetype);
              }
            }
          }
        }
      } else if (fileType == 145) {
        // Codes 145 (0x91) and 146 (0x92) are matched exactly, so other codes in the 0x90 range
        // add no rows.
        FileTypeDetails.addDetails(f, items, cancel);

      } else if (fileType == 146) {
        // text file
        items.add(new DetailItem(context.getString(R.string.contents), new Runnable() {
          @Override
          public void run() {
            // Runs only when this row's runnable is invoked later, not during addFileDetails,
            // using the captured file and context.
            FileIntentHelper.openText(context, f, false);
          }
        }));

        items.add(new DetailItem(context.getString(R.string.subtitle_convert), new Runnable() {
          @Override
          public void run() {
            // SubTitleActivity receives the file's absolute path in the "file_path" extra.
            Intent intent = new Intent(context, SubTitleActivity.class);
            intent.putExtra("file_path", f.getAbsolutePath());
            context.startActivity(intent);
          }
        }));
      }
    } catch (Exception e) {
      // Any Exception or Error from the branches ends here, leaving the rows added before it in
      // items.
      org.test.flashtest.util.ErrorLogger.logException(e);
    } catch (Error e) {
      org.test.flashtest.util.ErrorLogger.logException(e);
    }
  }

  /**
   * Returns false only when an exception escapes the main block. The retriever is released on both
   * the failure path and the success path, and each release has its own catch.
   */
  private static boolean readMediaMetadata(Context context, File f, ArrayList<DetailItem> items, AtomicBoolean cancel) {
    boolean result = true;
    MediaMetadataRetriever ret = null;
    try {
      ret = new MediaMetadataRetriever();
      ret.setDataSource(f.getAbsolutePath());
      String key = context.getString(R.string.title);
      // Drops one trailing colon from the title resource, e.g. "Title:" becomes "Title"; the other
      // resource keys are used unchanged.
      if (key.endsWith(":"))
        key = key.substring(0, key.length() - 1);
      addDetail(items, key, ret.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
      String str = ret.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
      if (StringUtils.isNotEmpty(str)) {
        try {
          // Duration metadata is milliseconds as text, e.g. "185000", parsed and passed to
          // Formatters.formatDuration. A parse failure only skips this row.
          long time = Long.parseLong(str);
          str = Formatters.formatDuration(time);
          if (StringUtils.isNotEmpty(str)) {
            addDetail(items, context.getString(R.string.duration), str);
          }
        } catch (Exception e) {
          org.test.flashtest.util.ErrorLogger.logException(e);
        }
      }

      addDetail(items, context.getString(R.string.album), ret.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
      addDetail(items, context.getString(R.string.artist), ret.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
      addDetail(items, context.getString(R.string.composers), ret.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER));
      addDetail(items, context.getString(R.string.recording_date), ret.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE));
      addDetail(items, context.getString(R.string.disc_number_text), ret.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER));
      String strWidth = ret.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
      String strHeight = ret.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
      // Both size strings must be present and both parsed values positive before either row is
      // added.
      if (StringUtils.isNotEmpty(strWidth) && StringUtils.isNotEmpty(strHeight)) {
        try {
          int w = Integer.parseInt(strWidth);
          int h = Integer.parseInt(strHeight);
          if (w > 0 && h > 0) {
            addDetail(items, context.getString(R.string.width), String.valueOf(w));
            addDetail(items, context.getString(R.string.height), String.valueOf(h));
          }
        } catch (Exception e) {
          org.test.flashtest.util.ErrorLogger.logException(e);
        }
      }

      // METADATA_KEY_BITRATE exists only from API 14, hence the SDK gate. A positive value such as
      // 320000 is formatted with the unit "bps" by Formatters.formatWithUnit.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        String strBitrate = ret.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (StringUtils.isNotEmpty(strBitrate)) {
          try {
            int bitrate = Integer.parseInt(strBitrate);
            if (bitrate > 0) {
              strBitrate = Formatters.formatWithUnit(bitrate, "bps");
              addDetail(items, context.getString(R.string.bitrate), strBitrate);
            }
          } catch (Exception e) {
            org.test.flashtest.util.ErrorLogger.logException(e);
          }
        }
      }
      addDetail(items, context.getString(R.string.mimetype), ret.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE));
    } catch (Exception ex) {
      result = false;
      org.test.flashtest.util.ErrorLogger.logException(ex);
      if (ret != null) {
        try {
          ret.release();
        } catch (Exception e) {
          org.test.flashtest.util.ErrorLogger.logException(e);
        }
      }
      return result;
    }
    try {
      ret.release();
    } catch (Exception ex) {
      org.test.flashtest.util.ErrorLogger.logException(ex);
    }
    return result;
  }

  /**
   * Returns false if the file cannot be read as EXIF or the call is cancelled. Otherwise it
   * returns true once the maker row is reached, whatever happens afterwards.
   */
  private static boolean readExifInfo(Context context, File from, ArrayList<DetailItem> items, AtomicBoolean cancel) {
    boolean result = false;
    try {
      ExifInterface ei = new ExifInterface(from.getAbsolutePath());

      //----- cancel check
      if (cancel.get()) {
        return false;
      }

      String str = ei.getAttribute(ExifInterface.TAG_DATETIME);
      if (StringUtils.isNotEmpty(str)) {
        TimeZone tz = TimeZone.getDefault();
        // The raw EXIF date is parsed in the default time zone by ExifDateParser and re-rendered
        // in the default locale's date-time format; an unparsable value adds no row.
        Date d = ExifDateParser.parseExifDate(str, tz);
        if (d != null) {
          str = DateFormat.getDateTimeInstance().format(d);
          if (StringUtils.isNotEmpty(str)) {
            addDetail(items, context.getString(R.string.filtershow_exif_date), str);
          }
        }
      }
      addDetail(items, context.getString(R.string.width), ei.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
      addDetail(items, context.getString(R.string.height), ei.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));

      int flash = ei.getAttributeInt(ExifInterface.TAG_FLASH, -1);
      // Only the raw values 1 and 0 give a flash row; any other flash code, or the missing-tag
      // default -1, adds nothing.
      if (flash != -1) {
        if (flash == 1) {
          addDetail(items, context.getString(R.string.flash), context.getString(R.string.flash_on));
        } else if (flash == 0) {
          addDetail(items, context.getString(R.string.flash), context.getString(R.string.flash_off));
        }
      }

      int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
      int rotation = 0;
      // Maps EXIF orientation to degrees, e.g. ORIENTATION_ROTATE_270 gives 270. Normal, missing
      // (default 0) and any other value give 0. The row is added for every image reaching this
      // point, as text like "90°".
      switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90:
          rotation = 90;
          break;
        case ExifInterface.ORIENTATION_ROTATE_180:
          rotation = 180;
          break;
        case ExifInterface.ORIENTATION_ROTATE_270:
          rotation = 270;
          break;
        case ExifInterface.ORIENTATION_NORMAL:
        default:
          break;
      }
      addDetail(items, context.getString(R.string.rotate), rotation + "\u00B0");
      double imglength = ei.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, -1);
      if (imglength > 0) {
        // Four decimals in the default locale, e.g. 4.2 becomes "4.2000", followed by the
        // millimetre unit string.
        str = String.format("%.4f", imglength);
        addDetail(items, context.getString(R.string.focal_length), str + context.getString(R.string.unit_mm));
      }
      str = ei.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS);
      addDetail(items, context.getString(R.string.iso), str);
      // 0 - AUTO, 1 - Manual
      int whiteBalance = ei.getAttributeInt(ExifInterface.TAG_WHITE_BALANCE, -1);
      if (whiteBalance != -1) {
        if (whiteBalance == 0) {
          addDetail(items, context.getString(R.string.white_balance), context.getString(R.string.auto));
        } else if (whiteBalance == 1) {
          addDetail(items, context.getString(R.string.white_balance), context.getString(R.string.manual));
        }
      }
      str = ei.getAttribute(ExifInterface.TAG_MODEL);
      addDetail(items, context.getString(R.string.model), str);

      str = ei.getAttribute(ExifInterface.TAG_F_NUMBER);
      addDetail(items, context.getString(R.string.filtershow_exif_aperture), str);

      str = ei.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
      if (StringUtils.isNotEmpty(str)) {
        try {
          // The tag holds seconds as decimal text, e.g. "0.008", which formatExposureTime renders
          // as "1/125 (0.00800s)".
          double et = Double.parseDouble(str);
          if (et > 0) {
            str = formatExposureTime(et);
            addDetail(items, context.getString(R.string.exposure_time), str);
          }
        } catch (Exception e1) {
          org.test.flashtest.util.ErrorLogger.logException(e1);
        }
      }

      str = ei.getAttribute(ExifInterface.TAG_MAKE);
      addDetail(items, context.getString(R.string.maker), str);
      // Set before the GPS block, so an error while parsing coordinates or fetching the address
      // still returns true with the earlier rows kept.
      result = true;
      String latitude = ei.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
      String latitudeRef = ei.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
      String longitude = ei.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
      String longitudeRef = ei.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
      // All four GPS tags must be present. Any reference other than "N" or "E" negates the value,
      // so "S" and "W" give negative coordinates.
      if ((latitude != null) && (latitudeRef != null)
          && (longitude != null && longitudeRef != null)) {
        Float lat, lon;
        if (latitudeRef.equals("N")) {
          lat = parseGpsCoordinate(latitude);
        } else {
          lat = 0 - parseGpsCoordinate(latitude);
        }
        if (longitudeRef.equals("E")) {
          lon = parseGpsCoordinate(longitude);
        } else {
          lon = 0 - parseGpsCoordinate(longitude);
        }
        // The location row reads "lat, lon" in Float text, e.g. "51.51, -0.12", and the same
        // string is the query handed to GetAddressTask.
        str = (lat + ", " + lon);
        addDetail(items, context.getString(R.string.location), str);

        // The address is requested only while NetworkState reports a connected Wi-Fi.
        // requestAddress is called directly within this method.
        if (NetworkState.getInstance().isWifiConnected(context)) {
          String address = new GetAddressTask(str, null).requestAddress((Void) null);
          if (StringUtils.isNotEmpty(address)) {
            addDetail(items, context.getString(R.string.address), address);
          }
        }
      }
      result = true;
    } catch (Exception e) {
      org.test.flashtest.util.ErrorLogger.logException(e);
    }
    return result;
  }

  // adds the item unless the value is empty or "null"
  private static void addDetail(ArrayList<DetailItem> items, String key, String value) {
    // The "null" test ignores case, so "NULL" or "Null" is dropped as well.
    if (StringUtils.isNotEmpty(value) && !value.toLowerCase().equals("null")) {
      items.add(new DetailItem(key, value));
    }
  }

  // converts "deg/div,min/div,sec/div" into decimal degrees
  private static Float parseGpsCoordinate(String coord) {
    String deg, min, sec;
    // Each of the three comma parts is a numerator/denominator pair. For example, "51/1,30/1,36/1"
    // gives 51 + 30/60 + 36/3600 = 51.51. Fewer than three parts or a part without a slash throws,
    // and the caller's catch absorbs that.
    String[] coords = coord.split(",", 3);
    deg = coords[0].split("/", 2)[0];
    Double degrees = new Double(deg) / new Double(coords[0].split("/", 2)[1]);

    min = coords[1].split("/", 2)[0];
    Double minutes = new Double(min) / new Double(coords[1].split("/", 2)[1]);

    sec = coords[2].split("/", 2)[0];
    Double seconds = new Double(sec) / new Double(coords[2].split("/", 2)[1]);
    Double result = (degrees + minutes / 60 + seconds / 3600);
    return new Float(result.floatValue());
  }

  private static String formatExposureTime(double time) {
    StringBuilder sb = new StringBuilder();
    // Below one second the time is shown as 1/N with N rounded to nearest. For example, 0.3 gives
    // 1/0.3 + 0.5 = 3.83, truncated to 3, so the output is "1/3 (0.30000s)".
    if (time < 1.0) {
      int val1 = 1;
      int val2 = (int) ((1.0 / time) + 0.5);
      sb.append(String.format(Locale.getDefault(), "%d/%d", val1, val2));
      sb.append(" (");
      sb.append(String.format("%.5f", time));
      sb.append("s)");
    } else {
      // From one second up, whole seconds are followed by '' and any fraction above 0.0001 as 1/N,
      // e.g. 2.5 gives "2'' 1/2".
      int val1 = (int) time;
      double val2 = time - val1;
      sb.append(String.format(Locale.getDefault(), "%d''", val1));

      if (val2 > 0.0001f) {
        int v2 = (int) ((1.0 / val2) + 0.5);
        sb.append(String.format(Locale.getDefault(), " %d/%d", 1, v2));
      }
    }
    return sb.toString();
  }

}
