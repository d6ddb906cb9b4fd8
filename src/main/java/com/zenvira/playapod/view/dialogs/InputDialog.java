/*
 * Builds an AlertDialog around a single text field, configured through a chained Builder. The
 * setters only store values; create() inflates the input layout, applies length, line,
 * default-text and hint settings to the field, and wires the buttons. The positive button reads
 * the field when it is clicked and hands the text to InputCallback. That lambda reads _callback at
 * click time, so a callback set after create() still receives the text. The int overloads resolve
 * string resources at once through the Builder's context.
 */
package com.zenvira.playapod.view.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.zenvira.playapod.R;

public abstract class InputDialog {

    public static class Builder {
        /**
         * Used to inflate the layout and to resolve resource ids in the int setters, so it must
         * exist before any setter runs; the constructor rejects null.
         */
        private final Context _context;

        private String _title = "";
        private String _message = "";
        private String _okButton = "";
        private String _hintText = "";
        private String _defaultText = "";
        private boolean _singleLine = false;
        private InputCallback _callback;
        /**
         * Zero or a negative value means no limit; only a positive value installs a LengthFilter.
         */
        private int _maxLength = 0;

        public Builder(Context context)
        {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            _context = context;
        }

        public Dialog create()
        {
            View view = View.inflate(_context, R.layout.dialog_input, null);
            EditText inputField = view.findViewById(R.id.et_dialog_input);
            inputField.setSingleLine(_singleLine);
            if (_maxLength > 0) {
                // setFilters replaces the field's whole filter array, so the length filter becomes
                // its only filter.
                inputField.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(_maxLength) });
            }

            inputField.setFocusable(true);
            inputField.requestFocus();

            // A null or empty default leaves the field blank. Otherwise the cursor goes after the
            // text, e.g. a default of "abc" puts the selection at index 3.
            if (_defaultText != null && _defaultText.length() > 0) {
                inputField.setText(_defaultText);
                inputField.setSelection(_defaultText.length());
            }

            if (_hintText != null && _hintText.length() > 0) {
                inputField.setHint(_hintText);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(_context);
            builder.setTitle(_title);
            builder.setMessage(_message);
            // The null listener makes Cancel only dismiss the dialog; the callback is never
            // invoked from it.
            builder.setNegativeButton(R.string.dialog_cancel, null);
            // The text is read when the button is clicked, so it is whatever the user typed, not
            // _defaultText. Without a callback the input is discarded.
            builder.setPositiveButton(_okButton, (dialogInterface, i) -> {
                if (_callback != null) {
                    String value = inputField.getText().toString();
                    _callback.onTextReceived(value);
                }
            });
            builder.setView(view);

            return builder.create();
        }

        public Builder setDefaultText(int resId) {
            _defaultText = _context.getString(resId);
            return this;
        }

        public Builder setDefaultText(String defaultText) {
            _defaultText = defaultText;
            return this;
        }

        public Builder setHintText(int resId) {
            _hintText = _context.getString(resId);
            return this;
        }

        public Builder setHintText(String hintText)
        {
            _hintText = hintText;
            return this;
        }

        public Builder setInputCallback(InputCallback callback) {
            _callback = callback;
            return this;
        }

        public Builder setMaxLength(int maxLength) {
            _maxLength = maxLength;
            return this;
        }

        public Builder setMessage(int resId) {
            _message = _context.getString(resId);
            return this;
        }

        public Builder setMessage(String message) {
            _message = message;
            return this;
        }

        public Builder setOkButton(int resId) {
            _okButton = _context.getString(resId);
            return this;
        }

        public Builder setOkButton(String okButton) {
            _okButton = okButton;
            return this;
        }

        public Builder setSingleLine(boolean singleLine) {
            _singleLine = singleLine;
            return this;
        }

        public Builder setTitle(int resId) {
            _title = _context.getString(resId);
            return this;
        }

        public Builder setTitle(String title) {
            _title = title;
            return this;
        }
    }

    public interface InputCallback {

        void onTextReceived(String text);

    }
}
