package ph.eltaria.recording.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * The on/off switch of the drawer header.
 */
public class SwitchButton extends Switch {

  public SwitchButton(Context context) {
    super(context);
  }

  /**
   * This constructor is the one used when the switch is inflated from layout XML.
   */
  public SwitchButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
