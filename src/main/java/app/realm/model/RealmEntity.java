package app.realm.model;

import c.x.c.i_2;

import app.bookshelf.ui.ActivityUtils;
import app.realm.ops.RealmHolder;

import g.b.e0.n_2;
import g.b.e0.t.c_2;
import g.b.g0;
import g.b.o_2;
import g.b.w;
import g.b.z;

import io.realm.RealmFieldType;
import io.realm.RealmQuery;
import io.realm.internal.OsResults;
import io.realm.internal.TableQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The getters from g0 each return one field unchanged, and the realmSet$ methods are plain field
 * writes.
 */
public class RealmEntity extends w implements g0 {
    public String primaryKey;
    public String title;
    public String subtitle;
    public String summary;
    public String imageUrl;
    public String link;
    public String source;
    public String color;
    public String status;
    public String note;
    public boolean enabled;
    public int count;

    // Bits of mask select the defaults for id (bit 0), enabled (bit 10) and count (bit 11)
    public RealmEntity(String id, String title, String subtitle, String summary, String imageUrl, String link,
            String source, String color, String status, String note, boolean enabled, int count, int mask) {
        super();
        String key;
        // Bit 0 set gives an empty key; bit 0 clear gives null.
        if ((mask & 1) != 0) {
            key = "";
        } else {
            key = null;
        }
        if ((mask & 0x400) != 0) {
            enabled = false;
        }
        if ((mask & 0x800) != 0) {
            count = 0;
        }
        i_2.e(key, "id");
        // For a managed proxy, n() is called once before the field writes and once after them.
        boolean managed = this instanceof n_2;
        if (managed) {
            ((n_2) this).n();
        }
        realmSet$primaryKey(key);
        realmSet$title(null);
        realmSet$subtitle(null);
        realmSet$summary(null);
        realmSet$imageUrl(null);
        realmSet$link(null);
        realmSet$source(null);
        realmSet$color(null);
        realmSet$status(null);
        realmSet$note(null);
        realmSet$enabled(enabled);
        realmSet$count(count);
        if (managed) {
            ((n_2) this).n();
        }
    }

    public RealmEntity() {
        // 4095 is 0xFFF, so all twelve bits are set. The key becomes "", enabled becomes false and
        // count becomes 0.
        this(null, null, null, null, null, null, null, null, null, null, false, 0, 4095);
        if (this instanceof n_2) {
            ((n_2) this).n();
        }
    }

    /**
     * Returns every RealmEntity whose named fields equal all given values, with conditions
     * combined with AND. An empty map matches every row. Entries are applied in the map's
     * iteration order.
     */
    public static final List<RealmEntity> findAllByFields(Map<String, ? extends Object> fields) {
        RealmHolder holder = RealmHolder.instance;
        i_2.e(RealmEntity.class, "obj");
        o_2 realm = RealmHolder.realm;
        realm.e();
        RealmQuery<RealmEntity> realmQuery = new RealmQuery<>(realm, RealmEntity.class);
        for (Map.Entry<String, ? extends Object> entry : fields.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Only String, Integer and Boolean values add a condition. Values of any other type,
            // and null values, are skipped without error.
            if (value instanceof String) {
                realmQuery.a(key, (String) value);
                continue;
            }
            if (value instanceof Integer) {
                Integer intValue = (Integer) value;
                realmQuery.b.e();
                c_2 descriptor = realmQuery.d.a(key, RealmFieldType.INTEGER);
                if (intValue == null) {
                    TableQuery tableQuery = realmQuery.c;
                    long[] columnKeys = descriptor.d();
                    long[] tablePtrs = descriptor.e();
                    tableQuery.nativeIsNull(tableQuery.o, columnKeys, tablePtrs);
                    tableQuery.p = false;
                    continue;
                }
                TableQuery tableQuery = realmQuery.c;
                long[] columnKeys = descriptor.d();
                long[] tablePtrs = descriptor.e();
                // The value is widened to long for the native comparison; for example, 7 is
                // compared as 7L.
                long number = intValue.intValue();
                tableQuery.nativeEqual(tableQuery.o, columnKeys, tablePtrs, number);
                tableQuery.p = false;
                continue;
            }
            if (value instanceof Boolean) {
                Boolean flag = (Boolean) value;
                realmQuery.b.e();
                c_2 descriptor = realmQuery.d.a(key, RealmFieldType.BOOLEAN);
                if (flag == null) {
                    TableQuery tableQuery = realmQuery.c;
                    long[] columnKeys = descriptor.d();
                    long[] tablePtrs = descriptor.e();
                    tableQuery.nativeIsNull(tableQuery.o, columnKeys, tablePtrs);
                    tableQuery.p = false;
                    continue;
                }
                TableQuery tableQuery = realmQuery.c;
                long[] columnKeys = descriptor.d();
                long[] tablePtrs = descriptor.e();
                // The Boolean is unboxed before the native equality test.
                boolean booleanValue = flag;
                tableQuery.nativeEqual(tableQuery.o, columnKeys, tablePtrs, booleanValue);
                tableQuery.p = false;
            }
        }
        // The query runs here, once, after every condition has been added.
        z results = realmQuery.b();
        i_2.d(results, "realmQuery.findAll()");
        // This is only an initial capacity, and the list grows if the results are larger.
        ArrayList<RealmEntity> arrayList = new ArrayList<>(ActivityUtils.sizeOrDefault(results, 10));
        // Copies the results into a plain ArrayList, keeping the results' order.
        OsResults.a iterator = results.new a();
        while (iterator.hasNext()) {
            arrayList.add((RealmEntity) iterator.next());
        }
        return arrayList;
    }

    public void realmSet$note(String value) {
        note = value;
    }

    @Override
    public String a() {
        return summary;
    }

    @Override
    public String b() {
        return imageUrl;
    }

    @Override
    public String c() {
        return color;
    }

    @Override
    public String d() {
        return link;
    }

    @Override
    public String e() {
        return title;
    }

    @Override
    public String f() {
        return subtitle;
    }

    @Override
    public boolean g() {
        return enabled;
    }

    @Override
    public String h() {
        return note;
    }

    @Override
    public String i() {
        return status;
    }

    @Override
    public String j() {
        return source;
    }

    @Override
    public String l() {
        return primaryKey;
    }

    @Override
    public int m() {
        return count;
    }

    public void realmSet$title(String value) {
        title = value;
    }

    public void realmSet$count(int value) {
        count = value;
    }

    public void realmSet$subtitle(String value) {
        subtitle = value;
    }

    public void realmSet$summary(String value) {
        summary = value;
    }

    public void realmSet$enabled(boolean value) {
        enabled = value;
    }

    public void realmSet$imageUrl(String value) {
        imageUrl = value;
    }

    public void realmSet$primaryKey(String value) {
        primaryKey = value;
    }

    public void realmSet$link(String value) {
        link = value;
    }

    public void realmSet$source(String value) {
        source = value;
    }

    public void realmSet$color(String value) {
        color = value;
    }

    public void realmSet$status(String value) {
        status = value;
    }
}
