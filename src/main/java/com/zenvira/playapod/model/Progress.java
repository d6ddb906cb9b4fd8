/*
 * Holds an inclusive range of long marks that keeps start no greater than stop, and reads or
 * writes it as "start-stop", or a single number when both ends match. Range tests, distance,
 * widening merges and equality all work on the two ends.
 */
package com.zenvira.playapod.model;

public class Progress {

    private long _start;
    private long _stop;

    /**
     * Swaps reversed ends, so (9, 3) becomes 3..9.
     */
    Progress(long start, long stop) {
        if (start <= stop) {
            this._start = start;
            this._stop = stop;
        } else {
            this._start = stop;
            this._stop = start;
        }
    }

    Progress(String data) {
        // Null or empty input leaves both ends at their default 0.
        if (data == null || data.length() == 0) return;
        try {
            String[] toks = data.split("-");
            if (toks.length >= 2) {
                _start = Long.parseLong(toks[0]);
                _stop = Long.parseLong(toks[1]);
            } else if (toks.length == 1) {
                _start = _stop = Long.parseLong(toks[0]);
            }
            // A reversed pair such as "9-3" collapses to 9..9.
            if (_stop < _start) _stop = _start;
        } catch (Exception e) {
            // Eat it
        }
    }

    /**
     * Zero inside the range; for 10..20, mark 25 gives 5 and mark 4 gives 6.
     */
    public long distance(long mark) {
        if (mark < _start) return _start - mark;
        else if (mark > _stop) return mark - _stop;
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Progress progress = (Progress) o;

        if (_start != progress._start) return false;
        if (_stop != progress._stop) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (int) (_start ^ (_start >>> 32));
        result = 31 * result + (int) (_stop ^ (_stop >>> 32));
        return result;
    }

    public boolean intersects(long mark) {
        return (mark >= _start && mark <= _stop);
    }

    /**
     * True when either end lies inside or the given range strictly encloses this one; adjacent
     * ranges such as 5..9 and 10..12 do not intersect.
     */
    public boolean intersects(long start, long stop) {
        return (intersects(start) || intersects(stop) || (start < start() && stop > stop()));
    }

    public boolean intersects(Progress progress) {
        return intersects(progress.start(), progress.stop());
    }

    public long length() {
        // Counts both ends, so 3..9 has length 7 and a single mark has length 1.
        return (_stop + 1) - _start;
    }

    /**
     * Only widens the range; a mark already inside changes nothing.
     */
    public void merge(long mark) {
        if (mark < _start) _start = mark;
        if (mark > _stop) _stop = mark;
    }

    public void merge(Progress progress) {
        merge(progress.start());
        merge(progress.stop());
    }

    public long start() {
        return _start;
    }

    public long stop() {
        return _stop;
    }

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        ret.append(_start);
        if (_start != _stop) {
            ret.append('-');
            ret.append(_stop);
        }
        return ret.toString();
    }

}
