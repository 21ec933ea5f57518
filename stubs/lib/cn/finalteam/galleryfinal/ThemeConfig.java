// Stand-in for GalleryFinal's ThemeConfig (cn.finalteam.galleryfinal): the gallery's colours; the picker
// draws its title in the title bar colour.
package cn.finalteam.galleryfinal;

import android.graphics.Color;

public class ThemeConfig {

    private final int titleBarBgColor;

    private ThemeConfig(Builder builder) {
        titleBarBgColor = builder.titleBarBgColor;
    }

    public int getTitleBarBgColor() {
        return titleBarBgColor;
    }

    public static class Builder {
        private int titleBarBgColor = Color.rgb(0x3F, 0x51, 0xB5);

        public ThemeConfig build() {
            return new ThemeConfig(this);
        }
    }
}
