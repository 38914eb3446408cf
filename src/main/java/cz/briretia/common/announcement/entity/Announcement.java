package cz.briretia.common.announcement.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

/**
 * Entita reprezentující upozornění
 */
public final class Announcement implements Serializable
{
	/**
	 * vytvořit toto upozornění
	 * @param id id upozornění
	 * @param packageFilter filtr balíčku
	 * @param dueDate datum zobrazení do
	 */
	public Announcement(String id, String packageFilter, Date dueDate) 
	{
		super();
		this.id = id;
		this.packageFilter = packageFilter;
		this.dueDate = dueDate;
	}

	/**
	 * vytvořit toto upozornění dynamicky
	 * @param id id upozornění
	 * @param packageFilter filtr balíčku
	 * @param extras extra údaje
	 */
	public Announcement(String id, String packageFilter, HashMap<String,String> extras) 
	{
		super();
		this.id = id;
		this.packageFilter = packageFilter;
		this.extras = extras;
		this.created = new Date();
	}

	/**
	 * Extra údaje
	 */
	HashMap<String, String> extras = new HashMap<String,String>();

	public final String getId()
    {
    	return this.id;
    }

	public final HashMap<String, String> getExtras()
	{
    	return this.extras;
    }

	/**
	 * Datum vytvoření (používá se při dynamických upozorněních)
	 */
	Date created = null;
	
	private String id;
	private String packageFilter;
	Date dueDate = null;
	boolean dismissed = false;

	public final void setDueDate(Date dueDate)
	{
		this.dueDate = dueDate;
	}

	@Override
	public final String toString() 
	{
		return "AnnouncementEntity [id=" + this.id + ", packageFilter="
				+ this.packageFilter + ", dueDate=" + this.dueDate + "]";
	}

	/**
	 * Only dueDate, id and packageFilter count. Dismissed, extras and created are ignored, so a
	 * dismissed copy equals its fresh feed counterpart; storage relies on this for contains and
	 * remove.
	 */
	@Override
	public final int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = (prime * result)
				+ ((this.dueDate == null) ? 0 : this.dueDate.hashCode());
		result = (prime * result)
				+ ((this.id == null) ? 0 : this.id.hashCode());
		result = (prime * result)
				+ ((this.packageFilter == null) ? 0 : this.packageFilter
						.hashCode());
		return result;
	}

	/**
	 * Bylo potvrzeno (nezobrazovat) ?
	 * @return potvrzeno
	 */
	public final boolean isDismissed()
	{
		return this.dismissed;
	}

	/**
	 * nezobrazovat
	 */
	public final void dismiss()
	{
		this.dismissed = true;
	}

	@Override
	public final boolean equals(Object obj) 
	{
		if (this == obj) 
		{
			return true;
		}
		if (obj == null) 
		{
			return false;
		}
		if (getClass() != obj.getClass()) 
		{
			return false;
		}
		Announcement other = (Announcement) obj;
		if (this.dueDate == null) 
		{
			if (other.dueDate != null) 
			{
				return false;
			}
		} 
		else if (!this.dueDate.equals(other.dueDate)) 
		{
			return false;
		}
		if (this.id == null) 
		{
			if (other.id != null) 
			{
				return false;
			}
		} 
		else if (!this.id.equals(other.id)) 
		{
			return false;
		}
		if (this.packageFilter == null) 
		{
			if (other.packageFilter != null) 
			{
				return false;
			}
		} 
		else if (!this.packageFilter.equals(other.packageFilter)) 
		{
			return false;
		}
		return true;
	}

	/**
	 * Je vypršelé ?
	 * @return vypršelé
	 */
	public final boolean isExpired()
	{
		return (this.dueDate != null) && this.dueDate.before(new Date());
	}

	/**
	 * Je neaktuální ? (aktivní a vytvořené před více než 40 hodinami)
	 * @return neaktuální
	 */
	public final boolean isStale()
	{
		return !this.dismissed && !isExpired() && ((System.currentTimeMillis()) - this.created.getTime() > 144000000L);
	}

	/**
	 * Je aktivní ?
	 * @return nebylo potvrzeno a nevypršelo
	 */
	public final boolean isActive()
	{
		return !this.dismissed && !isExpired();
	}
}
