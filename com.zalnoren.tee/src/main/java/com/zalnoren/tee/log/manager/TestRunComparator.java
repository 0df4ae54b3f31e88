package com.zalnoren.tee.log.manager;

import java.util.Comparator;

/**
 * A comparator that can compare test runs according to 
 * any of the fields that they hold (name, timestamp, status).
 * 
 */
public final class TestRunComparator implements Comparator {

	private static final String ASCENDING = "asc";
	
	private final int sortColumn;
	private final boolean ascending;
	
	public TestRunComparator(String sortColumn, String sortDirection) {
		this.sortColumn = Integer.parseInt(sortColumn);
		this.ascending = ASCENDING.equals(sortDirection);
	}

	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(T, T)
	 */
	public int compare(Object o1, Object o2) {
		int res = 0;
		TestRun r1 = (TestRun) o1;
		TestRun r2 = (TestRun) o2;
		
		switch (sortColumn) {
			case 0 : res = r1.getName().compareTo(r2.getName());
				break;
			case 1 : res = r1.getTimeStamp().compareTo(r2.getTimeStamp());
				break;
			case 2 : res = r1.getStatus().compareTo(r2.getStatus());
				break;
			default: break;
		}
		
		return ascending ? res : -res;
	}

}
