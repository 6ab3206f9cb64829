/*
 * Holds one saved call recording as read back from the saved_recordings table by
 * RecordingDatabase, plus list state (selected, position) that has no column in that table. It
 * implements Parcelable so a recording can be written into a Parcel and rebuilt through CREATOR,
 * which calls the Parcel constructor. That constructor and writeToParcel must read and write
 * fields in the same order.
 */
package ph.eltaria.recording;

import android.os.Parcel;
import android.os.Parcelable;

public class Recording implements Parcelable {
    /**
     * callType holds the string stored in the calltype column; the database queries match it
     * against INCOMING or OUTGOING.
     */
    private String recordingName,mobileNumber,callType,filePath;
    public boolean selected;
    /**
     * important mirrors the database's 0 or 1 flag; RecordingDatabase.toggleImportant reads it to
     * decide which value to write.
     */
    private int important,id,length,position;
    private long timeAdded;


    /**
     * Leaves every field at its default; RecordingDatabase fills it through the setters.
     */
    public Recording(){

    }

    /**
     * The fields must be read in exactly the order writeToParcel writes them. mobileNumber,
     * callType, important, position and selected do not survive a parcel round trip; they come
     * back as null, 0 or false.
     */
    public Recording(Parcel in){
        id=in.readInt();
        length=in.readInt();
        timeAdded=in.readLong();
        filePath=in.readString();
        recordingName=in.readString();
    }

    public String getCallType() {
        return callType;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTimeAdded(long timeAdded) {
        this.timeAdded = timeAdded;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setImportant(int important) {
        this.important = important;
    }

    public int getId() {
        return id;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getImportant() {
        return important;
    }

    public void setRecordingName(String recordingName) {
        this.recordingName = recordingName;
    }


    public void setPosition(int position) {
        this.position = position;
    }

    public int getLength() {
        return length;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getRecordingName() {
        return recordingName;
    }

    public int getPosition() {
        return position;
    }

    public boolean isSelected() {
        return selected;
    }

    public long getTimeAdded() {
        return timeAdded;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the contract with the Parcel constructor: int, int, long, then two
        // strings. A new field has to be added at the same position in both.
        dest.writeInt(id);
        dest.writeInt(length);
        dest.writeLong(timeAdded);
        dest.writeString(filePath);
        dest.writeString(recordingName);
    }


    /**
     * Parcel-based framework code looks up this static field to rebuild Recording objects and to
     * allocate typed arrays.
     */
    public static final Parcelable.Creator<Recording> CREATOR = new Parcelable.Creator<Recording>(){
        @Override
        public Recording createFromParcel(Parcel source) {
            return new Recording(source);
        }

        @Override
        public Recording[] newArray(int size) {
            return new Recording[size];
        }
    };


}
