/*
 * Stand-in for the native decoder of Android-TiffBitmapFactory (org.beyka.tiffbitmapfactory),
 * done by Debian's libtiff: TiffBitmapFactory.nativeDecode(path, directory, sampleSize,
 * boundsOnly, info) reads one page (directory) of a TIFF file. info receives the page's width and
 * height, the number of pages, the page read, and the width and height of the pixels returned.
 * Without boundsOnly it returns those pixels as ARGB ints, every sampleSize-th pixel of every
 * sampleSize-th row; it returns null when the file or page can't be read.
 */
#include <jni.h>
#include <stdlib.h>
#include <tiffio.h>

JNIEXPORT jintArray JNICALL Java_org_beyka_tiffbitmapfactory_TiffBitmapFactory_nativeDecode(JNIEnv *env, jclass cls,
		jstring path, jint directory, jint sampleSize, jboolean boundsOnly, jintArray info) {
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	TIFF *tif = TIFFOpen(name, "r");
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (tif == NULL) {
		return NULL;
	}
	jint out[6] = {0, 0, TIFFNumberOfDirectories(tif), directory, 0, 0};
	jintArray pixels = NULL;
	uint32_t width = 0, height = 0;
	if (directory >= 0 && directory < out[2] && TIFFSetDirectory(tif, (tdir_t) directory)) {
		TIFFGetField(tif, TIFFTAG_IMAGEWIDTH, &width);
		TIFFGetField(tif, TIFFTAG_IMAGELENGTH, &height);
		int step = sampleSize > 1 ? sampleSize : 1;
		out[0] = (jint) width;
		out[1] = (jint) height;
		out[4] = (jint) ((width + step - 1) / step);
		out[5] = (jint) ((height + step - 1) / step);
		if (!boundsOnly && width > 0 && height > 0) {
			uint32_t *raster = (uint32_t *) _TIFFmalloc((tmsize_t) width * height * sizeof(uint32_t));
			if (raster != NULL && TIFFReadRGBAImageOriented(tif, width, height, raster, ORIENTATION_TOPLEFT, 0)) {
				jint count = out[4] * out[5];
				jint *argb = (jint *) malloc(sizeof(jint) * (size_t) count);
				if (argb != NULL) {
					jint i = 0;
					for (uint32_t y = 0; y < height; y += step) {
						for (uint32_t x = 0; x < width; x += step) {
							uint32_t p = raster[(size_t) y * width + x];
							argb[i++] = (jint) ((TIFFGetA(p) << 24) | (TIFFGetR(p) << 16) | (TIFFGetG(p) << 8) | TIFFGetB(p));
						}
					}
					pixels = (*env)->NewIntArray(env, count);
					(*env)->SetIntArrayRegion(env, pixels, 0, count, argb);
					free(argb);
				}
			}
			if (raster != NULL) {
				_TIFFfree(raster);
			}
		}
	}
	TIFFClose(tif);
	(*env)->SetIntArrayRegion(env, info, 0, 6, out);
	return pixels;
}
