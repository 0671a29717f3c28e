/*
 * Shared static map from string keys to entry data. Each entry holds a progress rate plus the list
 * and grid cells that show it. Entries always start with procRate 0 and no cells, and value
 * equality compares all three fields.
 */
package app.state;

import java.util.HashMap;
import java.util.Objects;

import app.bookshelf.purchased.adapter.BookGridAdapter;
import app.bookshelf.purchased.adapter.BookListAdapter;

/**
 * 文字列キーごとに BinContentData を保持するキャッシュ
 */
public final class BinContentCache {

    /**
     * Always null; this class never creates an instance of itself.
     */
    public static final BinContentCache empty = null;

    public static HashMap<String, BinContentData> contents = new HashMap<>();

    /**
     * 進捗率と表示中のセルを保持するデータ
     */
    public static final class BinContentData {

        public float procRate;
        public BookListAdapter.BookViewHolder listCell;
        public BookGridAdapter.ViewHolder gridCell;

        public BinContentData() {

            // Mask 7 includes bit value 1, so procRate is reset to 0.0.
            this(0.0F, null, null, 7);
        }

        // bit 1 of mask selects the default procRate; both cells always start empty
        public BinContentData(float procRate, BookListAdapter.BookViewHolder listCell,
                              BookGridAdapter.ViewHolder gridCell, int mask) {

            // Only bit value 1 is tested; the other mask bits have no effect.
            if ((mask & 1) != 0) {
                procRate = 0.0F;
            }
            this.procRate = procRate;
            // The cell arguments are discarded, so cells must be set after construction.
            this.listCell = null;
            this.gridCell = null;
        }

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof BinContentData) {
                    BinContentData otherData = (BinContentData) other;
                    // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0,
                    // matching floatToIntBits in hashCode.
                    if (Float.compare(this.procRate, otherData.procRate) == 0 && Objects.equals(this.listCell, otherData.listCell) && Objects.equals(this.gridCell, otherData.gridCell)) {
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
            result = result * 31 + (this.listCell != null ? this.listCell.hashCode() : 0);
            result = result * 31 + (this.gridCell != null ? this.gridCell.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "BinBContentData(procRate=" + this.procRate + ", listCell=" + this.listCell + ", gridCell=" + this.gridCell + ")";
        }
    }
}
