package com.brilero.app.brilero.common.vo;

/**
 * Code list entry: an id and the name shown for it. toString gives the name, so a spinner shows
 * the name and AppBase.findValueOf maps the shown name back to the id.
 */
public class KeyValueVo {
    private String id;
    private String name;

    public KeyValueVo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
