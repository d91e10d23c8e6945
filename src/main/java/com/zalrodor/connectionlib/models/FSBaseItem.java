/*
 * Holds a name and a path with no setters and compares instances by value.
 */
package com.zalrodor.connectionlib.models;

import java.util.Objects;

/**
 * A backup source or destination folder: its name and path.
 */
public class FSBaseItem {
    private String name;
    private String path;

    public FSBaseItem(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FSBaseItem that = (FSBaseItem) o;
        // Two items are equal only when both name and path match, with nulls matching nulls;
        // hashCode hashes the same two fields, so equal items behave alike in sets and as map
        // keys.
        return Objects.equals(name, that.name) && Objects.equals(path, that.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, path);
    }
}
