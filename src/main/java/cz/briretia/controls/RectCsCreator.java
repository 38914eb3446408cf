/*
 * Rebuilds RectCs.MyParcelable objects from a parcel and allocates typed arrays of them for
 * Android's Parcelable unpacking.
 */
package cz.briretia.controls;

import android.os.Parcel;
import android.os.Parcelable;

final class RectCsCreator implements Parcelable.Creator
{
	@Override
	public final Object[] newArray(int size)
	{
		return new RectCs.MyParcelable[size];
	}

	@Override
	public final Object createFromParcel(Parcel in)
	{
		return new RectCs.MyParcelable(in);
	}
}
