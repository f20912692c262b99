/*
 * Describes every table of the local database as a Model: its name, key column, parent, typed
 * column map and child relations. The table models are inner classes of one shared ObjectSchema,
 * so getParent and getRelations return sibling instances held by that schema. createTableSql turns
 * a model's column map into a CREATE TABLE statement, and JsonToDbWriter uses the same column maps
 * to convert JSON values and the relations to delete rows with their children. Column and relation
 * maps are built anew on each call.
 */
package com.syvotro.lightpad.provider;

import android.util.Log;

import java.util.HashMap;

/** Definition of the database tables
 */
class ObjectSchema {
    /**
     * Created by the first getInstance call and then reused, so all callers share one set of table
     * models.
     */
    private static ObjectSchema instance = null;

    final UserTable users = new UserTable();
    final HouseTable houses = new HouseTable();
    final SceneTable scenes = new SceneTable();
    final SceneSettingTable sceneSettings = new SceneSettingTable();
    final RoomTable rooms = new RoomTable();
    final LogicalLoadTable logicalLoads = new LogicalLoadTable();
    final LightpadTable lightpads = new LightpadTable();
    final EventTable events = new EventTable();

    /**
     * Every table in this list appears after each table its linkage columns refer to, starting
     * with USER.
     */
    final Model tables[] = {
            users, houses, rooms, logicalLoads, lightpads, scenes, sceneSettings, events
    };

    static ObjectSchema getInstance() {
        if (instance == null) {
            instance = new ObjectSchema();
        }
        return instance;
    }

    /**
     * Builds the CREATE TABLE statement from getColumns: each column gets its SQL type, and every
     * LINKAGE or OPTIONAL_LINKAGE column also adds a foreign key to the _ID of the table with the
     * same name. For ROOM this gives _ID INTEGER PRIMARY KEY AUTOINCREMENT, HOUSE INTEGER, rid
     * TEXT UNIQUE and room_name TEXT, then FOREIGN KEY (HOUSE) REFERENCES HOUSE(_ID).
     */
    String createTableSql(Model table) {
        String sql = "CREATE TABLE " + table.getTableName() + " (";
        String referencedColumns = "";
        HashMap<String, Model.ColumnType> columns = table.getColumns();
        boolean first = true;
        // Columns appear in HashMap iteration order, which need not match the order getColumns
        // inserted them.
        for (String colName : columns.keySet()) {
            if (!first) {
                sql += ", ";
            } else {
                first = false;
            }
            sql += colName;
            switch (columns.get(colName)) {
                // UUID columns are the tables' string keys, so UNIQUE stops one key from naming
                // two rows.
                case UUID:
                    sql += " TEXT UNIQUE";
                    break;
                case TEXT:
                    sql += " TEXT";
                    break;
                case INTEGER:
                    sql += " INTEGER";
                    break;
                case DOUBLE:
                    sql += " REAL";
                    break;
                // BOOLEAN has no SQLite type of its own and is kept as INTEGER 0 or 1.
                case BOOLEAN:
                    sql += " INTEGER";
                    break;
                case AUTO_ID:
                    sql += " INTEGER PRIMARY KEY AUTOINCREMENT";
                    break;
                case LINKAGE:
                case OPTIONAL_LINKAGE:
                    sql += " INTEGER";
                    // The column name doubles as the referenced table name, the same convention
                    // deleteRow uses to find child rows by their parent's _ID.
                    referencedColumns += ", FOREIGN KEY (" + colName + ") REFERENCES "
                                         + colName + "(_ID)";
                    break;
                default:
                    // An unrecognised type leaves the column with no declared type; only a warning
                    // is logged.
                    Log.w("PlumObjects", "Unknown row type");
                    break;
            }
        }
        // Foreign key clauses are appended after all columns; each already begins with a comma.
        if (!referencedColumns.isEmpty()) {
            sql += referencedColumns;
        }
        return sql + ");";
    }

    /**
     * Root table keyed by username; getParent returns null.
     */
    class UserTable extends Model {
        private final static String TABLE_NAME = "USER";
        private final static String UUID_COLUMN = "username";

        private UserTable() {}

        @Override
        String getTableName() {
            return TABLE_NAME;
        }

        @Override
        String getKeyColumn() {
            return UUID_COLUMN;
        }

        @Override
        Model getParent() {
            return null;
        }

        @Override
        HashMap<String, ColumnType> getColumns() {
            HashMap<String, ColumnType> columns = new HashMap<>();

            // _ID is the integer row id; linkage columns in other tables hold this value.
            columns.put("_ID", ColumnType.AUTO_ID);
            columns.put("username", ColumnType.UUID);
            columns.put("auth_token", ColumnType.TEXT);
            columns.put("cluster", ColumnType.TEXT);

            return columns;
        }

        @Override
        HashMap<String, Model> getRelations() {
            // The null key and houses both name the HOUSE model, so deleteRow on a user scans
            // HOUSE twice; the second scan finds nothing because those rows are already deleted.
            HashMap<String, Model> ret = new HashMap<>();
            ret.put(null, houses);
            ret.put("houses", houses);
            return ret;
        }
    }

    /**
     * Houses are keyed by hid and point to their user through the USER linkage column.
     */
    class HouseTable extends Model {

        private final static String TABLE_NAME = "HOUSE";
        private final static String UUID_COLUMN = "hid";

        private HouseTable() {}

        @Override
        String getTableName() {
            return TABLE_NAME;
        }

        @Override
        String getKeyColumn() {
            return UUID_COLUMN;
        }

        @Override
        Model getParent() {
            return users;
        }

        @Override
        HashMap<String, ColumnType> getColumns() {
            HashMap<String, ColumnType> columns = new HashMap<>();

            columns.put("_ID", ColumnType.AUTO_ID);
            columns.put("USER", ColumnType.LINKAGE);
            columns.put("hid", ColumnType.UUID);
            columns.put("house_access_token", ColumnType.TEXT);
            columns.put("house_name", ColumnType.TEXT);
            columns.put("location", ColumnType.TEXT);
            columns.put("local_tz", ColumnType.TEXT);

            return columns;
        }

        @Override
        HashMap<String, Model> getRelations() {
            // deleteRow reaches a house's rows only through ROOM, listed under two keys, and
            // SCENE.
            HashMap<String, Model> ret = new HashMap<>();
            ret.put("rids", rooms);
            ret.put("rooms", rooms);
            ret.put("scenes", scenes);
            return ret;
        }
    }

    /**
     * Rooms are keyed by rid and point to their house through HOUSE.
     */
    class RoomTable extends Model {
        private final static String TABLE_NAME = "ROOM";
        private final static String UUID_COLUMN = "rid";

        private RoomTable() {}

        @Override
        String getTableName() {
            return TABLE_NAME;
        }

        @Override
        String getKeyColumn() {
            return UUID_COLUMN;
        }

        @Override
        Model getParent() {
            return houses;
        }

        @Override
        HashMap<String, ColumnType> getColumns() {
            HashMap<String, ColumnType> columns = new HashMap<>();

            columns.put("_ID", ColumnType.AUTO_ID);
            columns.put("HOUSE", ColumnType.LINKAGE);
            columns.put("rid", ColumnType.UUID);
            columns.put("room_name", ColumnType.TEXT);

            return columns;
        }

        @Override
        HashMap<String, Model> getRelations() {
            HashMap<String, Model> ret = new HashMap<>();
            // Both keys name LOGICAL_LOAD, whose ROOM column ties a load to this room.
            ret.put("llids", logicalLoads);
            ret.put("loads", logicalLoads);
            return ret;
        }
    }

    /**
     * Logical loads store both their room id and their house id. Their level column is read from
     * the JSON key dim by JsonToDbWriter.columnAlias.
     */
    class LogicalLoadTable extends Model {
        private final static String TABLE_NAME = "LOGICAL_LOAD";
        private final static String UUID_COLUMN = "llid";

        @Override
        String getTableName() {
            return TABLE_NAME;
        }

        @Override
        String getKeyColumn() {
            return UUID_COLUMN;
        }

        @Override
        Model getParent() {
            return rooms;
        }

        @Override
        HashMap<String, ColumnType> getColumns() {
            HashMap<String, ColumnType> columns = new HashMap<>();

            columns.put("_ID", ColumnType.AUTO_ID);
            columns.put("ROOM", ColumnType.LINKAGE);
            columns.put("HOUSE", ColumnType.LINKAGE);
            columns.put("llid", ColumnType.UUID);
            columns.put("logical_load_name", ColumnType.TEXT);
            columns.put("level", ColumnType.INTEGER);
            columns.put("power", ColumnType.INTEGER);

            return columns;
        }

        @Override
        HashMap<String, Model> getRelations() {
            HashMap<String, Model> ret = new HashMap<>();
            // Lightpads count as children of a load through their LOGICAL_LOAD column.
            ret.put("lpids", lightpads);
            ret.put("lightpads", lightpads);
            return ret;
        }
    }

    /**
     * Lightpads keep device settings and network details. LOGICAL_LOAD is an OPTIONAL_LINKAGE,
     * which createTableSql writes exactly like LINKAGE: an INTEGER column with a foreign key.
     */
    class LightpadTable extends Model {
        private final static String TABLE_NAME = "LIGHTPAD";
        private final static String UUID_COLUMN = "lpid";

        @Override
        String getTableName() {
            return TABLE_NAME;
        }

        @Override
        String getKeyColumn() {
            return UUID_COLUMN;
        }

        @Override
        Model getParent() {
            return logicalLoads;
        }

        @Override
        HashMap<String, ColumnType> getColumns() {
            HashMap<String, ColumnType> columns = new HashMap<>();

            columns.put("_ID", ColumnType.AUTO_ID);
            columns.put("LOGICAL_LOAD", ColumnType.OPTIONAL_LINKAGE);
            columns.put("HOUSE", ColumnType.LINKAGE);
            columns.put("lpid", ColumnType.UUID);
            columns.put("is_provisioned", ColumnType.TEXT);
            columns.put("custom_gestures", ColumnType.INTEGER);
            columns.put("name", ColumnType.TEXT);
            // Lightpad stuff
            columns.put("power", ColumnType.INTEGER);
            columns.put("slowFadeTime", ColumnType.INTEGER);
            // touchRate and glowIntensity are this table's only REAL columns.
            columns.put("touchRate", ColumnType.DOUBLE);
            columns.put("fadeOffTime", ColumnType.INTEGER);
            columns.put("fadeOnTime", ColumnType.INTEGER);
            columns.put("defaultLevel", ColumnType.INTEGER);
            columns.put("dimEnabled", ColumnType.BOOLEAN);
            columns.put("minimumLevel", ColumnType.INTEGER);
            columns.put("glowTimeout", ColumnType.INTEGER);
            columns.put("serialNumber", ColumnType.TEXT);
            columns.put("pirSensitivity", ColumnType.INTEGER);
            columns.put("glowEnabled", ColumnType.BOOLEAN);
            columns.put("white", ColumnType.INTEGER);
            columns.put("red", ColumnType.INTEGER);
            columns.put("green", ColumnType.INTEGER);
            columns.put("blue", ColumnType.INTEGER);
            columns.put("glowIntensity", ColumnType.DOUBLE);
            columns.put("ip_address", ColumnType.TEXT);
            columns.put("port", ColumnType.INTEGER);
            columns.put("mac_address", ColumnType.TEXT);
            columns.put("ssid", ColumnType.TEXT);
            columns.put("version", ColumnType.TEXT);
            columns.put("connection", ColumnType.INTEGER);

            return columns;
        }

        @Override
        HashMap<String, Model> getRelations() {
            HashMap<String, Model> ret = new HashMap<>();

            // Both relations name LIGHTPAD itself, and deleteRow skips self-relations, so deleting
            // a lightpad removes no other rows.
            ret.put("config", lightpads);
            ret.put("glowColor", lightpads);

            return ret;
        }
    }

    /**
     * Scenes are keyed by sid, belong to a house and own their settings.
     */
    class SceneTable extends Model {
        private final static String TABLE_NAME = "SCENE";
        private final static String UUID_COLUMN = "sid";

        @Override
        String getTableName() {
            return TABLE_NAME;
        }

        @Override
        String getKeyColumn() {
            return UUID_COLUMN;
        }

        @Override
        Model getParent() {
            return houses;
        }

        @Override
        HashMap<String, ColumnType> getColumns() {
            HashMap<String, ColumnType> columns = new HashMap<>();

            columns.put("_ID", ColumnType.AUTO_ID);
            columns.put("HOUSE", ColumnType.LINKAGE);
            columns.put("sid", ColumnType.UUID);
            columns.put("scene_name", ColumnType.TEXT);
            columns.put("fade", ColumnType.INTEGER);

            return columns;
        }

        @Override
        HashMap<String, Model> getRelations() {
            HashMap<String, Model> ret = new HashMap<>();
            // Settings are found as children through their SCENE column.
            ret.put("settings", sceneSettings);
            return ret;
        }
    }

    /**
     * Scene settings have no UUID column: getKeyColumn returns _ID, so deleteRow resolves a
     * setting from its integer id passed as a string. Each row ties a scene and a logical load to
     * a level.
     */
    private class SceneSettingTable extends Model {

        private final static String TABLE_NAME = "SCENE_SETTING";

        @Override
        String getTableName() {
            return TABLE_NAME;
        }

        @Override
        String getKeyColumn() {
            return "_ID";
        }

        @Override
        Model getParent() {
            return scenes;
        }

        @Override
        HashMap<String, ColumnType> getColumns() {
            HashMap<String, ColumnType> columns = new HashMap<>();

            columns.put("_ID", ColumnType.AUTO_ID);
            columns.put("HOUSE", ColumnType.LINKAGE);
            columns.put("SCENE", ColumnType.LINKAGE);
            columns.put("LOGICAL_LOAD", ColumnType.LINKAGE);
            columns.put("level", ColumnType.INTEGER);

            return columns;
        }

    }

    /**
     * Events are keyed by eid and belong to a house.
     */
    class EventTable extends Model {
        private final static String TABLE_NAME = "EVENTS";
        private final static String UUID_COLUMN = "eid";

        @Override
        String getTableName() {
            return TABLE_NAME;
        }

        @Override
        String getKeyColumn() {
            return UUID_COLUMN;
        }

        @Override
        Model getParent() {
            return houses;
        }

        @Override
        HashMap<String, ColumnType> getColumns() {
            HashMap<String, ColumnType> columns = new HashMap<>();

            columns.put("_ID", ColumnType.AUTO_ID);
            columns.put("HOUSE", ColumnType.LINKAGE);
            columns.put("eid", ColumnType.UUID); // event id (UUID)
            columns.put("associd", ColumnType.TEXT); // associated id
            columns.put("event_type", ColumnType.TEXT);
            // Held as one integer; jsonToValues builds it from a JSON array with
            // DaysOfWeek.parseDays.
            columns.put("weekly_sched", ColumnType.INTEGER);
            columns.put("trigger", ColumnType.TEXT);
            columns.put("offset", ColumnType.TEXT);
            columns.put("action", ColumnType.TEXT);
            columns.put("enabled", ColumnType.BOOLEAN);

            return columns;
        }
    }

}
