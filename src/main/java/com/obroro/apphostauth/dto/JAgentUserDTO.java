/*
 * Plain holder of an agent user's id, name, username and phone extension, with getters and setters
 * for JSON binding and no checks of its own.
 */
package com.obroro.apphostauth.dto;

public class JAgentUserDTO {

    private Long id;
    private String name;
    private String username;
    /**
     * Kept as free text; this field accepts any string, even one with letters.
     */
    private String extension;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }
}
