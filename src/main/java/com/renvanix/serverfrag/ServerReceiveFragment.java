/*
 * Shows the list of received transfers and lets the user open a finished one. addFile appends a
 * TransferFile unless one with the same timestamp is already held, and both it and refresh ask the
 * inner adapter to redraw from the shared files vector. The adapter enables a row's open button
 * only when that row's file exists, is finished and has progress of at least 100. Tapping it
 * offers the entry's paths in a dialog, and the chosen path goes to openFile, which picks a viewer
 * from the type code FileUtils2 returns. onCreateView must run before addFile or refresh, since
 * both use the adapter it creates.
 */
package com.renvanix.serverfrag;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanix.ServerActivity3;

import java.io.File;
import java.util.Vector;

import org.dalvero.zippertools.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUtils2;

public class ServerReceiveFragment extends Fragment {

    /**
     * Set in onAttach and used as the Context for the adapter, the open dialog and every
     * FileIntentHelper call.
     */
    private ServerActivity3 activity;
    private FileListAdapter adapter;
    /**
     * Backing list for the adapter. Rows appear in insertion order, and nothing here ever removes
     * an entry.
     */
    private Vector<TransferFile> files = new Vector<>();
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a ServerActivity3, otherwise this cast throws ClassCastException.
        this.activity = (ServerActivity3)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wifi_server_receive_list, null);
        listView = (ListView)v.findViewById(R.id.messageList);

        adapter = new FileListAdapter(this.activity);
        listView.setAdapter(adapter);

        return v;
    }

    /**
     * Entries are identified by timestamp alone, so a second TransferFile with timestamp 1000 is
     * dropped even if its path differs. The scan is linear over every held entry, and the adapter
     * is notified only when something was added.
     */
    public void addFile(TransferFile tf) {
        boolean found = false;
        for (TransferFile f : files) {
            if (f.timestamp == tf.timestamp) {
                // match - 추가하지 않도록한다
                found = true;
                break;
            }
        }
        if (found == false) {
            this.files.add(tf);
            adapter.notifyDataSetChanged();
        }

    }

    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    class FileListAdapter extends BaseAdapter implements View.OnClickListener {
        private LayoutInflater inflater;

        public FileListAdapter(Context c) {
            this.inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions return null instead of throwing, and both getView and onClick
            // test for that null.
            if (position < 0 || position >= files.size()) {
                return null;
            }
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int pos, View v, ViewGroup parent) {
            TransferFile item = (TransferFile)getItem(pos);
            if (item != null) {
                ViewHolder holder;
                // Recycled rows carry their ViewHolder in the view tag, so findViewById runs only
                // when a row is first inflated.
                if (v == null) {
                    holder = new ViewHolder();
                    v = inflater.inflate(R.layout.wifi_server_receive_list_item, null);
                    holder.nameView = (TextView)v.findViewById(R.id.savePathTv);
                    holder.openButton = (ImageButton)v.findViewById(R.id.openBtn);
                    v.setTag(holder);
                } else {
                    holder = (ViewHolder)v.getTag();
                }
                holder.nameView.setText(item.file.getName());
                // Only a row whose file is on disk, finished and at progress 100 or more gets its
                // position as the button tag. onClick treats a null tag as position -1 and does
                // nothing, which also disables a recycled button that still has this adapter as
                // its listener.
                if (item.file.exists()) {
                    if (item.finished && item.progress>=100) {
                        holder.openButton.setTag(pos);
                        holder.openButton.setOnClickListener(this);
                    } else {
                        holder.openButton.setTag(null);
                    }
                } else {
                    holder.openButton.setTag(null);
                }
            }
            return v;
        }

        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            int pos = -1;
            if (tag != null && tag instanceof Integer) {
                pos = (Integer)tag;
            }
            if (pos >= 0) {
                TransferFile tf = (TransferFile)getItem(pos);
                if (tf != null) {
                    if (v.getId() == R.id.openBtn) {
                        // Copies the set into an array so the dialog can list the paths and the
                        // handler can map the chosen index back. The order follows the HashSet's
                        // iteration, not the order in which paths were added.
                        final String[] paths = new String[tf.paths.size()];
                        int i=0;
                        for (String sp : tf.paths) {
                            paths[i] = sp;
                            i++;
                        }
                        String message = getString(R.string.file_open);
                        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(activity);
                        builder.setTitle(message);
                        builder.setItems(paths, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                dialog.dismiss();
                                String sel = paths[item];
                                File file = new File(sel);
                                // The file is checked again when it is picked, because it can
                                // change after the dialog opens. A missing file is skipped without
                                // any message.
                                if (file.exists()) {
                                    openFile(file);
                                }
                            }
                        });
                        builder.show();
                    }
                }
            }
        }

    }

    class ViewHolder {
        TextView nameView;
        ImageButton openButton;
    }

    /**
     * Branch order matters because exact codes are tested before the high-nibble groups that
     * contain them, so 96 and 97 reach the text viewer before the office branch can take them. The
     * mask keeps the high four bits: 0x63 & 0xf0 = 96 selects the office branch, and 0x13 & 0xf0 =
     * 16 selects the image branch. Codes matching no branch fall back to the extension text that
     * getFileTypeCode left in extra.
     */
    private void openFile(File selFile) {
        StringBuilder extra = new StringBuilder();
        int fileType = FileUtils2.getFileTypeCode(selFile, extra);
        if (fileType == 32) {
            //플래쉬파일 보기
            FileIntentHelper.openFlash(activity, selFile, true);
        } else if ((fileType & 0xf0) == 16) {
            //선택된 이미지 파일 보기
            FileIntentHelper.openImageViewer(activity, selFile, true);
        } else if ((fileType & 0xf0) == 48) {
            FileIntentHelper.openAudio(activity, selFile, true);
        } else if ((fileType & 0xf0) == 64) {
            FileIntentHelper.openVideo(activity, selFile, true);
        } else if ((fileType & 0xf0) == 80) {
            FileIntentHelper.openInZipper(activity, selFile, false);
        } else if (fileType == 96 || fileType == 97) {
            FileIntentHelper.openTextDirect(activity, selFile, true);
        } else if ((fileType & 0xf0) == 96) {
            FileIntentHelper.openOfficeDocument(activity, selFile, fileType, true);
        } else if (fileType == 33) {
            //pdf
            FileIntentHelper.openPdf(activity, selFile, true);
        } else if (fileType == 35) {
            //apk
            FileIntentHelper.openApk(activity, selFile, false);
        } else if (fileType == 36) {
            FileIntentHelper.openWithChooser(activity, selFile, false);
        } else {
            // extension check
            String extension = extra.toString();
            if (FileIntentHelper.isCodeFile(extension)) {
                FileIntentHelper.openTextDirect(activity, selFile, true);
            } else {
                FileIntentHelper.openWithAnyApp(activity, selFile, false);
            }
        }
    }
}
