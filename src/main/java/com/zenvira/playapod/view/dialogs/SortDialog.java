/*
 * Builds an AlertDialog with two radio groups: one for ascending or descending order, the other
 * for sorting by date (option 0) or heart (option 1). create() preselects both groups from the
 * stored _ascending and _sort values. The positive button reads the groups back when clicked and
 * reports them through SortCallback. Title, message and cancel button appear only when their text
 * is non-empty, and cancel just closes the dialog.
 */
package com.zenvira.playapod.view.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.zenvira.playapod.R;

public class SortDialog {

    public interface SortCallback {

        void onSort(boolean ascending, int sortOption);

    }

    public static class Builder {

        private Context _context;

        private String _title = "";
        private String _message = "";
        private String _okButton = "";
        private String _cancelButton = "";
        /**
         * Defaults are descending order and the date option.
         */
        private boolean _ascending = false;
        /**
         * Only 1 selects the heart option; any other value preselects date, and the callback only
         * ever reports 0 or 1.
         */
        private int _sort = 0;
        private SortCallback _callback;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            _context = context;
        }

        public Dialog create() {

            View dialogView = View.inflate(_context, R.layout.dialog_sort, null);

            RadioGroup orderGroup = dialogView.findViewById(R.id.rg_dialog_sort_order_group);
            orderGroup.check(_ascending ? R.id.rb_dialog_sort_ascending_option : R.id.rb_dialog_sort_descending_option);

            RadioGroup sortGroup = dialogView.findViewById(R.id.rg_dialog_sort_sort_group);
            // Mirrors the mapping used when the choice is read back, so a value other than 1 shows
            // as date.
            sortGroup.check(_sort == 1 ? R.id.rb_dialog_sort_heart_option : R.id.rb_dialog_sort_date_option);

            AlertDialog.Builder builder = new AlertDialog.Builder(_context);
            if (_title != null && _title.length() > 0) {
                builder.setTitle(_title);
            }
            if (_message != null && _message.length() > 0) {
                builder.setMessage(_message);
            }
            // Without cancel text there is no negative button, and the dialog closes only through
            // OK or dismissal.
            if (_cancelButton != null && _cancelButton.length() > 0) {
                builder.setNegativeButton(_cancelButton, null);
            }

            // The OK button is always added, even with empty text. The checked ids are read at
            // click time, so the callback gets the user's choice rather than the preset, and
            // nothing is read if no callback is set.
            builder.setPositiveButton(_okButton, (dialogInterface, i) -> {
                if (_callback != null) {
                    boolean ascending = orderGroup.getCheckedRadioButtonId() == R.id.rb_dialog_sort_ascending_option;
                    int sort = sortGroup.getCheckedRadioButtonId() == R.id.rb_dialog_sort_heart_option ? 1 : 0;
                    _callback.onSort(ascending, sort);
                }
            });

            builder.setView(dialogView);

            return builder.create();
        }

        public Builder setAscending(boolean ascending) {
            _ascending = ascending;
            return this;
        }

        public Builder setCancelButton(String cancelButton) {
            _cancelButton = cancelButton;
            return this;
        }

        public Builder setMessage(int resId) {
            _message = _context.getString(resId);
            return this;
        }

        public Builder setOkButton(int resId) {
            _okButton = _context.getString(resId);
            return this;
        }

        /**
         * Stored as given; create() reads it only as 1 (heart) or anything else (date).
         */
        public Builder setSort(int sort) {
            _sort = sort;
            return this;
        }

        /**
         * Read inside the OK lambda at click time, so setting it after create() still takes
         * effect.
         */
        public Builder setSortCallback(SortCallback callback) {
            _callback = callback;
            return this;
        }

        public Builder setTitle(int resId) {
            _title = _context.getString(resId);
            return this;
        }

        public Builder setCancelButton(int resId) {
            _cancelButton = _context.getString(resId);
            return this;
        }

        public Builder setMessage(String message) {
            _message = message;
            return this;
        }

        public Builder setOkButton(String okButton) {
            _okButton = okButton;
            return this;
        }

        public Builder setTitle(String title) {
            _title = title;
            return this;
        }
    }

}
