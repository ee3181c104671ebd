/*
 * Checks that saving a second Program with the same name and revision reuses the first one's row
 * and id.
 */
package spry.qlc.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import spry.model.Program;

class ProgramDaoTest {

    @Test
    void programIsSavedOnceWithAnId() {
        ProgramDao dao=new ProgramDao();
        // A name unique per run keeps rows left by earlier runs out of the count.
        String name="PROG"+System.nanoTime();
        Program first=new Program(name,"R1");
        dao.save(first);
        Program again=new Program(name,"R1");
        dao.save(again);
        assertNotNull(first.getId());
        // The second, unsaved object receives the id of the row already stored.
        assertEquals(first.getId(),again.getId());
        assertEquals(1,dao.get(name).size());
    }
}
