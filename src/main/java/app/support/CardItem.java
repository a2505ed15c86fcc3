/*
 * Serializable holder for a card's id, title and image URL, read by CardPresenter and
 * TextPresenter; the fields stay 0 and null until the setters run.
 */
package app.support;

import java.io.Serializable;

public class CardItem implements Serializable {

    private int id;
    private String title;
    private String imageUrl;

    public int getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTitle() {return title; }

    public void setId(int id) {
        this.id = id;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
