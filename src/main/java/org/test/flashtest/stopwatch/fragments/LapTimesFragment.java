/*
 * Lists the laps kept in the shared DialogHelper, newest first. Each row shows the lap number,
 * that lap's own duration and the watch time at its end. The fragment registers with the stopwatch
 * activity so that refresh runs whenever the laps change.
 */
package org.test.flashtest.stopwatch.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import org.dalvero.zippertools.R;
import org.test.flashtest.stopwatch.TimeFormatter;
import org.test.flashtest.stopwatch.UltimateStopwatchActivity;

/**
 * The lap time page: each lap's own time and the total at its end, the last lap first.
 */
public class LapTimesFragment extends ListFragment {
  private ArrayAdapter<String> adapter;

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
    setListAdapter(adapter);
    setEmptyText(getString(R.string.stwa_no_laps));
    if (getActivity() instanceof UltimateStopwatchActivity) {
      ((UltimateStopwatchActivity) getActivity()).registerLapTimesFragment(this);
    }
    refresh();
  }

  public void refresh() {
    // refresh can be called before onActivityCreated has built the adapter. It then does nothing,
    // and the refresh at the end of onActivityCreated fills the list.
    if (adapter == null) {
      return;
    }
    List<Double> times = DialogHelper.getInstance().getLapTimes();
    adapter.clear();
    for (int i = times.size() - 1; i >= 0; i--) {
      // The stored times are cumulative, so a lap's duration is its difference from the previous
      // lap. For example, times 1500 and 4000 give lap 2 as 2500 ms and lap 1 as 1500 ms.
      double lap = times.get(i) - (i > 0 ? times.get(i - 1) : 0);
      adapter.add(getString(R.string.stwa_lap_line, i + 1, TimeFormatter.formatTime(getActivity(), lap, true),
          TimeFormatter.formatTime(getActivity(), times.get(i), true)));
    }
    adapter.notifyDataSetChanged();
  }
}
