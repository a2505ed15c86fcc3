package app.support;

/**
 * Plain holder of one track's fields; duration and trackId default to 0 when unset.
 */
public class TrackInfo {
    public String title, artist, album, genre, fileUrl, imageUrl;
    public int duration, trackId;

    public String getAlbum() {
        return album;
    }

    public String getGenre() {
        return genre;
    }

    public String getTitle() {
        return title;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public int getDuration() {
        return duration;
    }

    public int getTrackId() {
        return trackId;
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

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setTrackId(int trackId) {
        this.trackId = trackId;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
