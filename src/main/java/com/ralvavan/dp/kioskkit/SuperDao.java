package com.ralvavan.dp.kioskkit;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Thin wrapper over an ORMLite Dao. Every method catches the SQL error, prints it and returns a
 * fallback instead of throwing: an empty list for queries, -1 for counts, updates and deletes, 0
 * for raw statements and null for a foreign collection.
 */
class SuperDao<T, V> {

	private Dao<T, V> dao;
	
	/**
	 * @param connectionSource The connection source used to create the DAO
	 * @param clazz The class of your Database Object
	 */
	public SuperDao(ConnectionSource connectionSource, Class<T> clazz) {
		// If the DAO cannot be created the error is only printed and dao stays null, so every
		// later call throws a NullPointerException.
		try {
			dao = DaoManager.createDao(connectionSource, clazz);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

    public ForeignCollection<?> getEmptyForeignCollection(String fieldName) {

        ForeignCollection<?> empty = null;
        try {
            empty = dao.getEmptyForeignCollection(fieldName);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return empty;
    }
	
	//************************************
	//****************CREATE**************
	//************************************

	/**
	 * Add an Object persist this Object in Database 
	 */
	public void create(T entity)  {
        try {
            dao.create(entity);
        } catch (SQLException e) {
            e.printStackTrace();
        }
	}

	public void createOrUpdate (T entity) {
	    try {
            dao.createOrUpdate(entity);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void createOrUpdate (List<T> entityList) {
        createOrUpdate(entityList, null);
    }

    /**
     * All rows go through one thread-bound connection and are committed together at the savepoint.
     * If any row throws, the transaction is rolled back, the connection is still released in
     * finally, and the error is only printed.
     */
    public void createOrUpdate (List<T> entityList, Trigger trigger) {
        try {
            // execute the given list of operations "atomically" by starting a transaction,
            // and then committing the transaction when the list is successfully completed
            DatabaseConnection connection = dao.startThreadConnection();
            Savepoint save = null;
            try {
                // this will be passed back to the commit(...) call
                save = connection.setSavePoint(null);
                // recreate the trigger before the inserts
                if (trigger != null) {
                    // The trigger is dropped before it is created, so the create always starts
                    // with no trigger of that name. It is dropped again after the loop, so it is
                    // in place only while these rows are written.
                    dao.executeRawNoArgs(trigger.getTriggerDrop());
                    dao.executeRawNoArgs(trigger.getTriggerCreate());
                }

                for (T row : entityList) {
                    dao.createOrUpdate(row);
                }

                if (trigger != null) {
                    dao.executeRawNoArgs(trigger.getTriggerDrop());
                }

                // commit the inserts to the database
                connection.commit(save);
            } catch (SQLException e) {
                if (save != null) {
                    connection.rollback(save);
                }
                throw e;
            } finally {
                dao.endThreadConnection(connection);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
	
	//************************************
	//****************QUERY***************
	//************************************
	
	/**
	 * Get all entities where column matches value
	 */
	public List<T> queryEqual(String column, Object value) {
	    List<T> results = new ArrayList<T>();
	    try {
		QueryBuilder<T, V> qb = dao.queryBuilder();// Create a query
        Where<T, V> where = qb.where();
        where.eq(column, value);

        // prepare the query
        PreparedQuery<T> query = qb.prepare();
 
        // issue the query
        results = dao.query(query);
	    } catch (Exception e) {
	        e.printStackTrace();
        }
        return results;
	}

    /*
        Count objects in database with some matching part via equal or not equal
     */
    public long countQuery(HashMap<String, Object> equalQueryMap, HashMap<String, Object> nequalQueryMap) {
        // Builds "eq1 AND eq2 AND ... AND ne1 AND ne2". With {a:1, b:2} and {c:3} this counts the
        // rows where a = 1 AND b = 2 AND c <> 3. Null or empty maps on both sides count every row.
        long results = -1;
        try {
            QueryBuilder<T, V> qb = dao.queryBuilder();// Create a query
            // Set countOf select
            qb.setCountOf(true);

            if ((equalQueryMap != null && !equalQueryMap.isEmpty()) || (nequalQueryMap != null && !nequalQueryMap.isEmpty())) {
                Where<T, V> where = qb.where();

                if (equalQueryMap != null && !equalQueryMap.isEmpty()) {
                    Iterator<String> iterator = equalQueryMap.keySet().iterator();

                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        where.eq(key, equalQueryMap.get(key));

                        // and() goes after every clause except the last one overall. That is why
                        // this check also looks at whether not-equal clauses follow.
                        if (iterator.hasNext() || (nequalQueryMap != null && !nequalQueryMap.isEmpty()))
                            where.and();
                    }
                }

                if (nequalQueryMap != null && !nequalQueryMap.isEmpty()) {
                    Iterator<String> iterator = nequalQueryMap.keySet().iterator();

                    while (iterator.hasNext()) {
                        String key =  iterator.next();
                        where.ne(key, nequalQueryMap.get(key));

                        if (iterator.hasNext())
                            where.and();
                    }
                }
            }

            // prepare the query
            PreparedQuery<T> query = qb.prepare();

            // issue the query
            results = dao.countOf(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * Get all entities where some part matches via equal
     * */
    public List<T> query(HashMap<String, Object> equalQueryMap, String columnOrder, boolean isAsc, Long limit) {
        return query(equalQueryMap, null, columnOrder, isAsc, limit);
    }

	/*
        Get all entities where some part matches via equal or not equal
     */
    public List<T> query(HashMap<String, Object> equalQueryMap, HashMap<String, Object> nequalQueryMap, String columnOrder, boolean isAsc, Long limit) {
        // The where clause is built the same way as in countQuery. Null or empty maps on both
        // sides return every row.
        List<T> results = new ArrayList<T>();
        try {
            QueryBuilder<T, V> qb = dao.queryBuilder();// Create a query

            if ((equalQueryMap != null && !equalQueryMap.isEmpty()) || (nequalQueryMap != null && !nequalQueryMap.isEmpty())) {
                Where<T, V> where = qb.where();

                if (equalQueryMap != null && !equalQueryMap.isEmpty()) {
                    Iterator<String> iterator = equalQueryMap.keySet().iterator();

                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        where.eq(key, equalQueryMap.get(key));

                        if (iterator.hasNext() || (nequalQueryMap != null && !nequalQueryMap.isEmpty()))
                            where.and();
                    }
                }

                if (nequalQueryMap != null && !nequalQueryMap.isEmpty()) {
                    Iterator<String> iterator = nequalQueryMap.keySet().iterator();

                    while (iterator.hasNext()) {
                        String key =  iterator.next();
                        where.ne(key, nequalQueryMap.get(key));

                        if (iterator.hasNext())
                            where.and();
                    }
                }
            }

            // Ordering is skipped when columnOrder is null, and a null or non-positive limit means
            // no limit.
            if (columnOrder != null)
                qb.orderBy(columnOrder, isAsc);
            // Set limit
            if (limit != null && limit > 0) {
                qb.limit(limit);
            }

            // prepare the query
            PreparedQuery<T> query = qb.prepare();

            // issue the query
            results = dao.query(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * Get all entities where the property matches one of the given values
     *
     * @param propertyName The property name to seek multiple values
     * @param propertyValues The property values to match
     * */
    public List<T> query(String propertyName,
                         List<Object> propertyValues,
                         String columnOrder,
                         boolean isAsc,
                         Long limit) {
        // columnOrder becomes a one-entry order map for queryWhereIn. The chunking is the same as
        // in the overload below.
        HashMap<String, Boolean> orderBy = new HashMap<String, Boolean>();
        orderBy.put(columnOrder, isAsc);
        List<T> results = new ArrayList<T>();

        // Query the values in batches
        List<Object> tempProprties = new ArrayList<Object>();
        for (int i = 0; i < propertyValues.size(); i++) {
            tempProprties.add(propertyValues.get(i));

            if ((i != 0 && i % 25 == 0) || i == propertyValues.size() - 1) {
                List<T> queryResults = queryWhereIn(propertyName,
                        tempProprties,
                        orderBy,
                        limit);

                results.addAll(queryResults);
                // reset new list
                tempProprties = new ArrayList<Object>();
            }
        }

        return results;
    }

    /**
     * Get all entities where the property matches one of the given values
     *
     * @param propertyName The property name to seek multiple values
     * @param propertyValues The property values to match
     * */
    public List<T> query(String propertyName,
                         List<Object> propertyValues,
                         HashMap<String, Boolean> orderBy,
                         Long limit) {
        List<T> results = new ArrayList<T>();

        // Query the values in batches
        List<Object> tempProprties = new ArrayList<Object>();
        // Values are queried in chunks. A chunk is sent at index 25, 50, 75 ... and at the last
        // index, so the first chunk holds 26 values and later ones 25. For example, 60 values give
        // chunks of 26, 25 and 9. Ordering and limit apply per chunk, so the combined list is
        // sorted only within each chunk and can hold up to limit rows per chunk. An empty list
        // sends no query.
        for (int i = 0; i < propertyValues.size(); i++) {
            tempProprties.add(propertyValues.get(i));

            if ((i != 0 && i % 25 == 0) || i == propertyValues.size() - 1) {
                List<T> queryResults = queryWhereIn(propertyName,
                        tempProprties,
                        orderBy,
                        limit);

                results.addAll(queryResults);
                // reset new list
                tempProprties = new ArrayList<Object>();
            }
        }

        return results;
    }

	/**
	 * Get all entities where column is in propertyValues list
	 */
	private List<T> queryWhereIn(String property, List<Object> propertyValues, HashMap<String, Boolean> orderBy, Long limit) {
	    // Builds "property = v1 OR property = v2 OR ... OR property = vn". An empty list adds no
	    // where clause, so every row would match; the chunking callers never pass one.
	    List<T> results = new ArrayList<T>();
	    try {
			QueryBuilder<T, V> qb = dao.queryBuilder();// Create a query

   		 	if(!propertyValues.isEmpty() ) {  

	            Where<T, V> where = qb.where();  
	            for(int i = 0; i < propertyValues.size(); i++) {
	            	if(propertyValues.size() == 1) {  
	                    where.eq(property, propertyValues.get(i));  
	                } else { 
	                    if(i < propertyValues.size()-1) {
	                        where.eq(property, propertyValues.get(i));
	                        where.or();
	                    } else {
	                        where.eq(property, propertyValues.get(i));
	                    }
	                }  
	            }
            }

            // Several order columns are applied in HashMap iteration order, which is unspecified,
            // so their sort precedence is not fixed.
            if (orderBy != null) {
                Set<String> columns = orderBy.keySet();

                for (String column : columns){
                    qb.orderBy(column, orderBy.get(column));
                }
            }
			// Set limit
			if (limit != null && limit > 0) {
				qb.limit(limit);
			}

	        // prepare the query
	        PreparedQuery<T> query = qb.prepare();

	        // issue the query
	        results = dao.query(query);
	    } catch (Exception e) {
	        e.printStackTrace();
        }
        return results;
	}
	

	
	/**
	 * Get all entities where columnValue is between minVal and maxVal
	 * @param orderBy (Could be null)
	 */
	public List<T> queryBetween(String columnName, Object minVal, Object maxVal, String orderBy, boolean isAsc, Long limit) {
		List<T> results = new ArrayList<T>();
	    try {
			QueryBuilder<T, V> qb = dao.queryBuilder();// Create a query
			// SQL BETWEEN includes both minVal and maxVal.
			qb.where().between(columnName, minVal, maxVal); 
			if(orderBy != null)
                qb.orderBy(orderBy, isAsc);
			// Set limit
			if (limit != null && limit > 0) {
				qb.limit(limit);
			}

	        // prepare the query
	        PreparedQuery<T> query = qb.prepare();
	 
	        // issue the query
	        results = dao.query(query);
	    } catch (Exception e) {
    		e.printStackTrace();    	
	    }
	    return results;
    }
	
	
	/**
	 * Fetch all the elements
	 */
	public List<T> fetchAll() {
        List<T> results = new ArrayList<T>();
        try {
            QueryBuilder<T, V> qb = dao.queryBuilder();   	           
	        // prepare the query
	        PreparedQuery<T> query = qb.prepare(); 
	        // issue the query
	        results = dao.query(query);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return results;
    }
	
	
	/**
	 * Update the given columns of the entities matching any of the where values
	 */
	public int updateAll(HashMap<String, Object> valuesToUpdate, HashMap<String, Object> whereValue) {
		// The where entries are joined with OR, so a row matching any one of them is updated. An
		// empty whereValue adds no where clause and updates every row. Both maps must be non-null.
		// Returns the number of updated rows, or -1 on failure.
		int res = -1;
		try {
	        UpdateBuilder<T, V> updateBuilder = dao.updateBuilder();
	        if(!valuesToUpdate.isEmpty()) {
	        	for(String columnName : valuesToUpdate.keySet()) {
	        		updateBuilder.updateColumnValue(columnName, valuesToUpdate.get(columnName));
	        	}
	        }
	        if(!whereValue.isEmpty()) {
		        Where<T, V> where = updateBuilder.where();
			    Iterator<String> it = whereValue.keySet().iterator();   
				while(it.hasNext()) {
					 String key = it.next();
					 where.eq(key, whereValue.get(key));
					 if(it.hasNext())
						 where.or();
			    }
	        }
	        res = updateBuilder.update();
	    } catch (SQLException e) {
			e.printStackTrace();
    	}	
		return res;
	}
	
	
	//************************************
	//****************DELETE**************
	//************************************
	
	/**
	 * Delete all elements where the column is like the given value
	 */
	public int delete(String columnName, Object objectToDelete) {
		int result = -1;
		try {
			DeleteBuilder<T, V> deleteBuilder = dao.deleteBuilder();
			// This uses LIKE, not equality, so % and _ inside objectToDelete act as wildcards.
			deleteBuilder.where().like(columnName, objectToDelete);		
			result = dao.delete(deleteBuilder.prepare());
		} catch (Exception e) {
			e.printStackTrace();
    	}
		return result;
	}

	public int deleteBeginWith (String columnName, String startWith) {
		// "abc" becomes LIKE 'abc%'. Wildcard characters already in startWith are not escaped.
		return delete(columnName, startWith + "%");
	}

    /**
     * Execute raw query
     *
     * @param query The query to execute
     * */
    public int execRaw(String query) {
        // Falls back to 0 on failure, not -1 like the other writes.
        int result = 0;

        try {
            result = dao.executeRawNoArgs(query);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

}
