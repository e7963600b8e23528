package com.melromex.request;

/**
 * An alternate login (user name and password) of the employee, and whether it is active.
 */
public class AlternateLogin {

    private String username;
    private String password;
    private boolean active;

    public String getUsername() {
        return username;
    }

    public boolean isActive() {
        return active;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
