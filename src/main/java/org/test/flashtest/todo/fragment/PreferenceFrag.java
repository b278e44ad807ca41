package org.test.flashtest.todo.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.dalvero.zippertools.R;
import org.test.flashtest.todo.activities.PreferencesActivity2;
import org.test.flashtest.todo.activities.ToDoActivity;
import org.test.flashtest.todo.db.NoteStore;
import org.test.flashtest.util.ErrorLogger;

/**
 * The first tab of the to-do settings: the look of the widgets (PreferencesActivity2), and the
 * to-do lists of the placed widgets, each opened in ToDoActivity.
 */
public class PreferenceFrag extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ListView listView;
    private TextView emptyView;
    /**
     * Filled by loadLists in step with the adapter's titles, so a row's position is its index
     * here.
     */
    private final ArrayList<Integer> widgetIds = new ArrayList<Integer>();

    /**
     * The position is kept in the arguments under "position", so it survives the fragment being
     * recreated.
     */
    public static PreferenceFrag createInstance(int position) {
        PreferenceFrag fragment = new PreferenceFrag();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.todo_preference_frag, container, false);
        view.findViewById(R.id.appearanceBtn).setOnClickListener(this);
        listView = (ListView) view.findViewById(R.id.todoListLv);
        emptyView = (TextView) view.findViewById(R.id.todoListEmptyTv);
        // With no widgets the adapter is empty and the list shows emptyView in its place.
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadLists();
    }

    private void loadLists() {
        ArrayList<String> titles = new ArrayList<String>();
        // Cleared before reading, so a reload does not append the same ids a second time.
        widgetIds.clear();
        try {
            NoteStore store = new NoteStore(getActivity().getApplicationContext());
            for (int widgetId : store.getWidgetIds()) {
                String title = store.getTitle(widgetId);
                widgetIds.add(widgetId);
                // An empty title becomes the "untitled" string formatted with the widget id.
                titles.add(title.length() > 0 ? title : getString(R.string.todo_untitled_list, widgetId));
            }
            store.close();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        // Set after the try, so after an exception the list still shows the entries read before
        // it.
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles));
    }

    @Override
    public void onClick(View v) {
        startActivity(new Intent(getActivity(), PreferencesActivity2.class));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), ToDoActivity.class);
        // The extra uses the platform's widget id key.
        intent.putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, widgetIds.get(position));
        startActivity(intent);
    }
}
