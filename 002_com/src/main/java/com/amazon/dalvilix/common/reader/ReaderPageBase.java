/*
 * Keeps the device kind, model code, page size, margins, title widths, dpi and selection images
 * fixed at construction. The font name, display name, colour theme, two-column flag and zoom index
 * can change later. Both constructors end by calling the abstract initialize, so subclass setup
 * sees every field here already assigned but runs before the subclass's own constructor body.
 * getScaledSize and getMarginedSize turn the stored size and the current zoom step into a Size.
 * getFontSize maps a 1-based step to a stored size when usesFontSizeSteps is overridden to return
 * true.
 */
package com.amazon.dalvilix.common.reader;

import com.amazon.dalvilix.common.reader.enums.BookFormat;
import com.amazon.dalvilix.common.reader.enums.DeviceKind;
import com.amazon.dalvilix.common.reader.structs.ColorTheme;
import com.dalvilix.amazon.system.drawing.Size;
import com.amazon.dalvilix.common.reader.structs.StringPair;

import java.util.List;

/**
 * Base for a paged reader view. It holds fixed page geometry, a zoom ladder that can only be
 * stepped or snapped within its bounds, and font sizes given as they are or by step. Subclasses
 * supply the font lists, colour themes and default font.
 */
public abstract class ReaderPageBase {
    
    protected String fontName;
    protected boolean twoColumn = false;
    protected ColorTheme colorTheme;
    
    private final int width;
    private final int height;
    /**
     * Zoom percentages, read as zoomLevels[zoomIndex] / 100. getCurrentZoom and getScaledSize
     * index it, so it needs at least one entry, and zoomTo needs it in ascending order.
     */
    private final int[] zoomLevels;
    /**
     * Starts at 0 and is kept within 0 to zoomLevels.length - 1 by setZoomIndex.
     */
    private int zoomIndex;
    private String name;
    private final int titleWidth, landscapeTitleWidth;
    private final boolean resizable, zoomable, grayscale, hasMargins, rotatable;
    /**
     * Holds real sizes, or the lookup table for steps when usesFontSizeSteps returns true.
     */
    private final float[] fontSizes;
    private final float[] lineSpacings;
    /**
     * Subtracted only by getMarginedSize on its unzoomed path, and only when hasMargins is true.
     */
    private final int marginX, marginY;
    private final int modelCode;
    private final int dpi;
    private final String selectedImage;
    private final String unselectedImage;
    private DeviceKind kind;
    
    /**
     * Delegates with zero margins, so hasMargins set to true still subtracts nothing.
     */
    public ReaderPageBase(DeviceKind kind, int modelCode,
            int width, int height, String fontName, String name,
            int titleWidth, int landscapeTitleWidth,
            boolean grayscale, boolean resizable, boolean hasMargins, boolean rotatable, 
            float[] fontSizes, float[] lineSpacings, boolean zoomable, int[] zoomLevels,
            int dpi, String selectedImage, String unselectedImage) {
        this(kind, modelCode, width, height, fontName, name, titleWidth, 
                landscapeTitleWidth, grayscale, resizable, hasMargins, rotatable, fontSizes,
                lineSpacings, 0, 0, zoomable, zoomLevels, dpi, selectedImage, unselectedImage);
    }
    
    public ReaderPageBase(DeviceKind kind, int modelCode,
            int width, int height, String fontName, String name,
            int titleWidth, int landscapeTitleWidth,
            boolean grayscale, boolean resizable, boolean hasMargins, boolean rotatable,
            float[] fontSizes, float[] lineSpacings, int marginx, int marginy, boolean zoomable,
            int[] zoomLevels, int dpi, String selectedImage, String unselectedImage) {
        super();
        this.kind = kind;
        this.width = width;
        this.height = height;
        this.fontName = fontName;
        this.name = name;
        this.titleWidth = titleWidth;
        this.landscapeTitleWidth = landscapeTitleWidth;
        this.grayscale = grayscale;
        this.resizable = resizable;
        this.hasMargins = hasMargins;
        this.rotatable = rotatable;
        this.fontSizes = fontSizes;
        this.marginX = marginx;
        this.marginY = marginy;
        this.modelCode = modelCode;
        this.zoomable = zoomable;
        this.zoomLevels = zoomLevels;
        this.zoomIndex = 0;
        this.dpi = dpi;
        this.lineSpacings = lineSpacings;
        this.selectedImage = selectedImage;
        this.unselectedImage = unselectedImage;
        // Called last so the overriding initialize sees every field above set. Subclass field
        // initializers have not run yet at this point.
        this.initialize();
    }
    
    /**
     * This reads the static availableFontSizes, not the per-instance zoomLevels. Index 2 gives 21.
     */
    public int getDefaultFontSize() {
        return getAvailableFontSizes()[2];
    }
    
    public int[] getAvailableFontSizes() {
        return availableFontSizes;
    }
    
    
    /**
     * Multiplies by the current zoom percentage and divides by 100 using integer division. For
     * example, 600 x 45 / 100 = 270. Landscape swaps the stored width and height before scaling.
     */
    public Size getScaledSize(boolean landscape) {
        // Worked example: width 600, height 800 and zoom 150 in landscape give h = 900 and w =
        // 1200.
        int h, w;
        if (landscape) {
            h = this.width * zoomLevels[this.zoomIndex] / 100;
            w = this.height * zoomLevels[this.zoomIndex] / 100;
        } else {
            h = this.height * zoomLevels[this.zoomIndex] / 100;
            w = this.width * zoomLevels[this.zoomIndex] / 100;
        }
        return new Size(w, h);
    }
    
    /**
     * When zoomed, the result is the zoomed size. Otherwise it is the unzoomed size, with the same
     * landscape swap as getScaledSize.
     */
    public Size getMarginedSize(boolean landscape, boolean zoomed) {
        if (zoomed) {
            return getScaledSize(landscape);
        }
        // Margins are applied only on this unzoomed path. For example, portrait 600 x 800 with
        // marginX 20 and marginY 20 gives 580 x 780.
        int h, w;
        if (landscape) {
            h = this.width;
            w = this.height;
        } else {
            h = this.height;
            w = this.width;
        }
        if (hasMargins()) {
            w -= this.marginX;
            h -= this.marginY;
        }
        return new Size(w, h);
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    public boolean isResizable() {
        return resizable;
    }
    
    public boolean isZoomable() {
        return zoomable;
    }

    /**
     * Landscape and portrait each use their own fixed title width.
     */
    public int getTitleWidth(boolean landscape) {
        if (landscape) {
            return landscapeTitleWidth;
        }
        return titleWidth;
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
    
    /**
     * With font size steps, callers get the 1-based steps 1, 2, 3, ... in place of the stored
     * sizes. A 3-entry table yields {1, 2, 3}. The values in fontSizes are not read here.
     */
    public float[] getFontSizes() {
        if (usesFontSizeSteps()) {
            float[] result = new float[fontSizes.length];
            int i = 0;
            for (float s : fontSizes) {
                result[i] = (float) i + 1;
                i += 1;
            }
            return result;
        }
        return fontSizes;
    }
    
    protected boolean usesFontSizeSteps() {
        return false;
    }
    
    /**
     * language and format are not read here.
     */
    float getFontSize(float size, String language, BookFormat format) {
        // with font size steps, the value is a 1-based index into fontSizes
        if (!usesFontSizeSteps()) {
            return size;
        }
        // A fractional step is truncated, so 2.7 becomes index 1. A step past the table is clamped
        // to the last entry: step 9 with 5 sizes reads index 4.
        int index = (int) size - 1;
        if (index > fontSizes.length-1) {
            index = fontSizes.length - 1;
        }
        return fontSizes[index];
    }
    
    public final int getModelCode() {
        return modelCode;
    }
    
    public final int getDpi() {
        return dpi;
    }
    
    public abstract List<StringPair> getFonts();
    
    public boolean supportsZoom() {
        return false;
    }

    public boolean supportsTwoColumns() {
        return false;
    }

    public boolean isPaged() {
        return false;
    }
    
    public abstract String chooseFonts(int localeCode, boolean embeddedFlag, boolean bookEmbeddedFlag);
    
    public boolean isTwoColumn() {
        return false;
    }

    public void setTwoColumn(boolean twoColumn) {
        this.twoColumn = twoColumn;
    }
    
    public boolean isOwnerAvailable() {
        return false;
    }
    
    public abstract List<ColorTheme> getColorThemes();
    
    public void setColorTheme(ColorTheme colorTheme) {
        this.colorTheme = colorTheme;
    }
    
    public abstract ColorTheme getColorTheme();
    
    public DeviceKind getKind() {
        return kind;
    }
    
    public float[] getLineSpacings() {
        return lineSpacings;
    }
    
    public String getSelectedImage() {
        return selectedImage;
    }
    
    public String getUnselectedImage() {
        return unselectedImage;
    }
    
    /**
     * Gives the same answer as canZoomIn, and is false whenever zoomable is not set.
     */
    public boolean hasLargerZoom() {
        if (zoomable) {
            return (zoomIndex != (zoomLevels.length - 1)); 
        }
        return false;
    }
    
    /**
     * Clamps into range instead of rejecting bad input. With 4 levels, 7 becomes 3 and -1 becomes
     * 0.
     */
    private void setZoomIndex(int zi) {
        if (zi < 0) {
            zoomIndex = 0;
        } else if (zi >= zoomLevels.length) {
            zoomIndex = zoomLevels.length - 1;
        } else {
            zoomIndex = zi;
        }
    }
    
    /**
     * Moves one step and stays put at either end because of the clamp. It does not check zoomable,
     * while canZoomIn and canZoomOut do.
     */
    public void changeZoom(boolean larger) {
        if (larger) {
            setZoomIndex(zoomIndex + 1);
        } else {
            setZoomIndex(zoomIndex - 1);
        }
    }
    
    /**
     * Picks the first level at or above scale. With {50, 100, 150}, scale 120 gives 150, scale 10
     * gives 50, and scale 200 falls through to 150, the last level.
     */
    public void zoomTo(int scale) {
        for (int i = 0; i < zoomLevels.length; i++) {
            if (zoomLevels[i] >= scale) {
                setZoomIndex(i);
                return;
            }
        }
        setZoomIndex(zoomLevels.length - 1);
    }
    
    public int getCurrentZoom() {
        return zoomLevels[zoomIndex];
    }
    
    /**
     * False when zoomable is not set, or when the current step is already the last.
     */
    public boolean canZoomIn() {
        if (!zoomable) {
            return false;
        }
        return zoomIndex < zoomLevels.length - 1;
    }

    /**
     * False when zoomable is not set, or when the current step is already the first.
     */
    public boolean canZoomOut() {
        if (!zoomable) {
            return false;
        }
        return zoomIndex > 0;
    }
    
    public abstract void initialize();
    
    /**
     * Static font sizes shared by all instances, ascending, and returned directly by
     * getAvailableFontSizes.
     */
    private static final int[] availableFontSizes = new int[] { 17, 19, 21, 25, 31, 33, 36, 41, 45, 48, 60, 63, 66, 70, 86, 88, 90, 92,
        100 };
    private static int defaultSize = 36;
    private static int maxSize = 40;
}
