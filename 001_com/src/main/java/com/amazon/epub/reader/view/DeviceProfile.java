package com.amazon.epub.reader.view;

import com.amazon.epub.reader.conversion.DisplayScale;
import com.amazon.epub.reader.plat.PlatformLoader;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/**
 * Display properties of a supported device.
 */
public class DeviceProfile {

	/**
	 * Constants for the font size slider.
	 */
	public static final int[] FONT_SIZE_STEPS = new int[] { 17, 19, 21, 25, 31, 36, 60, 86 };

	/**
	 * The zoom levels.
	 */
	public static final int[] ZOOM_LEVELS = new int[] { 1, 2, 3, 4, 5 };
	
	/**
	 * Kindle
	 */
	public static final DeviceProfile KINDLE = new DeviceProfile(600, 800, "serif", "Kindle", 290, 430, true, FONT_SIZE_STEPS, 80, 104);

	/**
	 * Kindle DX
	 */
	public static final DeviceProfile KINDLE_DX = new DeviceProfile(825, 1200, "serif", "Kindle DX",  460, 715, true, FONT_SIZE_STEPS, 80, 178);

	/**
	 * Kindle for iPhone
	 */
	public static final DeviceProfile KINDLE_IPHONE = new DeviceProfile(320, 480, "serif", "Kindle for iPhone", 300, 300, false, false, false, true, ZOOM_LEVELS);

	/**
	 * Kindle for iPad
	 */
	public static final DeviceProfile KINDLE_IPAD = new DeviceProfile(608, 854, "serif", "Kindle for iPad", 300, 300, false, false, false, true, ZOOM_LEVELS);

	/**
	 * Custom
	 */
	public static final DeviceProfile CUSTOM = new DeviceProfile(600, 600, KINDLE.fontFamily, "Custom", 300, 300, false, true, false, false, FONT_SIZE_STEPS, 80, 104);

	/** Device specific properties **/
	/** A fixed width of the reading area. */
	private final int width;

	/** A fixed height of the reading area. */
	private final int height;

	/** The generic font family. */
	private final String fontFamily;

	/** The device name. */
	private final String displayName;

	/** The pixel density. */
	private final int dpiWidth;
	private final int dpiHeight;

	/**
	 * Controls whether we can support rotating screen.
	 */
	private final boolean rotatable;

	/**
	 * Controls whether we can support scrolling.
	 */
	private final boolean scrollable;

	/**
	 * Controls whether we can support touch.
	 */
	private final boolean touchable;

	/**
	 * Controls whether we need menu bar.
	 */
	private final boolean hasMenuBar;

	/** The font sizes. */
	private final int[] fontSizes;

	/** The margin of X from device picture. */
	private final int marginX;
	/** The margin of Y from device picture. */
	private final int marginY;

	private DeviceProfile(int width, int height, String fontFamily, String displayName, int dpiWidth,
			int dpiHeight, boolean touchable, int[] fontSizes, int marginSizeX, int marginSizeY) {
		// Profiles created here are never scrollable.
		this(width, height, fontFamily, displayName, dpiWidth, dpiHeight, touchable, false, fontSizes, marginSizeX,
				marginSizeY);
	}

	private DeviceProfile(int width, int height, String fontFamily, String displayName, int dpiWidth, int dpiHeight,
			boolean touchable, boolean scrollable, int[] fontSizes, int marginSizeX, int marginSizeY) {
		// Profiles created here are rotatable and have a menu bar.
		this(width, height, fontFamily, displayName, dpiWidth, dpiHeight, touchable, scrollable, true, true, fontSizes,
				marginSizeX, marginSizeY);
	}

	private DeviceProfile(int width, int height, String fontFamily, String displayName, int dpiWidth, int dpiHeight,
			boolean touchable, boolean scrollable, boolean rotatable, boolean hasMenuBar, int[] fontSizes,
			int marginSizeX, int marginSizeY) {

		this.width = width;
		this.height = height;
		this.fontFamily = fontFamily;
		this.displayName = displayName;
		this.dpiWidth = dpiWidth;
		this.dpiHeight = dpiHeight;
		this.rotatable = rotatable;
		this.scrollable = scrollable;
		this.touchable = touchable;
		this.hasMenuBar = hasMenuBar;
		this.fontSizes = fontSizes;
		this.marginX = marginSizeX;
		this.marginY = marginSizeY;
	}

	public DeviceProfile(int width, int height, String fontFamily, String displayName,  int dpiWidth, int dpiHeight, boolean touchable, boolean scrollable, boolean rotatable, boolean hasMenuBar, int[] fontSizes) {
		// Margins of -1 mean none was given; getSize subtracts them only for rotatable profiles.
		this(width, height, fontFamily, displayName, dpiWidth,
				dpiHeight, touchable, scrollable, rotatable, hasMenuBar, fontSizes,
				-1, -1);
	}

	
	/**
	 * Gets the writing area size.
	 */
	public Point getSize(boolean portrait) {
		// Portrait swaps the stored width and height.
		int w = portrait ? height : width;
		int h = portrait ? width : height;
		if (isRotatable()) {
			// Rotatable profiles lose the device picture margins; for example KINDLE in landscape
			// gives 600-80 by 800-104 = 520 by 696.
			w -= marginX;
			h -= marginY;
		}
		return new Point(w, h);
	}

    private static int getBaseOffsetX() {
        return 96;
    }
    
    private static int getBaseOffsetY() {
        return 74;
    }
    
    private static int getChromeWidth() {
        return 108;
    }
    
    /**
     * Reduces a given rectangle by the Previewer chrome.
     * @param rect Rectangle to modify, not <code>null</code>.
     */
    public static Rectangle shrinkForChrome(Rectangle rect) {
        // Takes the chrome out of the given rectangle in place and returns the same object.
        rect.width -= getChromeWidth();
        rect.height -= getBaseOffsetY();
        return rect;
    }
    
	/**
	 * Gets the current screen size plus the paded device picture of the
	 * current orientation.
	 */
	public Point getScreenSize(boolean portrait) {
		Point size = getSize(portrait);
		size.x += getChromeWidth();
		// The height is padded by the X base offset (96), and by the Y offset (74) as well only
		// for rotatable profiles.
		size.y += getBaseOffsetX();
        if (isRotatable()) {
            size.y += getBaseOffsetY();
        }
		// scale the size by the display scale
		size.x = (int)(size.x * DisplayScale.getInstance().getScale());
		size.y = (int)(size.y * DisplayScale.getInstance().getScale());
        
		return size;
	}
	
	/**
	 * Gets the screen size plus the chrome height, clamped to the client
	 * area of the current display.
	 * 
	 * @param portrait true for the portrait orientation
	 */
	public Point getClampedSize(boolean portrait) {
		Point size = getScreenSize(portrait);
		// Window chrome is added before clamping, so the result never goes beyond the display's
		// client area.
		size.y += getChromeHeight();
		if (size.y > Display.getCurrent().getClientArea().height) {
		    	size.y = Display.getCurrent().getClientArea().height;
		}
        	if (size.x > Display.getCurrent().getClientArea().width) {
            		size.x = Display.getCurrent().getClientArea().width;
        	}
        
		return size;
	}

    private static int getChromeHeight() {
        // 57 plus the platform's menu bar and title bar heights.
        return 57 + PlatformLoader.getPlatform().getHeightOfMenuBar() + PlatformLoader.getPlatform().getHeightOfTitleBar();
    }
    
	/**
	 * Gets the generic font family.
	 */
	public String getFontFamily() {
		return fontFamily;
	}

	/**
	 * Gets the device display name.
	 */
	public String getName() {
		return displayName;
	}

	/**
	 * Whether the device support landscape only mode.
	 */
	public boolean isLandscapeOnly() {
		// Reports the scrollable flag.
		return scrollable;
	}

	/**
	 * Gets the pixel dimension (width or height).
	 */
	public int getPixelDimension(boolean horizontal) {
		if (horizontal) {
			// A horizontal request returns dpiHeight, and otherwise dpiWidth.
			return dpiHeight;
		} 
			return dpiWidth;
	}

	/**
	 * Returns true if it is a touch-screen device.
	 */
	public boolean isTouchable() {
		return touchable;
	}

	/**
	 * Returns true if we support screen rotate.
	 */
	public boolean isRotatable() {
		return rotatable;
	}
	
	public boolean hasMenuBarFlag() {
		return hasMenuBar;
	}
	
	/**
	 * Gets the font sizes.
	 */
	public final int[] getFontSizes() {
		// Returns the shared array itself, which may be FONT_SIZE_STEPS, so callers must not
		// change it.
		return fontSizes;
	}
}
