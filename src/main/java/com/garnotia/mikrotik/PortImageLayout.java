/*
 * Finds port centres in a front-panel image by downscaling it, collecting dark blobs of plausible
 * port size, and then, for each allowed row count and each of 49 slopes, grouping blobs into
 * straight, evenly spaced rows and keeping the combination with the lowest total row score. Points
 * come back in source-bitmap coordinates: row by row in order of row offset, and left to right
 * within a row. Bad input, too few blobs, no matching grid or any thrown error all give an empty
 * list.
 */
package com.garnotia.mikrotik;

import android.graphics.Bitmap;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Locates Ethernet ports in a front-panel bitmap by inferring the port grid
 * from the dark RJ-45 housings. It fails closed: an empty list is returned
 * unless a grid with exactly the requested number of ports is found.
 */
final class PortImageLayout {

  private PortImageLayout() {}

  static List<PointF> detectEthernet(Bitmap source, int portCount) {
    // A grid needs at least 3 columns, so fewer than 3 ports can never match.
    if (source == null || source.isRecycled() || portCount < 3 || portCount > 64) return Collections.emptyList();

    // Downscale so that the longer side is at most 700 pixels.
    float scale = Math.min(1f, 700f / Math.max(source.getWidth(), source.getHeight()));
    // Math.max keeps both sides at least 1 pixel; for example, a 1400x400 source gets scale 0.5
    // and becomes 700x200.
    int width = Math.max(1, Math.round(source.getWidth() * scale));
    int height = Math.max(1, Math.round(source.getHeight() * scale));
    // The source is reused when no scaling is needed, which is why the finally block compares
    // against it before recycling.
    Bitmap bitmap = (width == source.getWidth() && height == source.getHeight())
        ? source
        : Bitmap.createScaledBitmap(source, width, height, true);
    try {
      int[] pixels = new int[width * height];
      bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
      List<Blob> blobs = components(pixels, width, height);
      // Each port needs its own blob, so fewer blobs than ports cannot form a grid.
      if (blobs.size() < portCount) return Collections.emptyList();

      List<Blob> best = null;
      int bestRows = 0, bestColumns = 0;
      float bestGeometryScore = Float.MAX_VALUE;
      // Only row counts from 1 to 4 that divide the port count evenly and leave at least 3 columns
      // are tried; 24 ports try 1x24, 2x12, 3x8 and 4x6.
      for (int rowCount = 1; rowCount <= 4; rowCount++) {
        if (portCount % rowCount != 0) continue;
        int columnCount = portCount / rowCount;
        if (columnCount < 3) continue;
        for (int skew = -24; skew <= 24; skew++) {
          // The slope is the change in y per pixel of x, and runs from -0.36 to 0.36 in steps of
          // 0.015.
          float slope = skew * 0.015f;
          List<Row> rows = findRows(blobs, slope, columnCount);
          if (rows.size() < rowCount) continue;
          List<Row> selected = selectRows(rows, rowCount, columnCount);
          if (selected == null) continue;
          float geometryScore = 0f;
          for (Row row : selected) geometryScore += row.score;
          // The strict comparison keeps the first combination found when scores tie.
          if (geometryScore < bestGeometryScore) {
            bestGeometryScore = geometryScore;
            // Ports are reported row by row, ordered by row offset.
            best = new ArrayList<>();
            selected.sort(Comparator.comparingDouble(r -> r.t));
            for (Row row : selected) best.addAll(row.blobs);
            bestRows = rowCount;
            bestColumns = columnCount;
          }
        }
      }
      if (best == null || best.size() != portCount || bestRows * bestColumns != portCount) return Collections.emptyList();
      // These ratios map centres from the downscaled bitmap back to source pixels.
      float sx = source.getWidth() / (float) width;
      float sy = source.getHeight() / (float) height;
      List<PointF> result = new ArrayList<>();
      for (Blob blob : best) result.add(new PointF(blob.x * sx, blob.y * sy));
      return result;
    } catch (Throwable ignored) {
      return Collections.emptyList();
    } finally {
      if (bitmap != source) bitmap.recycle();
    }
  }

  /**
   * Holds a bounding-box centre and the box width and height, all in downscaled pixels.
   */
  private static final class Blob {
    final float x, y, w, h;
    Blob(float x, float y, float w, float h) { this.x = x; this.y = y; this.w = w; this.h = h; }
  }

  /**
   * Runs a 4-connected flood fill over dark pixels with an explicit stack. Because a pixel is
   * marked seen before it is pushed, it enters the stack at most once, so a stack the size of the
   * image cannot overflow.
   */
  private static List<Blob> components(int[] pixels, int width, int height) {
    boolean[] seen = new boolean[pixels.length];
    int[] stack = new int[pixels.length];
    List<Blob> result = new ArrayList<>();
    for (int start = 0; start < pixels.length; start++) {
      if (seen[start] || !dark(pixels[start])) continue;
      int count = 0, stackSize = 0;
      int minX = width, maxX = 0, minY = height, maxY = 0;
      stack[stackSize++] = start;
      seen[start] = true;
      while (stackSize > 0) {
        int index = stack[--stackSize];
        int x = index % width;
        int y = index / width;
        count++;
        minX = Math.min(minX, x); maxX = Math.max(maxX, x);
        minY = Math.min(minY, y); maxY = Math.max(maxY, y);
        if (x > 0) stackSize = push(index - 1, pixels, seen, stack, stackSize);
        if (x + 1 < width) stackSize = push(index + 1, pixels, seen, stack, stackSize);
        if (y > 0) stackSize = push(index - width, pixels, seen, stack, stackSize);
        if (y + 1 < height) stackSize = push(index + width, pixels, seen, stack, stackSize);
      }
      int bw = maxX - minX + 1, bh = maxY - minY + 1;
      // A component is kept only if it has at least 18 pixels and a box 5 to 34 wide and 5 to 24
      // high; a 20x14 box of 200 pixels passes, but a 40-pixel-wide box is dropped.
      if (count >= 18 && bw >= 5 && bw <= 34 && bh >= 5 && bh <= 24) {
        result.add(new Blob((minX + maxX) / 2f, (minY + maxY) / 2f, bw, bh));
      }
    }
    return result;
  }

  private static int push(int index, int[] pixels, boolean[] seen, int[] stack, int stackSize) {
    if (seen[index] || !dark(pixels[index])) return stackSize;
    seen[index] = true;
    stack[stackSize] = index;
    return stackSize + 1;
  }

  private static boolean dark(int color) {
    // A pixel counts as dark only if its alpha is at least 170 and its integer mean RGB is below
    // 62; (60,60,60) passes, while (80,70,40), with a mean of 63, does not.
    if (((color >>> 24) & 0xff) < 170) return false;
    int r = (color >>> 16) & 0xff, g = (color >>> 8) & 0xff, b = color & 0xff;
    return (r + g + b) / 3 < 62;
  }

  private static final class Row {
    /**
     * t is the intercept y - slope*x of the band's first blob, spacing is the median gap, and a
     * lower score means a better row.
     */
    final float t, spacing, score;
    final List<Blob> blobs;
    Row(float t, float spacing, float score, List<Blob> blobs) { this.t = t; this.spacing = spacing; this.score = score; this.blobs = blobs; }
  }

  /**
   * Treats each blob in intercept order as the start of a band, then slides windows of columnCount
   * x-ordered blobs across the band and rates each one. When two windows describe the same run,
   * only the lower-scoring one is kept.
   */
  private static List<Row> findRows(List<Blob> allBlobs, float slope, int columnCount) {
    List<Blob> sorted = new ArrayList<>(allBlobs);
    sorted.sort(Comparator.comparingDouble(b -> b.y - slope * b.x));
    List<Row> rows = new ArrayList<>();
    for (int i = 0; i < sorted.size(); i++) {
      Blob first = sorted.get(i);
      float intercept = first.y - slope * first.x;
      List<Blob> band = new ArrayList<>();
      for (int j = i; j < sorted.size(); j++) {
        Blob candidate = sorted.get(j);
        float deviation = Math.abs(candidate.y - slope * candidate.x - intercept);
        // Blobs are sorted by intercept, so the deviation only grows from here and the band can
        // stop at the first blob that is too far.
        if (deviation > 3.25f) break;
        band.add(candidate);
      }
      if (band.size() < columnCount) continue;
      band.sort(Comparator.comparingDouble(b -> b.x));
      for (int offset = 0; offset + columnCount <= band.size(); offset++) {
        List<Blob> window = new ArrayList<>(band.subList(offset, offset + columnCount));
        Row row = rate(window, intercept, slope);
        if (row == null) continue;
        boolean duplicate = false, replace = false;
        for (Row accepted : rows) {
          if (sameRun(accepted, row)) {
            duplicate = true;
            replace = row.score < accepted.score;
            // Removal inside the loop is followed at once by break, so iteration never resumes
            // over the changed list.
            if (replace) rows.remove(accepted);
            break;
          }
        }
        if (!duplicate || replace) rows.add(row);
      }
    }
    return rows;
  }

  /**
   * Two rows are the same run when their intercepts are within 4 and at most one blob of the
   * shorter row lacks a partner within 3 pixels on both axes; for example, two 8-blob rows sharing
   * 7 blobs match.
   */
  private static boolean sameRun(Row a, Row b) {
    if (Math.abs(a.t - b.t) > 4f) return false;
    int shared = 0;
    for (Blob left : a.blobs) {
      for (Blob right : b.blobs) {
        if (Math.abs(left.x - right.x) < 3f && Math.abs(left.y - right.y) < 3f) {
          shared++;
          break;
        }
      }
    }
    return shared >= Math.min(a.blobs.size(), b.blobs.size()) - 1;
  }

  /**
   * Windows always hold at least 3 blobs, so gaps has at least 2 entries and the median index is
   * valid. Gaps 20, 20 and 23 give spacing 20 and a spacing error of sqrt(9/3)/20 ≈ 0.087, which
   * is under the 0.24 limit.
   */
  private static Row rate(List<Blob> row, float intercept, float slope) {
    List<Float> gaps = new ArrayList<>();
    float width = 0f, height = 0f;
    for (int i = 0; i < row.size(); i++) {
      Blob b = row.get(i);
      width += b.w;
      height += b.h;
      if (i > 0) gaps.add(b.x - row.get(i - 1).x);
    }
    Collections.sort(gaps);
    float spacing = gaps.get(gaps.size() / 2);
    if (spacing < 6f) return null;
    float spacingError = 0f, sizeError = 0f, lineError = 0f;
    for (float gap : gaps) { float e = gap - spacing; spacingError += e * e; }
    float meanW = width / row.size(), meanH = height / row.size();
    // Line deviation is measured against the leftmost blob of the row.
    float base = row.get(0).y - slope * row.get(0).x;
    for (Blob b : row) {
      sizeError += (b.w - meanW) * (b.w - meanW) + (b.h - meanH) * (b.h - meanH);
      float e = b.y - slope * b.x - base;
      lineError += e * e;
    }
    spacingError = (float) Math.sqrt(spacingError / gaps.size()) / spacing;
    // The size error is the RMS deviation in width and height relative to meanW+meanH; the line
    // error stays in pixels.
    sizeError = (float) Math.sqrt(sizeError / row.size()) / Math.max(1f, meanW + meanH);
    lineError = (float) Math.sqrt(lineError / row.size());
    if (spacingError > 0.24f || sizeError > 0.20f || lineError > 3.25f) return null;
    // The row keeps the band intercept rather than base, so rows from the same band share t.
    return new Row(intercept, spacing, spacingError + sizeError + lineError / 20f, row);
  }

  /**
   * Greedily takes the best-scoring rows whose intercepts are at least 5 apart; the caller's list
   * is sorted in place.
   */
  private static List<Row> selectRows(List<Row> rows, int rowCount, int columnCount) {
    rows.sort(Comparator.comparingDouble(r -> r.score));
    List<Row> selected = new ArrayList<>();
    for (Row row : rows) {
      boolean tooClose = false;
      for (Row kept : selected) {
        if (Math.abs(row.t - kept.t) < 5f) { tooClose = true; break; }
      }
      if (tooClose) continue;
      selected.add(row);
      if (selected.size() == rowCount) break;
    }
    if (selected.size() != rowCount) return null;

    float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, meanSpacing = 0f;
    for (Row row : selected) {
      // Windows are x-sorted, so blob 0 and blob columnCount-1 are the row's leftmost and
      // rightmost blobs.
      minX = Math.min(minX, row.blobs.get(0).x);
      maxX = Math.max(maxX, row.blobs.get(columnCount - 1).x);
      meanSpacing += row.spacing;
    }
    meanSpacing /= rowCount;
    // With 8 columns and a mean spacing of 20, the combined horizontal span must be at least
    // 7*20*0.55 = 77.
    if (maxX - minX < (columnCount - 1) * meanSpacing * 0.55f) return null;
    // Reject combinations whose rows have clearly different spacing.
    for (Row row : selected) {
      // With a mean spacing of 20, each row's spacing must lie between 14.4 and 27.6.
      if (row.spacing < meanSpacing * 0.72f || row.spacing > meanSpacing * 1.38f) return null;
    }
    return selected;
  }
}
