package com.amazon.kindlepreview.common.reader;

import com.amazon.dalvilix.common.touch.BookException;
import com.amazon.dalvilix.common.reader.structs.IntPair;
import com.amazon.dalvilix.common.reader.structs.KeyValue;
import com.amazon.dalvilix.common.reader.structs.Theme;
import com.amazon.dalvilix.common.reader.types.DeviceType;
import com.dalvilix.layout.BookFormatException;
import com.dalvilix.amazon.system.drawing.FontFactory;
import com.dalvilix.amazon.system.drawing.ImageFactory;

import java.util.List;

/**
 * Base for a rendered reader page; fixed geometry and layout flags are set once in the
 * constructor, while font name, name and colour theme stay mutable.
 */
public abstract class ReaderPage
{

    private final int width;
    private final int height;

    private final int columnStart;
    private final int columnEnd;

    protected String fontName;
    protected Theme colorTheme;

    private String name;

    private final int titleWidth;
    private final int landscapeTitleWidth;
    private final boolean resizable;
    private final boolean fixedLayout;
    private final boolean grayscale;
    private final boolean offsetEnabled;
    private final boolean rotatable;
    private final float[] fontSizes;
    private final float[] lineSpacings;
    private final int paddingX;
    private final int paddingY;
    private final int modelCode;
    private final int dpi;
    private final String selectedImage;
    private final String unselectedImage;

    private DeviceType kind;

    private static int DEFAULT_PADDING = 36;
    private static int DEFAULT_SPACING = 40;

    public void setName(String name) {
        this.name = name;
    }

    public ReaderPage(DeviceType kind, int modelCode, int width, int height, String fontName,
            String name, int titleWidth, int landscapeTitleWidth, boolean grayscale, boolean resizable,
            boolean offsetEnabled, boolean rotatable, float[] fontSizes, float[] lineSpacings, int paddingX,
            int paddingY, boolean fixedLayout, int columnStart, int columnEnd, int dpi,
            String selectedImage, String unselectedImage) {

        this.kind = kind;
        this.width = width;
        this.height = height;
        this.fontName = fontName;
        this.name = name;
        this.titleWidth = titleWidth;
        this.landscapeTitleWidth = landscapeTitleWidth;
        this.grayscale = grayscale;
        this.resizable = resizable;
        this.offsetEnabled = offsetEnabled;
        this.rotatable = rotatable;
        this.fontSizes = fontSizes;
        this.paddingX = paddingX;
        this.paddingY = paddingY;
        this.modelCode = modelCode;
        this.fixedLayout = fixedLayout;
        this.columnStart = columnStart;
        this.columnEnd = columnEnd;
        this.dpi = dpi;
        this.selectedImage = selectedImage;
        this.unselectedImage = unselectedImage;
        this.lineSpacings = lineSpacings;

        // initialize() runs from the constructor before any subclass field initializers or
        // constructor body, so an override must not depend on subclass state.
        this.initialize();
    }

    public ReaderPage(DeviceType kind, int modelCode, int width, int height,
            String fontName, String name, int titleWidth, int landscapeTitleWidth,
            boolean grayscale, boolean resizable, boolean offsetEnabled, boolean rotatable, 
            float[] fontSizes, float[] lineSpacings,
            boolean fixedLayout, int columnStart, int columnEnd,int dpi,
            String selectedImage,
            String unselectedImage) {
        // Delegates with zero paddingX and paddingY, so getPageSize subtracts nothing even when
        // offsets are enabled.
        this(kind, modelCode, width, height, fontName, name, titleWidth, landscapeTitleWidth,grayscale, resizable,
               offsetEnabled, rotatable, fontSizes, lineSpacings, 0, 0, fixedLayout,
               columnStart, columnEnd, dpi, selectedImage, unselectedImage);
    }

    /**
     * Returns the column size; the two values are swapped when {@code landscape} is false.
     */
    public IntPair getColumnSize(boolean landscape)
    {
        int first = 0;
        int second = 0;
        if(landscape){
            first = columnStart;
            second = columnEnd;
        }
        else{
            first = columnEnd;
            second = columnStart;
        }
        // The pair is built as (second, first), so for landscape true the result is (columnEnd,
        // columnStart) and for landscape false it is (columnStart, columnEnd).
        return (new IntPair(second, first));
    }

    /**
     * Returns the size of the page, or the column size if {@code flag} is set.
     * The padding is subtracted when offsets are enabled.
     */
    public IntPair getPageSize(boolean landscape, boolean flag) {
        // When flag is set, padding is never applied, because the column path returns before the
        // offset check.
        if(flag) {
           return (getColumnSize(landscape));
        }
        int first = 0;
        int second = 0;
        if (landscape) {
            first = width;
            second = height;
        }
        else {
            first = height;
            second = width;
        }

        // paddingX comes off the value that ends up first in the pair and paddingY off the second;
        // for landscape true with width 600, height 800, paddingX 36 and paddingY 40 the result is (760,
        // 564).
        if(isOffsetEnabled()) {
            second -= this.paddingX;
            first -= this.paddingY;
        }

        // Same swapped order as getColumnSize: for landscape true the pair is (height, width).
        return (new IntPair(second, first));
    }

    /**
     * Returns the font name of the page.
     */
    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public String getName() {
        return name;
    }

    public boolean isResizable()
    {
        return resizable;
    }

    public boolean isFixedLayout()
    {
        return fixedLayout;
    }

    public int getTitleWidth(boolean landscape) {
        // True selects the landscape title width and false the portrait one.
        return landscape ? landscapeTitleWidth : titleWidth;
    }

    public boolean isGrayscale()
    {
        return grayscale;
    }

    public boolean isOffsetEnabled()
    {
        return offsetEnabled;
    }

    public boolean isRotatable()
    {
        return rotatable;
    }

    /**
     * Returns the font sizes, or their 1-based steps when the page uses font size steps.
     */
    public float[] getFontSizes(String language)
    {
        // With font size steps the caller gets steps 1..n instead of sizes, e.g. three entries
        // give {1, 2, 3}; getFontSize turns those back into sizes. language is not used.
        if (usesFontSizeSteps()) {
            float[] steps = new float[fontSizes.length];
            for (int i = 0; i < fontSizes.length; i++) {
                steps[i] = i+1;
            }
            return steps;
        } else {
            return fontSizes;
        }
    }

    protected boolean usesFontSizeSteps() {
        // Subclasses return true to switch getFontSizes and getFontSize to font size steps.
        return false;
    }

    /**
     * Maps a 1-based step to its font size, clamped to the last entry.
     */
    final float getFontSize(float size)
    {
        if (!usesFontSizeSteps()) {
            return size;
        } else {
            // Values above the table length clamp to the last entry, but values below 1 give a
            // negative index and throw ArrayIndexOutOfBoundsException.
            return fontSizes[(int)size-1 > fontSizes.length -1 ? fontSizes.length-1 : (int)size-1 ];
        }
    }

    public final int getModelCode() {
        return modelCode;
    }

    public final int getDpi() {
        return dpi;
    }

    public boolean isSpread() {
        return false;
    }

    public boolean isInteractive() {
        return false;
    }

    public void setColorTheme(Theme colorTheme) {
        this.colorTheme = colorTheme;
    }

    public DeviceType getKind() {
        return kind;
    }

    public float[] getLineSpacings() {
        return lineSpacings;
    }
    
    public BookReader createRenderer(ImageFactory viewport, FontFactory drawable, String codePageName, boolean x)
            throws BookFormatException, BookException
    {
        // Default returns null; callers must handle a page that cannot produce a renderer.
        return null;
    }

    public String getSelectedImage() {
        return selectedImage;
    }

    public String getUnselectedImage()
    {
        return unselectedImage;
    }
    
    public boolean isPrepared(){
        return false;
    }

    public void setVisible(boolean visible) { }

    public abstract void initialize();

    public abstract List<KeyValue> getFonts();

    public abstract String chooseFonts(int localeCode, boolean embeddedFlag, boolean bookEmbeddedFlag);

    public abstract List<Theme> getColorThemes();

    public abstract Theme getColorTheme();
}
