package app.state;

import java.util.HashMap;
import java.util.Objects;

import app.bookshelf.purchased.adapter.BookGridAdapter;
import app.bookshelf.purchased.adapter.BookListAdapter;

/**
 * 文字列キーごとに BinContentData を保持するキャッシュ
 */
public final class BinContentCache {

    public static final BinContentCache empty = null;

    /**
     * Static, so entries and the view holders they reference stay until they are removed.
     */
    public static HashMap<String, BinContentData> contents = new HashMap<>();

    /**
     * 進捗率と表示中のセルを保持するデータ
     */
    public static final class BinContentData {

        public float procRate;
        public BookListAdapter.BookViewHolder browsingCell;
        public BookGridAdapter.ViewHolder terminalCell;

        public BinContentData() {

            // Mask 7 has the lowest bit set, so procRate starts at 0.0.
            this(0.0F, null, null, 7);
        }

        // bit 1 of mask selects the default procRate; both cells always start empty
        public BinContentData(float procRate, BookListAdapter.BookViewHolder browsingCell,
                              BookGridAdapter.ViewHolder terminalCell, int mask) {

            if ((mask & 1) != 0) {
                procRate = 0.0F;
            }
            this.procRate = procRate;
            this.browsingCell = null;
            this.terminalCell = null;
        }

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof BinContentData) {
                    BinContentData otherData = (BinContentData) other;
                    // Float.compare treats NaN as equal to itself and 0.0 as unequal to -0.0. This
                    // matches floatToIntBits in hashCode.
                    if (Float.compare(this.procRate, otherData.procRate) == 0 && Objects.equals(this.browsingCell, otherData.browsingCell) && Objects.equals(this.terminalCell, otherData.terminalCell)) {
                        return true;
                    }

                }
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = Float.floatToIntBits(this.procRate);
            // Uses the same fields as equals, so equal objects always hash equally.
            result = result * 31 + (this.browsingCell != null ? this.browsingCell.hashCode() : 0);
            result = result * 31 + (this.terminalCell != null ? this.terminalCell.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "BinBContentData(procRate=" + this.procRate + ", browsingCell=" + this.browsingCell + ", terminalCell=" + this.terminalCell + ")";
        }
    }
}
