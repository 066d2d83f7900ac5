package net.calvaren.manhealth.sys.task;

import java.util.Comparator;

public class MABTaskComparator implements Comparator<MABTaskItem> {

    @Override
    public int compare(MABTaskItem lhs, MABTaskItem rhs) {
        // Returns -1 only when lhs has the strictly higher value; equal or lower gives 0.
        return lhs.getPriority().getPriority() > rhs.getPriority().getPriority() ? -1
                : 0;
    }

}
