/*
 * Plain holder for one item's text fields, a count and a type. Each field has a matching getter
 * and setter, with no checks or conversion.
 */
package com.brilero.app.brilero.common.vo;

public class ItemVo {
    /**
     * The String fields start null, and each getter returns whatever was last set, including null.
     */
    private String item_title;
    private String item_address;
    private String item_date;
    private String item_xsc;
    private String item_curr;
    /**
     * If never set, item_count reads 0, Java's int default.
     */
    private int item_count;
    /**
     * Unlike item_count, item_type starts at 1, so an object whose setter is never called reports
     * type 1, not 0.
     */
    private int item_type = 1;

    public int getItem_count() {
        return item_count;
    }

    public void setItem_count(int item_count) {
        this.item_count = item_count;
    }

    public String getItem_title() {
        return item_title;
    }

    public void setItem_title(String item_title) {
        this.item_title = item_title;
    }

    public String getItem_address() {
        return item_address;
    }

    public void setItem_address(String item_address) {
        this.item_address = item_address;
    }

    public String getItem_date() {
        return item_date;
    }

    public void setItem_date(String item_date) {
        this.item_date = item_date;
    }

    public String getItem_xsc() {
        return item_xsc;
    }

    public void setItem_xsc(String item_xsc) {
        this.item_xsc = item_xsc;
    }

    public String getItem_curr() {
        return item_curr;
    }

    public void setItem_curr(String item_curr) {
        this.item_curr = item_curr;
    }

    public int getItem_type() {
        return item_type;
    }

    public void setItem_type(int item_type) {
        this.item_type = item_type;
    }

}
