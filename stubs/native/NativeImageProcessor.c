/*
 * Stand-in for libNativeImageProcessor, the native half of the photo filters library
 * (com.zomato.photofilters) that the photo editor (com.tortarel.FiltersActivity) loads. The
 * library's stand-in in stubs/com/zomato/photofilters does the filters' pixel work in Java, so this
 * library holds no functions: it is there to be loaded, as the app loads the library's own.
 */
