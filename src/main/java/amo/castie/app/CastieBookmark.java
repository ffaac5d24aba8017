/*
 * Plain mutable holder for one bookmark's title, link, artwork URL and creation text, all kept as
 * strings with a getter and setter for each.
 */
package amo.castie.app;

public class CastieBookmark {

    private String bookTitle = "";
    private String bookUrl = "";
    private String bookArtUrl = "";
    private String createdOn = "";

    /**
     * Whatever is passed, null included, replaces the empty-string defaults.
     */
    public CastieBookmark(final String title, final String link,
                          final String artUrl, final String created) {
        this.bookTitle = title;
        this.bookUrl = link;
        this.bookArtUrl = artUrl;
        this.createdOn = created;
    }

    public String getTitle() {
        return bookTitle;
    }

    public String getUrl() {
        return bookUrl;
    }

    public String getArtUrl() {
        return bookArtUrl;
    }

    public String getCreated() {
        return createdOn;
    }

    @Override
    public String toString() {
        // Only the title and URL appear; the artwork URL and creation text are left out.
        return String.format("(title=%s, url=%s)", bookTitle, bookUrl);
    }

    public void setTitle(String bookTitle) { this.bookTitle = bookTitle;}

    public void setUrl(String bookUrl) {
        this.bookUrl = bookUrl;
    }

    public void setArtUrl(String bookArtUrl) {this.bookArtUrl = bookArtUrl;}

    public void setCreatedOn(String createdOn) {this.createdOn = createdOn;}
}
