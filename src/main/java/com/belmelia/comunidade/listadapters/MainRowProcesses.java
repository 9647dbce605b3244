package com.belmelia.comunidade.listadapters;

import com.belmelia.comunidade.services.ProcessData;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a two-button list: the left and the right item (null = empty cell).
 */
public class MainRowProcesses {
    private final ProcessData left;
    private final ProcessData right;

    private MainRowProcesses(ProcessData left, ProcessData right) {
        this.left = left;
        this.right = right;
    }

    /**
     * Pairs the items into rows in their order; an odd count leaves the last right cell empty.
     * The second argument is not used by this grouping.
     */
    public static List<MainRowProcesses> build(List<ProcessData> items, int mode) {
        List<MainRowProcesses> rows = new ArrayList<>();
        for (int i = 0; i < items.size(); i += 2)
            rows.add(new MainRowProcesses(items.get(i), i + 1 < items.size() ? items.get(i + 1) : null));
        return rows;
    }

    public ProcessData getLeft() {
        return left;
    }

    public ProcessData getRight() {
        return right;
    }
}
