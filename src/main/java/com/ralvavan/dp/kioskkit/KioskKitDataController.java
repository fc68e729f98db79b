/*
 * Stores products, issues and titles in a local SQLite database through ORMLite. It creates their
 * tables on first use and rebuilds them when the schema version changes. Each DAO getter builds
 * its DAO once on the helper's connection source and then reuses it. The issue DAO also resets a
 * trigger when it is first built.
 */
package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Handle the data storage for Issue, Title and Product
 */
class KioskKitDataController extends OrmLiteSqliteOpenHelper
{
    private SuperDao<Issue, String> _issueDao;
    private SuperDao<Title, String> _titleDao;
    private SuperDao<Product, String> _productDao;

    public KioskKitDataController(Context context)
    {
        // Version 27 is compared with the stored version. Raising it makes onUpgrade drop and
        // recreate all three tables, so any stored rows are lost.
        super(context, "kioskkit.db", null, 27);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource)
    {
        // A failing createTable is only printed, so onCreate returns normally and the tables after
        // it are not created.
        try
        {
            TableUtils.createTable(connectionSource, Product.class);
            TableUtils.createTable(connectionSource, Issue.class);
            TableUtils.createTable(connectionSource, Title.class);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion)
    {
        try
        {
            // Passing true makes each drop ignore errors, such as a table that does not exist.
            TableUtils.dropTable(connectionSource, Product.class, true);
            TableUtils.dropTable(connectionSource, Issue.class, true);
            TableUtils.dropTable(connectionSource, Title.class, true);
            // Recreates the tables through the helper's one-argument onCreate.
            onCreate(database);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }

    public SuperDao<Issue, String> getIssueDao()
    {
        if (_issueDao == null)
        {
            _issueDao = new SuperDao<>(getConnectionSource(), Issue.class);
            Trigger trigger = new KeepOldKindValueTrigger();
            // The trigger is dropped before it is created, so the create does not clash with one
            // already stored in the database.
            _issueDao.execRaw(trigger.getTriggerDrop());
            _issueDao.execRaw(trigger.getTriggerCreate());
        }
        return _issueDao;
    }

    public SuperDao<Title, String> getTitleDao()
    {
        if (_titleDao == null)
        {
            _titleDao = new SuperDao<>(getConnectionSource(), Title.class);
        }
        return _titleDao;
    }

    public SuperDao<Product, String> getProductDao()
    {
        if (_productDao == null)
        {
            _productDao = new SuperDao<>(getConnectionSource(), Product.class);
        }
        return _productDao;
    }
}
