package com.syvotro.lightpad.provider;

import java.util.HashMap;

abstract class Model {

    /**
     * @return the column that holds the model's key
     */
    abstract String getKeyColumn();
    abstract String getTableName();
    abstract Model getParent();
    abstract HashMap<String, ColumnType> getColumns();
    HashMap<String, Model> getRelations() {
        return null;
    }

    /**
     * Types of the columns of a model.
     */
    public enum ColumnType {
        UNKNOWN, AUTO_ID, UUID, TEXT, INTEGER, DOUBLE, BOOLEAN, LINKAGE, OPTIONAL_LINKAGE
    }
}
