/*
 * Holds an in-memory table as a list of rows, each row a map from column name to value. Callers
 * append rows with add and fill them through Row.add. rollUp collapses the table by grouping rows
 * on a set of key columns and summing one numeric column, then replaces the row list with the
 * grouped result.
 */
package com.garlatro.homefinance.main.utils.tables;

import java.util.ArrayList;
import java.util.HashMap;

public class TableValues {
    private ArrayList<Row> mTable;

    public static class Row {
        private final HashMap<String, Object> mMap;

        public Row() {
            mMap = new HashMap<>();
        }

        public void add(String key, Object value) {
            mMap.put(key, value);
        }

        public Object getValue(String key) {
            return mMap.get(key);
        }
    }

    public TableValues() {
        mTable = new ArrayList<>();
    }

    public Row add() {
        Row row = new Row();
        mTable.add(row);

        return row;
    }

    public void delete(Row row) {
        mTable.remove(row);
    }

    /**
     * Every row must hold a non-null value for each key column and a Double under the quantity
     * column, or equals and the cast throw. Example: keys {cat} and rows (food,2.0), (rent,5.0),
     * (food,3.0) become (food,5.0), (rent,5.0) in first-seen order. Any other columns are dropped.
     */
    public void rollUp(String[] rollUpCategorical, String rollUpQuantity) {
        TableValues tmpTableValues = new TableValues();
        for (Row row : this.mTable) {
            boolean bFound = false;

            for (Row tmp : tmpTableValues.getTable()) {
                bFound = false;
                for (String rollup : rollUpCategorical) {
                    if (row.getValue(rollup).equals(tmp.getValue(rollup))) {
                        bFound = true;
                    } else {
                        bFound = false;
                        break;
                    }
                }
                if (bFound) {
                    double newValue = (double) tmp.getValue(rollUpQuantity)
                            + (double) row.getValue(rollUpQuantity);
                    tmp.add(rollUpQuantity, newValue);
                    break;
                }
            }
            if (!bFound) {
                Row tmp = tmpTableValues.add();
                for (String index : rollUpCategorical) {
                    tmp.add(index, row.getValue(index));
                }
                tmp.add(rollUpQuantity, row.getValue(rollUpQuantity));
            }
        }
        this.mTable = tmpTableValues.getTable();
    }


    public ArrayList<Row> getTable() {
        return mTable;
    }
}
