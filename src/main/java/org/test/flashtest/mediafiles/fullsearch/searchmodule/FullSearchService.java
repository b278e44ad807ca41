/*
 * A background service that runs one file-name search or one text-content search per start intent
 * and shows its progress in a single notification. onStart reads the intent action. For a search,
 * it marks any current SearchWork cancelled, builds a new SearchWork from the extras, stores it as
 * currentSearch and attaches it as the "work_info" extra before passing the intent to the
 * superclass. onHandleIntent reads that extra back and runs FileSearcher or TextSearcher, which
 * fill the static fileResults or textResults vectors. handleSearchEvent maps progress objects to
 * notification updates. Searches are cancelled through the cancelled flag, either by CANCEL or
 * CANCEL_ALL intents or by the StopFullSearchService bus event.
 */
package org.test.flashtest.mediafiles.fullsearch.searchmodule;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.dalvero.zippertools.R;
import org.test.flashtest.browser.search.newsearch.MediaSearcher.MatchMode;
import org.test.flashtest.browser.stringsearch.FileLineEntry;
import org.test.flashtest.mediafiles.MediaFileListActivity;
import org.test.flashtest.mediafiles.fullsearch.TextSearchOnLocalFileActivity2;
import org.test.flashtest.settings.ImageItem;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.NotificationHelper;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.StringUtils;

public class FullSearchService extends MyIntentService {
    private static final String TAG = FullSearchService.class.getSimpleName();

    /**
     * The most recently created search, shared by static status queries. A new search or a cancel
     * only sets its cancelled flag, and onHandleIntent sets finished.
     */
    private static SearchWork currentSearch = null;
    /**
     * Static so that screens can read results without a service instance. Each vector is cleared
     * at the start of a search of its kind and filled by the searcher; Vector's synchronized
     * methods allow reads while items are being added.
     */
    public static Vector<ImageItem> fileResults = new Vector<>();
    public static Vector<FileLineEntry> textResults = new Vector<>();

    private NotificationManager notificationManager = null;
    /**
     * Tracks whether startForeground has been called, so the service enters the foreground once
     * per foreground period. It is reset when stopForegroundNotification runs.
     */
    private AtomicBoolean isForeground = new AtomicBoolean(false);

    public FullSearchService() {
        super("FullSearchService");
    }

    public FullSearchService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registration lets onMessageEvent receive StopFullSearchService. onDestroy unregisters,
        // so stopSearch has an effect only while an instance exists.
        EventBusHelper.register(this);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        try {
            if (intent != null && StringUtils.isNotEmpty(intent.getAction())) {
                // An unknown or missing action maps to null and is ignored here, but the finally
                // block still passes the intent to super.onStart.
                SearchCommand cmd = SearchCommand.fromValue(intent.getAction());
                if (cmd != null) {
                    ErrorLogger.log(TAG, "command=" + cmd.value);
                    switch (cmd) {
                        case FILE_SEARCH: {
                            // The previous search is flagged before the new one replaces
                            // currentSearch, so at most one work item is reported as active.
                            synchronized (FullSearchService.class) {
                                if (currentSearch != null) {
                                    currentSearch.cancelled = true;
                                }
                            }
                            String keyword = intent.getStringExtra(FullSearchService.ExtraKey.SEARCH_WORD.getValue());
                            String targetFolder = intent.getStringExtra(FullSearchService.ExtraKey.TARGET_FOLDER.getValue());
                            // Missing boolean extras default to true, so a bare intent searches
                            // all storage and subfolders, ignores case, and matches both files and
                            // folders. Missing sizes default to 0.
                            boolean includeSubFolder = intent.getBooleanExtra(FullSearchService.ExtraKey.INCLUDE_SUBFOLDER.getValue(), true);
                            boolean ignoreCase = intent.getBooleanExtra(ExtraKey.IGNORE_CASE.getValue(), true);
                            boolean includeFile = intent.getBooleanExtra(ExtraKey.INCLUDE_FILE.getValue(), true);
                            boolean includeFolder = intent.getBooleanExtra(ExtraKey.INCLUDE_FOLDER.getValue(), true);
                            boolean allStorage = intent.getBooleanExtra(ExtraKey.ALL_STORAGE_SEARCH.getValue(), true);
                            long minSize = intent.getLongExtra(ExtraKey.MIN_FILE_SIZE.getValue(), 0);
                            long maxSize = intent.getLongExtra(ExtraKey.MAX_FILE_SIZE.getValue(), 0);
                            // The match mode travels as an ordinal and defaults to CONTAINS when
                            // the extra is absent.
                            MatchMode textPart = MatchMode.fromIndex(intent.getIntExtra(ExtraKey.SEARCH_TEXT_PART.getValue(), MatchMode.CONTAINS.ordinal()));
                            // With an empty keyword, no "work_info" is attached. onHandleIntent
                            // still clears fileResults and then finds no work, so the old results
                            // are dropped without a new search.
                            if (StringUtils.isNotEmpty(keyword)) {
                                showProgressNotification(SearchCommand.FILE_SEARCH, String.format(getString(R.string.file_searching), keyword), "");
                                currentSearch = SearchWork.createFileSearch(cmd, keyword, targetFolder, includeSubFolder, allStorage, ignoreCase, includeFile, includeFolder, textPart, minSize, maxSize);
                                intent.putExtra("work_info", currentSearch);
                            }
                        }
                        break;
                        case TEXT_SEARCH: {
                            // Unlike the file branch, this flag is set without the class lock.
                            if (currentSearch != null) {
                                currentSearch.cancelled = true;
                            }

                            String keyword = intent.getStringExtra(ExtraKey.SEARCH_WORD.getValue());
                            String targetFolder = intent.getStringExtra(ExtraKey.TARGET_FOLDER.getValue());
                            boolean includeSubFolder = intent.getBooleanExtra(ExtraKey.INCLUDE_SUBFOLDER.getValue(), true);
                            boolean allStorage = intent.getBooleanExtra(ExtraKey.ALL_STORAGE_SEARCH.getValue(), true);
                            boolean useRegularExp = intent.getBooleanExtra(ExtraKey.USE_REGULAR_EXP.getValue(), false);
                            boolean ignoreCase = intent.getBooleanExtra(ExtraKey.IGNORE_CASE.getValue(), true);
                            boolean allFileExt = intent.getBooleanExtra(ExtraKey.ALL_FILE_EXT.getValue(), false);
                            ArrayList<String> fileExts = intent.getStringArrayListExtra(ExtraKey.FILE_EXTS.getValue());
                            String charset = intent.getStringExtra(ExtraKey.CHARSET_TEXTOPEN.getValue());

                            if (StringUtils.isNotEmpty(keyword)) {
                                // Extensions are stored lowercased in a new list. If none were
                                // sent, fileExts stays null and is passed to the work as null.
                                if (fileExts != null && fileExts.size() > 0) {
                                    ArrayList<String> fileExts2 = new ArrayList<String>();
                                    for (String ext : fileExts) {
                                        fileExts2.add(ext.toLowerCase());
                                    }
                                    fileExts = fileExts2;
                                }
                                // No progress notification is posted at this point. The first
                                // text-search notification comes from handleSearchEvent's Start
                                // status.
                                currentSearch = SearchWork.createTextSearch(SearchCommand.TEXT_SEARCH, keyword, targetFolder, includeSubFolder, allStorage, useRegularExp, ignoreCase, allFileExt, fileExts, charset);
                                intent.putExtra("work_info", currentSearch);
                            }
                        }
                        break;
                        case CANCEL:
                        case CANCEL_ALL: {
                            synchronized (FullSearchService.class) {
                                if (currentSearch != null) {
                                    currentSearch.cancelled = true;
                                }
                            }
                            // This removes notification 7 and leaves the foreground. The
                            // superclass still receives this intent, but onHandleIntent ignores
                            // cancel commands.
                            dismissNotification(true);
                        }
                        break;
                    }
                }
            }
        } finally {
            // In finally, so the intent reaches the superclass even if reading the extras throws.
            super.onStart(intent, startId);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        ErrorLogger.log(TAG, "onDestroy");
        super.onDestroy();
        // The argument false leaves the last notification showing while the service is destroyed.
        stopForegroundNotification(false);

        EventBusHelper.unregister(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && StringUtils.isNotEmpty(intent.getAction())) {
            SearchCommand cmd = SearchCommand.fromValue(intent.getAction());
            if (cmd != null) {
                SearchWork work = null;
                switch (cmd) {
                    case FILE_SEARCH: {
                        // The shared vector is handed to the searcher, which adds matches into it.
                        fileResults.clear();
                        work = (SearchWork) intent.getSerializableExtra("work_info");
                        collectFileResults(work, fileResults);
                    }
                    break;
                    case TEXT_SEARCH: {
                        textResults.clear();
                        work = (SearchWork) intent.getSerializableExtra("work_info");
                        collectTextResults(work, textResults);
                    }
                    break;
                }
                // finished is set even for a cancelled search. Only an uncancelled one leaves the
                // foreground here, because the cancel paths already call
                // dismissNotification(true).
                if (work != null) {
                    work.finished = true;
                    if (!work.cancelled) {
                        // The argument false keeps the completion notification visible after
                        // leaving the foreground.
                        stopForegroundNotification(false);
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusHelper.BusEvent event) {
        // Events already marked handled are skipped. This runs on the main thread, as the
        // subscription requests.
        if (event != null && !event.isHandled()) {
            switch (event.type) {
                case StopFullSearchService:
                    // Cancelling, dismissing and stopSelf each have their own try, so a failure in
                    // one does not prevent the service from stopping.
                    try {
                        // stop to search.
                        synchronized (FullSearchService.class) {
                            if (currentSearch != null) {
                                currentSearch.cancelled = true;
                            }
                        }
                        dismissNotification(true);
                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                    }
                    try {
                        stopSelf();
                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                    }
                    break;
            }
        }
    }

    /**
     * Turns a searcher's progress object into a notification update. A param that is null or of
     * the wrong type for the event type is ignored.
     */
    public void handleSearchEvent(EventBusHelper.EventType eventType, Object param) {
        switch (eventType) {
            case FullLocalFileSearch: {
                if (param != null && param instanceof FileSearcher.FileSearchProgress) {
                    FileSearcher.FileSearchProgress status = (FileSearcher.FileSearchProgress) param;
                    switch (status.status) {
                        case Start: {
                            showProgressNotification(SearchCommand.FILE_SEARCH, String.format(getString(R.string.file_searching), status.path), "");
                        }
                        break;

                        case Update: {
                            showProgressNotification(SearchCommand.FILE_SEARCH, String.format(getString(R.string.file_searching), status.path), String.format(getString(R.string.file_searching_found), status.count));
                        }
                        break;

                        case OverFound: {
                            // The number 1000 is only passed into the limit message's format
                            // string.
                            showProgressNotification(SearchCommand.FILE_SEARCH, String.format(getString(R.string.file_searching), status.path), String.format(getString(R.string.msg_search_result_is_limited_to_maxcount), 1000));
                        }
                        break;

                        // For a file search, the completion notification is always posted first.
                        // If status.finished is also set, it is removed immediately afterwards.
                        case End: {
                            if (status.overflow) {
                                showNotification(SearchCommand.FILE_SEARCH, String.format(getString(R.string.file_searching_completed), status.path), String.format(getString(R.string.msg_search_result_is_limited_to_maxcount), 1000), true);
                            } else {
                                showNotification(SearchCommand.FILE_SEARCH, String.format(getString(R.string.file_searching_completed), status.path), String.format(getString(R.string.file_searching_found), status.count), true);
                            }
                            if (status.finished) {
                                dismissNotification(true);
                            }
                        }
                        break;
                    }
                }
            }
            break;
            case TextSearch: {
                if (param != null && param instanceof TextSearcher.TextSearchProgress) {
                    TextSearcher.TextSearchProgress status = (TextSearcher.TextSearchProgress) param;
                    switch (status.status) {
                        case Start: {
                            showProgressNotification(SearchCommand.TEXT_SEARCH, String.format(getString(R.string.text_searching), status.path), "");
                        }
                        break;

                        case Update: {
                            showProgressNotification(SearchCommand.TEXT_SEARCH, String.format(getString(R.string.text_searching), status.path), String.format(getString(R.string.file_searching_found), status.count));
                        }
                        break;

                        case OverFound: {
                            showProgressNotification(SearchCommand.TEXT_SEARCH, String.format(getString(R.string.text_searching), status.path), String.format(getString(R.string.msg_search_result_is_limited_to_maxcount), 1000));
                        }
                        break;

                        // Unlike the file branch, a finished text search only dismisses, and the
                        // completion notification is shown only when finished is false.
                        case End: {
                            if (status.finished) {
                                dismissNotification(true);
                            } else {
                                if (status.overflow) {
                                    showNotification(SearchCommand.TEXT_SEARCH, String.format(getString(R.string.file_searching_completed), status.path), String.format(getString(R.string.msg_search_result_is_limited_to_maxcount), 1000), true);
                                } else {
                                    showNotification(SearchCommand.TEXT_SEARCH, String.format(getString(R.string.file_searching_completed), status.path), String.format(getString(R.string.file_searching_found), status.count), true);
                                }
                            }
                        }
                        break;
                    }
                }
            }
            break;
        }
    }

    /**
     * A null work, which happens when the keyword was empty, leaves the cleared results empty.
     */
    private void collectFileResults(SearchWork work, Vector<ImageItem> results) {
        if (work != null) {
            FileSearcher searcher = new FileSearcher(this, work);
            searcher.search(results);
        }
    }

    private void collectTextResults(SearchWork work, Vector<FileLineEntry> results) {
        if (work != null) {
            TextSearcher searcher = new TextSearcher(this, work);
            searcher.search(results);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    // notifications
    private void showProgressNotification(final SearchCommand searchCommand, String title, String content) {
        showNotification(searchCommand, title, content, false);
    }

    @SuppressLint("NewApi")
    private void showNotification(final SearchCommand searchCommand, String title, String content, boolean isDone) {
        // The manager and, on API 26 and above, the channel are created on the first notification
        // only. The channel id must match the id given to the builder below.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create the NotificationChannel, but only on API 26+ because
                // the NotificationChannel class is new and not in the support library
                String channelId = "tools_channel_id";
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel channel = new NotificationChannel(channelId, "Tools Channel", importance);
                notificationManager.createNotificationChannel(channel);
            }
        }

        Intent intent = null;
        switch (searchCommand) {
            case FILE_SEARCH:
                intent = new Intent(this, MediaFileListActivity.class);
                intent.putExtra("go_search_page", true);
                intent.putExtra("exec_from_srv", true);
                break;
            case TEXT_SEARCH:
                intent = new Intent(this, TextSearchOnLocalFileActivity2.class);
                intent.putExtra("exec_from_srv", true);
                break;
            // Cancel commands have no target screen, so no notification is posted for them.
            default:
                return;
        }

        int icon = R.drawable.ic_database_search_white_48;
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent instead of
        // keeping the older ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        final long when = System.currentTimeMillis();

        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(this, "tools_channel_id")
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(icon)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setWhen(when);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notiBuilder.setColor(0x8000);
        }

        Notification notification = notiBuilder.build();

        NotificationHelper.setNotificationEventInfo(notification, getApplicationContext(), title, content, pendingIntent);

        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // The fixed id 7 is shared with dismissNotification, cancelNotification and
        // startForeground, so each update replaces the same notification.
        notificationManager.notify(7, notification);

        // After the first call, this has no effect until stopForegroundNotification resets the
        // flag.
        startForegroundNotification(notification);
    }

    /**
     * The manager is fetched here if no notification has been shown yet; true also leaves the
     * foreground and may remove the notification.
     */
    private void dismissNotification(boolean stopForeground) {
        NotificationManager manager = notificationManager;
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        manager.cancel(7);
        if (stopForeground) {
            stopForegroundNotification(true);
        }
    }

    /**
     * Static, so callers without a service instance can remove notification 7.
     */
    public static void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(7);
    }

    /**
     * Returns null once the current search has finished or been cancelled, while getCurrentSearch
     * returns it in any state.
     */
    public static SearchWork getActiveSearch() {
        return (currentSearch != null && !currentSearch.finished && !currentSearch.cancelled) ? currentSearch : null;
    }

    public static boolean isSearching() {
        return (currentSearch != null && !currentSearch.finished && !currentSearch.cancelled);
    }

    public static SearchWork getCurrentSearch() {
        return currentSearch;
    }


    /**
     * Stopping goes through the event bus rather than an intent, so it reaches only a created,
     * registered service, which handles it in onMessageEvent.
     */
    public static void stopSearch(Context context) {
        EventBusHelper.postEvent(new EventBusHelper.BusEvent(EventBusHelper.EventType.StopFullSearchService));
    }

    // Moves the service to the foreground once, only on devices DeviceUtil selects.
    private void startForegroundNotification(Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (DeviceUtil.isSamsungDevice()) {
                if (!isForeground.get()) {
                    // The flag is set before the call, so a nested notification cannot start the
                    // foreground twice.
                    isForeground.set(true);
                    startForeground(7, notification);
                }
            }
        }
    }

    /**
     * Does nothing on devices that DeviceUtil does not select. Elsewhere it also resets
     * isForeground, so the next notification can enter the foreground again.
     */
    private void stopForegroundNotification(boolean mayRemoveNotification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (DeviceUtil.isSamsungDevice()) {
                stopForeground(mayRemoveNotification);
                isForeground.set(false);
            }
        }
    }


    public static enum SearchCommand {
        FILE_SEARCH("file_search"), TEXT_SEARCH("text_search"), CANCEL("cancel"), CANCEL_ALL("cancel_all");

        private String value;

        SearchCommand(String val) {
            this.value = val;
        }

        public String getValue() {
            return this.value;
        }

        /**
         * Matches the action string exactly and is case-sensitive. A null, empty or unknown value
         * returns null.
         */
        public static SearchCommand fromValue(String value) {
            if (StringUtils.isNotEmpty(value)) {
                for (SearchCommand search : values()) {
                    if (search.value.equals(value)) {
                        return search;
                    }
                }
            }

            return null;
        }
    }


    /**
     * Extra names that the senders of start intents must use. The string values, not the constant
     * names, are the keys; SEARCH_TEXT_PART, for example, is read as "select_text_part".
     */
    public enum ExtraKey {
        SEARCH_WORD("search_word"),
        TARGET_FOLDER("target_folder"),
        IGNORE_CASE("ignore_case"),
        INCLUDE_SUBFOLDER("include_subfolder"),
        INCLUDE_FILE("include_file"),
        INCLUDE_FOLDER("include_folder"),
        ALL_STORAGE_SEARCH("all_storage_search"),
        SEARCH_TEXT_PART("select_text_part"),
        MIN_FILE_SIZE("min_file_size"),
        MAX_FILE_SIZE("max_file_size"),
        FILE_EXTS("file_exts"),
        ALL_FILE_EXT("all_file_ext"),
        USE_REGULAR_EXP("regular_exp"),
        CHARSET_TEXTOPEN("charset_texopen"),
        CANCEL_COMMAND("cancel_command");

        private String value;

        ExtraKey(String val) {
            this.value = val;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * One Serializable type covers both kinds of search so it can ride in the intent as
     * "work_info". Fields belonging to the other kind keep their defaults.
     */
    public static class SearchWork implements Serializable {
        public SearchCommand type;
        public String keyword;
        public String targetFolder;
        public boolean ignoreCase;
        public boolean allStorage;
        public boolean includeSubfolder;

        // file search options
        public boolean includeFile;
        public boolean includeFolder;
        public MatchMode textPart;
        public long minSize;
        public long maxSize;

        // text search options
        public boolean allFileExt;
        public ArrayList<String> fileExts = new ArrayList<>();
        public boolean useRegex = false;
        public String charset = "";

        /**
         * Set by the service when a search is replaced or cancelled, and by onHandleIntent when it
         * ends. isSearching and getActiveSearch treat either flag as not active.
         */
        public boolean cancelled;
        public boolean finished;

        public static SearchWork createFileSearch(SearchCommand type, String keyword, String targetFolder, boolean includeSubfolder, boolean allStorage, boolean ignoreCase, boolean includeFile, boolean includeFolder, MatchMode textPart, long minSize, long maxSize) {
            SearchWork search = new SearchWork();
            search.type = type;
            search.keyword = keyword;
            search.targetFolder = targetFolder;
            search.includeSubfolder = includeSubfolder;
            search.allStorage = allStorage;
            search.ignoreCase = ignoreCase;

            search.includeFile = includeFile;
            search.includeFolder = includeFolder;
            search.textPart = textPart;
            search.minSize = minSize;
            search.maxSize = maxSize;
            return search;
        }

        public static SearchWork createTextSearch(SearchCommand type, String keyword, String targetFolder, boolean includeSubfolder, boolean allStorage, boolean useRegex, boolean ignoreCase, boolean allFileExt, ArrayList<String> fileExts, String charset) {
            SearchWork search = new SearchWork();
            search.type = type;
            search.keyword = keyword;
            search.targetFolder = targetFolder;
            search.includeSubfolder = includeSubfolder;
            search.allStorage = allStorage;

            search.useRegex = useRegex;
            search.ignoreCase = ignoreCase;
            search.allFileExt = allFileExt;
            // The given list replaces the empty default, so it can be null when the intent carried
            // no extensions.
            search.fileExts = fileExts;
            search.charset = charset;
            return search;
        }
    }
}
