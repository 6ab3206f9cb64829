/*
 * Text view that loads its font from an app asset whose path comes from its XML styled attributes.
 * The constructors that take attributes pass that path to setTypefaceFromAsset, which callers can
 * also use later to change the font.
 */
package ph.eltaria.recording.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import ph.eltaria.recording.Styleables;

/**
 * Android custom view that will read typeface from xml style.
 */
public class MobTextView extends TextView {

  /**
   * Built in code, there is no attribute set, so the default typeface stays.
   */
  public MobTextView(Context context) {
    super(context);
  }

  public MobTextView(Context context, AttributeSet attrs) {
    super(context, attrs);

    applyTypefaceAttribute(context, attrs);
  }

  public MobTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    applyTypefaceAttribute(context, attrs);
  }

  private void applyTypefaceAttribute(Context context, AttributeSet attrs) {
    TypedArray attributeArray =
        context.obtainStyledAttributes(attrs, Styleables.MobTextView);

    // first attribute of the MobTextView styleable holds the typeface asset path
    String typefaceAssetPath = attributeArray.getString(0);

    setTypefaceFromAsset(context, typefaceAssetPath);

    // Released only after the path has been read, because the array must not be used once
    // recycled.
    attributeArray.recycle();
  }

  public boolean setTypefaceFromAsset(Context context, String typefaceAssetPath) {
    Typeface typeface;
    try {
      typeface = Typeface.createFromAsset(context.getAssets(), typefaceAssetPath);
    } catch (Exception e) {
      Log.e("TextView", "Could not get typeface: " + e.getMessage());
      // Any loading exception is caught here, so the view keeps its previous typeface and returns
      // false.
      return false;
    }

    setTypeface(typeface);
    return true;
  }
}
