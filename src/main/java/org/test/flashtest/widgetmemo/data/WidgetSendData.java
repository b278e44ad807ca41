/*
 * Wraps one string so it can travel inside an Android Parcel. writeToParcel writes it, and the
 * Parcel constructor reads it back through readFromParcel, so both must keep the same field order.
 */
package org.test.flashtest.widgetmemo.data;

import android.os.Parcel;
import android.os.Parcelable;

public class WidgetSendData implements Parcelable {

    private String data;

    public WidgetSendData() {

    }

    public WidgetSendData(Parcel in) {
        readFromParcel(in);
    }

    public WidgetSendData(String data) {
        this.data = data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(data);
    }

    private void readFromParcel(Parcel in) {
        data = in.readString();
    }

    /**
     * Android looks up this public static field by the name CREATOR to rebuild instances from a
     * Parcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public WidgetSendData createFromParcel(Parcel in) {
            return new WidgetSendData(in);
        }

        public WidgetSendData[] newArray(int size) {
            return new WidgetSendData[size];
        }

    };

}
