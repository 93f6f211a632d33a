/*
 * Draws into the int pixel array of a Model, treating it as an off-screen surface with a clip
 * rectangle that the drawing methods keep their writes inside. Filled and outlined rectangles,
 * lines and a stacked-line ellipse take their color from the bound Graphics. drawModel blits from
 * another Model, with optional mirroring and skipping of transparent pixels, and copyImage pulls
 * an Image in over the clip. flush doubles the surface in both directions into a shared buffer and
 * hands the clipped part to Graphics.drawRGB. The static buffers are shared by every instance, and
 * bind must come before any method that touches graphics.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ClipPainter {
   /**
    * One line of a single repeated color; fillRect fills it once and then copies it into each
    * clipped line.
    */
   private static int[] rowBuffer;
   /**
    * The surface at twice its size in each direction, one row of doubleStride ints per doubled
    * line, written and drawn by flush.
    */
   private static int[] blockBuffer;
   /**
    * Gets Image pixels in copyImage, laid out with the surface stride so that its indexes match
    * the surface array.
    */
   private static int[] tileBuffer;
   private Graphics graphics;
   /**
    * The drawing target; drawModel takes its row stride from this model's width.
    */
   private Model surface;
   private int clipX;
   private int clipY;
   private int clipWidth;
   private int clipHeight;
   /**
    * Row stride for fillRect, drawLine, flush and copyImage; bind sets it apart from
    * surface.width, and drawModel uses surface.width instead.
    */
   private int surfaceWidth;
   private int surfaceHeight;

   /**
    * The clip starts out covering the whole model; graphics stays null until bind.
    */
   protected ClipPainter(Model model) {
      int width = model.width;
      int height = model.height;
      this.surface = model;
      this.clipX = 0;
      this.clipY = 0;
      this.clipWidth = width;
      this.clipHeight = height;
      this.surfaceWidth = width;
      this.surfaceHeight = height;
   }

   public final void drawModel(Model source, int srcX, int srcY, int width, int height, int transform, int destX, int destY) {
      // useAlpha true, so source pixels whose alpha byte is zero leave the surface unchanged.
      this.drawModel(source, srcX, srcY, width, height, transform, destX, destY, true);
   }

   // Transform 2 mirrors horizontally; with useAlpha, fully transparent source pixels are skipped.
   public final void drawModel(Model source, int srcX, int srcY, int width, int height, int transform, int destX, int destY, boolean useAlpha) {
      // Intersects the destination rectangle with the clip; if either size is zero or less,
      // nothing is drawn.
      int left = Math.max(this.clipX, destX);
      int top = Math.max(this.clipY, destY);
      int visibleWidth = Math.min(this.clipX + this.clipWidth, destX + width) - left;
      int visibleHeight = Math.min(this.clipY + this.clipHeight, destY + height) - top;
      if (visibleWidth > 0 && visibleHeight > 0) {
         boolean mirrored = transform == 2;
         // A negative row length marks a mirrored row: step becomes -1 and the source row is read
         // from right to left.
         int rowLength = mirrored ? -visibleWidth : visibleWidth;
         int sourceRow = srcY + top - destY;
         // Example: width 8, destX 0, clipX 2 gives left 2 and a mirrored start of srcX + 5, read
         // down to srcX, so destination column 2 shows source column 5.
         int sourceColumn = srcX + (mirrored ? width - (left - destX) - 1 : left - destX);
         int step = rowLength > 0 ? 1 : -1;
         int sourceStride = source.width;
         int surfaceStride = this.surface.width;
         int lastRow = sourceRow + visibleHeight;
         int sourceOffset = sourceRow * sourceStride + sourceColumn;
         int surfaceOffset = top * surfaceStride + left;
         int[] sourcePixels = source.pixels;
         int[] surfacePixels = this.surface.pixels;

         for(; sourceRow != lastRow; ++sourceRow) {
            int from = sourceOffset;
            int to = surfaceOffset;
            // Only an unmirrored copy without the alpha test can use arraycopy; every other case
            // goes pixel by pixel.
            if (!useAlpha && step != -1) {
               System.arraycopy(sourcePixels, from, surfacePixels, to, rowLength);
            } else {
               // remaining moves toward zero from either sign: when mirrored, rowLength is
               // negative and subtracting step -1 adds one on each pass.
               for(int remaining = rowLength; remaining != 0; remaining -= step) {
                  int pixel;
                  // With useAlpha, only pixels whose alpha byte is zero are skipped; any partial
                  // alpha is copied as it is, without blending.
                  if (((pixel = sourcePixels[from]) & 0xff000000) != 0 || !useAlpha) {
                     surfacePixels[to] = pixel;
                  }

                  ++to;
                  from += step;
               }
            }

            // Each offset advances by its own array's width, so the source and the surface may
            // differ in size.
            sourceOffset += sourceStride;
            surfaceOffset += surfaceStride;
         }
      }
   }

   public final void setClip(int x, int y, int width, int height) {
      // Clamps to the surface, e.g. setClip(-10, 5, 50, 20) on a 30 by 40 surface gives x 0, y 5,
      // width min(30, 40) - 0 = 30, height 20.
      this.clipX = Math.max(0, x);
      this.clipY = Math.max(0, y);
      this.clipWidth = Math.max(0, Math.min(this.surfaceWidth, x + width) - this.clipX);
      this.clipHeight = Math.max(0, Math.min(this.surfaceHeight, y + height) - this.clipY);
   }

   public final void intersectClip(int x, int y, int width, int height) {
      // Overlap of the current clip and the given rectangle; if they don't meet, setClip turns the
      // negative size into zero and later drawing does nothing.
      int left = Math.max(this.clipX, x);
      int top = Math.max(this.clipY, y);
      this.setClip(left, top, Math.min(this.clipX + this.clipWidth, x + width) - left, Math.min(this.clipY + this.clipHeight, y + height) - top);
   }

   public final int getClipHeight() {
      return this.clipHeight;
   }

   public final int getClipWidth() {
      return this.clipWidth;
   }

   public final int getClipX() {
      return this.clipX;
   }

   public final int getClipY() {
      return this.clipY;
   }

   public final void drawCircle(int x, int y, int width, int height) {
      // Draws through the bound Graphics rather than into the pixel array, so this clip rectangle
      // does not apply.
      this.graphics.drawArc(x, y, width, height, 0, 360);
   }

   public final void fillEllipse(int x, int y, int width, int height) {
      // Draws horizontal lines paired around the center row, each row out from the center 5/6 the
      // width of the one before, e.g. width 12 gives 12, 10, 8, 6; row 0 draws the center line
      // twice.
      int halfHeight = height >> 1;
      int rowWidth = width;
      int halfWidth = width >> 1;

      for(int row = 0; row <= halfHeight; ++row) {
         this.drawLine(x + halfWidth - (rowWidth >> 1), y + halfHeight - row, x + halfWidth + (rowWidth >> 1), y + halfHeight - row);
         this.drawLine(x + halfWidth - (rowWidth >> 1), y + halfHeight + row, x + halfWidth + (rowWidth >> 1), y + halfHeight + row);
         rowWidth = rowWidth * 5 / 6;
      }

   }

   public final void drawLine(int x1, int y1, int x2, int y2) {
      int stride = this.surfaceWidth;
      // MIDP getColor returns the color without an alpha byte, so pixels written here have alpha
      // zero.
      int color = this.graphics.getColor();
      int[] pixels = this.surface.pixels;
      int deltaX = x2 - x1;
      int deltaY = y2 - y1;
      if (deltaY == 0 && deltaX == 0) {
         // A single point is clipped like the points of a sloped line.
         this.setPixel(x1, y1, pixels, stride, color);
         return;
      }

      // Horizontal and vertical lines go to fillRect, which clips the whole run at once.
      if (deltaY == 0) {
         if (x1 > x2) {
            int swap = x1;
            x1 = x2;
            x2 = swap;
         }

         this.fillRect(x1, y1, x2 - x1, 1);
         return;
      }

      if (deltaX == 0) {
         if (y1 > y2) {
            int swap = y1;
            y1 = y2;
            y2 = swap;
         }

         this.fillRect(x1, y1, 1, y2 - y1);
         return;
      }

      // Bresenham: walk along the longer axis.
      boolean steep = Math.abs(y2 - y1) > Math.abs(x2 - x1);
      // Swapping x and y makes the loop step one pixel at a time along the longer axis; setPixel
      // gets them swapped back.
      if (steep) {
         int swap = x1;
         x1 = y1;
         y1 = swap;
         swap = x2;
         x2 = y2;
         y2 = swap;
      }

      // Putting the points in left-to-right order lets x1 count up; yStep carries the direction of
      // the slope.
      if (x1 > x2) {
         int swap = x1;
         x1 = x2;
         x2 = swap;
         swap = y1;
         y1 = y2;
         y2 = swap;
      }

      int run = x2 - x1;
      int rise = Math.abs(y2 - y1);
      int error = 0;
      int y = y1;
      int yStep;
      if (y1 < y2) {
         yStep = 1;
      } else {
         yStep = -1;
      }

      for(; x1 <= x2; ++x1) {
         if (steep) {
            this.setPixel(y, x1, pixels, stride, color);
         } else {
            this.setPixel(x1, y, pixels, stride, color);
         }

         // Comparing twice the error with run rounds to the nearest row; (0,0) to (4,2) plots
         // (0,0), (1,1), (2,1), (3,2), (4,2).
         if ((error += rise) << 1 >= run) {
            y += yStep;
            error -= run;
         }
      }
   }

   private void setPixel(int x, int y, int[] pixels, int stride, int color) {
      // Each pixel is tested against the clip on its own, so a line may cross the clip edge.
      if (x >= this.clipX && x < this.clipX + this.clipWidth && y >= this.clipY && y < this.clipY + this.clipHeight) {
         pixels[x + y * stride] = color;
      }

   }

   // Edges cut off by the clip are not drawn.
   public final void drawRect(int x, int y, int width, int height) {
      int left = Math.max(x, this.clipX);
      int top = Math.max(y, this.clipY);
      int right = Math.min(x + width, this.clipX + this.clipWidth);
      int bottom = Math.min(y + height, this.clipY + this.clipHeight);
      int visibleWidth = right - left;
      int visibleHeight = bottom - top;
      if (visibleWidth > 0 && visibleHeight > 0) {
         // Each edge is drawn only when it lies inside the clip, so a rectangle spanning the clip
         // leaves out the edges that were cut.
         boolean drawTop = y >= this.clipY;
         boolean drawBottom = bottom < this.clipY + this.clipHeight;
         boolean drawLeft = x >= this.clipX;
         boolean drawRight = right < this.clipX + this.clipWidth;
         if (drawTop) {
            // As with Graphics.drawRect, the outline covers width + 1 by height + 1 pixels:
            // drawRect(0, 0, 4, 3) fills top row x 0 to 4, bottom row y 3, and the side columns y
            // 1 to 2.
            this.fillRect(left, top, visibleWidth + 1, 1);
         }

         if (drawBottom) {
            this.fillRect(left, bottom, visibleWidth + 1, 1);
         }

         if (drawLeft) {
            this.fillRect(left, top + 1, 1, visibleHeight - 1);
         }

         if (drawRight) {
            this.fillRect(right, top + 1, 1, visibleHeight - 1);
         }
      }

   }

   public final void fillRect(int x, int y, int width, int height) {
      // Clamps the rectangle to the clip; an empty result writes nothing.
      int left = x > this.clipX ? x : this.clipX;
      int top = y > this.clipY ? y : this.clipY;
      int right = x + width < this.clipX + this.clipWidth ? x + width : this.clipX + this.clipWidth;
      int bottom = y + height < this.clipY + this.clipHeight ? y + height : this.clipY + this.clipHeight;
      int rowLength;
      if ((rowLength = right - left) > 0 && bottom - top > 0) {
         int[] row = rowBuffer;
         int color = this.graphics.getColor();

         // Fills four entries per pass, so the buffer is filled up to the next multiple of four;
         // only rowLength entries are copied.
         for(int index = 0; index < rowLength; index += 4) {
            row[index] = color;
            row[index + 1] = color;
            row[index + 2] = color;
            row[index + 3] = color;
         }

         int stride = this.surfaceWidth;
         int[] pixels = this.surface.pixels;
         int start = left + top * stride;

         for(int line = top; line < bottom; ++line) {
            System.arraycopy(row, 0, pixels, start + (line - top) * stride, rowLength);
         }
      }
   }

   public final void setColor(int color) {
      this.graphics.setColor(color);
   }

   public final void setColorRgb(int red, int green, int blue) {
      this.graphics.setColor(red, green, blue);
   }

   public final void bind(Graphics graphics, int width, int height) {
      // Leaves the clip as it is, so after binding a smaller size the old clip holds until setClip
      // is called.
      this.graphics = graphics;
      this.surfaceWidth = width;
      this.surfaceHeight = height;
   }

   // Draws the surface scaled up two times in both directions.
   public final void flush() {
      Graphics graphics = this.graphics;
      int[] pixels = this.surface.pixels;
      int stride;
      // Length of one row in blockBuffer.
      int doubleStride = (stride = this.surfaceWidth) << 1;
      int top = this.clipY << 1;
      int left = this.clipX << 1;
      int doubleWidth = this.clipWidth << 1;

      for(int row = this.clipY + this.clipHeight - 1 << 1; row >= top; row -= 2) {
         int source = (row >> 1) * stride;
         int target = row * doubleStride;

         // The unrolled body writes ten source pixels per pass with the loop's own step, so it
         // takes the whole row of stride; the width must be a multiple of ten or indexes go
         // negative.
         for(int column = stride - 1 << 1; column >= 0; column -= 2) {
            // With stride 20, column starts at 38: the first pass covers source columns 19 down to
            // 10, the loop step moves it to 18, and the second pass covers 9 down to 0.
            int pixel = pixels[source + (column >> 1)];
            blockBuffer[target + column] = pixel;
            blockBuffer[target + column + 1] = pixel;
            column -= 2;
            pixel = pixels[source + (column >> 1)];
            blockBuffer[target + column] = pixel;
            blockBuffer[target + column + 1] = pixel;
            column -= 2;
            pixel = pixels[source + (column >> 1)];
            blockBuffer[target + column] = pixel;
            blockBuffer[target + column + 1] = pixel;
            column -= 2;
            pixel = pixels[source + (column >> 1)];
            blockBuffer[target + column] = pixel;
            blockBuffer[target + column + 1] = pixel;
            column -= 2;
            pixel = pixels[source + (column >> 1)];
            blockBuffer[target + column] = pixel;
            blockBuffer[target + column + 1] = pixel;
            column -= 2;
            pixel = pixels[source + (column >> 1)];
            blockBuffer[target + column] = pixel;
            blockBuffer[target + column + 1] = pixel;
            column -= 2;
            pixel = pixels[source + (column >> 1)];
            blockBuffer[target + column] = pixel;
            blockBuffer[target + column + 1] = pixel;
            column -= 2;
            pixel = pixels[source + (column >> 1)];
            blockBuffer[target + column] = pixel;
            blockBuffer[target + column + 1] = pixel;
            column -= 2;
            pixel = pixels[source + (column >> 1)];
            blockBuffer[target + column] = pixel;
            blockBuffer[target + column + 1] = pixel;
            column -= 2;
            pixel = pixels[source + (column >> 1)];
            blockBuffer[target + column] = pixel;
            blockBuffer[target + column + 1] = pixel;
         }

         // Copying the finished row into the next line gives the vertical doubling.
         System.arraycopy(blockBuffer, target, blockBuffer, target + doubleStride, doubleStride);
      }

      // Draws only the clip area at doubled coordinates; processAlpha false makes drawRGB ignore
      // the alpha byte.
      graphics.drawRGB(blockBuffer, left + top * doubleStride, doubleStride, left, top, doubleWidth, this.clipHeight << 1, false);
   }

   // Copies the image into the surface, treating magenta (0xFF00FF) as transparent.
   public final void copyImage(Image image) {
      int stride = this.surfaceWidth;
      int width = this.clipWidth;
      int height = this.clipHeight;
      int offset = this.clipX + this.clipY * stride;
      int[] buffer = tileBuffer;
      // Offset and scan length match the surface, so each pixel lands at the index it has in the
      // surface array.
      image.getRGB(buffer, offset, stride, this.clipX, this.clipY, width, height);
      int[] pixels = this.surface.pixels;

      // Walks the clip's rows, each from its right end four pixels per pass; the clip width must
      // be a multiple of four, or the last pass of a row reads left of the clip.
      for(int rowStart = offset + stride * (height - 1); rowStart >= offset; rowStart -= stride) {
         for(int index = rowStart + width - 1; index >= rowStart; index -= 4) {
            int pixel;
            // Only the low 24 bits are compared, so the alpha byte doesn't affect the transparency
            // test.
            if (((pixel = buffer[index]) & 16777215) != 16711935) {
               pixels[index] = pixel;
            }

            if (((pixel = buffer[index - 1]) & 16777215) != 16711935) {
               pixels[index - 1] = pixel;
            }

            if (((pixel = buffer[index - 2]) & 16777215) != 16711935) {
               pixels[index - 2] = pixel;
            }

            if (((pixel = buffer[index - 3]) & 16777215) != 16711935) {
               pixels[index - 3] = pixel;
            }
         }
      }

   }

   static {
      // Sized from the Game view size; blockBuffer holds four times the view's pixel count.
      rowBuffer = new int[Game.viewWidth << 1];
      blockBuffer = new int[(Game.viewWidth << 1) * (Game.viewHeight << 1)];
      tileBuffer = new int[Game.viewWidth * Game.viewHeight];
   }
}
