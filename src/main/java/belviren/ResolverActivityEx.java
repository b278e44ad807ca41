package belviren;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.dalvero.zippertools.R;
import org.test.flashtest.util.ErrorLogger;

/**
 * Lists the activities that can handle an intent, in a grid with a search field, and starts the
 * one the user taps (the chosen activity answers the original caller). Started directly it offers
 * the handlers of its own intent; ChooserActivityEx hands it the wrapped intent instead.
 */
public class ResolverActivityEx extends AppCompatActivity {

    PackageManager packageManager;
    /** True when several entries share a label and each shows its app or package below it. */
    boolean showExtended;
    /** Whether the handlers are queried with their matching filter (the default: not needed). */
    boolean needResolvedFilter = false;
    RecyclerView recyclerView;
    private ResolverAdapter adapter;

    /** One entry of the list: the handler, its label, the text that tells it apart, its intent. */
    public static final class ResolveTarget {
        public final ResolveInfo resolveInfo;
        public final CharSequence displayLabel;
        public final CharSequence extendedInfo;
        public final Intent resolvedIntent;
        public Drawable icon;

        public ResolveTarget(ResolveInfo resolveInfo, CharSequence displayLabel, CharSequence extendedInfo,
                             Intent resolvedIntent) {
            this.resolveInfo = resolveInfo;
            this.displayLabel = displayLabel != null ? displayLabel : "";
            this.extendedInfo = extendedInfo;
            this.resolvedIntent = resolvedIntent;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = new Intent(getIntent());
        intent.setComponent(null);
        intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        onCreate(savedInstanceState, intent, getTitle(), null);
    }

    protected void onCreate(Bundle savedInstanceState, Intent target, CharSequence title, Intent[] initialIntents) {
        super.onCreate(savedInstanceState);
        packageManager = getPackageManager();
        setContentView(R.layout.resolve_activity_resolver);

        TextView titleView = (TextView) findViewById(R.id.titleTv);
        titleView.setText(TextUtils.isEmpty(title) ? getString(R.string.chooseActivity) : title);

        recyclerView = (RecyclerView) findViewById(R.id.resolverList);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        adapter = new ResolverAdapter(this, target, initialIntents, null, callerUid());
        adapter.setClickListener(new ResolverAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                startSelected(position);
            }
        });
        recyclerView.setAdapter(adapter);

        TextView emptyView = (TextView) findViewById(R.id.emptyTv);
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);

        EditText searchEdit = (EditText) findViewById(R.id.searchEdit);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                adapter.setFilter(s.toString().toLowerCase());
            }
        });
    }

    /** This process's uid: the chooser is started from within the app. */
    private int callerUid() {
        return android.os.Process.myUid();
    }

    private void startSelected(int position) {
        Intent intent = adapter.intentForPosition(position);
        if (intent == null) {
            return;
        }
        try {
            startActivity(intent);
            finish();
        } catch (ActivityNotFoundException e) {
            ErrorLogger.logException(e);
            Toast.makeText(this, R.string.msg_no_found_launcher, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Whether an app with uid may start a component of owningUid that asks for permission: its own
     * components always, another app's only when exported and, if it names a permission, granted.
     */
    int checkComponentPermission(String permission, int uid, int owningUid, boolean exported) {
        if (uid == owningUid) {
            return PackageManager.PERMISSION_GRANTED;
        }
        if (!exported) {
            return PackageManager.PERMISSION_DENIED;
        }
        if (permission == null) {
            return PackageManager.PERMISSION_GRANTED;
        }
        return checkPermission(permission, -1, uid);
    }

    Drawable loadIconForResolveInfo(ResolveInfo resolveInfo) {
        try {
            return resolveInfo.loadIcon(packageManager);
        } catch (Exception e) {
            ErrorLogger.logException(e);
            return packageManager.getDefaultActivityIcon();
        }
    }
}
