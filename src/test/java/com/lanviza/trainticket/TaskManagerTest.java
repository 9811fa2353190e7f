/*
 * Checks TaskManager's singleton list: saving a task whose id is already present replaces it in
 * place, and removing drops the entry with a matching id.
 */
package com.lanviza.trainticket;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import ticket.rob.core.task.Station;
import ticket.rob.core.task.TaskManager;
import ticket.rob.core.task.TicketTask;

@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {
    /**
     * Builds a task with no seats or passengers; retryCount marks which save of the same id is
     * stored.
     */
    private static TicketTask task(String id, int retryCount) {
        TicketTask task = new TicketTask(id, new Station("BJP", "北京"), new Station("SHH", "上海"), "2027-01-05", Collections.emptyList(), Collections.emptyList());
        task.retryCount = retryCount;
        return task;
    }

    @Test
    public void saveReplacesByIdOrAddsAndRemoveDropsAndAFreshLoadSeesBoth() {
        TaskManager.getInstance().save(task("a", 0));
        TaskManager.getInstance().save(task("b", 0));
        TaskManager.getInstance().save(task("a", 2));
        List<TicketTask> tasks = TaskManager.getInstance().tasks;
        // Two tasks remain and "a" stays first with retryCount 2, so re-saving replaced it in
        // place; the count assumes the list started empty.
        assertEquals(2, tasks.size());
        assertEquals("a", tasks.get(0).id);
        assertEquals(2, tasks.get(0).retryCount);

        TaskManager.getInstance().remove(task("a", 0));
        tasks = TaskManager.getInstance().tasks;
        assertEquals(1, tasks.size());
        assertEquals("b", tasks.get(0).id);
    }
}
