/*
 * Static helpers that join strings, numbers and objects for messages and logs, plus one that wires
 * a view's click to VideoFragment.onPinButtonClick. appendViewText and appendParserPosition write
 * into the caller's StringBuilder and return its whole text.
 */
package app.util;

import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.player.VideoFragment;

import com.google.android.exoplayer2.util.Log;

import org.xmlpull.v1.XmlPullParser;

public class StringUtil {
  public static String concat(final String open, final String close) {
    // A null argument is printed as the text null by string concatenation, not rejected.
    return open + close;
  }

  public static StringBuilder startBuilder(final String startString) {
    return new StringBuilder().append(startString);
  }

  public static String appendViewText(final RecyclerView view, final StringBuilder sb) {
    // The label is RecyclerView's exception label, and the builder is changed in place before
    // it is read.
    sb.append(" " + view + ", adapter:" + view.getAdapter() + ", layout:" + view.getLayoutManager() + ", context:" + view.getContext());
    return sb.toString();
  }

  public static void setClickHandler(final VideoFragment fragment, final View view) {
    // The lambda captures the fragment, so the view keeps it reachable while this listener is set.
    view.setOnClickListener(clicked -> fragment.onPinButtonClick(clicked));
  }

  public static String concatWithInt(final String text, final int number) {
    return text + number;
  }

  public static String concatWithFragment(final String text, final Fragment fragment, final String string) {
    // The fragment appears through its toString.
    return text + fragment + string;
  }

  public static StringBuilder buildLabelledText(
      final String label,
      final int number,
      final String unit,
      final int firstItem,
      final String title) {
    // Example: "Item ", 3, " of ", 7, "." gives "Item 3 of 7.".
    return new StringBuilder().append(label).append(number).append(unit).append(firstItem).append(title);
  }

  public static void logDebug(final String message, final int count, final String tag) {
    // The tag is the last parameter here but Log.d's first argument.
    Log.d(tag, message + count);
  }

  public static String appendParserPosition(final XmlPullParser parser, final StringBuilder sb, final String text) {
    // The parser position goes before the text, and the returned string includes anything already
    // in the builder.
    sb.append(parser.getPositionDescription());
    sb.append(text);
    return sb.toString();
  }

  public static String concatWithUri(final String text, final Uri uri) {
    return text + uri;
  }

  public static String concatThree(final String left, final String middle, final String right) {
    return left + middle + right;
  }
}
