/*
 * Builds and shows the list of activities that can handle an intent, with search that scrolls to
 * and highlights matching labels. The constructor copies the intent and calls loadResolveList.
 * That method takes the supplied list or queries the package manager, drops entries, keeps the
 * leading matches and sorts them. It then places initial intents and an optional web-viewer row
 * first and groups entries that share a label into the shared `targets` list. Binding, clicks,
 * intentForPosition and SearchTask all read `targets`. `activity.showExtended`, set during
 * grouping, decides in bind whether subtitles appear.
 */
package belviren;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import belviren.ResolverActivityEx.ResolveTarget;

import org.dalvero.zippertools.R;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.CommonTask3;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.viewer.LocalWebViewActivity;

public class ResolverAdapter extends RecyclerView.Adapter<ResolverAdapter.ItemViewHolder> {
	/**
	 * Stays -1 until a row is clicked or long-clicked; then it holds that row's adapter position.
	 */
	int selectedPos = -1;
	ResolverActivityEx activity;
	private final LayoutInflater inflater;

	/**
	 * Stored without a component, so the package-manager query matches every activity that can
	 * handle the intent rather than one explicit target.
	 */
	private final Intent baseIntent;
	private final Intent[] initialIntents;
	private final List<ResolveInfo> rawList;
	/**
	 * Uid whose permissions are checked against each queried activity's permission.
	 */
	final int callingUid;

	/**
	 * Either rawList itself or the queried list; it is trimmed and sorted in place.
	 */
	private List<ResolveInfo> resolveList;
	/**
	 * Rows in display order; replaced by each loadResolveList call.
	 */
	List<ResolveTarget> targets;

	private ItemClickListener clickListener;
	private ItemLongClickListener longClickListener;

	/** 검색어 */
	String filter;
	/**
	 * The search in progress; setFilter stops it before starting the next one.
	 */
	private SearchTask searchTask;

	public ResolverAdapter(ResolverActivityEx activity, Intent baseIntent, Intent[] initialIntents, List<ResolveInfo> rList, int callingUid) {
		this.activity = activity;
		this.baseIntent = new Intent(baseIntent);
		this.baseIntent.setComponent(null);
		this.initialIntents = initialIntents;
		this.rawList = rList;
		this.callingUid = callingUid;
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		loadResolveList();
	}

	/**
	 * Rebuilds the rows and redraws them, and closes the activity when no choice is left.
	 */
	public void refresh() {
		getItemCount();
		loadResolveList();
		notifyDataSetChanged();
		if (this.targets == null || this.targets.size() == 0) {
			activity.finish();
		}
	}

	/**
	 * A target that came with its own intent (an initial intent or the web viewer) is copied from
	 * that intent, otherwise from baseIntent. The explicit component then pins the launch to the
	 * chosen activity, and FLAG_ACTIVITY_FORWARD_RESULT passes any result back to this activity's
	 * caller.
	 */
	public Intent intentForPosition(int position) {
		if (targets == null)
			return null;

		ResolveTarget target = targets.get(position);

		Intent intent = new Intent(target.resolvedIntent != null ? target.resolvedIntent : baseIntent);
		intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		ActivityInfo ai = target.resolveInfo.activityInfo;
		intent.setComponent(new ComponentName(ai.applicationInfo.packageName, ai.name));
		return intent;
	}

	/**
	 * Adds the entries at i..j inclusive, which share label t and start with ri. For example, i=2
	 * and j=4 gives num=3 rows, each needing extra text to tell them apart.
	 */
	private void addResolveGroup(List<ResolveInfo> rLists, int i, int j, ResolveInfo ri, CharSequence t) {
		final int num = j - i + 1;

		if (num == 1) {
			// No resolve group needed.
			targets.add(new ResolveTarget(ri, t, null, null));
			return;
		}

		// Set once any group has several members; loadResolveList resets it to false before
		// grouping.
		activity.showExtended = true;

		final PackageManager pm = activity.packageManager;
		CharSequence scrubbedLabel = ri.activityInfo.applicationInfo.loadLabel(pm);

		// Fall back to package names when an application label is missing or shared.
		boolean hasLabelDiff = (scrubbedLabel == null);

		if (!hasLabelDiff) {
			Set<CharSequence> labelsSeen = new HashSet<CharSequence>();
			labelsSeen.add(scrubbedLabel);
			// A null or repeated application label means app names cannot distinguish the members,
			// so package names become the extended info for the whole group.
			for (int k = i + 1; k <= j; k++) {
				ResolveInfo add = rLists.get(k);
				CharSequence thisLabel = add.activityInfo.applicationInfo.loadLabel(pm);
				if (thisLabel == null || labelsSeen.contains(thisLabel)) {
					hasLabelDiff = true;
					break;
				}
				labelsSeen.add(thisLabel);
			}
			labelsSeen.clear();
		}

		// Add resolve groups for every ResolveInfo contained in the group.
		for (int k = i; k <= j; k++) {
			// Every member keeps the shared label t as its title; only the extended info differs.
			ResolveInfo add = rLists.get(k);
			if (hasLabelDiff) {
				targets.add(new ResolveTarget(add, t, add.activityInfo.packageName, null));
			} else {
				targets.add(new ResolveTarget(add, t, add.activityInfo.applicationInfo.loadLabel(pm), null));
			}
		}
	}

	private void loadResolveList() {
		if (rawList != null) {
			this.resolveList = rawList;
		} else {
			int resolveFlags = 0;
			if (activity.needResolvedFilter)
				resolveFlags = resolveFlags | PackageManager.GET_RESOLVED_FILTER;
			// MATCH_DEFAULT_ONLY keeps activities that accept the default category.
			this.resolveList = activity.packageManager.queryIntentActivities(baseIntent, PackageManager.MATCH_DEFAULT_ONLY | resolveFlags);
			// Filter out any activities that the launched uid does not have permission for.
			if (this.resolveList != null) {
				// Walks backward so that removing index i does not shift entries that are still
				// unvisited.
				for (int i = this.resolveList.size() - 1; i >= 0; i--) {
					ActivityInfo ai = this.resolveList.get(i).activityInfo;
					int granted =
					        activity.checkComponentPermission(ai.permission, callingUid, ai.applicationInfo.uid, ai.exported);
					if (granted != PackageManager.PERMISSION_GRANTED) {
						// Access not allowed!
						this.resolveList.remove(i);
						continue;
					}

					// Leave out this application's own activities.
					if (activity.getPackageName().equals(ai.packageName)) {
						this.resolveList.remove(i);
					}
				}
			}
		}

		this.targets = new ArrayList<ResolveTarget>();
		if (this.resolveList != null) {
			int N;
			if ((N = this.resolveList.size()) > 0) {
				// Only display the first matches that are either of equal priority or have asked to be default options.
				ResolveInfo r0 = this.resolveList.get(0);
				for (int i = 1; i < N; i++) {
					ResolveInfo ri = this.resolveList.get(i);
					if (r0.priority != ri.priority || r0.isDefault != ri.isDefault) {
						while (i < N) {
							this.resolveList.remove(i);
							N--;
						}
					}
				}
				if (N > 1) {
					ResolveInfo.DisplayNameComparator rComparator =
					        new ResolveInfo.DisplayNameComparator(activity.packageManager);
					Collections.sort(this.resolveList, rComparator);
				}
				// First put the initial items at the top.
				this.targets = new ArrayList<ResolveTarget>();
				if (this.initialIntents != null) {
					for (Intent ii : this.initialIntents) {
						if (ii == null)
							continue;
						// An initial intent that resolves to no activity is logged and skipped.
						ActivityInfo ai = ii.resolveActivityInfo(activity.getPackageManager(), 0);
						if (ai == null) {
							ErrorLogger.error("ResolverActivity", "No activity found for " + ii);
							continue;
						}
						ResolveInfo ri = new ResolveInfo();
						ri.activityInfo = ai;
						// A LabeledIntent supplies its own source package, label and icon, which
						// replace the activity's.
						if (ii instanceof LabeledIntent) {
							LabeledIntent li = (LabeledIntent) ii;
							ri.resolvePackageName = li.getSourcePackage();
							ri.labelRes = li.getLabelResource();
							ri.nonLocalizedLabel = li.getNonLocalizedLabel();
							ri.icon = li.getIconResource();
						}
						this.targets.add(new ResolveTarget(ri, ri.loadLabel(activity.getPackageManager()), null, ii));
					}
				}
				// Offer the built-in web viewer for HTML content.
				String name = "";
				if (baseIntent != null && baseIntent.getData() != null && baseIntent.getData().getLastPathSegment() != null)
					name = baseIntent.getData().getLastPathSegment().toLowerCase();
				// Offers the built-in viewer when the name ends in .html or .htm, or when the type
				// is text/html.
				if (name.endsWith(".html") || name.endsWith(".htm") || (baseIntent != null && "text/html".equals(baseIntent.getType()))) {
					ResolveInfo ri = new ResolveInfo();
					ComponentName comName = new ComponentName(activity, LocalWebViewActivity.class);
					try {
						Intent intent = new Intent(activity, LocalWebViewActivity.class);
						intent.setAction("android.intent.action.VIEW");
						intent.setDataAndType(baseIntent.getData(), baseIntent.getType());
						ActivityInfo ai = activity.getPackageManager().getActivityInfo(comName, 0);
						ri.activityInfo = ai;
						ri.resolvePackageName = ai.packageName;
						ri.labelRes = ai.labelRes;
						ri.nonLocalizedLabel = ai.nonLocalizedLabel;
						ri.icon = ai.getIconResource();

						targets.add(new ResolveTarget(ri, ri.loadLabel(activity.getPackageManager()), null, intent));
					} catch (Exception e) {
						ErrorLogger.logException(e);
					}
				}
				// Walks the sorted entries. r0 is the first entry of the current group and start
				// is its index; when a label differs from the group's label, the group [start,
				// i-1] is flushed. Labels A, A, B flush [0,1] at i=2, and the final call adds
				// [2,2].
				r0 = this.resolveList.get(0);
				int i = 1;
				CharSequence r0Label =
				        r0.loadLabel(activity.packageManager);
				activity.showExtended = false;
				int start = 0;
				while (i < N) {
					CharSequence compareLabel;
					// An empty activity label makes the package name the comparison key, and the
					// application label becomes the display label.
					if (TextUtils.isEmpty(r0Label)) {
						compareLabel = r0.activityInfo.packageName;
						r0Label = r0.activityInfo.applicationInfo.loadLabel(activity.packageManager);
					} else {
						compareLabel = r0Label;
					}
					ResolveInfo ri = this.resolveList.get(i);
					CharSequence riLabel = ri.loadLabel(activity.packageManager);

					// A null label falls back to the package name so the comparison below has a
					// value.
					if (riLabel == null)
						riLabel = ri.activityInfo.packageName;

					if (riLabel.equals(compareLabel) == false) {
						addResolveGroup(this.resolveList, start, i - 1, r0, r0Label);
						compareLabel = riLabel;
						start = i;
						r0 = ri;
					}
					i++;
					r0Label = compareLabel;
				}
				// Process last resolve group.
				addResolveGroup(this.resolveList, start, N - 1, r0, r0Label);
			}
		}
	}

	/**
	 * Returns null only when no rows were ever built.
	 */
	public ResolveInfo getResolveInfo(int position) {
		return (targets == null ? null : targets.get(position).resolveInfo);
	}

	/** Sets the search text and scrolls to the first matching item. */
	public void setFilter(String filter) {
		this.filter = filter;
		notifyDataSetChanged();
		if (searchTask != null) {
			searchTask.stopTask();
		}
		if (StringUtils.isNotEmpty(filter)) {
			searchTask = new SearchTask();
			searchTask.startTask(new String[]{filter});
		}
	}

	/**
	 * doInBackground hands the filter to findMatchPosition, and onPostExecute passes the index
	 * found to scrollToMatch.
	 */
	class SearchTask extends CommonTask3 {
		@Override
		protected Object doInBackground(Object[] params) {
			return findMatchPosition((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			scrollToMatch((Integer) result);
		}

		/**
		 * Finds the first row whose lowercased title contains the lowercased query, so "map"
		 * matches "Maps". Returns null when nothing matches, when the task is stopped, or on an
		 * exception.
		 */
		protected Integer findMatchPosition(String... args) {
			Integer ret = null;
			try {
				if (args != null && args.length > 0) {
					String s = args[0];
					if (StringUtils.isNotEmpty(s)) {
						s = s.toLowerCase();
						for (int i = 0; i < targets.size(); i++) {
							// Checking on every row lets a newer filter cut off a stale scan
							// early.
							if (isStopped()) {
								ret = null;
								break;
							}
							ResolveTarget item = targets.get(i);
							String token = item.displayLabel.toString();
							if (StringUtils.isNotEmpty(token)) {
								token = token.toLowerCase();
								if (token.contains(s)) {
									ret = i;
									break;
								}
							}
						}
					}
				}
			} catch (Exception e) {
				ErrorLogger.logException(e);
			}

			return ret;
		}

		/**
		 * Scrolls only when the task is still live, a match exists, the activity is alive and the
		 * layout is a grid. The offset 0 puts the match at the top.
		 */
		protected void scrollToMatch(Integer result) {
			super.onPostExecute(result);
			try {
				if (isStopped()) {
					return;
				}
				if (result != null) {
					if (ActivityUtils.isAlive(activity)) {
						RecyclerView.LayoutManager layoutManager = activity.recyclerView.getLayoutManager();
						if (layoutManager instanceof GridLayoutManager) {
							GridLayoutManager gm = (GridLayoutManager) layoutManager;
							gm.scrollToPositionWithOffset(result, 0);
						}
					}
				}
			} finally {
				// Runs on every path, including the early return, so the finished flag is always
				// set.
				finished.set(true);
			}
		}
	}

	/** 선택위치 */
	public int getSelectedPosition() {
		return selectedPos;
	}

	// allows to set a click listener
	public void setClickListener(ItemClickListener itemClickListener) {
		this.clickListener = itemClickListener;
	}

	public void setLongClickListener(ItemLongClickListener itemLongClickListener) {
		this.longClickListener = itemLongClickListener;
	}

	public interface ItemClickListener {
		void onItemClick(View view, int position);
	}

	public interface ItemLongClickListener {
		void onItemLongClick(View view, int position);
	}

	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Passes false for attachToRoot because RecyclerView attaches the row itself.
		View view = inflater.inflate(R.layout.resolve_activity_resolver_list_item, parent, false);
		return new ItemViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ItemViewHolder holder, int position) {
		// Ignores positions outside the current rows.
		if (position >= 0 && position < targets.size()) {
			ResolveTarget target = targets.get(position);
			holder.bind(position, target);
		}
	}

	@Override
	public int getItemCount() {
		return targets != null ? targets.size() : 0;
	}

	/**
	 * Returns null for out-of-range positions, including a negative position from
	 * getAdapterPosition.
	 */
	public ResolveTarget getTarget(int position) {
		if (position >= 0 && position < targets.size()) {
			return targets.get(position);
		} else {
			return null;
		}
	}

	// stores and recycles views as they are scrolled off screen
	class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		TextView title, subtitle;
		ImageView iconView;

		public ItemViewHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(android.R.id.text1);
			subtitle = itemView.findViewById(android.R.id.text2);
			iconView = itemView.findViewById(R.id.icon);
			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);
		}

		/**
		 * When a filter is set, the title is searched in lowercase and its last occurrence is
		 * shaded with a yellow background and grey text. With "Photo Viewer" and filter "view",
		 * the index is 6 and the span covers 6..10.
		 */
		public void bind(final int position, ResolveTarget target) {
			// Highlight the search text in the label.
			boolean found = false;
			if (StringUtils.isNotEmpty(filter)) {
				String text = target.displayLabel.toString();
				if (StringUtils.isNotEmpty(text)) {
					SpannableStringBuilder sb = new SpannableStringBuilder(text);
					if (filter.length() >= 0) {
						String s = text.toLowerCase();
						int index = s.lastIndexOf(filter);
						if (index >= 0) {
							sb.setSpan(new BackgroundColorSpan(0XFFEAE646), index, index + filter.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							sb.setSpan(new ForegroundColorSpan(0XFF606060), index, index + filter.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							title.setText(sb);
							found = true;
						}
					}
				}
			}
			// Plain title when there is no filter or no match, which also clears spans left from
			// an earlier bind of this holder.
			if (!found) {
				title.setText(target.displayLabel);
			}

			if (activity.showExtended) {// true when a label is shared by several activities
				// Even in extended mode, a row without extended text hides its subtitle.
				if (target.extendedInfo != null && StringUtils.isNotEmpty(target.extendedInfo.toString())) {
					subtitle.setVisibility(View.VISIBLE);
					subtitle.setText(target.extendedInfo);
				} else {
					subtitle.setVisibility(View.GONE);
				}
			} else {
				subtitle.setVisibility(View.GONE);
			}
			// The icon is loaded on first bind and cached on the target, so later binds reuse it.
			if (target.icon == null) {
				target.icon = activity.loadIconForResolveInfo(target.resolveInfo);
			}
			iconView.setImageDrawable(target.icon);

		}

		@Override
		public void onClick(View view) {
			// A position with no target, such as during a layout change, is ignored and leaves
			// selectedPos unchanged.
			int pos = getAdapterPosition();
			ResolveTarget target = getTarget(pos);
			if (target != null) {
				selectedPos = pos;
				if (clickListener != null) {
					clickListener.onItemClick(view, getAdapterPosition());
				}
			}
		}

		@Override
		public boolean onLongClick(View view) {
			// Returns true only when a long-click listener received the event; otherwise the event
			// is left unconsumed.
			boolean ret = false;
			int pos = getAdapterPosition();
			ResolveTarget target = getTarget(pos);
			if (target != null) {
				selectedPos = pos;
				if (longClickListener != null) {
					longClickListener.onItemLongClick(view, getAdapterPosition());
					ret = true;
				} else {
					ret = false;
				}
			} else {
				ret = false;
			}
			return ret;
		}
	}
}
