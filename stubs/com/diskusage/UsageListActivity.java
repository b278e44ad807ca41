// Part of the stand-in for DiskUsage (com.diskusage), the disk-usage viewer that the app shipped
// inside and that can't be had: instead of its graphical map, a list of entries with their sizes,
// largest first, measured off the UI thread. Extras: "title", "root", "key".
package com.diskusage;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

abstract class UsageListActivity extends Activity {
    static class Entry {
        final String name;
        final long size;

        Entry(String name, long size) {
            this.name = name;
            this.size = size;
        }
    }

    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }
        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        setContentView(listView);

        final String root = getIntent().getStringExtra("root");
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Entry> entries = measure(root);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        show(entries);
                    }
                });
            }
        }).start();
    }

    /** The entries under root with their sizes in bytes. */
    abstract List<Entry> measure(String root);

    void show(List<Entry> entries) {
        if (isFinishing()) {
            return;
        }
        Collections.sort(entries, new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                return a.size < b.size ? 1 : (a.size == b.size ? 0 : -1);
            }
        });
        long total = 0;
        for (Entry e : entries) {
            total += e.size;
        }
        adapter.clear();
        adapter.add("Total: " + Formatter.formatFileSize(this, total));
        for (Entry e : entries) {
            int percent = total > 0 ? (int) (e.size * 100 / total) : 0;
            adapter.add(e.name + "\n" + Formatter.formatFileSize(this, e.size) + " (" + percent + "%)");
        }
        adapter.notifyDataSetChanged();
    }
}
