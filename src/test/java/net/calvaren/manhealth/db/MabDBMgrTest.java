/*
 * Writes knowledge records into the cache and reads them back by category and id, checking which
 * ids each query returns, in what order, and that every stored field survives.
 */
package net.calvaren.manhealth.db;

import net.calvaren.manhealth.AppTest;
import net.calvaren.manhealth.model.knowledge.KnowledgeRecord;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The knowledge cache that the "more" of a category reads first: MabDBMgr over the table MabDBHelper creates. */
public class MabDBMgrTest extends AppTest {

    /**
     * Every field is derived from the id, so a field read back shows which row it came from.
     */
    private static KnowledgeRecord record(int id, int cat) {
        KnowledgeRecord kr = new KnowledgeRecord();
        kr.setId(id);
        kr.setCatId(cat);
        kr.setTitle("t" + id);
        kr.setDesc("d" + id);
        kr.setThumbUrl("k" + id + ".jpg");
        return kr;
    }

    @Test
    public void savedKnowledgeLoadsBackByCategoryAndId() {
        MabDBMgr db = MabDBMgr.getInstance();
        // categories of their own: the cache outlives a test, and the knowledge jobs fill categories 1-4
        for (int id = 9001; id <= 9005; id++) {
            db.insertKnowledge(record(id, 92));
        }
        db.insertKnowledge(record(9006, 93));

        // Of 9001 to 9005 in category 92, only the ids below 9004 come back, highest first: 9003,
        // 9002, 9001.
        List<KnowledgeRecord> older = db.getKnowledgeList(92, 9004);
        assertEquals(3, older.size());
        assertEquals(9003, older.get(0).getId());
        assertEquals("t9003", older.get(0).getTitle());
        assertEquals("d9003", older.get(0).getDesc());
        assertEquals("k9003.jpg", older.get(0).getThumbUrl());
        assertEquals(92, older.get(0).getCatId());

        // Both ends are inclusive and the order is still descending: 9004, 9003, 9002.
        List<KnowledgeRecord> range = db.getKnowledgeList(92, 9004, 9002);
        assertEquals(3, range.size());
        assertEquals(9004, range.get(0).getId());
        assertEquals(9002, range.get(2).getId());

        // Lookup by id alone finds the row in category 93; an unknown id gives null.
        assertEquals(93, db.getKnowledge(9006).getCatId());
        assertNull(db.getKnowledge(9999));
    }
}
