/*
 * Chat list entry with id, name, label, thumbnail, count, type, last message and last-seen text.
 * Label is the only field with a setter, so it alone can change through the class's methods. count
 * and type are ints that read 0 when never populated.
 */
package com.melromex.model;

public class ChatList {
    private String id;
    private String name;
    private String label;
    private String thumb;
    private int count;
    private int type;
    private String lastMessage;
    private String lastSeen;

    public int getCount() {
        return count;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public String getLastSeen() {
        return lastSeen;
    }

    public String getName() {
        return name;
    }

    public String getThumb() {
        return thumb;
    }

    public int getType() {
        return type;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
