/*
 * Six text fields, including track number and duration, are stored as strings and never parsed
 * here; fileKey and index are ints. Each field is public and also has a plain getter and setter
 * that neither checks nor converts values.
 */
package app.support;

/**
 * Plain holder of one Playing Now entry's fields; fileKey and index default to 0 when unset.
 */
public class TrackInfo {
    /**
     * Each of these stays null until its setter runs or it is assigned directly, since nothing
     * initialises it.
     */
    public String title, artist, album, trackNumber, duration, imageUrl;
    public int fileKey, index;

    public String getAlbum() {
        return album;
    }

    public String getTrackNumber() {
        return trackNumber;
    }

    public String getTitle() {
        return title;
    }

    public String getDuration() {
        return duration;
    }

    public int getFileKey() {
        return fileKey;
    }

    public int getIndex() {
        return index;
    }

    public String getArtist() {
        return artist;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setTrackNumber(String trackNumber) {
        this.trackNumber = trackNumber;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setFileKey(int fileKey) {
        this.fileKey = fileKey;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
