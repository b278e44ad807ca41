/*
 * Maps java.io.File paths on OTG or external storage to Storage Access Framework DocumentFile
 * objects under one document tree URI kept in preferences, and offers create, rename, exists and
 * stream helpers that try plain java.io first and fall back to that mapping. findDocumentFile does
 * the mapping: it turns the tree URI into a filesystem root with getUriFullPath, takes the
 * canonical path relative to that root, and either walks the path segment by segment (caching each
 * found document) or builds the child document directly from its document id. All callers share
 * the static treeUri, documentFileCache, comparisonDone and pathsEqual. The first successful walk
 * compares its result with the directly built document, and pathsEqual then decides which strategy
 * later lookups use.
 */
package org.test.flashtest.util.otg;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.lollipop.LollipopFileUtils;

public class OtgFileUtils {
    /**
     * Only CREATE_FILE and CREATE_FOLDER lead to documents being created; the other values only
     * resolve existing ones and behave alike.
     */
    public static enum DocOperation {
        CREATE_FILE, CREATE_FOLDER, DELETE, RENAME, GET
    }

    /**
     * Loaded lazily from the "otg_doc_tree_uri" preference by isInOtgTree and findDocumentFile
     * whenever it is empty.
     */
    public static String treeUri = "";// otg root document tree uri
    /**
     * Keyed by the relative path's segments, each prefixed with File.pathSeparator, so that
     * ":DCIM:Camera" stands for DCIM/Camera under the tree root. No method here removes entries,
     * so a found document stays cached across calls.
     */
    public static HashMap<String, DocumentFile> documentFileCache = new HashMap<String, DocumentFile>();
    /**
     * Set once the walk-versus-direct comparison has run, or once direct lookup has thrown; after
     * that the comparison is not attempted again.
     */
    public static boolean comparisonDone = false;
    /**
     * When true, findDocumentFile resolves children straight from their document id and
     * isInOtgTree checks the child's URI permission.
     */
    public static boolean pathsEqual = false;

    /**
     * check file is writable with out SAF
     */
    public static boolean isWritable(File file) {
        // Remembered so the probe below can remove a file that opening the stream created.
        boolean isExisting = file.exists();

        try {
            // Opening in append mode keeps an existing file's content intact; if the file is
            // missing, opening it creates it.
            FileOutputStream output = new FileOutputStream(file, true);
            try {
                output.close();
            }
            catch (IOException e) {
            }
        }
        catch (FileNotFoundException e) {
            return false;
        }
        boolean result = file.canWrite();

        // Ensure that file is not created during this process.
        if (!isExisting) {
            file.delete();
        }

        return result;
    }

    /**
     * check if file can be written in OTG storage
     */
    public static boolean isInOtgTree(Context context, File file) {
        // Same lazy load as in findDocumentFile; with no stored tree the path cannot be inside it.
        if (TextUtils.isEmpty(treeUri)) {
            treeUri = PreferenceStore.getString2(context, "otg_doc_tree_uri", "");
        }

        if (TextUtils.isEmpty(treeUri)) {
            return false;
        }
        else {
            // A single stored root, wrapped in an array so the loop below can handle several.
            Uri[] parsedUris = {Uri.parse(treeUri)};
            Uri[] uris = parsedUris;
            if (uris == null || uris.length == 0) {
                return false;
            }

            String tmpUriPath = null;
            Uri rootUri = null;

            String path;
            try {
                path = file.getCanonicalPath();
                // Picks the first root whose full path equals the canonical path or is one of its
                // parent folders. For example, root "/storage/1234-5678" matches
                // "/storage/1234-5678/DCIM" but not "/storage/1234-56789".
                for (int i = 0; tmpUriPath == null && i < uris.length; i++) {
                    String tmpPath = getUriFullPath(context, uris[i]);
                    if (path.equals(tmpPath) || path.startsWith(tmpPath + File.separator)) {
                        tmpUriPath = tmpPath;
                        rootUri = uris[i];
                    }
                }
            }
            catch (IOException e) {
                return false;
            }

            // if can't find suitable uri tree for entry file , use first for default
            if (tmpUriPath == null) {
                rootUri = uris[0];
                tmpUriPath = AppSettings.getDefaultPath();
            }
            // A path outside that prefix has no document in the tree.
            if (tmpUriPath == null || !(path.equals(tmpUriPath) || path.startsWith(tmpUriPath + File.separator))) {
                return false;
            }
            String newdir;
            // The relative remainder carries no leading separator: "/storage/X/DCIM/a.jpg" under
            // root "/storage/X" gives "DCIM/a.jpg".
            if (path.length() > tmpUriPath.length()) {
                newdir = path.substring(tmpUriPath.length() + 1);
            }
            else {
                newdir = "";
            }
            DocumentFile documentFile = DocumentFile.fromTreeUri(context, rootUri);
            // The granted tree must still resolve and be writable before any child is considered.
            if (documentFile == null || !documentFile.canWrite()) {
                return false;
            }
            String volumeId = documentFile.getName();
            // Succeeds only when tmpUriPath contains the string returned by documentFile.getName().
            if (volumeId != null && tmpUriPath.contains(volumeId)) {
                try {// check the write permission of the child document uri
                    if (pathsEqual && newdir.length() > 0) {
                        // The relative path is appended to the root's document id with no
                        // separator, so a root id "X:" and "DCIM" give "X:DCIM".
                        String docId = getDocumentId(documentFile.getUri());
                        docId += newdir;
                        Uri uri = buildDocumentUri(documentFile.getUri(), docId);

                        Class<?> cls = Class.forName("android.support.v4.provider.TreeDocumentFile");
                        Constructor<?> constructor = cls.getDeclaredConstructor(DocumentFile.class, Context.class, Uri.class);
                        constructor.setAccessible(true);

                        // The constructor is reached by reflection with setAccessible and receives
                        // null for its DocumentFile parameter.
                        DocumentFile df = (DocumentFile) constructor.newInstance(null, context, uri);
                        // Asks whether this app holds a write grant on the id-built child URI.
                        int permission = context.checkCallingOrSelfUriPermission(df.getUri(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        if (permission != PackageManager.PERMISSION_GRANTED) {
                            return false;
                        }
                    }
                }
                catch (Exception e) {
                    // A failure in the reflective lookup is only logged; the method still returns
                    // true below.
                    ErrorLogger.logException(e);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the tree root for an empty relative path. Otherwise, when pathsEqual is set, it
     * delegates to resolveChildDocument. If not, it walks the segments through the cache, child
     * queries and findFile. The first walk also builds the same child from its id and compares the
     * two URIs to set pathsEqual for later calls.
     */
    public static DocumentFile findDocumentFile(Context context, File file, boolean loadSubDirs, boolean autoCreate, DocOperation docOp) {
        if (TextUtils.isEmpty(treeUri)) {
            treeUri = PreferenceStore.getString2(context, "otg_doc_tree_uri", "");
        }

        if (TextUtils.isEmpty(treeUri)) {
            return null;
        }
        else {
            Uri[] parsedUris = {Uri.parse(treeUri)};
            Uri[] uris = parsedUris;
            if (uris == null || uris.length == 0) {
                return null;
            }

            String tmpUriPath = null;
            Uri rootUri = null;

            String path;
            try {
                path = file.getCanonicalPath();
                for (int i = 0; tmpUriPath == null && i < uris.length; i++) {
                    String tmpPath = getUriFullPath(context, uris[i]);
                    if (path.equals(tmpPath) || path.startsWith(tmpPath + File.separator)) {
                        tmpUriPath = tmpPath;
                        rootUri = uris[i];
                    }
                }
            }
            catch (IOException e) {
                return null;
            }

            // if can't find suitable uri tree for entry file , use first for default
            if (tmpUriPath == null) {
                rootUri = uris[0];
                tmpUriPath = AppSettings.getDefaultPath();
            }

            // A path outside that prefix has no document in the tree.
            if (tmpUriPath == null || !(path.equals(tmpUriPath) || path.startsWith(tmpUriPath + File.separator))) {
                return null;
            }

            String newdir;
            if (path.length() > tmpUriPath.length()) {
                newdir = path.substring(tmpUriPath.length() + 1);
            }
            else {
                newdir = "";
            }

            // Create operations make missing segments: intermediate folders only with autoCreate,
            // and the last segment as a folder when loadSubDirs is set, otherwise as a file typed
            // from its name. Returns null when no tree URI is stored, the path lies outside the
            // tree, or the canonical path fails.
            DocumentFile lastDocument = DocumentFile.fromTreeUri(context, rootUri);
            if (newdir.length() == 0) {
                // The file is the tree root itself.
                return lastDocument;
            }
            else {
                DocumentFile comparisonDocument = null;
                // compare childdocument by childUri and direct get
                if (pathsEqual || !comparisonDone) {
                    try {
                        if (pathsEqual) {
                            return resolveChildDocument(context, file, loadSubDirs, autoCreate, lastDocument, tmpUriPath
                                    , newdir, docOp);
                        }
                        else {
                            comparisonDocument = getChildDocument(context, lastDocument, newdir);
                        }
                    }
                    catch (Exception e) {
                        // Any failure of direct lookup, including the RuntimeException from
                        // resolveChildDocument, switches it off for good and falls through to the
                        // walk.
                        ErrorLogger.logException(e);
                        pathsEqual = false;
                        comparisonDone = true;
                    }
                }

                StringBuilder tmpBuff = new StringBuilder();
                // Splits on "/": "DCIM/Camera/a.jpg" gives three segments, and only the last is
                // the target.
                String[] tmpStrs = newdir.split("\\/");
                for (int i = 0; i < tmpStrs.length; i++) {
                    tmpBuff.append(File.pathSeparator + tmpStrs[i]);
                    String tmpKey = tmpBuff.toString();

                    // get document from hash map
                    DocumentFile nextDocument = documentFileCache.get(tmpKey);
                    if (nextDocument == null) {
                        if (lastDocument != null) {
                            // check child document by querying the child uri directly
                            try {
                                // Queries the single child under the parent's URI first; findFile,
                                // used only when that throws, lists the parent's children instead.
                                nextDocument = DocumentFileHelper.findChildFile(context, lastDocument.getUri(), tmpStrs[i]);
                            }
                            catch (Exception e) {
                                ErrorLogger.logException(e);
                                // on failure, try by findfile method
                                nextDocument = lastDocument.findFile(tmpStrs[i]);
                            }
                        }

                        if (nextDocument != null) {
                            // Only documents that were found are cached; ones created below are
                            // looked up again on the next call.
                            documentFileCache.put(tmpKey, nextDocument);
                        }
                    }

                    if (nextDocument == null && (docOp == DocOperation.CREATE_FILE || docOp == DocOperation.CREATE_FOLDER)) {
                        // Segments before the last are folders, so they are created only when
                        // autoCreate allows it; otherwise the whole lookup yields null.
                        if (i < tmpStrs.length - 1) {
                            if (autoCreate) {
                                nextDocument = lastDocument.createDirectory(tmpStrs[i]);
                            }
                            else {
                                return null;
                            }
                        }
                        else {
                            if (loadSubDirs) {
                                nextDocument = lastDocument.createDirectory(tmpStrs[i]);
                            }
                            else {
                                nextDocument = lastDocument.createFile(FileUtils2.getMimeTypeFromName(tmpStrs[i]), tmpStrs[i]);
                            }
                        }
                    }

                    // For GET, RENAME and DELETE a missing segment leaves lastDocument null, so
                    // each later segment is skipped and the result is null.
                    lastDocument = nextDocument;
                }

                // check the pathsEqual once;
                if (!comparisonDone && lastDocument != null) {
                    ErrorLogger.debug("OTGFileUtils", lastDocument.getUri().toString());
                    ErrorLogger.debug("OTGFileUtils", comparisonDocument.getUri().toString());
                    // This local shadows the static field; the field is set to true only when the
                    // two URIs match as strings.
                    boolean pathsEqual = false;
                    if (lastDocument != null && comparisonDocument != null) {
                        pathsEqual = lastDocument.getUri().toString().equals(comparisonDocument.getUri().toString());
                        ErrorLogger.debug("OTGFileUtils", "isEqual=" + pathsEqual);
                    }
                    if (!pathsEqual) {
                        ErrorLogger.error("OTGFileUtils", "isEqual=" + pathsEqual);
                    }
                    // Marked done even when the URIs differ, so the segment walk stays the
                    // strategy from then on.
                    comparisonDone = true;
                    if (pathsEqual) {
                        OtgFileUtils.pathsEqual = true;
                    }
                }

                return lastDocument;
            }
        }
    }

    /**
     * Resolves the child document directly from its document id, creating missing
     * parent folders and the target document when requested.
     */
    private static DocumentFile resolveChildDocument(Context context, File file, boolean loadSubDirs, boolean autoCreate, DocumentFile lastDocument
            , String uriPath, String reldir, DocOperation docOp)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException
            , InvocationTargetException {
        DocumentFile nextDocument;
        if (docOp == DocOperation.CREATE_FILE || docOp == DocOperation.CREATE_FOLDER) {
            if (autoCreate) {
                StringBuilder tmpBuff = new StringBuilder();
                String[] tmpStrs = reldir.split("\\/");
                DocumentFile lastDoc = lastDocument;
                // Stops before the last segment, which is the target itself. A segment is created
                // under lastDoc when exists() on its id-built document is false.
                for (int i = 0; i < tmpStrs.length - 1; i++) {
                    if (i > 0) {
                        tmpBuff.append(File.separator);
                    }
                    tmpBuff.append(tmpStrs[i]);
                    DocumentFile nextDocument1 = getChildDocument(context, lastDocument, tmpBuff.toString());
                    if (!nextDocument1.exists()) {
                        lastDoc = lastDoc.createDirectory(tmpStrs[i]);
                    }
                    else {
                        lastDoc = nextDocument1;
                    }
                    if (lastDoc == null) {
                        break;
                    }
                }
            }
            // The parent is the tree root for a top-level target; for "a/b/c.txt" the parent is
            // built from "a/b".
            int idx = reldir.lastIndexOf(File.separator);
            DocumentFile parentDocument = lastDocument;
            if (idx > 0) {
                parentDocument = getChildDocument(context, lastDocument, reldir.substring(0, idx));
            }
            nextDocument = getChildDocument(context, lastDocument, reldir);
            // The same target as a filesystem path under the tree's root path, used as a quick
            // on-disk existence check.
            String dirPath = uriPath + File.separator + reldir;
            File parent = new File(dirPath);
            // getChildDocument builds from the id without querying, so a non-null result does not
            // settle the question. The target is created only when neither the on-disk check nor
            // the document query finds it.
            if (nextDocument == null || (!parent.exists() && !nextDocument.exists())) {
                if (loadSubDirs) {
                    nextDocument = parentDocument.createDirectory(file.getName());
                }
                else {
                    nextDocument = parentDocument.createFile(FileUtils2.getMimeTypeFromName(file.getName()), file.getName());
                }
            }
            if (nextDocument == null) {
                // Caught by findDocumentFile, which then turns off direct lookup and falls back to
                // the segment walk.
                throw new RuntimeException("nextDocument is null");
            }
        }
        else {
            nextDocument = getChildDocument(context, lastDocument, reldir);
        }
        return nextDocument;
    }

    /**
     * Builds the document for the root's id followed by reldir without asking the provider. The
     * result says nothing about existence until exists() is called.
     */
    private static DocumentFile getChildDocument(Context context, DocumentFile lastDocument, String reldir)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException
            , InvocationTargetException {
        String docId = getDocumentId(lastDocument.getUri());
        docId += reldir;
        Uri uri = buildDocumentUri(lastDocument.getUri(), docId);

        Class<?> cls = Class.forName("android.support.v4.provider.TreeDocumentFile");
        Constructor<?> constructor = cls.getDeclaredConstructor(DocumentFile.class, Context.class, Uri.class);
        constructor.setAccessible(true);
        DocumentFile nextDocument = (DocumentFile) constructor.newInstance(null, context, uri);
        return nextDocument;
    }

    /**
     * Joins the default external path with the part of the tree's document id after its colon. For
     * example, default "/storage/1234-5678/" and id "1234-5678:Music" give
     * "/storage/1234-5678/Music". Returns null for a null uri.
     */
    public static String getUriFullPath(Context context, Uri uri) {
        String ret = null;
        if (uri != null) {
            String defaultExtSdcardPath = AppSettings.getDefaultPath();
            // Strips one trailing separator so the joins below do not double it.
            if (defaultExtSdcardPath.endsWith(File.separator)) {
                defaultExtSdcardPath = defaultExtSdcardPath.substring(0, defaultExtSdcardPath.length() - 1);
            }

            String relToExtSdcard = getUriRelativePath(uri);
            // An empty or "/" relative part means the tree is the volume root.
            if (StringUtils.isNotEmpty(relToExtSdcard) && !File.separator.equals(relToExtSdcard)) {
                if (relToExtSdcard.startsWith(File.separator)) {
                    ret = defaultExtSdcardPath + relToExtSdcard;
                }
                else {
                    ret = defaultExtSdcardPath + File.separator + relToExtSdcard;
                }
            }
            else {
                ret = defaultExtSdcardPath;
            }
        }
        return ret;
    }

    /** get uri relative path from extsdcard root path */
    private static String getUriRelativePath(Uri uri) {
        String relPath;
        String docId = getDocumentId(uri);
        // Only the text between the first and second colon is used. "V:Music" gives "Music", while
        // "V:" splits into one element and maps to "/".
        String[] splitedId = docId.split(":");
        if (splitedId.length >= 2 && splitedId[1] != null) {
            relPath = splitedId[1];
        }
        else {
            relPath = File.separator;
        }
        return relPath;
    }

    /** get document path regard by provider's documentId */
    public static String getDocumentId(Uri uri) {
        // Returns "" when the reflective call fails.
        String relPath = "";
        try {
            Class<?> cls = Class.forName("android.provider.DocumentsContract");
            Method getDocIdMethod = cls.getMethod("getDocumentId", Uri.class);
            getDocIdMethod.setAccessible(true);
            relPath = (String) getDocIdMethod.invoke(null, uri);
        }
        catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return relPath;
    }

    public static Uri buildDocumentUri(Uri uri, String docId) {
        // Stays null when the reflective call fails.
        Uri docUri = null;
        try {
            Class<?> cls = Class.forName("android.provider.DocumentsContract");
            Method getDocUriMethod = cls.getMethod("buildDocumentUriUsingTree", Uri.class, String.class);
            getDocUriMethod.setAccessible(true);
            docUri = (Uri) getDocUriMethod.invoke(null, uri, docId);
        }
        catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return docUri;
    }

    public static DocumentFile getDocumentFile(Context context, File file) {
        // A GET lookup creates nothing; loadSubDirs matters only for creation.
        return findDocumentFile(context, file, true, false, DocOperation.GET);
    }

    /**
     * create a folder, if not existing then accessing file uri tree
     */
    public static boolean createDirectory(Context context, File newFolder) {
        // An existing path counts as success only if it is a folder.
        if (newFolder.exists()) {
            return newFolder.isDirectory();
        }

        // SAF is tried only when mkdirs fails on Lollipop or later. autoCreate there lets missing
        // parent folders be created along the way.
        boolean isSuccess = newFolder.mkdirs();
        if (!isSuccess) {
            if (LollipopFileUtils.isLollipopOrLater()) {
                DocumentFile documentFile = findDocumentFile(context, newFolder, true, true, DocOperation.CREATE_FOLDER);
                if (documentFile != null) {
                    isSuccess = documentFile.exists();
                }
            }
        }

        return isSuccess;
    }

    /**
     * create new file, if not existing then accessing by documentfile of ExtSdcard rootpath
     */
    public static boolean createFile(Context context, File createFile) {
        return createNewFile(context, createFile, null);
    }

    /**
     * tmpFiles, when non-empty, receives the resolved document in slot 0. The return value is true
     * only for a regular file that exists or was created, or for a resolved document that is
     * writable.
     */
    public static boolean createNewFile(Context context, File targetFile, DocumentFile[] tmpFiles) {
        // return true if success
        if (targetFile.exists()) {
            return targetFile.isFile();
        }

        try {
            if (targetFile.createNewFile()) {
                return true;
            }
        }
        catch (Exception e) {
            ErrorLogger.logException(e);
        }

        // autoCreate is false, so during the walk a missing parent folder yields null instead of
        // being created.
        DocumentFile documentFile = findDocumentFile(context, targetFile, false, false, DocOperation.CREATE_FILE);
        if (documentFile != null) {
            if (tmpFiles != null && tmpFiles.length > 0) {
                tmpFiles[0] = documentFile;
            }
            return documentFile.canWrite();
        }

        return false;
    }

    /**
     * Returns true when the plain rename succeeds, when the names are equal, or when the document
     * rename applies. Otherwise it returns false.
     */
    public static boolean renameFile(Context context, File storageRoot, String orgFileName, String targetFileName) {
        boolean isSame = true;
        //add otg support
        File orgFile = new File(storageRoot, orgFileName);
        File targetFile = new File(storageRoot, targetFileName);
        if (!orgFile.renameTo(targetFile)) {
            // An existing target is not overwritten; this counts as failure.
            if (targetFile.exists()) {
                isSame = false;
            }
            else {
                //only above api 22 and same parent path, use documentFile rename method
                if (LollipopFileUtils.isMarshmallowOrLater() && orgFile.getParent().equals(targetFile.getParent())) {
                    if (orgFileName.equals(targetFileName)) {
                        return true;
                    }

                    // A case-only change returns true once the document is found, whatever renameTo
                    // returns.
                    if (orgFileName.equalsIgnoreCase(targetFileName)) {
                        DocumentFile documentFile = findDocumentFile(context, orgFile, false, false, DocOperation.RENAME);
                        if (documentFile != null) {
                            documentFile.renameTo(targetFile.getName());
                            return true;
                        }
                    }
                    else {
                        DocumentFile documentFile = findDocumentFile(context, orgFile, true, false, DocOperation.RENAME);
                        if (documentFile != null && documentFile.renameTo(targetFile.getName())) {
                            return true;
                        }
                    }
                }

                isSame = false;
            }
        }
        return isSame;
    }

    public static boolean exists(Context context, String path) {
        File input = new File(path);
        boolean value = input.exists();
        if (!value) {
            // The document lookup is tried only for paths that isOtgPath accepts.
            if (isOtgPath(path)) {
                DocumentFile documentFile = findDocumentFile(context, input, false, false, OtgFileUtils.DocOperation.GET);
                if (documentFile != null && documentFile.exists()) {
                    value = true;
                }
            }
        }
        return value;
    }

    public static OutputStream openOutputStream3(Context context, File targetFile, DocumentFile[] tmpFiles) throws FileNotFoundException {
        OutputStream os = null;
        // A writable plain file is opened directly. Otherwise, on Lollipop or later, the document
        // is resolved and created if needed, parent folders included.
        if (OtgFileUtils.isWritable(targetFile)) {
            os = new FileOutputStream(targetFile);
        }
        else if (LollipopFileUtils.isLollipopOrLater()) {
            DocumentFile documentFile = findDocumentFile(context, targetFile, false, true, DocOperation.CREATE_FILE);
            // The out-slot is filled only for a one-element array, and may receive null.
            if (tmpFiles != null && tmpFiles.length == 1) {
                tmpFiles[0] = documentFile;
            }

            if (documentFile != null) {
                ContentResolver cr = context.getContentResolver();
                os = cr.openOutputStream(documentFile.getUri());
            }
        }
        return os;
    }

    public static OutputStream getOutputStream(Context context, File targetFile) throws FileNotFoundException {
        OutputStream os = null;
        if (isWritable(targetFile)) {
            os = new FileOutputStream(targetFile);
        }
        else if (LollipopFileUtils.isLollipopOrLater()) {
            // Unlike openOutputStream3, this uses GET, so only an already existing document can be
            // opened; a missing one yields null.
            DocumentFile documentFile = findDocumentFile(context, targetFile, false, false, DocOperation.GET);
            if (documentFile != null) {
                ContentResolver cr = context.getContentResolver();
                os = cr.openOutputStream(documentFile.getUri());
            }
        }
        return os;
    }

    public static InputStream getInputStream(Context context, File srcFile) throws FileNotFoundException {
        InputStream input = null;

        // Plain file access comes first; the document path is the fallback.
        if (srcFile.canRead()) {
            try {
                input = new FileInputStream(srcFile);
            }
            catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }

        if (input == null && LollipopFileUtils.isMarshmallowOrLater() && isUnderOtgRoot(srcFile.getAbsolutePath())) {
            // autoCreate has no effect with GET, because every creation branch requires a create
            // operation.
            DocumentFile documentFile = findDocumentFile(context, srcFile, false, true, DocOperation.GET);
            if (documentFile != null) {
                ContentResolver cr = context.getContentResolver();
                input = cr.openInputStream(documentFile.getUri());
            }
        }

        return input;
    }

    /**
     * Returns true when it has launched the screen for granting the OTG tree, and false when no
     * request was needed or the device is below Marshmallow.
     */
    public static boolean requestSafIfNeeded(Context context, String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            File input = new File(path);
            if (!input.canRead() && isUnderOtgRoot(path) && !isInOtgTree(context, input)) {
                // ask the user to grant access to the OTG document tree
                OtgFileHelper.startOtgActivity(context);
                return true;
            }
        }

        return false;
    }

    private static boolean isUnderOtgRoot(String path) {
        // Uses contains rather than a prefix test, against the first entry of
        // AppSettings.storageRoots only; with no roots the result is false.
        return (AppSettings.storageRoots.size() > 0 && path.contains(AppSettings.storageRoots.get(0).getAbsolutePath()));
    }

    public static boolean isOtgPath(String path) {
        // Below Marshmallow no path is treated as an OTG path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return isUnderOtgRoot(path);
        }
        else {
            return false;
        }
    }
}
