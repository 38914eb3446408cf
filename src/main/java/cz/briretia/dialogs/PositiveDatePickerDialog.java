package cz.briretia.dialogs;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Dialog pro výběr datumu
 */
public final class PositiveDatePickerDialog extends DatePickerDialog
{
	/**
	 * Zda bylo na OK klepnuto
	 */
	private boolean clickedPositive = false;

	public PositiveDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth)
    {
	    super(context, callBack, year, monthOfYear, dayOfMonth);
    }

	/**
	 * Zda bylo na OK klepnuto
	 * @return Zda bylo na OK klepnuto
	 */
	public final boolean wasPositiveClicked()
	{
		return this.clickedPositive;
	}

	@Override
    public final  void onClick(DialogInterface dialog, int which)
    {
		// Any other button, or a dismissal that reports one, resets the flag. The last click
		// decides.
		if (which == BUTTON_POSITIVE)
		{
			this.clickedPositive = true;
		}
		else
		{
			this.clickedPositive = false;
		}
	    // Called after the flag is set, so a date callback can already read wasPositiveClicked.
	    super.onClick(dialog, which);
    }
}
