package cz.briretia.common.announcement.storage;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import cz.briretia.common.announcement.entity.Announcement;

/**
 * Úložiště dat 
 */
public final class AnnouncementStorage 
{
	Context context;

	/**
	 * Úložiště se zadaným kontextem aplikace
	 * @param context kontext aplikace
	 */
	public AnnouncementStorage (Context context)
	{
		this.context = context;
	}

	private File getFile() 
	{
		return new File(this.context.getFilesDir(), "announcements.data");
	}

	/**
	 * Načte uložená upozornění
	 * @return uložená upozornění
	 */
	public final List<Announcement> loadAll()
	{
		synchronized(LOCK)
		{
			File file = getFile();
			List<Announcement> result = new ArrayList<Announcement>();
			if (file.exists())
			{
				ObjectInputStream ois = null;
				try
				{
					ois = new ObjectInputStream(new FileInputStream(file));
					Object obj;
					// The null written last by writeAll ends this loop.
					while ((obj = ois.readObject()) != null)
					{
						result.add((Announcement)obj);
					}
				}
				catch (Exception e) 
				{
					Log.e("AnnouncementService", "could not read file", e);
				}
				finally
				{
					if (ois != null)
					{
						try 
						{
							ois.close();
						} 
						catch (IOException e) 
						{
							// do nothing
						}
					}
				}
			}

			return result;
		}
	}

	/**
	 * Lock pro zamykání při ukládání / načítání ze souboru
	 */
	protected static Object LOCK = new Object();

	/**
	 * Získá stav z daného seznamu upozornění
	 * @param announcements seznam upozornění
	 * @return stav (0 žádné aktivní, 1 aktivní, 2 neaktuální)
	 */
	private static int statusOf(List<Announcement> announcements)
	{
		// 2 dominates: once any item is stale, later active items cannot lower it to 1.
		int status = 0;
		for (Announcement a : announcements)
		{
			if (a.isActive() && (status != 2))
			{
				status = 1;
			}

			if (a.isStale())
			{
				status = 2;
			}
		}

		return status;
	}

	/**
	 * Získá status všech uložených upozornění
	 * @return status všech upozornění
	 */
	public final int getStatus()
	{
		return statusOf(loadAll());
	}

	/**
	 * Sloučí uložená upozornění s upozorněními načtenými ze zdroje v internetu
	 * @param announcements načtená upozornění
	 * @return stav upozornění
	 */
	public final int updateAnnouncements(List<Announcement> announcements)
	{
		synchronized (LOCK)
		{
			List<Announcement> old = loadAll();
			List<Announcement> res = new ArrayList<Announcement>();
			for (Announcement a : old)
			{
				// An old item is dropped if it has expired, or if it was dismissed and the feed no
				// longer lists it (matched by equals).
				if ((a.isDismissed() && !announcements.contains(a)) || a.isExpired())
				{
					Log.d("AnnouncementService", "removed deprecated announcement " + a.getId());
				}
				else
				{
					res.add(a);
				}
			}

			for (Announcement a : announcements)
			{
				// Only feed items with at least one extra are stored. The service passes the items
				// it already holds without extras, so they are not stored twice.
				if (a.getExtras().size() > 0)
				{
					res.add(a);
				}
			}
			writeAll(res);
			return statusOf(res);
		}
	}

	/**
	 * Uloží do uložiště zadaná upozornění (smaže původní obsah)
	 * @param announcements upozornění k uložení
	 */
	private void writeAll(List<Announcement> announcements)
	{
		synchronized (LOCK)
		{
			File file = getFile();
			ObjectOutputStream oos = null;
			try
			{
				oos = new ObjectOutputStream(new FileOutputStream(file));
				for (Announcement entity : announcements)
				{
					oos.writeObject(entity);
				}
				// The trailing null marks the end for loadAll.
				oos.writeObject(null);
			}
			catch (Exception e) 
			{
				Log.e("AnnouncementService", "could not save file", e);
			}
			finally
			{
				if (oos != null)
				{
					try 
					{
						oos.close();
					} 
					catch (IOException e) 
					{
						// do nothing
					}
				}
			}
		}
	}

	/**
	 * Potvrdí dané upozornění a uloží takto upravenou verzi do uložiště
	 * @param announcement upozornění k potvrzení
	 */
	public final void dismissAnnouncement(Announcement announcement)
	{
		synchronized (LOCK)
		{
			List<Announcement> loaded = loadAll();
			// Removal uses equals, so a stored copy is replaced by the dismissed one.
			loaded.remove(announcement);
			announcement.dismiss();
			loaded.add(announcement);
			writeAll(loaded);
		}
	}
}
