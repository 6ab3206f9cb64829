package ph.eltaria.recording;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcel;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import ph.eltaria.recording.widget.MobEditView;
import ph.eltaria.recording.widget.MobTextView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

/** The typeface widgets as the app's layouts inflate them, and the Recording parcel. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsAndParcelTest {

    // Job 18: the XML typeface attribute loads the font from assets; a bad path is logged and refused.
    @Test
    public void typefaceWidgetsLoadFontFromAssets() {
        // A themed context lets the layout's theme attributes resolve when inflating.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // With a null root, layout params are not applied. That is enough for reading the views.
        View row = LayoutInflater.from(context).inflate(R.layout.call_list_item, null);
        MobTextView name = row.findViewById(R.id.contactName);
        assertNotSame(Typeface.DEFAULT, name.getTypeface());
        // The shadow records the asset path as the family name.
        assertEquals("fonts/DejaVuSans.ttf", shadowOf(name.getTypeface()).getFontDescription().getFamilyName());

        Typeface before = name.getTypeface();
        assertFalse(name.setTypefaceFromAsset(context, "fonts/missing.ttf"));
        // A failed load leaves the earlier typeface in place.
        assertEquals(before, name.getTypeface());
        assertFalse(new MobEditView(context).setTypefaceFromAsset(context, "fonts/missing.ttf"));
        long logged = ShadowLog.getLogsForTag("TextView").stream()
                .filter(l -> l.msg.startsWith("Could not get typeface")).count();
        // The count is exact: both refusals log under the "TextView" tag, and any other matching
        // log would break this.
        assertEquals(2, logged);
    }

    // Job 19: the parcel keeps id, length, timeAdded, filePath and name.
    @Test
    public void recordingSurvivesParcel() {
        Recording r = new Recording();
        r.setId(7);
        r.setLength(125000);
        // This value is beyond int range, so it checks that the full long survives.
        r.setTimeAdded(1600000000000L);
        r.setFilePath("/sdcard/Calls/a.amr");
        r.setRecordingName("Alice");
        Parcel parcel = Parcel.obtain();
        r.writeToParcel(parcel, 0);
        // Rewind the parcel so reading starts where writing began.
        parcel.setDataPosition(0);
        Recording back = Recording.CREATOR.createFromParcel(parcel);
        assertEquals(7, back.getId());
        assertEquals(125000, back.getLength());
        assertEquals(1600000000000L, back.getTimeAdded());
        assertEquals("/sdcard/Calls/a.amr", back.getFilePath());
        assertEquals("Alice", back.getRecordingName());
    }
}
