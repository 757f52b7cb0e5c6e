package com.amazon.epub.reader.dither;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;

/**
 * Simple grey scale image dither implementation
 */
public abstract class ImageDitherer
{
   /**
    * Dither kernel chosen once per JVM from the "ditherFilter" system property: 1 Jarvis, 2
    * Floyd-Steinberg, 3 Burkes, 4 Sierra, anything else Stucki.
    */
   protected static int  ditherFilter      = Integer.getInteger("ditherFilter", 0);

   /**
    * Read from the "quantizeFilter" system property; 1 selects quantizeMono, any other value
    * quantizeColor.
    */
   protected static int  quantizeFilter    = Integer.getInteger("quantizeFilter", 0);

   private final int     quantizeMode;

   private final int     ditherMode;

   private final RGB     transparentColor;

   /**
    * The error diffusion rows
    */
   private byte[][]      errorRows         = null;

   // error diffusion history
   private int           errorHistory1;
   /**
    * Slots 1-5 hold errors from two rows up and slots 6-10 from the row above, both for columns
    * x-2..x+2; slots 11-12 hold the errors of the two pixels just to the left on the current row.
    */
   private int           errorHistory2;
   private int           errorHistory3;
   private int           errorHistory4;
   private int           errorHistory5;
   private int           errorHistory6;
   private int           errorHistory7;
   private int           errorHistory8;
   private int           errorHistory9;
   private int           errorHistory10;
   private int           errorHistory11;
   private int           errorHistory12;

   private static final RGB  whiteColor = new RGB(255, 255, 255);

   /**
    * Constructor
    * 
    * @param transparentColor
    *           the color used in place of transparent pixels
    */
   private ImageDitherer(RGB transparentColor)
   {
      this.transparentColor = transparentColor;
      // Both modes are copied at construction, so changing the static filters later only affects
      // ditherers created afterwards.
      quantizeMode = quantizeFilter;
      ditherMode = ditherFilter;
   }

   /**
    * Constructor
    */
   protected ImageDitherer()
   {
      this(whiteColor);
   }

   /**
    * Dither a point
    * 
    * @param x
    *           the x location
    * @param y
    *           the y location
    * @param rgb
    *           the color
    * @return the dithered color
    */
   private int ditherPixel(int x, int y, RGB rgb)
   {
      // get the luminance values
      int lum = luminance(rgb);

      // call the selected ditherer
      switch (ditherMode)
      {
      // Each kernel keeps its own history layout, so the mode must not change between pixels of
      // one image.
      case 1:
         lum = diffuseJarvis(x, y, lum);
         break;
      case 2:
         lum = diffuseFloydSteinberg(x, y, lum);
         break;
      case 3:
         lum = diffuseBurkes(x, y, lum);
         break;
      case 4:
         lum = diffuseSierra(x, y, lum);
         break;
      case 0:
      default:
         lum = diffuseStucki(x, y, lum);
         break;
      }

      // convert back to original color domain
      return lum >> this.shiftBits();
   }

   /**
    * Dither the image
    * 
    * @param image
    *           the image
    * @return the dithered image
    */
   protected Image ditherImage(Image image, PaletteData colors, int depth)
   {
      // get the image data
      ImageData dataIn = image.getImageData();

      // create an image data for the dithered image
      ImageData dataOut = new ImageData(
            dataIn.width, dataIn.height, depth, colors);

      // create two rows for the error diffusion dither
      errorRows = new byte[2][dataIn.width + 2];

      // create a scan line buffer
      byte[] line = new byte[dataIn.width];

      // store the transparent color
      RGB transparent = null;
      // A negative transparentPixel means the source has no transparent index, which leaves
      // transparent null so no pixel matches it.
      if (dataIn.transparentPixel >= 0)
      {
         transparent = dataIn.palette.getRGB(dataIn.transparentPixel);
      }

      // process each pixel
      for (int y = 0; y < dataIn.height; y++)
      {
         // Pixels must be visited left to right, top to bottom, because every kernel reads error
         // left by earlier pixels of this pass.
         for (int x = 0; x < dataIn.width; x++)
         {
            // get the rgb value
            RGB rgb = dataIn.palette.getRGB(dataIn.getPixel(x, y));

            // if its transparent then map to output transparent color
            if (rgb.equals(transparent))
            {
               // Transparent pixels are dithered as if they were the substitute colour, white by
               // default, instead of their palette entry.
               rgb = transparentColor;
            }

            // dither the value
            line[x] = (byte)ditherPixel(x, y, rgb);
         }

         // set the scanline
         dataOut.setPixels(0, y, dataIn.width, line, 0);
      }

      // return the dithered image
      return new Image(image.getDevice(), dataOut);
   }

   /**
    * Converts the rgb value to a luminance value using the NSTC coefficient
    * 
    * @param rgb
    *           the rgb
    * @return luminance value
    */
   private int luminance(RGB rgb)
   {
      int r = rgb.red;
      int g = rgb.green;
      int b = rgb.blue;

      // Pure greys skip the weighting, so white stays exactly 255; the weighted sum peaks at 256 *
      // 255 >> 8 = 255 and would also match.
      if (r == g && g == b)
      {
         return r;
      }

      // normalize NTSC coefficient and prepare for fixed point integer math
      return (77 * r + 150 * g + 29 * b) >> 8;
   }

   /**
    * Quantize a value in mono mode
    * 
    * @param value
    *           the value
    * @return the quantized value
    */
   protected abstract int quantizeMono(int value);

   /**
    * Quantize a value in color mode
    * 
    * @param value
    *           the value
    * @return the quantized value
    */
   protected abstract int quantizeColor(int value);

   /**
    * Returns the number of bits to shift down to get to the current color domain
    * 
    * @return the number of bits to shift down
    */
   protected abstract int shiftBits();

   /**
    * Quantize a value
    * 
    * @param value
    *           the value
    * @return the quantized value
    */
   protected int quantize(int value)
   {
      // Only mode 1 uses the mono quantizer; every other value, including the default 0, falls to
      // colour.
      if (quantizeMode == 1)
      {
         return quantizeMono(value);
      }

      return (quantizeColor(value));
   }

   /**
    * Select the row to store the new error
    * 
    * @param x
    *           the new x coordinate
    * @param y
    *           the new y coordinate
    */
   protected byte[] selectRow(int x, int y)
   {
      // get the current row
      byte[] row = errorRows[0];

      // On the first column the history is reloaded rather than shifted, so error from the end of
      // the previous row never leaks into this one.
      if (x == 0)
      {
         if (y == 0)
         {
            // reset the history
            errorHistory10 = 0;
            errorHistory9 = 0;
            errorHistory8 = 0;
            errorHistory7 = 0;
            errorHistory6 = 0;
         }
         else
         {
            // load middle row
            errorHistory7 = 0;
            errorHistory6 = 0;
            // Row entries are stored at the pixel's own x, so row[x], row[x + 1], row[x + 2] here
            // give the errors at columns 0, 1 and 2 of the row above.
            errorHistory8 = row[x];
            errorHistory9 = row[x + 1];
            errorHistory10 = row[x + 2];
         }

         errorHistory11 = 0;
         errorHistory12 = 0;
      }
      else if (y > 0)
      {
         // shuffle the history
         errorHistory6 = errorHistory7;
         errorHistory7 = errorHistory8;
         errorHistory8 = errorHistory9;
         errorHistory9 = errorHistory10;
         // Shifting brings in the error two columns ahead; the array is width + 2 long so x + 2
         // stays in bounds at the last column.
         errorHistory10 = row[x + 2];
      }

      return row;
   }

   /**
    * Select the row to store the new error
    * 
    * @param x
    *           the new x coordinate
    * @param y
    *           the new y coordinate
    */
   protected byte[] selectNextRow(int x, int y)
   {
      // declare the rows
      byte[] row;
      byte[] next;

      // the two rows alternate roles on even and odd lines
      if ((y & 1) == 0)
      {
         row = errorRows[0];
         next = errorRows[1];
      }
      else
      {
         row = errorRows[1];
         next = errorRows[0];
      }

      if (x == 0)
      {
         // Lines 0 and 1 have no row two above, so the top history starts at zero.
         if (y <= 1)
         {
            // clear the row initially
            errorHistory1 = 0;
            errorHistory2 = 0;
            errorHistory3 = 0;
            errorHistory4 = 0;
            errorHistory5 = 0;
         }
         else
         {
            // load top row
            errorHistory2 = 0;
            errorHistory1 = 0;
            // Reading next[x + 2] before this pixel writes next[x] keeps the top row's values from
            // being overwritten before use.
            errorHistory3 = next[x];
            errorHistory4 = next[x + 1];
            errorHistory5 = next[x + 2];
         }

         if (y == 0)
         {
            // reset the history
            errorHistory10 = 0;
            errorHistory9 = 0;
            errorHistory8 = 0;
            errorHistory7 = 0;
            errorHistory6 = 0;
         }
         else
         {
            // load middle row
            errorHistory7 = 0;
            errorHistory6 = 0;
            errorHistory8 = row[x];
            errorHistory9 = row[x + 1];
            errorHistory10 = row[x + 2];
         }

         errorHistory11 = 0;
         errorHistory12 = 0;
      }
      else
      {
         // The top and middle shifts must run before the diffuse sum, which relies on slot 3 and
         // slot 8 being the pixels straight above.
         if (y > 1)
         {
            // shuffle top row
            errorHistory1 = errorHistory2;
            errorHistory2 = errorHistory3;
            errorHistory3 = errorHistory4;
            errorHistory4 = errorHistory5;
            errorHistory5 = next[x + 2];
         }

         if (y > 0)
         {
            // shuffle middle row
            errorHistory6 = errorHistory7;
            errorHistory7 = errorHistory8;
            errorHistory8 = errorHistory9;
            errorHistory9 = errorHistory10;
            errorHistory10 = row[x + 2];
         }
      }

      return next;
   }

   /**
    * Dither the value using diffuseStucki error diffusion
    * 
    * @param x
    *           the new x coordinate
    * @param y
    *           the new y coordinate
    * @param value
    *           the value
    * @return the dithered value
    */
   protected int diffuseStucki(int x, int y, int value)
   {
      // select the row to store the new error
      byte[] next = selectNextRow(x, y);

      // diffuse
      int diffused = value + (errorHistory1 + 2 * errorHistory2 + 4 * errorHistory3 + 2 * errorHistory4 + errorHistory5
            + 2 * errorHistory6 + 4 * errorHistory7 + 8 * errorHistory8 + 4 * errorHistory9 + 2 * errorHistory10
            + 4 * errorHistory11 + 8 * errorHistory12) / 42;

      // quantize the value
      int quantized = quantize(diffused);

      // calculate the new error
      int error = value - quantized;

      // shuffle history
      errorHistory11 = errorHistory12;
      // Errors are truncated to a byte when stored in the rows; a difference beyond -128..127
      // wraps, while the in-register history keeps the full int.
      errorHistory12 = error;

      // store the new error in the next row
      next[x] = (byte)error;

      // return the quantized value
      return quantized;
   }

   /**
    * Dither the value using diffuseJarvis error diffusion
    * 
    * @param x
    *           the new x coordinate
    * @param y
    *           the new y coordinate
    * @param value
    *           the value
    * @return the dithered value
    */
   protected int diffuseJarvis(int x, int y, int value)
   {
      // select the row to store the new error
      byte[] next = selectNextRow(x, y);

      // diffuse
      int diffused = value + (errorHistory1 + 3 * errorHistory2 + 5 * errorHistory3 + 3 * errorHistory4 + errorHistory5
            + 3 * errorHistory6 + 5 * errorHistory7 + 7 * errorHistory8 + 5 * errorHistory9 + 3 * errorHistory10
            + 5 * errorHistory11 + 7 * errorHistory12) / 48;

      // quantize the value
      int quantized = quantize(diffused);

      // calculate the new error
      int error = value - quantized;

      // shuffle history
      errorHistory11 = errorHistory12;
      // Same storage rule as Stucki: history 12 keeps the full error, the row keeps the byte.
      errorHistory12 = error;

      // store the new error in the next row
      next[x] = (byte)error;

      // return the quantized value
      return quantized;
   }

   /**
    * Dither the value using diffuseFloydSteinberg error diffusion
    * 
    * @param x
    *           the new x coordinate
    * @param y
    *           the new y coordinate
    * @param value
    *           the value
    * @return the dithered value
    */
   protected int diffuseFloydSteinberg(int x, int y, int value)
   {
      // select the row to store the new error
      byte[] next = selectRow(x, y);

      // diffuse
      int diffused = value + (errorHistory7 + 5 * errorHistory8 + 3 * errorHistory9 + 7 * errorHistory12) / 16;

      // quantize the value
      int quantized = quantize(diffused);

      // calculate the new error
      int error = value - quantized;

      // shuffle history
      errorHistory12 = error;

      // store the new error in the next row
      next[x] = (byte)error;

      // return the quantized value
      return quantized;
   }

   /**
    * Dither the value using diffuseBurkes error diffusion
    * 
    * @param x
    *           the new x coordinate
    * @param y
    *           the new y coordinate
    * @param value
    *           the value
    * @return the dithered value
    */
   protected int diffuseBurkes(int x, int y, int value)
   {
      // select the row to store the new error
      byte[] next = selectRow(x, y);

      // diffuse
      int diffused = value + (2 * errorHistory6 + 4 * errorHistory7 + 8 * errorHistory8 + 4 * errorHistory9
            + 2 * errorHistory10 + 4 * errorHistory11 + 8 * errorHistory12) / 32;

      // quantize the value
      int quantized = quantize(diffused);

      // calculate the new error
      int error = value - quantized;

      // shuffle history
      errorHistory11 = errorHistory12;
      // Burkes only reads the row above, so it uses selectRow and the single-buffer history.
      errorHistory12 = error;

      // store the new error in the next row
      next[x] = (byte)error;

      // return the quantized value
      return quantized;
   }

   /**
    * Dither the value using diffuseSierra error diffusion
    * 
    * @param x
    *           the new x coordinate
    * @param y
    *           the new y coordinate
    * @param value
    *           the value
    * @return the dithered value
    */
   protected int diffuseSierra(int x, int y, int value)
   {
      // select the row to store the new error
      byte[] next = selectNextRow(x, y);

      // diffuse
      int diffused = value + (2 * errorHistory2 + 3 * errorHistory3 + 3 * errorHistory4
            + 2 * errorHistory6 + 4 * errorHistory7 + 5 * errorHistory8 + 4 * errorHistory9 + 2 * errorHistory10
            + 3 * errorHistory11 + 5 * errorHistory12) / 32;

      // quantize the value
      int quantized = quantize(diffused);

      // calculate the new error
      int error = value - quantized;

      // shuffle history
      errorHistory11 = errorHistory12;
      // Sierra reads two rows up, so it relies on selectNextRow keeping both error buffers.
      errorHistory12 = error;

      // store the new error in the next row
      next[x] = (byte)error;

      // return the quantized value
      return quantized;
   }
}
