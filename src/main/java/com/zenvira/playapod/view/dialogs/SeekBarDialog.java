/*
 * Builds an AlertDialog holding a SeekBar for picking an integer between _min and _max, snapped to
 * multiples of _step, plus a label showing the current value. The bar itself runs from 0 to _max -
 * _min. setProgressInternal translates a bar position into a real value and keeps _progress as the
 * one current value that the listener, both callbacks and the buttons read. The value callback
 * fires for user changes made outside a drag and once when a drag ends. The dialog callback gets
 * the clicked button and the final value.
 */
package com.zenvira.playapod.view.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenvira.playapod.R;
import com.zenvira.playapod.view.settings.preferences.PreferenceHelper;

public class SeekBarDialog {

    public interface SeekBarValueCallback {

        void onValueChanged(int progress);
    }

    public interface SeekBarDialogCallback {

        void onDismissed(int button, int progress);
    }

    public static class Builder {

        private Context _context;
        private String _title = "";
        private String _message = "";
        private String _okButton = "";
        private String _cancelButton = "";

        private int _max = 100;
        private int _min = 0;
        private int _step = 1;
        /**
         * Holds the real value between _min and _max, not the bar position; setProgress takes a
         * real value as well.
         */
        private int _progress = 50;

        private PreferenceHelper.PreferenceValueFormatter _valueFormatter;
        private SeekBarValueCallback _valueCallback;
        private SeekBarDialogCallback _dialogCallback;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            _context = context;
        }

        /**
         * Adds _min to the bar position, snaps down to a multiple of _step, then clamps. Example:
         * _min 10, _max 100, _step 5 and bar position 17 give 27, snapped to 25, so the bar moves
         * back to 15. Snapping uses the real value, not the offset from _min, and Java's integer
         * division rounds negatives toward zero.
         */
        private void setProgressInternal(SeekBar seekBar, TextView label, int progress) {
            _progress = progress + _min;
            // A step of zero or less turns snapping off, which also avoids dividing by zero.
            if (_step > 0) {
                _progress = (_progress / _step) * _step;
            }

            if (_progress < _min) {
                _progress = _min;
            } else if (_progress > _max) {
                _progress = _max;
            }

            // The comparison skips a needless setProgress. When the bar does move, a repeated
            // onProgressChanged arrives with the snapped position, which then matches, so the
            // moves stop.
            if (seekBar != null && (_progress - _min) != seekBar.getProgress()) {
                seekBar.setProgress(_progress - _min);
            }

            if (label != null) {
                String value;
                if (_valueFormatter != null) {
                    value = _valueFormatter.formatValue(_progress);
                } else {
                    value = String.valueOf(_progress);
                }
                // A formatter may return null; the label then shows an empty text.
                if (value == null) {
                    value = "";
                }
                label.setText(PreferenceHelper.applyValueAccent(_context, value, value));
            }
        }

        public Dialog create() {

            View view = View.inflate(_context, R.layout.dialog_seekbar, null);
            if (_message == null) {
                _message = "";
            }

            TextView valueLabel = view.findViewById(R.id.tv_seekbar_label);
            SeekBar seekBar = view.findViewById(R.id.sb_seekbar_value);
            // The bar range is shifted by _min, so bar position 0 stands for _min.
            seekBar.setMax(_max - _min);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                // True while the thumb is dragged, so per-step value callbacks wait until
                // onStopTrackingTouch reports the final value.
                boolean _tracking = false;

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // Runs for programmatic changes too, keeping _progress and the label current
                    // even when no callback fires.
                    setProgressInternal(seekBar, valueLabel, progress);
                    if (fromUser && !_tracking) {
                        if (_valueCallback != null) {
                            _valueCallback.onValueChanged(_progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    _tracking = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    _tracking = false;
                    if (_valueCallback != null) {
                        _valueCallback.onValueChanged(_progress);
                    }
                }
            });

            // The preset _progress is a real value, so _min is subtracted to form a bar position.
            // This call also snaps and clamps the starting value and fills the label before the
            // dialog is shown.
            setProgressInternal(seekBar, valueLabel, _progress - _min);

            // One listener serves both buttons: i is the DialogInterface button constant, and
            // _progress is read at click time.
            DialogInterface.OnClickListener listener = (dialogInterface, i) -> {
                if (_dialogCallback != null) {
                    _dialogCallback.onDismissed(i, _progress);
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(_context);
            builder.setTitle(_title);
            if (_message != null && _message.length() > 0) {
                builder.setMessage(_message);
            }
            builder.setPositiveButton(_okButton, listener);
            // The negative button is added only when its text is non-empty; the OK button is
            // always added.
            if (_cancelButton != null && _cancelButton.length() > 0) {
                builder.setNegativeButton(_cancelButton, listener);
            }

            builder.setView(view);

            return builder.create();
        }

        public Builder setCancelButton(String cancelButton) {
            _cancelButton = cancelButton;
            return this;
        }

        /**
         * create() sets the bar maximum to _max - _min, so _max is expected to be at least _min.
         */
        public Builder setMaxProgress(int max) {
            _max = max;
            return this;
        }

        public Builder setMessage(int resId) {
            _message = _context.getString(resId);
            return this;
        }

        public Builder setMinProgress(int min) {
            _min = min;
            return this;
        }

        public Builder setOkButton(int resId) {
            _okButton = _context.getString(resId);
            return this;
        }

        /**
         * Expects a real value in the _min.._max range; create() snaps and clamps it.
         */
        public Builder setProgress(int progress) {
            _progress = progress;
            return this;
        }

        /**
         * Zero or less disables snapping in setProgressInternal.
         */
        public Builder setProgressStep(int step) {
            _step = step;
            return this;
        }

        /**
         * Allow the displayed progress value to be modified by a formatter
         */
        public Builder setProgressValueFormatter(PreferenceHelper.PreferenceValueFormatter valueFormatter) {
            _valueFormatter = valueFormatter;
            return this;
        }

        public Builder setSeekBarCallback(SeekBarValueCallback callback) {
            _valueCallback = callback;
            return this;
        }

        public Builder setSeekBarDialogCallback(SeekBarDialogCallback callback) {
            _dialogCallback = callback;
            return this;
        }

        public Builder setTitle(int resId) {
            _title = _context.getString(resId);
            return this;
        }

        public Builder setCancelButton(int resId)
        {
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
