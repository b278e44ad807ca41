/*
 * Shows a paged list of board articles fetched as JSON by HTTP POST, with pull-to-refresh,
 * load-more on scroll, and a write button gated by a terms preference. Every load goes through
 * startLoad, which cancels the previous ArticleLoadTask before starting a new one. The task
 * fetches in the background, then on completion fills the shared ArticleAdapter and advances
 * currentPage. Page 1 fetches notices before general articles and replaces the list, while later
 * pages append to it. The scroll listener, onRefresh and onLoadFinished share currentPage and
 * listCount to decide which page comes next and when another load may start.
 */
package org.test.flashtest.minecraft.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.test.flashtest.minecraft.MineCraftGameTalkServiceTermsActivity;
import org.test.flashtest.minecraft.MineCraftGameTalkWriteActivity;
import org.test.flashtest.minecraft.MineCraftUtilMainActivity;
import org.test.flashtest.minecraft.archive.HttpPoster;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

public class GameTalkFragment extends MenuFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    /**
     * Every page request posts the page and btype form fields to this endpoint.
     */
    private final String boardUrl = "http://board-server.example/board/board_list_json.php";
    /**
     * These are btype values sent to the server: general fetches send 0, and the page-1 notice
     * fetch sends typeNoticeOnly.
     */
    private final int typeGeneral = 0;
    private final int typeNotice = 1;
    private final int typeNoticeOnly = 1;
    private final int typeAll = 2;
    /**
     * Holds the last page number that returned at least one article. It is 0 before anything has
     * loaded, so the next load asks for page 1.
     */
    private int currentPage = 0;
    private boolean userScrolled = false;
    /**
     * Holds the total row count the scroll listener last recorded. Another load-more may start
     * only after the list grows past it, and onRefresh resets it to 0.
     */
    private int listCount = 0;

    /**
     * One row of the board. The notice flag marks articles from the notice fetch, which show the
     * icon.
     */
    class Article {
        int index;
        boolean notice;
        String title;
        String content;
        String date;
        String writer;

        public Article(int index, boolean notice, String title, String content, String date, String writer) {
            this.index = index;
            this.notice = notice;
            this.title = title;
            this.content = content;
            this.date = date;
            this.writer = writer;
        }
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip the findViewById lookups.
     */
    class ViewHolder {
        TextView titleView;
        TextView messageView;
        TextView writerView;
        ImageView iconView;
    }

    class ArticleAdapter extends BaseAdapter {
        /**
         * Dirty flag set on every change; getCount clears it and notifies once more so the list
         * rereads the data.
         */
        private AtomicBoolean dataChanged = new AtomicBoolean(false);
        private ArrayList<Article> articles = new ArrayList<Article>();

        @Override
        public Object getItem(int position) {
            // An out-of-range position gives null, and getView then leaves that row unfilled.
            if (position >= 0 && position < articles.size()) {
                return articles.get(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            int size = 0;
            if (dataChanged.get()) {
                dataChanged.set(false);
                notifyDataSetChanged();
            }
            size = articles.size();

            return size;
        }

        public void addArticles(ArrayList<Article> list) {
            articles.addAll(list);
            setDirty(true);
            notifyDataSetChanged();
        }

        public void clearArticles() {
            articles.clear();
            setDirty(true);
            notifyDataSetChanged();
        }

        public void setDirty(boolean set) {
            dataChanged.set(set);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            ViewHolder holder = null;

            // A null convertView inflates a new row and stores a new holder on it; a recycled row
            // reuses the holder from its tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.mine_craft_util_game_talk_frag_listrow, parent, false);

                holder = new ViewHolder();
                holder.titleView = (TextView) view.findViewById(R.id.titleTv);
                holder.messageView = (TextView) view.findViewById(R.id.messageTv);
                holder.writerView = (TextView) view.findViewById(R.id.writerTv);
                holder.iconView = (ImageView) view.findViewById(R.id.writerIconIv);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            Article archive = (Article) getItem(position);
            if (archive != null) {
                holder.titleView.setText(archive.title);
                holder.messageView.setText(archive.content);

                // Builds the subtitle from writer and date and adds the separator only when both
                // are non-empty, giving the writer alone, the date alone, or "writer | date".
                StringBuilder sb = new StringBuilder();
                if (StringUtils.isNotEmpty(archive.writer)) {
                    sb.append(archive.writer);
                }

                if (StringUtils.isNotEmpty(archive.date)) {
                    if (sb.length() > 0) {
                        sb.append(" | ");
                    }
                    sb.append(archive.date);
                }

                holder.writerView.setText(sb.toString());

                // Visibility is set in both cases because a recycled row may still carry the
                // previous article's icon state.
                if (archive.notice) {
                    holder.iconView.setVisibility(View.VISIBLE);
                } else {
                    holder.iconView.setVisibility(View.GONE);
                }
            }

            return view;
        }
    }

    /**
     * Loads one page off the main thread into its own articles list, which onLoadFinished hands to
     * the adapter. showProgress chooses the full overlay in addition to the title-bar spinner.
     */
    class ArticleLoadTask extends CommonTask {

        private String errorMessage;
        /**
         * Set by cancelLoad and read through isStopped at each step, so a replaced task stops
         * short of touching the list.
         */
        private boolean cancelRequested = false;
        private ArrayList<Article> articles = new ArrayList<Article>();
        private int page;
        private boolean showProgress;

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast needs the runtime array to be a Void[], which startLoad passes.
            return doLoad((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLoadFinished((Void) result);
        }

        public ArticleLoadTask(int page, boolean showProgress) {
            this.page = page;
            this.showProgress = showProgress;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A detached fragment has no activity, so the UI steps are skipped.
            if (isUnavailable()) {
                return;
            }

            getActivity().setProgressBarIndeterminateVisibility(true);

            if (showProgress) {
                progressText.setText(R.string.msg_wait_a_moment);
                progressLayout.setVisibility(View.VISIBLE);
            }
        }

        /**
         * 공지(1페이지일 때)와 일반 게시물을 읽는다.
         */
        protected Void doLoad(Void... param) {
            // Returns before any network work when the task is already stopped or the fragment is
            // gone.
            if (isStopped() || isUnavailable()) {
                return null;
            }

            // Notices are fetched first so they sit above the general articles. Any exception from
            // the post or the JSON parsing is logged and kept as errorMessage, and onLoadFinished
            // then adds nothing, not even notices already fetched.
            try {
                if (page == 1) {
                    fetchNotices();
                }

                if (!isStopped()) {
                    fetchGeneral();
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
                errorMessage = e.toString();
            }

            return null;
        }

        /**
         * Posts the page number with the general type and appends each returned item as a
         * non-notice Article. An empty or null response, or a stopped task, adds nothing. Missing
         * fields become 0 or an empty string through optInt and optString, while an item that is
         * not an object throws JSONException.
         */
        private void fetchGeneral() throws JSONException {
            HashMap<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("page", String.valueOf(page));
            paramMap.put("btype", String.valueOf(typeGeneral));

            HttpPoster poster = new HttpPoster();
            String result = poster.post(boardUrl, paramMap);
            if (!isStopped() && StringUtils.isNotEmpty(result)) {
                JSONObject json = new JSONObject(result);
                int nowPage = json.optInt("now_page");
                int totalCount = json.optInt("total_list");
                int viewCount = json.optInt("view_list");

                JSONArray jsonArray = json.optJSONArray("items");
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject data = jsonArray.getJSONObject(i);
                        int num = data.optInt("IDX");
                        String title = data.optString("MTITLE");
                        String content = data.optString("MCONT");
                        String writer = data.optString("MINSERTUSER");
                        String insertdate = data.optString("MINSERTDATE");

                        Article archive = new Article(num, false, title, content, insertdate, writer);
                        articles.add(archive);
                    }
                }
            }
        }

        /**
         * Sends the same request and parses it the same way as fetchGeneral, but uses
         * typeNoticeOnly and marks every item as a notice.
         */
        private void fetchNotices() throws JSONException {
            HashMap<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("page", String.valueOf(page));
            paramMap.put("btype", String.valueOf(typeNoticeOnly));

            HttpPoster poster = new HttpPoster();
            String result = poster.post(boardUrl, paramMap);
            if (!isStopped() && StringUtils.isNotEmpty(result)) {
                JSONObject json = new JSONObject(result);
                int nowPage = json.optInt("now_page");
                int totalCount = json.optInt("total_list");
                int viewCount = json.optInt("view_list");

                JSONArray jsonArray = json.optJSONArray("items");
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject data = jsonArray.getJSONObject(i);
                        int num = data.optInt("IDX");
                        String title = data.optString("MTITLE");
                        String content = data.optString("MCONT");
                        String writer = data.optString("MINSERTUSER");
                        String insertdate = data.optString("MINSERTDATE");

                        Article archive = new Article(num, true, title, content, insertdate, writer);
                        articles.add(archive);
                    }
                }
            }
        }

        /**
         * 로드가 완료되었을 때
         */
        protected void onLoadFinished(Void result) {
            super.onPostExecute(result);

            if (isUnavailable()) {
                return;
            }

            // The spinners are hidden before the isStopped check, so a cancelled load still clears
            // them but returns before it touches the adapter.
            if (showProgress) {
                progressLayout.setVisibility(View.GONE);
            }
            getActivity().setProgressBarIndeterminateVisibility(false);
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }

            if (isStopped()) {
                return;
            }

            if (!TextUtils.isEmpty(errorMessage)) {
                ToastUtil.showToastWithDuration(getActivity(), errorMessage, Toast.LENGTH_SHORT);
            } else {
                // 1페이지로 조회했을때만 초기화
                if (page == 1) {
                    adapter.clearArticles();
                }
                // Appending after the optional clear makes a page-1 load, such as after a refresh,
                // replace the list, while later pages extend it.
                adapter.addArticles(articles);

                // currentPage advances only when the page had items, so after an empty page the
                // next request uses the same page number.
                if (articles.size() > 0) {
                    currentPage = page;
                }
                // The adapter's list took its own references, so clearing the task's list leaves
                // the displayed rows intact.
                articles.clear();
            }
        }

        public void cancelLoad() {
            // Runs once per task. It hides the task's spinners and sets the flag so isStopped
            // turns true at once, then calls cancel(false).
            if (!cancelRequested) {
                getActivity().setProgressBarIndeterminateVisibility(false);
                if (showProgress) {
                    progressLayout.setVisibility(View.GONE);
                }
                cancelRequested = true;
                cancel(false);
            }
        }

        /**
         * 연산 취소를 요청하였는지 반환.
         */
        private boolean isStopped() {
            return cancelRequested || isCancelled();
        }
    }

    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private ArticleAdapter adapter;
    private TextView emptyView;

    // progress지시자
    private ViewGroup progressLayout;
    private TextView progressText;
    private ImageView cancelButton;

    // 글쓰기버튼
    private ViewGroup writeButton;

    /**
     * Holds the most recent load. startLoad replaces it, and cancelLoad is called on it when the
     * view is destroyed or the cancel button is pressed.
     */
    private ArticleLoadTask loadTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets onCreateOptionsMenu run so the inherited menu field gets set.
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.mine_craft_util_game_talk_frag, container, false);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshView);
        listView = (ListView) rootView.findViewById(R.id.talkListView);
        emptyView = (TextView) rootView.findViewById(R.id.emptyTv);
        // The list shows emptyView while the adapter has no rows.
        listView.setEmptyView(emptyView);
        progressLayout = (ViewGroup) rootView.findViewById(R.id.progressStatusLayout);
        progressText = (TextView) rootView.findViewById(R.id.progressStatusTv);
        cancelButton = (ImageView) rootView.findViewById(R.id.progressStatusCancelIv);
        writeButton = (ViewGroup) rootView.findViewById(R.id.writeBtn);

        cancelButton.setOnClickListener(this);
        writeButton.setOnClickListener(this);

        adapter = new ArticleAdapter();
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Sets how many rows may remain below the visible window before the next page is
            // requested.
            private final int threshold = 10;
            // True means the listener is waiting for the list to grow past listCount. False means
            // growth was seen and one load-more may fire.
            private boolean armed = true;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    userScrolled = true;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // 전체 아이템 수가 늘어났을 때만 다음 로드를 허용한다.
                if (armed && totalItemCount > listCount) {
                    armed = false;
                    listCount = totalItemCount;
                }

                if (!armed) {
                    // 목록의 끝에 가까워졌을 때만 다음 페이지를 읽는다.
                    if (totalItemCount - visibleItemCount > firstVisibleItem + threshold) {
                        return;
                    }
                    // For example, with 20 rows and 8 visible, page currentPage + 1 is requested
                    // once firstVisibleItem reaches 2, since 20 - 8 > 2 + 10 is then false.
                    // Re-arming then blocks further requests until the list has more than 20 rows.
                    startLoad(currentPage + 1, false);
                    armed = true;
                }
            }
        });
        refreshLayout.setOnRefreshListener(this);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MineCraftUtilMainActivity) getActivity()).setTalkFragment(this);
        loadIfIdle();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the pending load so its completion skips the views being torn down.
        if (loadTask != null) {
            loadTask.cancelLoad();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_for_actionbar_minecraftmap, menu);
        // Stored in the inherited field that selectSubmenuDelayed uses.
        this.menu = menu;
    }

    /**
     * 로드가 현재 실행중이지 않다면 로드를 시작한다.
     */
    public void loadIfIdle() {
        // Starts the next page with the full progress overlay only while no task has been created.
        if (loadTask == null) {
            startLoad(currentPage + 1, true);
        }
    }

    private void startLoad(int page, boolean showProgress) {
        // Cancelling first means only the newest task's result reaches the adapter, because an
        // older task finds isStopped true.
        if (loadTask != null) {
            loadTask.cancelLoad();
        }
        loadTask = new ArticleLoadTask(page, showProgress);
        loadTask.startTask(new Void[] { null });
    }

    /**
     * 당겨서 새로고침 동작
     */
    @Override
    public void onRefresh() {
        // onLoadFinished switches the indicator off again. It is also set here because
        // onActivityResult calls this method without a swipe.
        refreshLayout.setRefreshing(true);
        // Resetting both counters makes the load ask for page 1, which clears the list when it
        // finishes, and lets the scroll listener count rows from zero again.
        currentPage = 0;
        listCount = 0;
        startLoad(currentPage + 1, false);
    }

    @Override
    public void onClick(View v) {
        if (cancelButton == v) {
            if (loadTask != null) {
                loadTask.cancelLoad();
            }
        } else if (writeButton == v) {
            // 사용자가 이용약관에 동의했는지 확인
            if (PreferenceStore.getBoolean2(getActivity(), "pref_agreed_service_term_for_gametalk")) {
                Intent intent = new Intent(getActivity(), MineCraftGameTalkWriteActivity.class);
                // Request code 1 marks the write screen, and onActivityResult refreshes the list
                // when that screen returns RESULT_OK.
                startActivityForResult(intent, 1);
            } else {
                ToastUtil.showToastResWithDuration(getActivity(), R.string.minecraft_game_talk_agree_terms_before_writing, Toast.LENGTH_SHORT);
                Intent intent = new Intent(getActivity(), MineCraftGameTalkServiceTermsActivity.class);
                // Request code 2 marks the terms screen, and onActivityResult opens the write
                // screen if the preference is set by then.
                startActivityForResult(intent, 2);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            // The isUnavailable check keeps a detached fragment from refreshing views it no longer
            // has.
            if (resultCode == Activity.RESULT_OK && !isUnavailable()) {
                // 게시물 등록이 성공한 경우 새로고침 진행
                onRefresh();
            }
        } else if (requestCode == 2) {
            // Both RESULT_OK and the saved preference are required, so any other result opens
            // nothing.
            if (resultCode == Activity.RESULT_OK && PreferenceStore.getBoolean2(getActivity(), "pref_agreed_service_term_for_gametalk")) {
                // User가 agree인 경우 글쓰기 시작
                Intent intent = new Intent(getActivity(), MineCraftGameTalkWriteActivity.class);
                startActivityForResult(intent, 1);
            }
        }
    }
}
