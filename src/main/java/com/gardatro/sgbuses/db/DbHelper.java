package com.gardatro.sgbuses.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.gardatro.lib.log.L;
import com.gardatro.sgbuses.model.Bus;
import com.gardatro.sgbuses.model.Stop;
import com.gardatro.sgbuses.model.StopBus;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DbHelper extends OrmLiteSqliteOpenHelper
{
	private static final String TAG = "DbHelper";
	private static final String DATABASE_NAME = "sgbuses.db";
	private static final int DATABASE_VERSION = 1;

	private Dao<Stop, String> stopsDao;
	private Dao<Bus, String> busesDao;
	private Dao<StopBus, Integer> stopBusesDao;

	public DbHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource)
	{
		try
		{
			TableUtils.createTable(connectionSource, Stop.class);
			TableUtils.createTable(connectionSource, Bus.class);
			TableUtils.createTable(connectionSource, StopBus.class);
		}
		catch (SQLException e)
		{
			L.e(TAG, "onCreate() " + e.getMessage());
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion)
	{
		try
		{
			TableUtils.dropTable(connectionSource, StopBus.class, true);
			TableUtils.dropTable(connectionSource, Bus.class, true);
			TableUtils.dropTable(connectionSource, Stop.class, true);
		}
		catch (SQLException e)
		{
			L.e(TAG, "onUpgrade() " + e.getMessage());
			throw new RuntimeException(e);
		}
		onCreate(db, connectionSource);
	}

	public Dao<Stop, String> getStopsDao() throws SQLException
	{
		if (stopsDao == null)
		{
			stopsDao = getDao(Stop.class);
		}
		return stopsDao;
	}

	public Dao<Bus, String> getBusesDao() throws SQLException
	{
		if (busesDao == null)
		{
			busesDao = getDao(Bus.class);
		}
		return busesDao;
	}

	public Dao<StopBus, Integer> getStopBusesDao() throws SQLException
	{
		if (stopBusesDao == null)
		{
			stopBusesDao = getDao(StopBus.class);
		}
		return stopBusesDao;
	}
}
