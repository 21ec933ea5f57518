// Stand-in for GalleryFinal's PhotoInfo (cn.finalteam.galleryfinal): a picked image file.
package cn.finalteam.galleryfinal.model;

import java.io.Serializable;

/**
 * This stub keeps only the file path, whereas the library's PhotoInfo also holds an id and a size.
 */
public class PhotoInfo implements Serializable {

    private String photoPath;

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    @Override
    public String toString() {
        return "PhotoInfo{photoPath='" + photoPath + "'}";
    }
}
