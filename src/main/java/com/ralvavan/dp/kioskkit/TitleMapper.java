/*
 * Builds a Title from one raw result row by matching each column name to a setter, in any column
 * order. Unknown columns and null values are skipped, so those Title fields keep their defaults.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.kioskkit.model.Title;
import com.j256.ormlite.dao.RawRowMapper;

import java.util.Date;

class TitleMapper implements RawRowMapper<Title>  {
	
	

	@Override
	public Title mapRow(String[] columnNames, String[] resultValues) {
		Title title = new Title();
		for (int columnIndex = 0; columnIndex < columnNames.length; columnIndex++) {
			String columnName = columnNames[columnIndex];
	        String columnValue = resultValues[columnIndex];	        
	        if(columnValue != null) {
	        	if(columnName.contentEquals("id")) {
	        		title.setId(columnValue);
	        	} else if(columnName.contentEquals("name")) {
	        		title.setName(columnValue);
	        	} else if(columnName.contentEquals("description")) {
	        		title.setDescription(columnValue);
	        	} else if(columnName.contentEquals("type")) {
	        		title.setType(columnValue);
	        	} else if(columnName.contentEquals("periodicity")) {
	        		title.setPeriodicity(columnValue);
	        	} else if(columnName.contentEquals("creationDate")) {
	        		// creationDate is read as epoch milliseconds; non-numeric text makes
	        		// Long.parseLong throw NumberFormatException out of mapRow.
	        		title.setCreationDate(new Date(Long.parseLong(columnValue)));
	        	} else if(columnName.contentEquals("enable")) {
	        		// Boolean.parseBoolean yields true only for "true" in any letter case, so "1"
	        		// maps to false.
	        		title.setEnable(Boolean.parseBoolean(columnValue));
	        	}
        	}
		}
		return title;
	}
}
