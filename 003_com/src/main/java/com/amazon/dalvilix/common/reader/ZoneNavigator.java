package com.amazon.dalvilix.common.reader;

import com.amazon.dalvilix.common.reader.structs.WritingMode;
import com.amazon.dalvilix.common.reader.types.ScreenRegion;
import com.dalvilix.amazon.system.drawing.Rectangle;

/**
 * Class to provide a zone oriented navigation scheme.
 * 
 */
public class ZoneNavigator
{
	private static final ScreenRegion[] portraitOrder = new ScreenRegion[] {
			ScreenRegion.PORTRAIT_TOP_LEFT,
			ScreenRegion.PORTRAIT_TOP_RIGHT,
			ScreenRegion.PORTRAIT_BOTTOM_LEFT,
			ScreenRegion.PORTRAIT_BOTTOM_RIGHT };
	private static final ScreenRegion[] portraitReversedOrder = new ScreenRegion[] {
			ScreenRegion.PORTRAIT_TOP_RIGHT, ScreenRegion.PORTRAIT_TOP_LEFT,
			ScreenRegion.PORTRAIT_BOTTOM_RIGHT,
			ScreenRegion.PORTRAIT_BOTTOM_LEFT };
	private static final ScreenRegion[] portraitBottomFirstOrder = new ScreenRegion[] {
			ScreenRegion.PORTRAIT_TOP_LEFT, ScreenRegion.PORTRAIT_BOTTOM_LEFT,
			ScreenRegion.PORTRAIT_TOP_RIGHT,
			ScreenRegion.PORTRAIT_BOTTOM_RIGHT };
	private static final ScreenRegion[] portraitRightFirstOrder = new ScreenRegion[] {
			ScreenRegion.PORTRAIT_TOP_RIGHT,
			ScreenRegion.PORTRAIT_BOTTOM_RIGHT, ScreenRegion.PORTRAIT_TOP_LEFT,
			ScreenRegion.PORTRAIT_BOTTOM_LEFT };
	private static final ScreenRegion[] landscapeOrder = new ScreenRegion[] {
			ScreenRegion.LANDSCAPE_TOP_LEFT,
			ScreenRegion.LANDSCAPE_MIDDLE_LEFT,
			ScreenRegion.LANDSCAPE_BOTTOM_LEFT,
			ScreenRegion.LANDSCAPE_TOP_RIGHT,
			ScreenRegion.LANDSCAPE_MIDDLE_RIGHT,
			ScreenRegion.LANDSCAPE_BOTTOM_RIGHT };
	private static final ScreenRegion[] landscapeRightFirstOrder = new ScreenRegion[] {
			ScreenRegion.LANDSCAPE_TOP_RIGHT,
			ScreenRegion.LANDSCAPE_MIDDLE_RIGHT,
			ScreenRegion.LANDSCAPE_BOTTOM_RIGHT,
			ScreenRegion.LANDSCAPE_TOP_LEFT,
			ScreenRegion.LANDSCAPE_MIDDLE_LEFT,
			ScreenRegion.LANDSCAPE_BOTTOM_LEFT };
	private static final ScreenRegion[] landscapeVerticalOrder = new ScreenRegion[] {
			ScreenRegion.LANDSCAPE_TOP, ScreenRegion.LANDSCAPE_MIDDLE,
			ScreenRegion.LANDSCAPE_BOTTOM };

	private boolean landscape = false;
	private WritingMode writingMode = null;
	private int width, height;
	private int density;
	private ScreenRegion[] zones = null;
	private int zoneIndex = -1;
	private ScreenRegion currentZone = null;
	private static ZoneNavigator instance = null;

	private void configure(boolean landscape, WritingMode writingMode, int width, int height, int density)
	{
		this.landscape = landscape;
		this.writingMode = writingMode;
		this.width = width;
		this.height = height;
		this.density = density;
		zones = computeZoneOrder();
		syncZoneIndex();
	}

	private void syncZoneIndex()
	{
		zoneIndex = -1;
		for (int i = 0; i < zones.length; i++) {
			if (zones[i] == currentZone) {
				zoneIndex = i;
				return;
			}
		}
		currentZone = null;
	}

	/**
	 * One shared instance is kept. Each call reconfigures it and recomputes the zone order, and
	 * moves zoneIndex to the current zone's place in the new order, clearing the selection if that
	 * zone is not in it.
	 */
	public static ZoneNavigator getInstance(boolean landscape, WritingMode writingMode, int width, int height, int density)
	{
		if (ZoneNavigator.instance == null) {
			ZoneNavigator.instance = new ZoneNavigator();
		}

		ZoneNavigator.instance.configure(landscape, writingMode, width, height, density);
		return ZoneNavigator.instance;
	}

	/** Figures out zone order for the current reading mode */
	public ScreenRegion[] computeZoneOrder()
	{
		if (landscape) {
			// A page-layout density gives three stacked landscape zones. Otherwise the six-zone
			// orders read down each column, and right-to-left text starts with the right column.
			if (ReaderFlags.isPageLayoutFlag(density)) {
				return landscapeVerticalOrder;
			} else {
				return writingMode.isRightToLeft() ? landscapeRightFirstOrder : landscapeOrder;
			}
		} else {
			if (writingMode.isRightToLeft()) {
				// Vertical writing reads down a column before moving across. Horizontal writing
				// reads across a row before moving down.
				return writingMode.isVertical() ? portraitRightFirstOrder : portraitReversedOrder;
			} else {
				return writingMode.isVertical() ? portraitBottomFirstOrder : portraitOrder;
			}
		}
	}

	/** Selects a zone that contains the point supplied. */
	public void selectZoneAt(int relX, int relY)
	{
		// relX and relY become percentages of the view, rounded to the nearest whole, because zone
		// relative bounds are in 0..100 space. Example: relX 150 in a width of 400 gives 37.5,
		// which rounds to 38. A zero width or height gives NaN or infinity, and no zone matches.
		final int percentX = (int) (((float) relX / (float) width * 100.0f) + 0.5f);
		final int percentY = (int) (((float) relY / (float) height * 100.0f) + 0.5f);

		// The first zone in reading order that contains the point wins. If no zone contains it,
		// currentZone and zoneIndex are left as they were.
		for (int i = 0; i < zones.length; i++) {
			ScreenRegion zone = zones[i];
			if (zone.getRelativeBounds().contains(percentX, percentY)) {
				currentZone = zone;
				zoneIndex = i;
				break;
			}
		}
	}

	/** Returns the bounds of the current zone */
	public Rectangle getCurrentZoneBounds()
	{
		// Zone bounds are in percent and are scaled by width/100 and height/100, then truncated.
		// Example: x 50 on width 600 gives 300. This throws if no zone has been selected yet.
		final Rectangle bounds = currentZone.getBounds();
		final float percentX = ((float) width) / 100.0f;
		final float percentY = ((float) height) / 100.0f;
		final Rectangle resultBounds = new Rectangle();

		resultBounds.x = (int) (bounds.x * percentX);
		resultBounds.y = (int) (bounds.y * percentY);
		resultBounds.width = (int) (bounds.width * percentX);
		resultBounds.height = (int) (bounds.height * percentY);
		return resultBounds;
	}

	/** Returns true if there's more zones available to the current direction */
	public boolean hasNextZone()
	{
		// zoneIndex starts at -1, so before any selection this is true and nextZone lands on the
		// first zone.
		return zoneIndex + 1 < zones.length ? true : false;
	}

	/** Returns true if there's more zones available to the current direction */
	public boolean hasPreviousZone()
	{
		return zoneIndex > 0 ? true : false;
	}

	/** Navigates to the next zone. Be sure to call hasNextZone() first. */
	public void nextZone()
	{
		// There is no bounds check. Calling this past the end throws
		// ArrayIndexOutOfBoundsException.
		zoneIndex++;
		currentZone = zones[zoneIndex];
	}

	/** Navigates to the previous zone. Be sure to call first hasPreviousZone() */
	public void previousZone()
	{
		// At index 0 or -1 this throws, so check hasPreviousZone first.
		zoneIndex--;
		currentZone = zones[zoneIndex];
	}

	/** Selects the first "reading" zone */
	public void firstZone()
	{
		zoneIndex = 0;
		currentZone = zones[zoneIndex];
	}

	/** Selects the last "reading" zone */
	public void lastZone()
	{
		zoneIndex = zones.length - 1;
		currentZone = zones[zoneIndex];
	}

	/** Sets the density and recomputes the zone order */
	public void setDensity(int density) {
		this.density = density;
		// zoneIndex follows the current zone into the new order, or the selection is cleared.
		zones = computeZoneOrder();
		syncZoneIndex();
	}

	/** Returns true if user is in any of the first three zones of the reading order */
	public boolean isAmongFirstThreeZones() {
		// zoneIndex is -1 until a zone is chosen, and that case counts as false.
		return zoneIndex >= 0 && zoneIndex <= 2 ? true : false;
	}
}
