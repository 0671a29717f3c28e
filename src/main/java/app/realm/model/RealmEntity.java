/*
 * RealmEntity is a Realm-stored record keyed by id, holding ten text fields, an enabled flag and a
 * count. The full constructor writes every field through the realmSet$ methods after a mask has
 * swapped some arguments for defaults. findAllByFields queries the shared Realm held by
 * RealmHolder with one equality condition per map entry and copies the matches into a plain list.
 */
package app.realm.model;

import kotlin.jvm.internal.Intrinsics;

import app.bookshelf.ui.ActivityUtils;
import app.realm.ops.RealmHolder;

import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The realmGet$ getters each return one field unchanged, and the realmSet$ methods are plain field
 * writes.
 */
public class RealmEntity extends RealmObject {
    /**
     * Primary key, so copyToRealmOrUpdate matches stored rows on it, and
     * RealmHolder.findByPrimaryKey looks rows up through the "id" field name.
     */
    @PrimaryKey
    public String id;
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
        // Bit 0 set gives an empty key; bit 0 clear keeps the given id.
        if ((mask & 1) != 0) {
            key = "";
        } else {
            key = id;
        }
        // Bit 10 is mask value 0x400 (1024) and bit 11 is 0x800 (2048). When a bit is set, the
        // passed-in enabled or count is ignored.
        if ((mask & 0x400) != 0) {
            enabled = false;
        }
        if ((mask & 0x800) != 0) {
            count = 0;
        }
        // The key is checked only after the mask is applied. A set bit 0 always yields a non-null
        // key, but with bit 0 clear a null id makes this check throw before any field is written.
        Intrinsics.checkNotNullParameter(key, "id");
        realmSet$id(key);
        realmSet$title(title);
        realmSet$subtitle(subtitle);
        realmSet$summary(summary);
        realmSet$imageUrl(imageUrl);
        realmSet$link(link);
        realmSet$source(source);
        realmSet$color(color);
        realmSet$status(status);
        realmSet$note(note);
        realmSet$enabled(enabled);
        realmSet$count(count);
    }

    public RealmEntity() {
        // 4095 is 0xFFF, which sets bits 0 through 11. Worked through the constructor, that gives
        // id "", enabled false and count 0, and every other field stays null.
        this(null, null, null, null, null, null, null, null, null, null, false, 0, 4095);
    }

    /**
     * All conditions apply together, so a row must match every entry. An empty map adds no
     * condition and returns every stored RealmEntity. Entries whose value is not a String, Integer
     * or Boolean add nothing.
     */
    public static final List<RealmEntity> findAllByFields(Map<String, ? extends Object> fields) {
        // Reading RealmHolder.realm loads that class on first use, and its static block opens the
        // default Realm.
        RealmQuery<RealmEntity> realmQuery = RealmHolder.realm.where(RealmEntity.class);
        for (Map.Entry<String, ? extends Object> entry : fields.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof String) {
                realmQuery.equalTo(key, (String) value);
                continue;
            }
            if (value instanceof Integer) {
                realmQuery.equalTo(key, (Integer) value);
                continue;
            }
            if (value instanceof Boolean) {
                realmQuery.equalTo(key, (Boolean) value);
            }
        }
        // The query runs here. The loop below copies each result into a new ArrayList, so callers
        // get a java.util.List rather than the RealmResults.
        RealmResults results = realmQuery.findAll();
        Intrinsics.checkNotNullExpressionValue(results, "realmQuery.findAll()");
        ArrayList<RealmEntity> entities = new ArrayList<>(ActivityUtils.sizeOrDefault(results, 10));
        Iterator iterator = results.iterator();
        while (iterator.hasNext()) {
            entities.add((RealmEntity) iterator.next());
        }
        return entities;
    }

    public void realmSet$note(String value) {
        note = value;
    }

    public String realmGet$summary() {
        return summary;
    }

    public String realmGet$imageUrl() {
        return imageUrl;
    }

    public String realmGet$color() {
        return color;
    }

    public String realmGet$link() {
        return link;
    }

    public String realmGet$title() {
        return title;
    }

    public String realmGet$subtitle() {
        return subtitle;
    }

    public boolean realmGet$enabled() {
        return enabled;
    }

    public String realmGet$note() {
        return note;
    }

    public String realmGet$status() {
        return status;
    }

    public String realmGet$source() {
        return source;
    }

    public String realmGet$id() {
        return id;
    }

    public int realmGet$count() {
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

    public void realmSet$id(String value) {
        id = value;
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
