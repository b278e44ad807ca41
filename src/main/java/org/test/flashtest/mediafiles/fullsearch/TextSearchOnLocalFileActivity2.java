/*
 * Lists the lines found by the background text search and lets the user start, follow or stop that
 * search. A new search goes to FullSearchService as an intent whose extras carry the dialog's
 * options. The service fills FullSearchService.textResults and posts progress events on the event
 * bus, and each event copies those results into this screen's list again. The current SearchWork
 * supplies the keyword, which becomes the pattern handed to the adapter and the query passed to
 * the viewer when a row is tapped. The bus registration made in onCreate is undone in onDestroy.
 */
package org.test.flashtest.mediafiles.fullsearch;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.test.flashtest.browser.stringsearch.FileLineEntry;
import org.test.flashtest.browser.stringsearch.LargeTextFileViewer;
import org.test.flashtest.mediafiles.fullsearch.control.TextSearchListView;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.FullSearchService;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.FullSearchService.ExtraKey;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.FullSearchService.SearchCommand;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.FullSearchService.SearchWork;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.TextSearcher;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.StringUtils;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * The text search that runs in the background: TextFileSearchDialog takes the keyword, folder and
 * extensions, FullSearchService searches with TextSearcher, and the lines it finds
 * (FullSearchService.textResults) are listed here as its progress events arrive. The service's
 * notification ("exec_from_srv") brings the screen back to a running or finished search. A tapped
 * line opens its file at that line.
 */
public class TextSearchOnLocalFileActivity2 extends AppCompatActivity implements TextFileSearchDialog.TextSearchListener,
        TextSearchListView.ResultCallback {

    /**
     * Item ids for the two menu entries added in onCreateOptionsMenu and told apart in
     * onOptionsItemSelected.
     */
    private static final int MENU_NEW_SEARCH = 1, MENU_STOP = 2;

    private TextSearchListView resultView;
    private TextView statusView;
    private ProgressBar progressBar;
    private TextSearchListView.TextResultAdapter adapter;
    /**
     * The adapter is built on this list, so onSearch and showResults change its contents in place
     * and never replace the object.
     */
    private final ArrayList<FileLineEntry> results = new ArrayList<FileLineEntry>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_search_on_localfile_activity2);
        setTitle(R.string.string_search);

        statusView = (TextView) findViewById(R.id.statusTv);
        progressBar = (ProgressBar) findViewById(R.id.searchPb);
        resultView = (TextSearchListView) findViewById(R.id.resultLv);
        adapter = new TextSearchListView.TextResultAdapter(this, R.layout.string_search_list_row, R.id.contentTv, results);
        resultView.setAdapter(adapter);
        resultView.setCallback(this);
        // Registered here so that onMessageEvent gets progress events for as long as the screen
        // lives.
        EventBusHelper.register(this);

        // From the notification, or while a search runs, its results are shown; otherwise the
        // options dialog starts a new one.
        if (getIntent().getBooleanExtra("exec_from_srv", false) || FullSearchService.getCurrentSearch() != null
                && FullSearchService.getCurrentSearch().type == SearchCommand.TEXT_SEARCH && !FullSearchService.getCurrentSearch().cancelled) {
            // The screen now shows the search, so its notification is removed. From the
            // notification getCurrentSearch may still be null, and showResults then lists the
            // results without keyword or count.
            FullSearchService.cancelNotification(this);
            showResults(FullSearchService.getCurrentSearch());
        } else {
            // The dialog reports back through the listener, to onSearch or onCancel2.
            TextFileSearchDialog.show(this).setListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        EventBusHelper.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onSearch(String keyword, String folderPath, boolean searchAllStorage, boolean subFolder, boolean includeArchives, boolean allExt,
                         ArrayList<String> extensions, String charset) {
        // The action selects the text search, and each option travels under the value of an
        // ExtraKey constant.
        Intent service = new Intent(this, FullSearchService.class);
        service.setAction(SearchCommand.TEXT_SEARCH.getValue());
        service.putExtra(ExtraKey.SEARCH_WORD.getValue(), keyword);
        service.putExtra(ExtraKey.TARGET_FOLDER.getValue(), folderPath);
        service.putExtra(ExtraKey.ALL_STORAGE_SEARCH.getValue(), searchAllStorage);
        service.putExtra(ExtraKey.INCLUDE_SUBFOLDER.getValue(), subFolder);
        service.putExtra(ExtraKey.ALL_FILE_EXT.getValue(), allExt);
        service.putStringArrayListExtra(ExtraKey.FILE_EXTS.getValue(), extensions);
        service.putExtra(ExtraKey.CHARSET_TEXTOPEN.getValue(), charset);
        startService(service);

        // The previous search's rows are dropped at once; the status line shows "searching" until
        // the first progress event rewrites it through showResults.
        results.clear();
        adapter.notifyDataSetChanged();
        statusView.setText("\"" + keyword + "\" " + getString(R.string.searching));
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCancel2() {
        // Cancelling the dialog closes the screen only when there is nothing to show; rows from an
        // earlier search keep it open.
        if (results.isEmpty()) {
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusHelper.BusEvent event) {
        // Only text search progress events count. The rows are read again from the service's
        // static list, not from the event's data.
        if (event != null && event.type == EventBusHelper.EventType.TextSearch && event.data instanceof TextSearcher.TextSearchProgress) {
            showResults(FullSearchService.getCurrentSearch());
        }
    }

    /** Lists the service's results so far, with the keyword, count and whether it still runs. */
    private void showResults(SearchWork work) {
        results.clear();
        results.addAll(FullSearchService.textResults);
        if (work != null && StringUtils.isNotEmpty(work.keyword)) {
            // Without regex the keyword is quoted, so "a.b" matches only that text and not "axb".
            // UNICODE_CASE makes ignoring case work beyond ASCII letters too.
            String key = work.useRegex ? work.keyword : Pattern.quote(work.keyword);
            try {
                Pattern pattern = work.ignoreCase ? Pattern.compile(key, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE) : Pattern.compile(key);
                adapter.setSearchOptions(pattern, 20, 200, 14);
            } catch (Exception e) {
                // A keyword that is not a valid regex only gets logged; the adapter keeps its
                // earlier options and the count is still shown.
                ErrorLogger.log(e);
            }
            // %,d groups digits by locale, so 12345 results show as "12,345" where commas are
            // used.
            statusView.setText(String.format("\"%s\" - %,d", work.keyword, results.size()));
        }
        adapter.notifyDataSetChanged();
        // Follows the service's own state, so the bar disappears once the search has ended.
        progressBar.setVisibility(FullSearchService.isSearching() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResultClick(int position) {
        FileLineEntry entry = adapter.getItem(position);
        SearchWork work = FullSearchService.getCurrentSearch();
        // getItem may give null for a position outside the list, and such a tap is ignored.
        if (entry != null) {
            Intent intent = new Intent(this, LargeTextFileViewer.class);
            intent.putExtra("path", entry.file.getAbsolutePath());
            // With no current search the viewer gets an empty query.
            intent.putExtra("query", work != null ? work.keyword : "");
            intent.putExtra("line", entry.lineNumber);
            startActivity(intent);
        }
    }

    @Override
    public boolean onResultLongClick(int position) {
        // Returning false leaves a long press unhandled.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_NEW_SEARCH, 0, R.string.search);
        menu.add(0, MENU_STOP, 0, R.string.stop);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_NEW_SEARCH) {
            TextFileSearchDialog.show(this).setListener(this);
            return true;
        } else if (item.getItemId() == MENU_STOP) {
            FullSearchService.stopSearch(this);
            // Hidden at once, since no further progress event may come to update it.
            progressBar.setVisibility(View.GONE);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
