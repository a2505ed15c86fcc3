/*
 * Mutable holder for one library entry: name, path, a loaded flag and an index. The fields are
 * public and also have getters and setters; LibraryAdapter reads name and loaded to draw a row.
 */
package app.support;

public class LibraryItem {

    public String name;
    public String path;
    public boolean loaded;
    public int index;

    public int getIndex() {
        return index;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
