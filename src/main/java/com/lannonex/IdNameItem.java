package com.lannonex;

/**
 * An id and a name from a server lookup list (regions, universities). A combo box shows it by its
 * name.
 */
public class IdNameItem {
    private final int id;
    private final String name;

    public IdNameItem(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() { return id; }

    @Override
    public String toString() { return name; }
}
