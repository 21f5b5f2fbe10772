package com.melbeno.app.db;

import java.util.List;

/**
 * A saved group: a name and its numbers, in the order they were entered.
 */
public class Group {
    public final long id;
    public final String name;
    public final List<String> numbers;

    public Group(long id, String name, List<String> numbers) {
        this.id = id;
        this.name = name;
        this.numbers = numbers;
    }

    /** How many numbers the group holds. */
    public int size() {
        return numbers.size();
    }
}
