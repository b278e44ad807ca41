package org.test.flashtest.util.lollipop;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;

public class LollipopFileUtils {

    public enum DocumentOperation {
        CREATE_FILE, CREATE_FOLDER, DELETE, RENAME
    }

    /**
     * Empty means not yet loaded. The value is read from the "doc_tree_uri" preference on first
     * use and then reused for the whole process.
     */
    public static String docTreeUri = "";
    /**
     * Maps a tree uri string to its volume path, as filled in by getUriPath.
     */
    public static HashMap<String, String> volumePathCache = new HashMap<String, String>();

    /**
     * Holds only non-null results of the segment walk in getDocumentFile. Entries whose document
     * no longer exists are dropped on lookup.
     */
    public static HashMap<String, android.support.v4.provider.DocumentFile> documentCache = new HashMap<String, android.support.v4.provider.DocumentFile>();

    // Set once the reflective document lookup has been compared with the step-by-step lookup.
    public static boolean comparisonDone = false;
    // Set when the reflective document lookup gave the same document as the step-by-step lookup.
    public static boolean canUseReflection = false;

    /**
     * Check if a file is writable.
     *
     * @param file The file
     * @return true if the file is writable.
     */
    public static boolean isFileWritable(final File file) {
        // Opening in append mode creates a missing file, so prior existence is recorded here to
        // know whether the probe must remove it afterwards.
        boolean existed = file.exists();
        boolean result = false;
        try {
            // Append mode keeps the content of an existing file intact.
            FileOutputStream out = new FileOutputStream(file, true);
            try {
                out.close();
            } catch (IOException e) {
                /* ignored */
            }
        } catch (FileNotFoundException e) {
            // A failure to open for writing means not writable.
            return result;
        }
        result = file.canWrite();
        // Remove the file again if it was only created by this check.
        if (!existed) {
            file.delete();
        }
        return result;
    }

    public static boolean isDirWritable(Context context, File dir) {
        boolean result = false;
        if (dir.exists() && dir.isDirectory()) {
            // Probes with the first name that does not yet exist, so no existing file is touched.
            // For example, if ZipperDummyfile1 exists, ZipperDummyfile2 is used.
            int count = 0;
            File mkFile = null;
            do {
                ++count;
                String mkFileName = ("ZipperDummyfile" + count);
                mkFile = new File(dir, mkFileName);
            } while (mkFile.exists());
            if (LollipopFileUtils.isFileWritable(mkFile)) {
                result = true;
            } else if (hasTreePermission(context, mkFile)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Return whether the given file has permissions.
     */
    public static boolean hasTreePermission(Context context, File dir) {
        String uri = docTreeUri;
        if (TextUtils.isEmpty(uri)) {
            uri = PreferenceStore.getString2(context, "doc_tree_uri", "");
            docTreeUri = uri;
        }
        if (TextUtils.isEmpty(uri)) {
            return false;
        }

        // The array holds only the single stored tree uri, so the loops below run once.
        Uri[] treeUris = new Uri[] { Uri.parse(uri) };
        if (treeUris == null || treeUris.length == 0) {
            return false;
        }

        boolean hasPermission = false;
        try {
            Uri matchedUriRoot = null;
            // Canonical form resolves links and ".." before the prefix comparison with the tree
            // path.
            String dirAbsPath = dir.getCanonicalPath();
            String sdRootPath = null;
            int i = 0;
            //match the tree uri and the target file path
            while (sdRootPath == null && i < treeUris.length) {
                String uriPath = LollipopFileUtils.getUriPath(context, treeUris[i]);
                if (uriPath != null && (dirAbsPath.equals(uriPath) || dirAbsPath.startsWith(uriPath + File.separator))) {
                    matchedUriRoot = treeUris[i];
                    sdRootPath = uriPath;
                }
                i++;
            }

            // When no tree path is a prefix, the app's external storage roots are tried, but the
            // first tree uri is still used.
            if (sdRootPath == null) {
                // match the first uri root
                matchedUriRoot = treeUris[0];
                //not match so check whether the given file is the external storage
                sdRootPath = findStorageRoot(context, dir);
            }

            //no storage root found for the given file
            if (sdRootPath == null) {
                return false;
            }
            //get the relative path of the external storage
            String relativePath = dirAbsPath.substring(sdRootPath.length() + 1);

            android.support.v4.provider.DocumentFile test = android.support.v4.provider.DocumentFile.fromTreeUri(context, matchedUriRoot);
            if (test != null && test.canWrite()) {
                if (sdRootPath.contains(test.getName())) {
                    try {
                        // The write grant on the exact document is checked only after
                        // getDocumentFile has found the reflective lookup reliable.
                        if (canUseReflection) {
                            String rootUri = getDocumentId(test.getUri());
                            Uri docUri = buildDocumentUri(test.getUri(), rootUri + relativePath);
                            Class<?> cls = Class.forName("android.support.v4.provider.TreeDocumentFile");
                            Constructor<?> constructor = cls.getDeclaredConstructor(android.support.v4.provider.DocumentFile.class, Context.class, Uri.class);
                            constructor.setAccessible(true);
                            android.support.v4.provider.DocumentFile doc = (android.support.v4.provider.DocumentFile) constructor.newInstance(null, context, docUri);
                            int permission = context.checkCallingOrSelfUriPermission(doc.getUri(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            if (permission != PackageManager.PERMISSION_GRANTED) {
                                return false;
                            }
                        }
                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                    }
                    hasPermission = true;
                }
            }
        } catch (IOException e) {
            return hasPermission;
        }
        return hasPermission;
    }

    /**
     * Get the storage roots of the app's external files directories.
     *
     * @param context The context.
     * @return A list of storage root paths.
     */
    private static String[] getExternalRoots(final Context context) {
        final List<String> results = new ArrayList<>();
        try {
            // Asks for one files directory per storage volume. Entries may be null for volumes
            // that are not available.
            File[] externalDirs = (File[]) Context.class.getMethod("getExternalFilesDirs", String.class).invoke(context,
                    (String) null);
            for (File file : externalDirs) {
                if (file == null) {
                    continue;
                }
                if (file.equals(context.getExternalFilesDir(null))) {
                    continue;
                }
                // Cuts at "/Android/data" to get the volume root. For example,
                // "/storage/sd/Android/data/pkg/files" gives "/storage/sd".
                int index = file.getAbsolutePath().lastIndexOf("/Android/data");
                if (index < 0) {
                    ErrorLogger.error("LollipopFileUtils", "Unexpected external file dir: " + file.getAbsolutePath());
                } else {
                    String path = file.getAbsolutePath().substring(0, index);
                    try {
                        path = new File(path).getCanonicalPath();
                    } catch (IOException e) {
                        // Keep non-canonical path.
                    }
                    results.add(path);
                }
            }
            return results.toArray(new String[0]);
        } catch (Exception e) {
            ErrorLogger.logException(e);
            // Any failure gives an empty array, never null.
            return new String[0];
        }
    }

    public static String findStorageRoot(final Context context, final File file) {
        String sdRootPath = null;
        String[] rootPaths = LollipopFileUtils.getExternalRoots(context);
        try {
            // Returns the first root that prefixes the canonical path, or null when there is none
            // or the path cannot be resolved.
            for (int i = 0; i < rootPaths.length; i++) {
                if (file.getCanonicalPath().startsWith(rootPaths[i])) {
                    sdRootPath = rootPaths[i];
                    break;
                }
            }
        } catch (IOException e) {
            //ignore
        }
        return sdRootPath;
    }

    /**
     * Check whether the given file is on external sd card or not
     *
     * @param context The context
     * @param file the given file
     * @return true if it is on external sd card
     */
    public static boolean isOnExternalStorage(final Context context, final File file) {
        String storageRoot = findStorageRoot(context, file);
        return storageRoot != null;
    }

    /**
     * Get the DocumentFile for the given path, creating it when the operation asks for it.
     *
     * @param context The context.
     * @param file The file.
     * @param isDirectory Flag indicating if the file should be a directory.
     * @param createMissing Flag indicating if missing parent folders should be created.
     * @param documentOperation The document operation.
     * @return The DocumentFile, or null if it could not be found or created.
     */
    public static android.support.v4.provider.DocumentFile getDocumentFile(final Context context, final File file, final boolean isDirectory,
                                                                            final boolean createMissing, final DocumentOperation documentOperation) {
        Uri matchedUriRoot = null;
        int i = 0;

        String uri = docTreeUri;
        if (TextUtils.isEmpty(uri)) {
            uri = PreferenceStore.getString2(context, "doc_tree_uri", "");
            docTreeUri = uri;
        }
        if (TextUtils.isEmpty(uri)) {
            return null;
        }

        Uri[] treeUris = new Uri[] { Uri.parse(uri) };
        if (treeUris == null || treeUris.length == 0) {
            return null;
        }

        String dirAbsPath = null;
        String sdRootPath = null;
        try {
            dirAbsPath = file.getCanonicalPath();
            //match the tree uri and the target file path
            while (sdRootPath == null && i < treeUris.length) {
                String uriPath = LollipopFileUtils.getUriPath(context, treeUris[i]);
                if (uriPath != null && (dirAbsPath.equals(uriPath) || dirAbsPath.startsWith(uriPath + File.separator))) {
                    matchedUriRoot = treeUris[i];
                    sdRootPath = uriPath;
                }
                i++;
            }
            if (sdRootPath == null) {
                // match the first uri root
                matchedUriRoot = treeUris[0];
                //not match so check whether the given file is the external storage
                sdRootPath = findStorageRoot(context, file);
            }

            //no storage root found for the given file
            if (sdRootPath == null) {
                return null;
            }
            //get the relative path of the external storage
            String relativePath = dirAbsPath.substring(sdRootPath.length() + 1);

            android.support.v4.provider.DocumentFile treeRootDoc = android.support.v4.provider.DocumentFile.fromTreeUri(context, matchedUriRoot);
            if (treeRootDoc == null) {
                return null;
            }

            android.support.v4.provider.DocumentFile nextDocument = null;
            // Until comparisonDone is set, both lookups run: the reflective one fills nextDocument
            // and the segment walk below fills treeRootDoc, and the two are compared once at the
            // end. Once they have matched, only getDocumentFileInTree runs. Any exception here
            // turns reflection off for the rest of the process, because both flags are static.
            if (canUseReflection || !comparisonDone) {
                try {
                    if (canUseReflection) {
                        return getDocumentFileInTree(context, file, isDirectory, createMissing, treeRootDoc, sdRootPath, relativePath, documentOperation);
                    }

                    nextDocument = getChildDocument(context, treeRootDoc, relativePath);
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                    canUseReflection = false;
                    comparisonDone = true;
                }
            }
            try {
                //find the target documentfile
                StringBuilder stringBuilder = new StringBuilder();
                String[] segments = relativePath.split("\\/");
                for (int j = 0; j < segments.length; j++) {
                    // The cache key joins each segment behind File.pathSeparator, so "Music/a.mp3"
                    // is stored under ":Music" and then ":Music:a.mp3", each behind the tree uri.
                    stringBuilder.append(File.pathSeparator + segments[j]);
                    String cacheKey = matchedUriRoot + stringBuilder.toString();
                    android.support.v4.provider.DocumentFile cacheDocument = documentCache.get(cacheKey);
                    if (cacheDocument != null && !cacheDocument.exists()) {
                        documentCache.remove(cacheKey);
                        cacheDocument = null;
                    }
                    if (cacheDocument == null) {
                        try {
                            // On failure, the lookup falls back to treeRootDoc.findFile on the same
                            // segment.
                            cacheDocument = DocumentFileCompat.findDocumentFile(context, treeRootDoc.getUri(), segments[j]);
                        } catch (Exception e) {
                            ErrorLogger.logException(e);
                            cacheDocument = treeRootDoc.findFile(segments[j]);
                        }
                        if (cacheDocument != null) {
                            documentCache.put(cacheKey, cacheDocument);
                        }
                    }
                    android.support.v4.provider.DocumentFile document = cacheDocument;
                    if (document == null) {
                        // Only CREATE_FILE and CREATE_FOLDER create missing entries. For DELETE
                        // and RENAME a missing segment leaves the walk on null, so the next
                        // segment throws NullPointerException, which is logged below, and null is
                        // returned.
                        if (documentOperation == DocumentOperation.CREATE_FILE || documentOperation == DocumentOperation.CREATE_FOLDER) {
                            // A missing parent segment is created only when createMissing is set.
                            // Otherwise the whole lookup returns null.
                            if (j < segments.length - 1) {
                                if (!createMissing) {
                                    return null;
                                }
                                document = treeRootDoc.createDirectory(segments[j]);
                            } else {
                                // On the last segment, a folder is created when isDirectory is
                                // set. Otherwise a file is created with the MIME type taken from
                                // its name.
                                if (isDirectory) {
                                    document = treeRootDoc.createDirectory(segments[j]);
                                } else {
                                    String mt = FileUtils2.getMimeTypeFromName(segments[j]);
                                    document = treeRootDoc.createFile(mt, segments[j]);
                                }
                            }
                        }
                    }
                    treeRootDoc = document;
                }
            } catch (NullPointerException e1) {
                ErrorLogger.logException(e1);
            } catch (SecurityException e1) {
                ErrorLogger.logException(e1);
            }
            // This comparison runs at most once, because comparisonDone is set afterwards whatever
            // the outcome. Reflection is enabled only when both uris print the same string.
            if (!comparisonDone && treeRootDoc != null) {
                ErrorLogger.debug("LollipopFileUtils", treeRootDoc.getUri().toString());
                ErrorLogger.debug("LollipopFileUtils", nextDocument.getUri().toString());
                boolean isEqual = false;
                if (treeRootDoc != null && nextDocument != null) {
                    isEqual = treeRootDoc.getUri().toString().equals(nextDocument.getUri().toString());
                    ErrorLogger.debug("LollipopFileUtils", "isEqual=" + isEqual);
                }
                if (!isEqual) {
                    ErrorLogger.warn("LollipopFileUtils", "isEqual=" + isEqual);
                }

                comparisonDone = true;
                if (isEqual) {
                    canUseReflection = true;
                }
            }
            return treeRootDoc;
        } catch (IOException e) {
            return null;
        }
    }

    private static android.support.v4.provider.DocumentFile getDocumentFileInTree(final Context context, final File file, final boolean isDirectory,
            final boolean createMissing, android.support.v4.provider.DocumentFile treeRootDoc, String dirPath, String relativePath, final DocumentOperation documentOperation)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        final android.support.v4.provider.DocumentFile nextDocument;
        if (documentOperation == DocumentOperation.CREATE_FILE || documentOperation == DocumentOperation.CREATE_FOLDER) {
            if (createMissing) {
                // Create the missing parent folders in the path.
                StringBuilder stringBuilder = new StringBuilder();
                String[] segments = relativePath.split("\\/");
                android.support.v4.provider.DocumentFile document = treeRootDoc;
                // Walks the parent segments only; the last segment is handled below. For
                // "a/b/c.txt" the paths checked are "a" and then "a/b". The walk stops at the
                // first segment that yields null.
                for (int j = 0; j < segments.length - 1; j++) {
                    if (j > 0) {
                        stringBuilder.append(File.separator);
                    }
                    stringBuilder.append(segments[j]);
                    android.support.v4.provider.DocumentFile curDocument = getChildDocument(context, treeRootDoc, stringBuilder.toString());
                    if (!curDocument.exists()) {
                        document = document.createDirectory(segments[j]);
                    } else {
                        document = curDocument;
                    }
                    if (document == null) {
                        break;
                    }
                }
            }
            // A relative path without a separator uses the tree root as the parent.
            int index = relativePath.lastIndexOf(File.separator);
            android.support.v4.provider.DocumentFile parentDoc = treeRootDoc;
            if (index > 0) {
                parentDoc = getChildDocument(context, treeRootDoc, relativePath.substring(0, index));
            }
            android.support.v4.provider.DocumentFile document = getChildDocument(context, treeRootDoc, relativePath);
            File checkFile = new File(dirPath + File.separator + relativePath);
            // The entry is created when no document was built or when the plain file is missing
            // under dirPath.
            if (document == null || !checkFile.exists()) {
                if (isDirectory) {
                    document = parentDoc.createDirectory(file.getName());
                } else {
                    String mt = FileUtils2.getMimeTypeFromName(file.getName());
                    document = parentDoc.createFile(mt, file.getName());
                }
            }
            nextDocument = document;
            if (nextDocument != null) {
                return nextDocument;
            } else {
                // A null result becomes a RuntimeException. In getDocumentFile it is caught,
                // logged and turns reflection off, and the segment walk then runs for the same
                // call.
                throw new RuntimeException("nextDocument is null");
            }
        } else {
            // DELETE and RENAME only build the document for the path; nothing is created.
            return getChildDocument(context, treeRootDoc, relativePath);
        }
    }

    private static android.support.v4.provider.DocumentFile getChildDocument(Context context, android.support.v4.provider.DocumentFile treeRootDoc, String relativePath)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        // The document id is the root id with relativePath appended directly, without a separator.
        // For example, "sd:" and "Music/a.mp3" give "sd:Music/a.mp3".
        String rootUri = getDocumentId(treeRootDoc.getUri());
        Uri docUri = buildDocumentUri(treeRootDoc.getUri(), rootUri + relativePath);
        // The class is loaded by name, and its three-argument constructor is called with null as
        // the first argument.
        Class<?> cls = Class.forName("android.support.v4.provider.TreeDocumentFile");
        Constructor<?> constructor = cls.getDeclaredConstructor(android.support.v4.provider.DocumentFile.class, Context.class, Uri.class);
        constructor.setAccessible(true);
        return (android.support.v4.provider.DocumentFile) constructor.newInstance(null, context, docUri);
    }

    private static String getUriPath(final Context context, final Uri uri) {
        if (uri == null) {
            return null;
        } else {
            String uriRoot = null;
            // A null or empty cached value counts as a miss, so the volume lookup is repeated on
            // the next call.
            uriRoot = volumePathCache.get(uri.toString());
            if (TextUtils.isEmpty(uriRoot)) {
                String volumeId = getVolumeId(uri);
                uriRoot = getVolumePath(context, volumeId);
                if (TextUtils.isEmpty(uriRoot)) {
                    //get the path from the given uri
                    uriRoot = findRootPathByName(context, uri);
                }
                volumePathCache.put(uri.toString(), uriRoot);
            }

            // Worked example: volume path "/storage/sd" with tree id "sd:Music" gives
            // "/storage/sd/Music". With tree id "sd:" the relative part is "/", which is trimmed
            // to empty, so the result is "/storage/sd". With no volume path the result is
            // null.
            if (uriRoot == null) {
                return null;
            } else {
                //remove the last '/'
                if (uriRoot.endsWith(File.separator)) {
                    uriRoot = uriRoot.substring(0, uriRoot.length() - 1);
                }
                String relativePath = getRelativePath(uri);
                if (StringUtils.isNotEmpty(relativePath) && relativePath.endsWith(File.separator)) {
                    relativePath = relativePath.substring(0, relativePath.length() - 1);
                }
                if (StringUtils.isNotEmpty(relativePath)) {
                    if (relativePath.startsWith(File.separator)) {
                        uriRoot += relativePath;
                    } else {
                        uriRoot += File.separator + relativePath;
                    }
                }
            }
            return uriRoot;
        }
    }

    /**
     * get volume path from volume UUID
     *
     * @param volumeId The volume id.
     */
    public static String getVolumePath(final Context context, final String volumeId) {
        // Before Lollipop no lookup is made.
        if (!isLollipopOrLater()) {
            return null;
        } else {
            try {
                final StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
                Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
                Method getUuid = storageVolumeClazz.getMethod("getUuid");
                Method getPath = storageVolumeClazz.getMethod("getPath");
                Method isPrimary = storageVolumeClazz.getMethod("isPrimary");
                Object result = getVolumeList.invoke(storageManager);

                final int length = Array.getLength(result);
                for (int i = 0; i < length; i++) {
                    Object storageVolumeElement = Array.get(result, i);
                    String uuid = (String) getUuid.invoke(storageVolumeElement);
                    Boolean primary = (Boolean) isPrimary.invoke(storageVolumeElement);

                    // primary volume?
                    if (primary && "primary".equals(volumeId)) {
                        return (String) getPath.invoke(storageVolumeElement);
                    }

                    // other volumes?
                    if (uuid != null) {
                        if (uuid.equals(volumeId)) {
                            return (String) getPath.invoke(storageVolumeElement);
                        }
                    }
                }

                // not found.
                return null;
            } catch (Exception ex) {
                // ignored
                return null;
            }
        }
    }

    private static String findRootPathByName(final Context context, final Uri docTreeUri) {
        String rootpath = null;
        Cursor docCursor = null;
        try {
            final ContentResolver resolver = context.getContentResolver();
            final Uri rootUri = buildDocumentUri(docTreeUri, getTreeDocumentId(docTreeUri));
            buildChildDocumentsUri(docTreeUri, getTreeDocumentId(docTreeUri));
            String authority = rootUri.getAuthority();
            // ExternalStorageProvider
            if ("com.android.externalstorage.documents".equals(authority)) {
                String[] rootPaths = getExternalRoots(context);
                if (rootPaths == null) {
                    return null;
                }
                if (rootPaths.length <= 0) {
                    return null;
                }
                if ("primary".equals(getDocumentId(rootUri).split(":")[0])) {
                    //Internal storage
                    return null;
                }

                // Takes the first external root whose path contains the display name of the tree
                // root.
                docCursor = resolver.query(rootUri, new String[] { "_display_name", "mime_type" }, null, null, null);
                while (docCursor.moveToNext()) {
                    String displayName = docCursor.getString(0);
                    System.out.print(displayName);
                    if (!TextUtils.isEmpty(displayName)) {
                        for (int i = 0; i < rootPaths.length; i++) {
                            if (rootPaths[i].contains(displayName)) {
                                rootpath = rootPaths[i];
                                break;
                            }
                        }
                        if (StringUtils.isNotEmpty(rootpath)) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        } finally {
            if (docCursor != null) {
                try {
                    docCursor.close();
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
        }
        return rootpath;
    }

    private static String getVolumeId(final Uri rootUri) {
        // The volume id is the text before the first ":" of the tree document id.
        final String[] parts = getTreeDocumentId(rootUri).split(":");
        return parts.length > 0 ? parts[0] : null;
    }

    private static String getRelativePath(final Uri rootUri) {
        final String[] parts = getTreeDocumentId(rootUri).split(":");
        // With no ":" part, or nothing after it, the relative path is "/".
        return parts.length >= 2 && parts[1] != null ? parts[1] : File.separator;
    }

    public static String getTreeDocumentId(Uri uri) {
        // Failures are logged and give an empty string, so callers get no exception.
        try {
            Class<?> msClass = Class.forName("android.provider.DocumentsContract");
            Method getTreeDocumentIdMethod = msClass.getMethod("getTreeDocumentId", Uri.class);
            getTreeDocumentIdMethod.setAccessible(true);
            Object treeDocId = getTreeDocumentIdMethod.invoke(null, uri);
            return (String) treeDocId;
        } catch (Exception e) {
            ErrorLogger.logException(e);
            return "";
        }
    }

    public static String getDocumentId(Uri uri) {
        try {
            Class<?> msClass = Class.forName("android.provider.DocumentsContract");
            Method m = msClass.getMethod("getDocumentId", Uri.class);
            m.setAccessible(true);
            Object treeDocId = m.invoke(null, uri);
            return (String) treeDocId;
        } catch (Exception e) {
            ErrorLogger.logException(e);
            return "";
        }
    }

    public static Uri buildDocumentUri(Uri uri, String documentId) {
        try {
            Class<?> msClass = Class.forName("android.provider.DocumentsContract");
            Method treeDocMethod = msClass.getMethod("buildDocumentUriUsingTree", Uri.class, String.class);
            treeDocMethod.setAccessible(true);
            Object outUri = treeDocMethod.invoke(null, uri, documentId);
            return (Uri) outUri;
        } catch (Exception e) {
            ErrorLogger.logException(e);
            return null;
        }
    }

    public static Uri buildChildDocumentsUri(Uri uri, String documentId) {
        try {
            Class<?> msClass = Class.forName("android.provider.DocumentsContract");
            Method treeDocMethod = msClass.getMethod("buildChildDocumentsUriUsingTree", Uri.class, String.class);
            treeDocMethod.setAccessible(true);
            Object outUri = treeDocMethod.invoke(null, uri, documentId);
            return (Uri) outUri;
        } catch (Exception e) {
            ErrorLogger.logException(e);
            return null;
        }
    }

    /**
     * @return True if Lollipop or later.
     */
    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * @return True if Marshmallow or later.
     */
    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * @return True if Nougat or later.
     */
    public static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * @return True if Oreo or later.
     */
    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Creates the specified <code>directory</code> and any parent
     * directories that do not exist. For lollipop, also create the directory
     * in external sdCard when necessary.
     *
     * @param context The context.
     * @param directory The directory to create.
     * @return true on success.
     */
    public static boolean createDirectory(final Context context, final File directory) {
        boolean result = true;
        // Try the normal way.
        if (directory.exists()) {
            // An existing path is a success only if it is a directory.
            result = directory.isDirectory();
        } else if (!directory.mkdirs()) {
            // Fall back to the DocumentFile of the tree uri on Lollipop or later.
            if (LollipopFileUtils.isLollipopOrLater()) {
                // The document fallback also creates missing parent folders.
                android.support.v4.provider.DocumentFile file = LollipopFileUtils.getDocumentFile(context, directory, true, true,
                        DocumentOperation.CREATE_FOLDER);
                if (file == null) {
                    // Failed
                    return false;
                } else {
                    result = file.exists();
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Create f as a file.
     *
     * @param context The context.
     * @param f The file.
     * @return True if successfully, otherwise false.
     */
    public static boolean createFile(final Context context, File f) {
        return createFileOrDocument(context, f, null);
    }

    /**
     * Create a File for the given path.
     *
     * @param context The context.
     * @param f The file.
     * @param metaData The receiver of the out metadata.
     * @return True if successfully, otherwise false.
     */
    public static boolean createFileOrDocument(final Context context, final File f, android.support.v4.provider.DocumentFile[] metaData) {
        // An existing path that is not a plain file fails without any creation attempt.
        boolean result = true;
        if (f.exists()) {
            if (!f.isFile()) {
                result = false;
            }
        } else {
            // Try the normal way to create a new file first.
            try {
                if (f.createNewFile()) {
                    // Succeeded
                    return true;
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }

            // Normal file creation failed, try the DocumentFile method.
            android.support.v4.provider.DocumentFile file = LollipopFileUtils.getDocumentFile(context, f, false, false, DocumentOperation.CREATE_FILE);
            if (file == null) {
                // Failed
                result = false;
            } else {
                // The document is handed out even when the final check below fails.
                if (metaData != null && metaData.length > 0) {
                    metaData[0] = file;
                }
                // Success needs both the document check and the plain file being visible
                // afterwards.
                if (file.canWrite() && f.exists()) {
                    result = true;
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Delete a file.
     *
     * If the direct deletion fails, the file is deleted through the DocumentFile of the tree uri
     * on Lollipop or later.
     *
     * @param context The context.
     * @param file The file.
     * @return True on success, otherwise false.
     */
    public static boolean deleteFile(final Context context, final File file) {
        // First try the normal deletion.
        boolean deleteSucceeded = file.delete();
        if (!deleteSucceeded) {
            // Delete failed.
            if (LollipopFileUtils.isLollipopOrLater()) {
                android.support.v4.provider.DocumentFile document = LollipopFileUtils.getDocumentFile(context, file, false, false, DocumentOperation.DELETE);
                if (document == null) {
                    // Could not get DocumentFile for deletion. Return false.
                    // Leave result value as false.
                } else {
                    // Try to delete via DocumentFile.
                    deleteSucceeded = document.delete();
                }
            } else {
                // Without the document fallback, deletion counts as successful when the file is
                // gone.
                if (file.exists()) {
                    // Still exists. False.
                    deleteSucceeded = false;
                } else {
                    // Already deleted.
                    deleteSucceeded = true;
                }
            }
        }
        return deleteSucceeded;
    }

    /**
     * Renames a file.
     *
     * This method attempts to rename a file in several ways:
     * - A plain File#renameTo.
     * - Renaming through the DocumentFile of the tree uri (Lollipop or later).
     *
     * @param context The context.
     * @param directory The parent directory.
     * @param oldName The old filename.
     * @param newName The new filename.
     * @return True on success, otherwise false.
     */
    public static boolean renameFile(final Context context, final File directory, final String oldName, final String newName) {
        File oldFile = new File(directory, oldName);
        File newFile = new File(directory, newName);
        final boolean success;

        // First try the normal rename.
        if (oldFile.renameTo(newFile)) {
            success = true;
            // Rename succeeded.

        } else if (newFile.exists()) {
            // File rename failed but the new filename already exists
            success = false;
        } else {
            // Both files are built from the same directory, so the parent check holds. Identical
            // names succeed without any change.
            if (LollipopFileUtils.isLollipopOrLater() && oldFile.getParent().equals(newFile.getParent())) {
                if (oldName.equals(newName)) {
                    return true;
                }
                if (oldName.equalsIgnoreCase(newName)) {
                    // Only the case differs.
                    android.support.v4.provider.DocumentFile tempFile =
                            LollipopFileUtils.getDocumentFile(context, oldFile, false, false, DocumentOperation.RENAME);
                    if (tempFile != null && tempFile.renameTo(newFile.getName())) {
                        success = true;
                        return success;
                    }
                } else {
                    android.support.v4.provider.DocumentFile tempFile =
                            LollipopFileUtils.getDocumentFile(context, oldFile, false, false, DocumentOperation.RENAME);
                    if (tempFile != null && tempFile.renameTo(newFile.getName())) {
                        success = true;
                        return success;
                    }
                }

            }
            success = false;
        }
        return success;
    }

    /**
     * Open a {@link FileOutputStream} for app private directory or folders
     * involves external SD card.
     *
     * @param context The context.
     * @param file The file.
     * @return An OutputStream for the file.
     * @throws FileNotFoundException If the file can't be found.
     */
    public static OutputStream openOutputStream2(final Context context, final File file) throws FileNotFoundException {
        return openOutputStreamMode(context, file, false);
    }

    /**
     * Open a {@link FileOutputStream} for app private directory or folders
     * involves external SD card.
     *
     * @param context The context.
     * @param file The file.
     * @param append Append or overwrite.
     * @return An OutputStream for the file, or null if it can't be opened.
     * @throws FileNotFoundException If the file can't be found.
     */
    public static OutputStream openOutputStreamMode(final Context context, final File file, boolean append) throws FileNotFoundException {
        // For append, a missing file reads as not writable. For overwrite, the probe creates and
        // then removes a missing file.
        boolean writable = append ? file.canWrite() : LollipopFileUtils.isFileWritable(file);
        final OutputStream out;
        if (writable) {
            out = append ? new FileOutputStream(file, true) : new FileOutputStream(file);
        } else {
            // Fall back to the DocumentFile of the tree uri.
            if (LollipopFileUtils.isLollipopOrLater()) {
                android.support.v4.provider.DocumentFile document =
                        LollipopFileUtils.getDocumentFile(context, file, false, true, DocumentOperation.CREATE_FILE);
                // Mode "wa" opens the document for appending.
                if (document == null) {
                    out = null;
                } else {
                    out = append ? context.getContentResolver().openOutputStream(document.getUri(), "wa")
                            : context.getContentResolver().openOutputStream(document.getUri());
                }
            } else {
                out = null;
            }
        }
        return out;
    }

}
