/*
 * Fixed descriptions of the screens the reader can imitate. Each holds a portrait size, font name,
 * display name, portrait and landscape title widths, and four flags. Since the constructors are
 * private, the five constants are the only instances. The constructors chain from seven to eight
 * to ten arguments, so the first two profiles are grayscale, fixed-size, rotatable and have
 * margins. getSize gives the content area and getWindowLocation adds the fixed insets around it.
 * getClampedLocation also adds the menu and title bar heights and caps the result at the display's
 * client area.
 */
package com.amazon.epub.reader.view;

import com.amazon.epub.reader.plat.Platform;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public class DeviceProfile {
    private final int portraitWidth, portraitHeight;
    private final String fontName, name;
    private final int titleWidth, landscapeTitleWidth;
    private final boolean resizable, grayscale, hasMargins, rotatable;

    static final DeviceProfile KINDLE = 
        new DeviceProfile(600, 800, "Caecilia", "Kindle", 290, 430, true);
    static final DeviceProfile KINDLE_DX = 
        new DeviceProfile(825, 1200, "Caecilia", "Kindle DX", 460, 715, true);
    static final DeviceProfile KINDLE_IPHONE = 
        new DeviceProfile(320, 480, "Georgia", "Kindle for iPhone", 300, 300, false, false, false, true);
    static final DeviceProfile KINDLE_IPAD =
        new DeviceProfile(608, 854, "Georgia", "Kindle for iPad", 300, 300, false, false, false, true);

    /**
     * The only resizable profile; it reuses the first profile's font, and since it has no margins
     * getSize returns its 600x600 unchanged.
     */
    static final DeviceProfile CUSTOM =
        new DeviceProfile(600, 600, KINDLE.fontName, "Custom", 300, 300, false, true, false, false);

    private DeviceProfile(int portraitWidth, int portraitHeight, String fontName,
            String name, int titleWidth, int landscapeTitleWidth, boolean grayscale) {
        // Leaves resizable false.
        this(portraitWidth, portraitHeight, fontName, name, titleWidth, landscapeTitleWidth, grayscale, false);
    }

    private DeviceProfile(int portraitWidth, int portraitHeight, String fontName,
            String name, int titleWidth, int landscapeTitleWidth, boolean grayscale, boolean resizable) {
        // Leaves hasMargins and rotatable true.
        this(portraitWidth, portraitHeight, fontName, name, titleWidth, landscapeTitleWidth, grayscale, resizable, true, true);
    }


    /**
     * Stores every value as given, without range checks.
     */
    private DeviceProfile(int portraitWidth, int portraitHeight, String fontName,
            String name, int titleWidth, int landscapeTitleWidth,
            boolean grayscale, boolean resizable, boolean hasMargins, boolean rotatable) {
        this.portraitWidth = portraitWidth;
        this.portraitHeight = portraitHeight;
        this.fontName = fontName;
        this.name = name;
        this.titleWidth = titleWidth;
        this.landscapeTitleWidth = landscapeTitleWidth;
        this.grayscale = grayscale;
        this.resizable = resizable;
        this.hasMargins = hasMargins;
        this.rotatable = rotatable;
    }

    /**
     * Landscape swaps the portrait sides; with margins the height shrinks by 178 and the width
     * by 80. For KINDLE landscape: 800x600 becomes 720x422.
     */
    public Point getSize(boolean landscape) {
        // Without margins the swap is all that happens: a 320x480 portrait profile gives 480x320
        // in landscape.
        int w, h;
        if (landscape) {
            w = portraitHeight;
            h = portraitWidth;
        } else {
            w = portraitWidth;
            h = portraitHeight;
        }
        if (hasMargins()) {
            h -= 178;
            w -= 80;
        }
        return new Point(w, h);
    }
    
    private static int topInset() {
        return 96;
    }

    private static int bottomInset() {
        return 74;
    }
    
    private static int sideInset() {
        return 108;
    }

    /**
     * Changes the given rectangle in place and returns the same object; only the bottom and side
     * insets are taken off, so 1000x700 becomes 892x626.
     */
    public static Rectangle subtractChrome(Rectangle bounds) {
        bounds.height -= bottomInset();
        bounds.width -= sideInset();
        return bounds;
    }
    
    /**
     * Adds the side and top insets to the size, plus the bottom inset only when there are
     * margins. For KINDLE portrait: (600-80+108, 800-178+96+74) = (628, 792).
     */
    public Point getWindowLocation(boolean landscape) {
        // getSize returns a fresh Point, so growing it here leaves the profile untouched. In
        // landscape with margins, a 600x800 profile goes from 720x422 to 828x592.
        Point size = getSize(landscape);
        size.x += sideInset();
        size.y += topInset();
        if (hasMargins()) size.y += bottomInset();
        return size;
    }
    
    /**
     * Reads Display.getCurrent() for every check, so it has to run on the UI thread, where a
     * current display exists. Each coordinate is capped separately, at the client area's height or
     * width.
     */
    public Point getClampedLocation(boolean landscape) {
        Point p = getWindowLocation(landscape);
        p.y += menuAndTitleHeight();
        if (p.y > Display.getCurrent().getClientArea().height) {
            p.y = Display.getCurrent().getClientArea().height;
        }
        if (p.x > Display.getCurrent().getClientArea().width) {
            p.x = Display.getCurrent().getClientArea().width;
        }
        return p;
    }
    
    private static int menuAndTitleHeight() {
        // The fixed 57 is added to the menu bar and title bar heights reported by the platform
        // singleton.
        return 57 + Platform.getInstance().getHeightOfMenuBar() + Platform.getInstance().getHeightOfTitleBar();
    }

    public String getFontName() {
        return fontName;
    }

    public String getName() {
        return name;
    }

    public boolean isResizable() {
        return resizable;
    }

    public int getTitleWidth(boolean landscape) {
        // Landscape gives the landscape title width and portrait the portrait one.
        return landscape ? landscapeTitleWidth : titleWidth;
    }

    public boolean isGrayscale() {
        return grayscale;
    }

    public boolean hasMargins() {
        return hasMargins;
    }

    public boolean isRotatable() {
        return rotatable;
    }
}
