/*
 * Shows one month of photos from the device media store as a list in which each day gets a date
 * separator row followed by rows of up to four thumbnails. onCreate reads the Year and Month
 * extras, works out that month's millisecond range and starts a LoadTask. The task reads saved
 * bucket filters, builds a GridAdapter and fills it from a MediaStore query, then attaches it to
 * the list and closes the spinner. Tapping a thumbnail opens a detail screen for that media id,
 * and when scrolling stops a handler message refreshes the rows.
 */
package org.dalvero.zipperplus.photocalendar;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.aware.TaggedImageViewAware;

import org.dalvero.zippertools.R;
import org.dalvero.zipperplus.photocalendar.b.DelimitedTokenizer;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;

/**
 * The activity itself listens for dialog cancel, thumbnail clicks and list scroll events, so each
 * thumbnail layout carries a Tag that tells onClick which image was tapped.
 */
public class ShowMonthGridActivity extends AppCompatActivity implements
        OnCancelListener, OnClickListener, OnScrollListener {
    private ListView listView;
    /**
     * LoadTask creates this in loadChecked and only hands it to listView in onLoaded, so it can be
     * null or not yet attached while loading runs.
     */
    public GridAdapter adapter;
    private LoadTask loadTask;
    private ProgressDialog progressDialog;
    private Handler handler;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayOptions;

    /**
     * timeFormat fills each Photo's dateText, while dayFormat, with its weekday, is the grouping
     * key: photos whose dates format to the same day text share one section.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd a h:mm");
    private SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd E");
    private int year;
    private int month;
    /**
     * rangeStart is inclusive and rangeEnd exclusive, both in epoch milliseconds, matching the
     * DATE_TAKEN comparison in loadImages.
     */
    private long rangeStart;
    private long rangeEnd;
    private HashSet<String> checkedFilters;
    private boolean scrolling = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This window feature request must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_album_gridpage);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        // Both Year and Month extras are required; if either is missing the screen closes at once.
        if (!extras.containsKey("Year")) {
            finish();
            return;
        }

        String year = extras.getString("Year");
        if (!extras.containsKey("Month")) {
            finish();
            return;
        }

        String month = extras.getString("Month");

        // A non-numeric extra throws NumberFormatException here, which is logged before the screen
        // closes.
        try {
            int Year = Integer.parseInt(year);
            int Month = Integer.parseInt(month);
            this.year = Year;
            this.month = Month;

            // The extras hold a 1-based month and Date takes a 0-based one, so Month - 1 is the
            // first day and Month is the first day of the next month, in local time. For Month 12
            // the end index is 12, which Date rolls over to January of the following year.
            Date start = new Date(Year - 1900, Month - 1, 1);
            Date end = new Date(Year - 1900, Month, 1);
            this.rangeStart = start.getTime();
            this.rangeEnd = end.getTime();
        } catch (Exception e) {
            ErrorLogger.log(e);
            finish();
            return;
        }

        checkedFilters = new HashSet<String>();

        listView = (ListView) findViewById(R.id.album_list);
        listView.setOnScrollListener(this);

        getSupportActionBar().setTitle(this.year + "." + this.month);

        // Thumbnails are cached in memory and on disk, and EXIF orientation is applied when
        // decoding.
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .build();

        // The spinner shown at the end of this method is later closed by LoadTask.onLoaded.
        loadTask = new LoadTask();
        loadTask.startTask(new Void[]{null});
        createHandler();
        showProgress(getString(R.string.msg_wait_a_moment));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cleanup runs only when the activity is really finishing: the dialog goes first, then the
        // load is cancelled. A plain pause leaves the load running.
        if (isFinishing()) {
            // 다이얼로그를 먼저 닫는다.
            dismissProgress();
            // task를 종료한다.
            if (loadTask != null) {
                loadTask.cancelLoad();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow in the action bar closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The null check keeps repeated calls from stacking dialogs. The dialog is not cancelable, so
     * onCancel stays empty.
     */
    private void showProgress(String message) {
        if (progressDialog == null) {
            progressDialog = ProgressDialogs.createProgressDialog(ShowMonthGridActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setOnCancelListener(this);
            progressDialog.show();
        }
    }

    /**
     * Clearing the field makes repeated calls harmless and lets showProgress create a new dialog
     * later.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void createHandler() {
        // Created in onCreate, so messages are handled on the main thread. Message 0 means redraw
        // the rows from the current adapter data.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        // 화면이 살아 있고, 아답터가 생성된 상태여야 한다.
                        if (isFinishing() == false && adapter != null) {
                            // 기존 adapter에서 변화가 일어난 것이므로 listview에 적용되기만 하면 된다.
                            adapter.notifyDataSetChanged();
                        }
                        break;
                }
            }
        };
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    public void onClick(View v) {
        // Only the thumbnail layouts register this listener. The ids in their Tag become strings
        // because openDetail passes string extras.
        if (v instanceof ViewGroup) {
            Tag tag = (Tag) v.getTag();
            if (tag != null) {
                openDetail(String.valueOf(tag.year), String.valueOf(tag.month), String.valueOf(tag.imageId));
            }
        }
    }

    /**
     * One image from the query. The thumbnail argument is not stored, and loadImages always passes
     * an empty label.
     */
    private class Photo {

        public int mediaId;
        public String label;
        public String path;
        public long dateTaken;
        public String dateText;

        public Photo(int mediaId, String label, String path, long dateTaken, Bitmap thumbnail) {
            this.mediaId = mediaId;
            this.label = label;
            this.path = path;
            this.dateTaken = dateTaken;
            try {
                dateText = timeFormat.format(new Date(dateTaken));
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * One list row. A separator section holds only a title, and an image section holds the photos
     * drawn across that row.
     */
    private class Section {

        public String title;
        public ArrayList<Photo> photos;

        public Section(String title) {
            this.title = title;
            photos = new ArrayList<Photo>();
        }
    }

    private class Tag {
        public Tag(int id, int year, int month) {
            imageId = id;
            this.year = year;
            this.month = month;
        }

        public int imageId;
        public int year;
        public int month;
    }

    /**
     * items is the flat row list that the ListView indexes. separatorPositions holds the row
     * indexes that must be drawn as date separators.
     */
    private class GridAdapter extends BaseAdapter {

        private HashMap<String, Section> sectionsByDate;
        private ArrayList<Section> items;
        /**
         * Raw set of Integer row positions. getItemViewType looks them up with an autoboxed int.
         */
        private HashSet separatorPositions;
        private LayoutInflater inflater;
        private TextView separatorView;
        /**
         * Read by the loadImages loop between rows, so cancelLoad can stop reading the cursor
         * early.
         */
        public boolean cancelled = false;

        public GridAdapter() {
            super();
            sectionsByDate = new HashMap<String, Section>();
            items = new ArrayList<Section>();
            separatorPositions = new HashSet();
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            if (position >= 0 && position < getCount()) {
                return items.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int id) {
            // The row position doubles as the row id.
            return id;
        }

        @Override
        public int getItemViewType(int position) {
            // Separators are type 1 and image rows are type 0. With two declared types, the
            // ListView only passes back a convertView of the same layout.
            return (separatorPositions.contains(position)) ? 1 : 0; //set based on whether this position is contained in separatorPositions hashset
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewGroup vg = null;
            int rowType = getItemViewType(position);
            if (convertView == null) {

                switch (rowType) {
                    case 0:
                        vg = (ViewGroup) inflater.inflate(R.layout.show_album_grid_item, parent, false);
                        break;
                    case 1:
                        vg = (ViewGroup) inflater.inflate(R.layout.show_album_grid_seprator, parent, false);
                        break;
                }
            } else {
                vg = (ViewGroup) convertView;
            }

            Section section = (Section) getItem(position);
            if (section == null) {
                return vg;
            }

            switch (rowType) {
                case 0: {
                    LinearLayout layout1 = (LinearLayout) vg.findViewById(R.id.imgLayout1);
                    LinearLayout layout2 = (LinearLayout) vg.findViewById(R.id.imgLayout2);
                    LinearLayout layout3 = (LinearLayout) vg.findViewById(R.id.imgLayout3);
                    LinearLayout layout4 = (LinearLayout) vg.findViewById(R.id.imgLayout4);
                    ImageView img1 = (ImageView) vg.findViewById(R.id.img1);
                    ImageView img2 = (ImageView) vg.findViewById(R.id.img2);
                    ImageView img3 = (ImageView) vg.findViewById(R.id.img3);
                    ImageView img4 = (ImageView) vg.findViewById(R.id.img4);
                    LinearLayout layout = null;
                    ImageView img = null;
                    // Fills the slots left to right. loadImages starts a new row once a section
                    // has four photos, so at most slots 0 to 3 are reached.
                    for (int i = 0; i < section.photos.size(); i++) {
                        layout = null;
                        img = null;
                        Photo photo = section.photos.get(i);
                        switch (i) {
                            case 0:
                                layout = layout1;
                                img = img1;
                                break;
                            case 1:
                                layout = layout2;
                                img = img2;
                                break;
                            case 2:
                                layout = layout3;
                                img = img3;
                                break;
                            case 3:
                                layout = layout4;
                                img = img4;
                                break;
                        }
                        if (StringUtils.isNotEmpty(photo.path)) {
                            // The id joins the slot and row position as decimal text, so slot 2 in
                            // row 15 gives "215", which is 215. The same number goes on the view
                            // tag and into TaggedImageViewAware.
                            int imageId = Integer.parseInt("" + i + position);
                            img.setTag(R.id.thumbImageUniversalLoader, Integer.valueOf(imageId));
                            // The file path is turned into a file: URI string, the form handed to
                            // the image loader.
                            String fileName = Uri.fromFile(new File(photo.path)).toString();
                            imageLoader.displayImage(fileName, new TaggedImageViewAware(img, imageId), displayOptions, null);
                        } else {
							img.setImageBitmap(null);
						}
						// Every filled slot is shown and made clickable, with its media id and
						// this screen's year and month, for onClick.
						layout.setVisibility(View.VISIBLE);
						layout.setOnClickListener(ShowMonthGridActivity.this);
						layout.setTag(new Tag(photo.mediaId, year, month));
						layout.setFocusable(true);
						layout.setClickable(true);
					}
					// Unused slots become INVISIBLE rather than GONE, so they keep their width and
					// a short row lines up with full rows. Clearing the bitmap stops a recycled
					// row from showing an older image.
					for (int i = section.photos.size(); i < 4; i++) {
						switch (i) {
							case 0:
								img1.setImageBitmap(null);
								layout1.setVisibility(View.INVISIBLE);
								break;
							case 1:
								img2.setImageBitmap(null);
								layout2.setVisibility(View.INVISIBLE);
								break;
							case 2:
								img3.setImageBitmap(null);
								layout3.setVisibility(View.INVISIBLE);
								break;
							case 3:
								img4.setImageBitmap(null);
								layout4.setVisibility(View.INVISIBLE);
								break;
						}
					}
					break;
				}
				case 1:
					separatorView = (TextView) vg.findViewById(R.id.separatorBar);
					// An empty title comes from a DATE_TAKEN that failed to parse and is shown as
					// the unknown-date label.
					if (TextUtils.isEmpty(section.title)) {
						separatorView.setText(getString(R.string.ph_album_unknown_date));
					} else {
						separatorView.setText(section.title);
					}
					break;
			}
			return vg;
		}

		public void loadImages() {
			ContentResolver cr = getContentResolver();
			Cursor mCursor;
			String[] thumbColumns = new String[]{
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
					MediaStore.Images.Media._ID,
					MediaStore.Images.Media.DATA,
					MediaStore.Images.Media.DATE_TAKEN
			};
			// Limits results to rangeStart <= DATE_TAKEN < rangeEnd, with both bounds passed as
			// quoted, escaped strings.
			String selection1 = MediaStore.Images.Media.DATE_TAKEN + " >= " + DatabaseUtils.sqlEscapeString(String.valueOf(rangeStart)) + " AND " +
					MediaStore.Images.Media.DATE_TAKEN + " < " + DatabaseUtils.sqlEscapeString(String.valueOf(rangeEnd));
			StringBuilder selection = new StringBuilder(selection1);
			// A bucket clause is added only for 1 to 19 saved filters. With none, or 20 or more,
			// every bucket is shown. Buckets A and B give " AND ( name = 'A' OR name = 'B' )".
			if (checkedFilters.size() > 0 && checkedFilters.size() < 20) {
				StringBuilder query = new StringBuilder();
				for (Iterator<String> iterator = checkedFilters.iterator(); iterator.hasNext(); ) {
					query.append(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
					query.append(" = ");
					query.append(DatabaseUtils.sqlEscapeString(iterator.next()));
					if (iterator.hasNext()) {
						query.append(" OR ");
					}
				}
				if (query.length() > 0) {
					selection.append(" AND ( ");
					selection.append(query);
					selection.append(" )");
				}
			}
			// If the filtered query throws, it is retried with only the date range. A failure in
			// the retry is not caught here.
			try {
				mCursor = MediaStore.Images.Media.query(cr,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						thumbColumns, selection.toString(),
						MediaStore.Images.Media.DATE_TAKEN + " DESC");
			} catch (Exception e2) {
				ErrorLogger.log(e2);
				// 필터 없이 날짜 조건만으로 다시 조회한다.
				mCursor = MediaStore.Images.Media.query(cr,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						thumbColumns, selection1, MediaStore.Images.Media.DATE_TAKEN
								+ " DESC");
			}

			// A null cursor leaves the adapter with no rows.
			if (mCursor != null) {
				int bucketIndex = mCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
				int mediaIdIndex = mCursor.getColumnIndex(MediaStore.Images.Media._ID);
				int thumbIdIndex = mCursor.getColumnIndex(MediaStore.Images.Media.DATA);
				int dateColumnindex = mCursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
				try {
					Section section = null;

					String tmpDateText = "";
					// Rows come newest first. The loop also stops as soon as cancelLoad sets
					// cancelled.
					while (mCursor.moveToNext() && !cancelled) {
						String bucket = mCursor.getString(bucketIndex);
						String thumbPath = mCursor.getString(thumbIdIndex);
						int mediaId = mCursor.getInt(mediaIdIndex);
						String dateText = mCursor.getString(dateColumnindex);
						// Rows with no bucket name, no path, or a path that is not a non-empty
						// file are skipped.
						if (bucket == null || bucket.length() == 0) {
							continue;
						}
						if (StringUtils.isNotEmpty(thumbPath)) {
							File tmp = new File(thumbPath);
							if (tmp.isFile() == false || tmp.length() == 0) {
								continue;
							}
						} else {
							continue;
						}

						// If DATE_TAKEN does not parse, time stays 0 and the day text stays empty,
						// so such photos group under an empty title.
						long time = 0;
						String newDateText = "";
						try {
							time = Long.parseLong(dateText);
							newDateText = dayFormat.format(new Date(time));
						} catch (Exception e) {
							ErrorLogger.log(e);
						}

						// On a new day, the current row count is recorded as the separator index
						// and two sections are added: the separator, then an image row. For five
						// photos on one day and one on the next, the separator is at 0, rows 1 and
						// 2 hold four and one photos, the next separator is at 3 and row 4 holds
						// the last photo.
						if (section == null || !tmpDateText.equals(newDateText)) {
							// 날짜가 바뀌면 구분자 행과 새 이미지 행을 추가한다.
							separatorPositions.add(items.size());
							section = new Section(newDateText);
							items.add(section);
							section = new Section(newDateText);
							items.add(section);

							tmpDateText = newDateText;
						} else {
							// On the same day, a full row of four starts a new image row with no
							// separator.
							if (section.photos.size() >= 4) {
								section = new Section(newDateText);
								items.add(section);
							}
						}

						Photo p = new Photo(mediaId, "", thumbPath, time, null);
						section.photos.add(p);
					}
				} catch (Exception e) {
					ErrorLogger.log(e);
				} catch (OutOfMemoryError e) {
					ErrorLogger.log(e);
				}

				try {
					mCursor.close();
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
		}
	}

	/**
	 * Runs the loading through CommonTask. doInBackground feeds loadChecked, and onPostExecute
	 * routes to onLoaded.
	 */
	class LoadTask extends CommonTask {
		@Override
		protected Object doInBackground(Object[] params) {
			return loadChecked((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onLoaded((Void) result);
		}

		protected Void loadChecked(Void... params) {
			// The filters are reloaded on every run from the ShowAlbumActivity preferences, as one
			// string split on the "!@#$" delimiter. Empty tokens are dropped.
			checkedFilters.clear();
			String filters = getSharedPreferences("ShowAlbumActivity", Context.MODE_PRIVATE)
					.getString("checked_filter_pref_key", "");
			if (TextUtils.isEmpty(filters) == false) {
				DelimitedTokenizer tokenizer = new DelimitedTokenizer(filters, "!@#$");
				while (tokenizer.hasMoreTokens()) {
					String token = tokenizer.advanceToken();
					if (TextUtils.isEmpty(token) == false) {
						checkedFilters.add(token);
					}
				}
			}
			// The adapter is assigned before its rows are filled, so cancelLoad can reach it while
			// loadImages is still running.
			adapter = new GridAdapter();
			adapter.loadImages();

			return null;
		}

		/**
		 * The spinner closes in every case, but the list only gets the adapter if the task was not
		 * cancelled.
		 */
		protected void onLoaded(Void result) {
			super.onPostExecute(result);
			dismissProgress();
			if (!isCancelled()) {
				listView.setAdapter(adapter);
			}
		}

		/**
		 * Setting the flag stops the cursor loop between rows. If no adapter exists yet, only the
		 * task itself is cancelled.
		 */
		public void cancelLoad() {
			if (adapter != null) {
				adapter.cancelled = true;
			}
			cancel(true);
		}
	}

	private void openDetail(String year, String month, String id) {
		Intent intent = null;
		// API 11 and above gets ShowMonthDetailFastActivity, and older versions get
		// ShowMonthDetailActivity. The Year and Month keys match the ones this screen reads, plus
		// the media ID.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			intent = new Intent(ShowMonthGridActivity.this, ShowMonthDetailFastActivity.class);
		} else {
			intent = new Intent(ShowMonthGridActivity.this, ShowMonthDetailActivity.class);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		Bundle bundle = new Bundle();
		bundle.putString("Year", year);
		bundle.putString("Month", month);
		bundle.putString("ID", id);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// When the list comes to rest, pending redraws are dropped and two are queued, one at once
		// and one 200 ms later. While scrolling, only the flag changes.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			scrolling = false;
			handler.removeMessages(0);
			handler.sendEmptyMessage(0);
			handler.sendEmptyMessageDelayed(0, 200L);
		} else {
			scrolling = true;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// After a configuration change, the app's locale override is applied again.
		FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
	}
}
