package belviren;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

/**
 * The app's own "open with" chooser: shows the handlers of the intent it wraps (see
 * ResolverActivityEx), titled with the given text.
 */
public class ChooserActivityEx extends ResolverActivityEx {

    /** An intent that starts the chooser for target, titled title. */
    public static Intent createChooser(Context context, Intent target, CharSequence title) {
        Intent intent = new Intent(context, ChooserActivityEx.class);
        intent.putExtra(Intent.EXTRA_INTENT, target);
        if (title != null) {
            intent.putExtra(Intent.EXTRA_TITLE, title);
        }
        // Grants on the wrapped intent's data reach the chooser too.
        int grantFlags = target.getFlags()
                & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (grantFlags != 0) {
            intent.addFlags(grantFlags);
        }
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        Parcelable targetParcelable = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (!(targetParcelable instanceof Intent)) {
            super.onCreate(savedInstanceState, new Intent(), null, null);
            finish();
            return;
        }
        Intent target = (Intent) targetParcelable;
        CharSequence title = intent.getCharSequenceExtra(Intent.EXTRA_TITLE);

        Intent[] initialIntents = null;
        Parcelable[] pa = intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        if (pa != null) {
            initialIntents = new Intent[pa.length];
            for (int i = 0; i < pa.length; i++) {
                if (pa[i] instanceof Intent) {
                    initialIntents[i] = (Intent) pa[i];
                }
            }
        }
        super.onCreate(savedInstanceState, target, title, initialIntents);
    }
}
