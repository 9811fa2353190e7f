/*
 * Keeps the list of TicketTask objects in one Java-serialized file under the app's files
 * directory. getInstance() reads a fresh copy on every call, and save() and remove() match tasks
 * by id and then rewrite the whole list. Instances share no state, so a change made through one is
 * not seen by another that was read earlier.
 */
package ticket.rob.core.task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import ticket.rob.core.util.StringUtils;

/** The saved tasks, kept in the app's storage; each change is written through. */
public class TaskManager {
    public List<TicketTask> tasks = new ArrayList<>();
    /**
     * StringUtils.context must be set before the first instance is made, which
     * TrainTicketApp.onCreate does.
     */
    private final File file = new File(StringUtils.context.getFilesDir(), "tasks");

    @SuppressWarnings("unchecked")
    public static TaskManager getInstance() {
        TaskManager manager = new TaskManager();
        if (manager.file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(manager.file))) {
                manager.tasks = (List<TicketTask>) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return manager;
    }

    public void save(TicketTask task) {
        int index = indexOf(task);
        // A task whose id is already stored replaces that entry and keeps its position; a new id
        // is appended at the end.
        if (index < 0) {
            tasks.add(task);
        } else {
            tasks.set(index, task);
        }
        write();
    }

    public void remove(TicketTask task) {
        int index = indexOf(task);
        if (index >= 0) {
            tasks.remove(index);
            write();
        }
    }

    private int indexOf(TicketTask task) {
        for (int i = 0; i < tasks.size(); i++) {
            // Compares by id only: a passed task with a null id never matches, and a stored task
            // with a null id makes this throw NullPointerException.
            if (tasks.get(i).id.equals(task.id)) {
                return i;
            }
        }
        return -1;
    }

    private void write() {
        // Rewrites the whole file on every change; a failed write is printed, and the in-memory
        // list keeps the change.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(tasks);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
