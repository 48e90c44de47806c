/*
 * Holds a list of item strings with adult and child counts kept as strings.
 */
package com.evratro.model;

import java.util.ArrayList;

public class GroupItem {
    public ArrayList<String> items = new ArrayList<>();
    public String adult_count;
    public String child_count;
}
