package net.velneno.uanews.data.database.model;

import androidx.annotation.NonNull;

/**
 * A publisher (news feed) as stored in the "feeds" table and sent by the server ("id", "t", "li",
 * "d", "i.u"). The description carries the {f}/{r}/{t} markers that sort it into a tab. Two
 * channels are equal when their ids are equal; the natural order is by name.
 */
public class Channel implements Comparable<Channel> {
    private Long id;
    private String name;
    private String url;
    private String description;
    private String iconUrl;

    public Channel() {
    }

    public Channel(Long id, String name, String url, String description, String iconUrl) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.description = description;
        this.iconUrl = iconUrl;
    }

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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /**
     * Alphabetical by name, ignoring case; a missing name sorts first.
     */
    @Override
    public int compareTo(@NonNull Channel other) {
        String a = name != null ? name : "";
        String b = other.name != null ? other.name : "";
        return a.compareToIgnoreCase(b);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Channel)) {
            return false;
        }
        return id != null ? id.equals(((Channel) other).id) : ((Channel) other).id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
