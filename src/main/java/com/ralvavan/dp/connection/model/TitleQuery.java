package com.ralvavan.dp.connection.model;

import java.util.Date;
import java.util.HashMap;

/**
 * One entry of a simple query: the issues of a title, optionally between two dates and at most a number of them.
 */
public final class TitleQuery
{
	private final String _titleId;
	private final Date _beginDate;
	private final Date _endDate;
	private final Integer _limit;

	public TitleQuery(String titleId, Date beginDate, Date endDate, Integer limit)
	{
		_titleId = titleId;
		_beginDate = beginDate;
		_endDate = endDate;
		_limit = limit;
	}

	/**
	 * The query as sent: "titleId", and "beginDate"/"endDate" (seconds) and "limit" when set; null without a title.
	 */
	public HashMap<String, Object> toHashMap()
	{
		if (_titleId == null)
			return null;
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("titleId", _titleId);
		if (_beginDate != null)
			map.put("beginDate", _beginDate.getTime() / 1000);
		if (_endDate != null)
			map.put("endDate", _endDate.getTime() / 1000);
		if (_limit != null)
			map.put("limit", _limit);
		return map;
	}
}
