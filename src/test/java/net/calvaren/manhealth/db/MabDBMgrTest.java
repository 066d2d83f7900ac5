package net.calvaren.manhealth.db;

import net.calvaren.manhealth.AppTest;
import net.calvaren.manhealth.model.knowledge.KnowledgeRecord;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The knowledge cache that the "more" of a category reads first: MabDBMgr over the table MabDBHelper creates. */
public class MabDBMgrTest extends AppTest {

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
        for (int id = 1; id <= 5; id++) {
            db.insertKnowledge(record(id, 2));
        }
        db.insertKnowledge(record(6, 3));

        List<KnowledgeRecord> older = db.getKnowledgeList(2, 4);
        assertEquals(3, older.size());
        assertEquals(3, older.get(0).getId());
        assertEquals("t3", older.get(0).getTitle());
        assertEquals("d3", older.get(0).getDesc());
        assertEquals("k3.jpg", older.get(0).getThumbUrl());
        assertEquals(2, older.get(0).getCatId());

        List<KnowledgeRecord> range = db.getKnowledgeList(2, 4, 2);
        assertEquals(3, range.size());
        assertEquals(4, range.get(0).getId());
        assertEquals(2, range.get(2).getId());

        assertEquals(3, db.getKnowledge(6).getCatId());
        assertNull(db.getKnowledge(99));
    }
}
