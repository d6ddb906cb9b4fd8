package com.zenvira.playapod.model;

import com.zenvira.playapod.lib.Log;

import java.util.Locale;
import java.util.Vector;

/**
 * Ordered list of non-overlapping ranges plus a pending start mark (-1 when none). Encoded as
 * comma-separated ranges, e.g. "0-30,45,60-90".
 */
public class ProgressHistory {

    // Trace tag
    public static final String TAG = "ProgressHistory";

    // Constants
    public static final long MAX_RANGE_NONE = -1;
    /**
     * Forward steps of this size or more are not recorded by mark(long).
     */
    public static final long MAX_RANGE = 5;

    // Data
    private Vector<Progress> _history;
    private long _mark;

    public ProgressHistory() {
        _history = new Vector<Progress>();
        _mark = -1L;
    }

    public ProgressHistory(String encoded) {
        this();
        fromString(encoded);
    }

    public void addMark(long mark) {
        addRange(mark, mark);
    }

    /**
     * Keeps the list ordered by start. The first intersecting range absorbs the new one and then
     * any following ranges it now overlaps. Example: 0-10,20-30 plus (8,22) gives 0-30.
     */
    public void addRange(long start, long stop) {
        // Walk our history and find the existing or new location for this progress range
        for (int i = 0; i < _history.size(); ++i) {
            Progress p = _history.elementAt(i);
            if (p.intersects(start, stop)) {
                // We found where we fit, merge in this progress
                p.merge(start);
                p.merge(stop);

                // Remove any additional forward items we merge into, it's cheaper to ditch here
                for (int j = i + 1; j < _history.size(); ) {
                    Progress next = _history.get(j);
                    if (next.intersects(p)) {
                        p.merge(next);
                        _history.remove(j);
                    } else {
                        break;
                    }
                }

                // Indicate success
                return;
            }

            // See if this new point preceded this point, so we can insert here
            if (p.start() > start) {
                // Insert before in our list
                _history.insertElementAt(new Progress(start, stop), i);
                return;
            }
        }

        // If we didn't add above, then we just insert at the end
        _history.addElement(new Progress(start, stop));
    }

    /**
     * The pending mark is left as is.
     */
    public void clear() {
        _history.clear();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProgressHistory that = (ProgressHistory) o;

        // Use actual stored data for our comparison
        return (this.toString().equalsIgnoreCase(that.toString()));
    }

    /**
     * Drops ranges whose length is at or below the limit; 0 keeps all. With limit 5, 10-14 is
     * dropped and 10-15 kept.
     */
    public void filter(long length) {
        if (length != 0) {
            // Filter both start and end points to eliminate all
            // history runs that are below minimum.
            int i = 0;
            while (i < _history.size()) {
                Progress p = _history.elementAt(i);
                if (p.length() <= length) {
                    _history.remove(i);
                } else {
                    ++i;
                }
            }
        }
    }

    /**
     * Tokens are added in the given order without sorting or merging, so the ordering relies on
     * the encoder.
     */
    public void fromString(String encoded) {
        try {
            clear();
            // Optimistically add requested data to our model
            if (encoded != null && encoded.length() != 0) {
                String[] toks = encoded.split(",");
                for (int i = 0; i < toks.length; ++i) {
                    Progress p = new Progress(toks[i]);
                    _history.addElement(p);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse ProgressHistory from string: " + e.getMessage());
        }
    }

    public Progress get(int idx) {
        return _history.elementAt(idx);
    }

    /**
     * Returns the stop of the first range of at least the given length that ends within point ±
     * mark, else -1. Example: point 100, mark 5, range 20-103 gives 103.
     */
    public long getMark(long point, long mark, long length) {
        long markStop = point + mark;
        long markStart = point - mark;
        for (int i = 0; i < _history.size(); ++i) {
            Progress progress = _history.get(i);
            if (progress.length() >= length) {
                if (progress.stop() >= markStart && progress.stop() <= markStop) {
                    return progress.stop();
                }
            }
            // Early abort, because anything past here misses check
            if (markStop < progress.stop()) break;
        }
        return -1;
    }

    @Override
    public int hashCode() {
        // Match equals(), which compares only the encoded ranges
        return toString().toLowerCase(Locale.ROOT).hashCode();
    }

    /**
     * Length 0 lets any range qualify.
     */
    public boolean isMarked(long point, long mark) {
        return getMark(point, mark, 0) != -1;
    }

    /**
     * The first call only sets the start. Each later forward step under MAX_RANGE records a range
     * from the previous mark. Example: mark(10), mark(13) adds 10-13; mark(20) moves the mark
     * without recording.
     */
    public void mark(long mark) {
        mark(mark, MAX_RANGE);
    }

    public long marked() {
        long marked = 0;
        for (int i = 0; i < _history.size(); ++i) {
            marked += _history.get(i).length();
        }
        return marked;
    }

    /**
     * Stop of the last range, valid because the list is sorted; 0 when empty.
     */
    public long max() {
        if (_history.size() == 0) return 0;
        return _history.lastElement().stop();
    }

    /**
     * Each range with start < stop is replayed with no step limit; the own pending mark is
     * restored afterwards.
     */
    public void merge(ProgressHistory other) {
        for (int i = 0; i < other.size(); ++i) {
            Progress progress = other.get(i);
            long mark = _mark;
            reset(progress.start());
            mark(progress.stop(), -1);
            reset(mark);
        }
    }

    /**
     * Removes only the first range overlapping point ± mark.
     */
    public boolean removeMark(long point, long mark) {
        long markStop = point + mark;
        long markStart = point - mark;
        for (int i = 0; i < _history.size(); ++i) {
            Progress progress = _history.get(i);
            if (progress.intersects(markStart, markStop)) {
                _history.remove(i);
                return true;
            }
            // Early bail if we aren't here anymore
            if (markStop < progress.stop()) break;
        }
        return false;
    }

    public void reset(long mark) {
        _mark = mark;
    }

    public int size() {
        return _history.size();
    }

    @Override
    public String toString() {
        if (_history.size() == 0) return "";
        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < _history.size(); ++i) {
            Progress p = _history.elementAt(i);
            if (i > 0) ret.append(',');
            ret.append(p.toString());
        }
        return ret.toString();
    }

    public long total() {
        long len = 0;
        for (int i = 0; i < _history.size(); ++i) {
            len += _history.get(i).length();
        }
        return len;
    }

    public void unmark() {
        _mark = -1L;
    }

    //
    // Private methods
    //

    private void mark(long mark, long rangeMax) {
        // If we already have a starting mark, we adjust our progress
        if (_mark >= 0 && mark > _mark) {
            // A rangeMax of -1 disables the limit.
            if (rangeMax != -1 && (mark - _mark) >= rangeMax) {
                Log.w(TAG, "Warning: Attempting to mark larger range than permitted!");
                _mark = mark;
                return;
            } else {
                addRange(_mark, mark);
            }
        }
        // Backward, equal or first marks only move the pending start.
        _mark = mark;
    }

}
