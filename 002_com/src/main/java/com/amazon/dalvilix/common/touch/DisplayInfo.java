package com.amazon.dalvilix.common.touch;

import com.dalvilix.amazon.system.drawing.Rectangle;

/**
 * Page display information.
 */
public class DisplayInfo
{
    /**
     * Creates new instance.
     *
     * @return New instance.
     */
    public static DisplayInfo newInstance()
    {
        return new DisplayInfo();
    }

    /**
     * Page number.
     */
    protected int pageNumber;

    /**
     * Page bounds.
     */
    public Rectangle bounds = new Rectangle(0, 0, 0, 0);

    /**
     * Constructor.
     */
    protected DisplayInfo()
    {
    }

    /**
     * Sets page number.
     *
     * @param pageNumber
     *            {@link #pageNumber}
     */
    public void setPageNumber(int pageNumber)
    {
        this.pageNumber = pageNumber;
    }
}
