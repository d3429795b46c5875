/*
 * Carries six login values as strings: username, password, a second password field, server,
 * location and origin. The constructor passes each argument through its setter, so every field
 * holds exactly the argument given.
 */
package com.velrovia.standby_vanilla.events;

public class LoginEvent {

    /**
     * These empty-string defaults are overwritten in the constructor, so a null argument leaves
     * the field null rather than empty.
     */
    private String username = "";
    private String password = "";
    /**
     * Kept apart from password so both values given to the constructor stay available through
     * separate getters.
     */
    private String originalpassword = "";
    private String server = "";

    private String location = "";
    private String origin = "";

    public LoginEvent(String username, String password, String originalpassword, String server,
                      String location, String origin) {

        setUsername(username);
        setPassword(password);
        setOriginalPassword(originalpassword);
        setServer(server);
        setLocation(location);
        setOrigin(origin);
    }

    public String getUsername(){
        return this.username;
    }

    public String getPassword(){
        return this.password;
    }

    public String getOriginalPassword() {
        return originalpassword;
    }

    public String getServer(){
        return this.server;
    }

    public void setUsername(String username){
        this.username = username;
    }

    public void setPassword(String password){
        this.password = password;
    }

    public void setOriginalPassword(String originalpassword) {
        this.originalpassword = originalpassword;
    }

    public void setServer(String server){
        this.server = server;
    }

    public void setLocation(String location){
        this.location = location;
    }

    public String getLocation(){
        return this.location;
    }

    public String getOrigin(){
        return this.origin;
    }

    public void setOrigin(String origin){
        this.origin = origin;
    }
}
