/*
 * Static forwarders with no shared state: the non-empty methods pass their arguments unchanged to
 * one platform or library call each, building a video PerformancePoint, setting gesture-exclusion
 * rectangles on a DefaultTimeBar, or saving styleable attribute data on a ViewPager2.
 */
package androidx.tracing;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.MediaCodecInfo;
import android.util.AttributeSet;

import androidx.media3.ui.DefaultTimeBar;
import androidx.viewpager2.widget.ViewPager2;

import java.util.List;

public final class ApiModelHelper {
   public static MediaCodecInfo.VideoCapabilities.PerformancePoint createPerformancePoint(int width, int height, int frameRate) {
      // Width and height are in pixels and frameRate is in frames per second.
      return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
   }

   // Intentionally empty.
   public static void noOp2() {
   }

   // Intentionally empty.
   public static void noOp() {
   }

   public static void setSystemGestureExclusionRects(DefaultTimeBar timeBar, List rects) {
      // The raw List goes through unchecked, so its elements must be Rect objects.
      timeBar.setSystemGestureExclusionRects(rects);
   }

   public static void saveAttributeData(ViewPager2 viewPager, Context context, int[] attrs, AttributeSet attributeSet, TypedArray t, int defStyleAttr, int defStyleRes) {
      // All six arguments keep their order.
      viewPager.saveAttributeDataForStyleable(context, attrs, attributeSet, t, defStyleAttr, defStyleRes);
   }

   // Intentionally empty.
   public static void noOp3() {
   }
}
