package net.calvaren.manhealth.sys.task;

import java.util.Comparator;

public class MABTaskComparator implements Comparator<MABTaskItem> {

    @Override
    public int compare(MABTaskItem lhs, MABTaskItem rhs) {
        // The higher value comes first: -1 when lhs is higher, 1 when lower, 0 when equal.
        return lhs.getPriority().getPriority() > rhs.getPriority().getPriority() ? -1
                : lhs.getPriority().getPriority() < rhs.getPriority().getPriority() ? 1 : 0;
    }

}
