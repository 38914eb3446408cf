/*
 * Rebuilds RectC.MyParcelable objects from a parcel and allocates typed arrays of them for
 * Android's Parcelable unpacking.
 */
package cz.briretia.controls;

import android.os.Parcel;
import android.os.Parcelable;

final class RectCreator implements Parcelable.Creator
{
	@Override
	public final Object[] newArray(int size)
	{
		return new RectC.MyParcelable[size];
	}

	@Override
	public final Object createFromParcel(Parcel in)
	{
		return new RectC.MyParcelable(in);
	}
}
