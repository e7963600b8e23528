/*
 * Bundles a Colors value, an Images value and a bg flag.
 */
package com.melromex.response;

import com.melromex.model.Images;

public class MobileAppUI {
    private Colors colors;
    /**
     * images starts as a new Images instance while colors starts null, so getImages is non-null
     * until setImages is given null.
     */
    private Images images = new Images();
    private boolean bg=false;

    public Colors getColors() {
        return colors;
    }

    public Images getImages() {
        return images;
    }

    public boolean isBg() {
        return bg;
    }

    public void setColors(Colors colors) {
        this.colors = colors;
    }

    public void setImages(Images images) {
        this.images = images;
    }
}
