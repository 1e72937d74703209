package com.gardatro.sgbuses.db;

import android.content.Context;
import android.util.Log;

import com.gardatro.lib.log.L;
import com.gardatro.lib.utils.IProgressCallback;
import com.gardatro.sgbuses.model.Bus;
import com.gardatro.sgbuses.model.Stop;
import com.gardatro.sgbuses.model.StopBus;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;

public class DbManager
{
	private static final String TAG = "DbManager";
	private boolean isFavStopListChanged;
	private boolean isFavBusListChanged;
	private boolean isFavStopBusListChanged;
	private DbHelper helper;

	private static DbManager instance;

	public static void init(Context context)
	{
		if (instance == null)
		{
			instance = new DbManager(context);
		}
	}

	public static DbManager getInstance()
	{
		return instance;
	}

	private DbManager(Context context)
	{
		helper = new DbHelper(context);
	}

	public void clearData()
	{
		try
		{
			TableUtils.clearTable(helper.getConnectionSource(), Stop.class);
			TableUtils.clearTable(helper.getConnectionSource(), Bus.class);
			TableUtils.clearTable(helper.getConnectionSource(),
					StopBus.class);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
	}

	public void persistStops(final JSONArray jsonArray,
			final IProgressCallback callback, final int start, final int range) throws Exception
	{
		if (jsonArray == null)
		{
			return;
		}

		// callBatchTasks runs every create() inside one batch, so a single bad row (getJSONArray,
		// getDouble or getString throwing) ends the whole call with that exception.
		helper.getStopsDao().callBatchTasks(new Callable<Object>()
		{
			public Object call() throws Exception
			{

				int len = jsonArray.length();
				// One Stop instance is reused for every row, so each create() writes a new row
				// from its current field values. The number read at row index 3 is used as the
				// lookup id in getStop.
				Stop stop = new Stop();

				for (int i = 0; i < len; i++)
				{
					JSONArray row = jsonArray.getJSONArray(i);

					stop.setLat(row.getDouble(0));
					stop.setLng(row.getDouble(1));
					stop.setName(row.getString(2));
					stop.setNo(row.getString(3));
					stop.setRoadName(row.getString(4));

					helper.getStopsDao().create(stop);

					// Progress runs from start up to just below start + range. For example, start
					// 20, range 30, len 200 and i 100 give 20 + (int)(0.5 * 30) = 35. The last
					// row reports start + range - 1, and an empty array reports nothing.
					callback.publishProgress1(start
							+ (int) ((i * 1f / len) * range));
				}
				return null;
			}
		});
	}

	public void persistBuses(final JSONArray jsonArray,
			final IProgressCallback callback, final int start, final int range) throws Exception
	{
		if (jsonArray == null)
		{
			return;
		}

		helper.getBusesDao().callBatchTasks(new Callable<Object>()
		{
			public Object call() throws Exception
			{

				int len = jsonArray.length();
				Bus bus = new Bus();
				// The two Stop objects only carry the number read from the row, which is what the
				// foreign references on the Bus need. They are reused for every row.
				Stop origStop = new Stop();
				Stop destStop = new Stop();

				for (int i = 0; i < len; i++)
				{
					JSONArray row = jsonArray.getJSONArray(i);

					bus.setAmOffPeakFreq(row.getString(0));
					bus.setAmPeakFreq(row.getString(1));
					bus.setCategory(row.getString(2));
					destStop.setNo(row.getString(3));
					bus.setDestStop(destStop);
					bus.setDirection(row.getInt(4));
					bus.setLoopDesc(row.getString(5));
					bus.setName(row.getString(6));
					bus.setNo(row.getString(7));
					bus.setOperator(row.getString(8));
					origStop.setNo(row.getString(9));
					bus.setOrigStop(origStop);
					bus.setPmOffPeakFreq(row.getString(10));
					bus.setPmPeakFreq(row.getString(11));
					// Bus ids are the route number with the direction appended, e.g. "10" and 2
					// give "10" + 2 = "102". getStopsByRoute, getStopBusesByRoute and
					// persistStopBus build the same key, so all of them must change together.
					bus.setId(bus.getNo() + bus.getDirection());

					helper.getBusesDao().create(bus);

					callback.publishProgress1(start
							+ (int) ((i * 1f / len) * range));
				}
				return null;
			}
		});
	}

	public void persistStopBus(final JSONArray jsonArray,
			final IProgressCallback callback, final int start, final int range) throws Exception
	{
		if (jsonArray == null)
		{
			return;
		}

		helper.getStopBusesDao().callBatchTasks(new Callable<Object>()
		{
			public Object call() throws Exception
			{

				Stop stop = new Stop();
				Bus bus = new Bus();
				StopBus stopbus = new StopBus();

				int len = jsonArray.length();

				for (int i = 0; i < len; i++)
				{
					JSONArray row = jsonArray.getJSONArray(i);

					// This key has to match the Bus ids that persistBuses builds: the route number
					// followed by the direction.
					bus.setId(row.getString(0) + row.getInt(1));
					stopbus.setBus(bus);
					stopbus.setDirection((row.getInt(1)));
					// A row whose distance cannot be read as a double is still stored. It is
					// logged, and the distance set by the previous row is kept, or the default if
					// this is the first row.
					try
					{
						stopbus.setDistance(row.getDouble(2));
					}
					catch (Exception e)
					{
						L.e(TAG, e.getMessage());
					}
					stopbus.setOperator(row.getString(3));
					stopbus.setSatFirstBus(row.getString(4));
					stopbus.setSatLastBus(row.getString(5));
					stop.setNo(row.getString(6));
					stopbus.setStop(stop);
					stopbus.setStopSequence(row.getInt(7));
					stopbus.setSunFirstBus(row.getString(8));
					stopbus.setSunLastBus(row.getString(9));
					stopbus.setWdFirstBus(row.getString(10));
					stopbus.setWdLastBus(row.getString(11));
					// Resetting the id to 0 on each row lets the DAO assign a fresh id, so the
					// reused StopBus object does not collide with the previous insert.
					stopbus.setId(0);
					helper.getStopBusesDao().create(stopbus);
					callback.publishProgress1(start
							+ (int) ((i * 1f / len) * range));
				}

				return null;
			}
		});
	}

	/**
	 * A null stop is ignored. The stored row is read before the update so the old favorite flag
	 * can be compared with the new one.
	 */
	public void persistStop(final Stop stop)
	{
		if (stop == null)
		{
			return;
		}
		Log.d(TAG, "persistStop() bookmarkName:" + stop.getBookmarkName());
		try
		{
			Stop storedStop = getStop(stop.getNo());
			helper.getStopsDao().update(stop);
			// The flag is only raised when the favorite state actually changes. If no row exists
			// for this number, getStop returns null and this line throws NullPointerException,
			// which the SQLException catch does not handle.
			if (storedStop.isFavorite() != stop.isFavorite())
			{
				setFavStopListChanged(true);
			}

		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
	}

	public boolean isFavStopListChanged()
	{
		return isFavStopListChanged;
	}

	public void setFavStopListChanged(boolean isFavStopListChanged)
	{
		this.isFavStopListChanged = isFavStopListChanged;
	}

	/**
	 * Unlike persistStop, this marks the favorite bus list as changed on every successful update,
	 * whether or not the favorite flag moved.
	 */
	public void persistBus(final Bus bus)
	{
		if (bus == null)
		{
			return;
		}
		try
		{
			helper.getBusesDao().update(bus);
			setFavBusListChanged(true);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
	}

	public boolean isFavBusListChanged()
	{
		return isFavBusListChanged;
	}

	public void setFavBusListChanged(boolean isFavBusListChanged)
	{
		this.isFavBusListChanged = isFavBusListChanged;
	}

	/**
	 * createOrUpdate inserts a new row when the id is not yet stored. Every successful call marks
	 * the favorite stop-bus list as changed.
	 */
	public void persistStopBus(final StopBus stopbus)
	{
		try
		{
			helper.getStopBusesDao().createOrUpdate(stopbus);
			setFavStopBusListChanged(true);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
	}

	public boolean isFavStopBusListChanged()
	{
		return isFavStopBusListChanged;
	}

	public void setFavStopBusListChanged(boolean isFavStopBusListChanged)
	{
		this.isFavStopBusListChanged = isFavStopBusListChanged;
	}

	private Stop getStop(String no)
	{
		Stop stop = null;
		try
		{
			stop = helper.getStopsDao().queryForId(no);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return stop;
	}

	public List<Bus> getBusesByNo(String no)
	{
		List<Bus> res = null;
		try
		{
			QueryBuilder<Bus, String> qb = helper.getBusesDao().queryBuilder();
			qb.where().eq("no", no);
			qb.orderBy("direction", true);
			PreparedQuery<Bus> pq = qb.prepare();
			res = helper.getBusesDao().query(pq);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return res;
	}

	public List<Stop> getStopsByRoute(String busNo, int direction)
	{
		List<Stop> res = null;
		try
		{
			QueryBuilder<StopBus, Integer> StopBusesQb = helper
					.getStopBusesDao().queryBuilder();
			StopBusesQb.where().eq("bus_id", busNo + direction);
			StopBusesQb.orderBy("stopSequence", true);
			QueryBuilder<Stop, String> StopsQb = helper.getStopsDao()
					.queryBuilder();
			// The join keeps the WHERE and ORDER BY of the StopBus builder, so the stops come back
			// in stopSequence order for the given bus id.
			res = StopsQb.join(StopBusesQb).query();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return res;
	}

	public List<StopBus> getStopBusesByRoute(String busNo, int direction)
	{
		List<StopBus> res = null;
		try
		{
			QueryBuilder<StopBus, Integer> StopBusesQb = helper
					.getStopBusesDao().queryBuilder();
			StopBusesQb.where().eq("bus_id", busNo + direction);
			StopBusesQb.orderBy("stopSequence", true);
			res = StopBusesQb.query();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return res;
	}

	public void refresh(Stop stop)
	{
		try
		{
			helper.getStopsDao().refresh(stop);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}

	}

	public void refresh(Bus bus)
	{
		try
		{
			helper.getBusesDao().refresh(bus);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Re-links saved favorite stop-bus pairs to the current rows after the tables have been
	 * reloaded. Entries missing a stop or bus are skipped, and any exception stops the rest of the
	 * list.
	 */
	public void restoreFavStopBuses(List<StopBus> backupStopBuses)
	{
		L.d(TAG, "restoreFavoriteStopBuses()");
		try
		{
			if (backupStopBuses != null)
			{
				L.d(TAG, "backupStopBuses size:" + backupStopBuses.size());
				for (StopBus sb : backupStopBuses)
				{
					Stop backupStop = sb.getStop();
					Bus backupBus = sb.getBus();
					if (backupStop == null || backupBus == null)
					{
						continue;
					}
					L.d(TAG, "backupStopId:" + backupStop.getNo()
							+ " backupBusId:" + backupBus.getNo() + "direction:"
							+ backupBus.getDirection());
					Stop dbStop = null;
					Bus dbBus = null;
					// restore stop
					dbStop = DbManager.getInstance().getStop(backupStop.getNo());
					if (dbStop != null)
					{
						dbStop.setBookmarkName(backupStop.getBookmarkName());
						dbStop.setCollapsed(backupStop.isCollapsed());
						dbStop.setOrderId(backupStop.getOrderId());
						DbManager.getInstance().persistStop(dbStop);

					}
					// restore bus
					String id = backupBus.getId();

					if (id != null)
					{
						dbBus = DbManager.getInstance().getBus(id);
					}
					else
					{
						// When the backup has no id, direction 0 is treated as 1. If no bus exists
						// under that key, direction 2 is tried next, e.g. "10" gives "101" and
						// then "102".
						int direction = backupBus.getDirection();
						if (direction == 0)
						{
							direction = 1;
						}
						dbBus = DbManager.getInstance().getBus(
								backupBus.getNo() + direction);
						if (dbBus == null)
						{
							dbBus = DbManager.getInstance().getBus(
									backupBus.getNo() + "2");
						}
					}

					if (dbStop != null && dbBus != null)
					{
						L.d(TAG, "dbStopId:" + dbStop.getNo() + " dbBusId:"
								+ dbBus.getNo() + "direction:"
								+ dbBus.getDirection());
						StopBus stopBus = DbManager.getInstance().getStopBus(
								dbStop, dbBus);
						// Setting favorite on the existing row rather than creating a new one
						// leaves at most one StopBus per stop and bus pair.
						if (stopBus != null)
						{
							stopBus.setFavorite(true);
							DbManager.getInstance().persistStopBus(stopBus);
						}
					}
				}
			}
			else
			{
				L.d(TAG, "backupStopBuses==null");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void restoreFavStops(List<Stop> backupStops)
	{
		if (backupStops != null)
		{
			for (Stop backupStop : backupStops)
			{
				if (backupStop == null)
				{
					continue;
				}
				Stop dbStop = DbManager.getInstance()
						.getStop(backupStop.getNo());
				if (dbStop != null)
				{
					dbStop.setFavorite(backupStop.isFavorite());
					DbManager.getInstance().persistStop(dbStop);

				}
			}
		}
	}

	public void restoreFavBuses(List<Bus> backupBuses)
	{
		if (backupBuses != null)
		{
			for (Bus backupBus : backupBuses)
			{
				if (backupBus == null)
				{
					continue;
				}
				// This assumes the backup carries the composite id. A backup bus with a null id
				// finds no row, so it is skipped.
				Bus dbBus = DbManager.getInstance().getBus(backupBus.getId());
				if (dbBus != null)
				{
					dbBus.setFavorite(backupBus.isFavorite());
					DbManager.getInstance().persistBus(dbBus);

				}
			}
		}
	}

	public StopBus getStopBus(Stop stop, Bus bus)
	{
		StopBus res = null;
		try
		{
			QueryBuilder<StopBus, Integer> StopBusQB = helper
					.getStopBusesDao().queryBuilder();
			Where<StopBus, Integer> wStopBus = StopBusQB.where();
			// ORMLite compares foreign fields by the id of the object that is passed in, so only
			// the ids of stop and bus matter here.
			wStopBus.eq("stop_id", stop);
			wStopBus.and();
			wStopBus.eq("bus_id", bus);
			PreparedQuery<StopBus> pq = StopBusQB.prepare();
			res = helper.getStopBusesDao().queryForFirst(pq);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return res;
	}

	private Bus getBus(String id)
	{
		Bus bus = null;
		try
		{
			bus = helper.getBusesDao().queryForId(id);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return bus;
	}

	public List<Bus> searchBuses(CharSequence like)
	{
		List<Bus> res = null;
		try
		{
			QueryBuilder<Bus, String> qb = helper.getBusesDao().queryBuilder();
			// This is a prefix match on the route number, capped at 50 rows. A null argument turns
			// into the text "null%".
			qb.where().like("no", like + "%");
			qb.limit((long) 50);
			PreparedQuery<Bus> pq = qb.prepare();
			res = helper.getBusesDao().query(pq);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return res;
	}

	public List<Stop> searchStops(double lat, double lng)
	{
		List<Stop> res = null;
		try
		{
			QueryBuilder<Stop, String> qb = helper.getStopsDao().queryBuilder();
			// This is a box of ±0.005 degrees around the point, in both latitude and longitude,
			// with inclusive edges. It is not a radius, and the results are not sorted by
			// distance.
			Where<Stop, String> where = qb.where();
			where.le("lat", (lat + 0.005));
			where.and();
			where.ge("lat", (lat - 0.005));
			where.and();
			where.le("lng", (lng + 0.005));
			where.and();
			where.ge("lng", (lng - 0.005));
			PreparedQuery<Stop> pq = qb.prepare();
			res = helper.getStopsDao().query(pq);

		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return res;
	}

	public List<Stop> searchStops(CharSequence like)
	{
		List<Stop> res = null;
		try
		{
			QueryBuilder<Stop, String> qb = helper.getStopsDao().queryBuilder();
			// This is a prefix match on the stop number, capped at 30 rows.
			qb.where().like("no", like + "%");
			qb.limit((long) 30);
			PreparedQuery<Stop> pq = qb.prepare();
			res = helper.getStopsDao().query(pq);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return res;
	}

	public List<Stop> getFavoriteStops()
	{
		List<Stop> res = null;
		try
		{
			QueryBuilder<Stop, String> qb = helper.getStopsDao().queryBuilder();
			qb.where().eq("favorite", true);
			qb.orderBy("no", true);
			PreparedQuery<Stop> pq = qb.prepare();
			res = helper.getStopsDao().query(pq);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}

		return res;
	}

	public List<Bus> getFavoriteBuses()
	{
		List<Bus> res = null;
		try
		{
			QueryBuilder<Bus, String> qb = helper.getBusesDao().queryBuilder();
			qb.where().eq("favorite", true);
			qb.orderBy("no", true);
			PreparedQuery<Bus> pq = qb.prepare();
			res = helper.getBusesDao().query(pq);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return res;
	}

	public List<StopBus> getFavoriteStopBuses()
	{
		List<StopBus> res = null;
		try
		{
			QueryBuilder<StopBus, Integer> StopBusesQb = helper
					.getStopBusesDao().queryBuilder();
			StopBusesQb.where().eq("favorite", true);
			PreparedQuery<StopBus> pq = StopBusesQb.prepare();
			res = helper.getStopBusesDao().query(pq);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Returns 0 when the query fails, so that case cannot be told apart from having no favorites.
	 */
	public long getFavoriteStopBusesCount()
	{
		long res = 0;
		try
		{
			QueryBuilder<StopBus, Integer> StopBusesQb = helper
					.getStopBusesDao().queryBuilder();
			StopBusesQb.setCountOf(true);
			StopBusesQb.where().eq("favorite", true);
			PreparedQuery<StopBus> pq = StopBusesQb.prepare();
			res = helper.getStopBusesDao().countOf(pq);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return res;
	}
}
