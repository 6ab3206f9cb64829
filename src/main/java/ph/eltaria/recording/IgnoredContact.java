/*
 * Holds one row of the ignore_contact table, a title and a phone number, as built by
 * RecordingDatabase.getIgnoredContacts; checked is in-memory selection state with no database
 * column.
 */
package ph.eltaria.recording;

public class IgnoredContact {

    private  String title;
    private  String mobileNumber;
    private  boolean checked;

    public void setId(int id){

    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }



    public boolean isChecked() {
        return checked;
    }


}
