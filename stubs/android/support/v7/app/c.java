package android.support.v7.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for an obfuscated alert-dialog class of the support library that no registry serves.
 * Its builder {@link a} hands each call on to the framework's AlertDialog.Builder; only the
 * members the app calls are here.
 */
public class c {

    /** The dialog builder. */
    public static class a {
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** Sets the title. */
        public a a(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        /** Sets the content view. */
        public a a(View view) {
            builder.setView(view);
            return this;
        }

        /** Sets the positive (OK) button. */
        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** Sets the negative (Cancel) button. */
        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** Sets the message. */
        public a b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** Creates the dialog. */
        public Dialog c() {
            return builder.create();
        }
    }
}
