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

	/** The width of the title in portrait and in landscape. */
	private final int titleWidth;
	private final int landscapeTitleWidth;

	/**
	 * Controls whether the device picture margins are taken off the size.
	 */
	private final boolean hasMargins;

	/**
	 * Controls whether the window can be resized.
	 */
	private final boolean resizable;

	/**
	 * Controls whether the screen is grayscale.
	 */
	private final boolean grayscale;

	/**
	 * Controls whether we can support rotating screen.
	 */
	private final boolean rotatable;

	/** The font sizes. */
	private final int[] fontSizes;

	/** The margin of X from device picture. */
	private final int marginX;
	/** The margin of Y from device picture. */
	private final int marginY;

	private DeviceProfile(int width, int height, String fontFamily, String displayName, int titleWidth,
			int landscapeTitleWidth, boolean grayscale, int[] fontSizes, int marginSizeX, int marginSizeY) {
		// Profiles created here are never resizable.
		this(width, height, fontFamily, displayName, titleWidth, landscapeTitleWidth, grayscale, false, fontSizes, marginSizeX,
				marginSizeY);
	}

	private DeviceProfile(int width, int height, String fontFamily, String displayName, int titleWidth, int landscapeTitleWidth,
			boolean grayscale, boolean resizable, int[] fontSizes, int marginSizeX, int marginSizeY) {
		// Profiles created here have margins and are rotatable.
		this(width, height, fontFamily, displayName, titleWidth, landscapeTitleWidth, grayscale, resizable, true, true, fontSizes,
				marginSizeX, marginSizeY);
	}

	private DeviceProfile(int width, int height, String fontFamily, String displayName, int titleWidth, int landscapeTitleWidth,
			boolean grayscale, boolean resizable, boolean hasMargins, boolean rotatable, int[] fontSizes,
			int marginSizeX, int marginSizeY) {

		this.width = width;
		this.height = height;
		this.fontFamily = fontFamily;
		this.displayName = displayName;
		this.titleWidth = titleWidth;
		this.landscapeTitleWidth = landscapeTitleWidth;
		this.hasMargins = hasMargins;
		this.resizable = resizable;
		this.grayscale = grayscale;
		this.rotatable = rotatable;
		this.fontSizes = fontSizes;
		this.marginX = marginSizeX;
		this.marginY = marginSizeY;
	}

	public DeviceProfile(int width, int height, String fontFamily, String displayName,  int titleWidth, int landscapeTitleWidth, boolean grayscale, boolean resizable, boolean hasMargins, boolean rotatable, int[] fontSizes) {
		// Margins of -1 mean none was given; getSize subtracts them only for profiles with margins.
		this(width, height, fontFamily, displayName, titleWidth,
				landscapeTitleWidth, grayscale, resizable, hasMargins, rotatable, fontSizes,
				-1, -1);
	}

	
	/**
	 * Gets the writing area size.
	 */
	public Point getSize(boolean landscape) {
		// Landscape swaps the stored width and height.
		int w = landscape ? height : width;
		int h = landscape ? width : height;
		if (hasMargins()) {
			// Profiles with margins lose the device picture margins; for example KINDLE in portrait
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
	public Point getScreenSize(boolean landscape) {
		Point size = getSize(landscape);
		size.x += getChromeWidth();
		// The height is padded by the X base offset (96), and by the Y offset (74) as well only
		// for profiles with margins.
		size.y += getBaseOffsetX();
        if (hasMargins()) {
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
	 * @param landscape true for the landscape orientation
	 */
	public Point getClampedSize(boolean landscape) {
		Point size = getScreenSize(landscape);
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
	 * Whether the window can be resized.
	 */
	public boolean isResizable() {
		// Reports the resizable flag.
		return resizable;
	}

	/**
	 * Gets the title width for the orientation.
	 */
	public int getTitleWidth(boolean landscape) {
		if (landscape) {
			// A landscape request returns landscapeTitleWidth, and otherwise titleWidth.
			return landscapeTitleWidth;
		} 
			return titleWidth;
	}

	/**
	 * Returns true if the screen is grayscale.
	 */
	public boolean isGrayscale() {
		return grayscale;
	}

	/**
	 * Returns true if the device picture margins are taken off the size.
	 */
	public boolean hasMargins() {
		return hasMargins;
	}
	
	public boolean isRotatable() {
		return rotatable;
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
