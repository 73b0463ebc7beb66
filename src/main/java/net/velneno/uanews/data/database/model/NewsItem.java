package net.velneno.uanews.data.database.model;

/**
 * One news item, a row of the "news" table. From the server it comes with "id", "t", "l", "d",
 * "ftxt", "pd", the first enclosure url, the first category id and "f". The database keeps one text
 * column: the full text once it has been downloaded (cached), the short description otherwise.
 * pdate is the publication time in milliseconds, kept as text. Two items are equal when their ids
 * are equal.
 */
public class NewsItem {
    private Long newsId;
    private String title;
    private String url;
    private String description;
    private String content;
    private String pdate;
    private String enclosure;
    private Long catId;
    private Long feedId;
    private boolean visited;
    private boolean favorite;
    private boolean cached;

    public NewsItem() {
    }

    public NewsItem(Long newsId, String title, String url, String description, String content,
                    String pdate, String enclosure, Long catId, Long feedId) {
        this.newsId = newsId;
        this.title = title;
        this.url = url;
        this.description = description;
        this.content = content;
        this.pdate = pdate;
        this.enclosure = enclosure;
        this.catId = catId;
        this.feedId = feedId;
        this.cached = content != null && !content.isEmpty();
    }

    public Long getNewsId() {
        return newsId;
    }

    public void setNewsId(Long newsId) {
        this.newsId = newsId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPdate() {
        return pdate;
    }

    public void setPdate(String pdate) {
        this.pdate = pdate;
    }

    public String getEnclosure() {
        return enclosure;
    }

    public void setEnclosure(String enclosure) {
        this.enclosure = enclosure;
    }

    public Long getCatId() {
        return catId;
    }

    public void setCatId(Long catId) {
        this.catId = catId;
    }

    public Long getFeedId() {
        return feedId;
    }

    public void setFeedId(Long feedId) {
        this.feedId = feedId;
    }

    public boolean isVisited() {
        return visited;
    }

    public void setVisited(boolean visited) {
        this.visited = visited;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isCached() {
        return cached;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NewsItem)) {
            return false;
        }
        return newsId != null ? newsId.equals(((NewsItem) other).newsId) : ((NewsItem) other).newsId == null;
    }

    @Override
    public int hashCode() {
        return newsId != null ? newsId.hashCode() : 0;
    }
}
