/*
 * Turns one raw result row from an ORMLite query into an Issue by matching each column name
 * against a fixed set of names and calling the matching setter. The column-name and value arrays
 * are read in parallel by index, so they must be in the same order. Columns with other names and
 * null values are skipped, which leaves those Issue fields at whatever new Issue() gives them.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.j256.ormlite.dao.RawRowMapper;

import java.util.Date;

class IssueMapper implements RawRowMapper<Issue> {

	@Override
	public Issue mapRow(String[] columnNames, String[] resultColumns) {
		Issue issue = new Issue();
		
		// The loop is bounded by columnNames.length, so resultColumns must be at least as long.
		for (int index=0; index< columnNames.length; index++) {
			String columnName = columnNames[index];
			String resultColumn = resultColumns[index];
			
			if (resultColumn == null)
				continue;
			
			// Matching is exact and case-sensitive, and a name takes at most one branch. Date
			// columns are parsed as milliseconds since the epoch: "0" gives the epoch itself, and
			// non-numeric text makes Long.parseLong throw, which abandons the row. Boolean columns
			// become true only for "true" in any letter case; any other text becomes false. The
			// column "buuyingState" feeds setBuying.
			if (columnName.contentEquals("id"))
				issue.setId(resultColumn);
			else if (columnName.contentEquals("name"))
				issue.setName(resultColumn);
			else if (columnName.contentEquals("description"))
				issue.setDescription(resultColumn);
			else if (columnName.contentEquals("version"))
				issue.setVersion(resultColumn);
			else if (columnName.contentEquals("type"))
				issue.setType(resultColumn);
			else if (columnName.contentEquals("publicationDate"))
				issue.setPublicationDate(new Date(Long.parseLong(resultColumn)));
			else if (columnName.contentEquals("acquired"))
				issue.setAcquired(Boolean.parseBoolean(resultColumn));
			else if (columnName.contentEquals("read"))
				issue.setRead(Boolean.parseBoolean(resultColumn));
			else if (columnName.contentEquals("test"))
				issue.setTest(Boolean.parseBoolean(resultColumn));
			else if (columnName.contentEquals("readDate"))
				issue.setReadDate(new Date(Long.parseLong(resultColumn)));
			else if (columnName.contentEquals("manifest"))
				issue.setManifest(resultColumn);
			else if (columnName.contentEquals("buuyingState"))
				issue.setBuying(Boolean.parseBoolean(resultColumn));
			else if (columnName.contentEquals("coverId"))
				issue.setCoverId(resultColumn);
			else if (columnName.contentEquals("coverIds"))
				issue.setCoverIds(resultColumn);
			else if (columnName.contentEquals("summaryId"))
				issue.setSummaryId(resultColumn);
			else if (columnName.contentEquals("summaryIds"))
				issue.setSummaryIds(resultColumn);
			else if (columnName.contentEquals("previewId"))
				issue.setPreviewId(resultColumn);
			else if (columnName.contentEquals("previewIds"))
				issue.setPreviewIds(resultColumn);
			else if (columnName.contentEquals("thumbnailId"))
				issue.setThumbnailId(resultColumn);
			else if (columnName.contentEquals("thumbnailIds"))
				issue.setThumbnailIds(resultColumn);
		}
		
		// Returns a new Issue even when every value was null or no name matched, so the result is
		// never null.
		return issue;
	}

}
