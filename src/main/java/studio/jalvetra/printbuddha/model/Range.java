/*
 * Holds an inclusive start..end span with an int value, and a shared comparator that matches a
 * range whose start falls inside another.
 */
package studio.jalvetra.printbuddha.model;

import java.util.Comparator;

public class Range {
	public int start;
	public int end;
	public int value;
	public static RangeComparator comparator = new RangeComparator();

	public Range(int start, int end, int value) {
		this.start = start;
		this.end = end;
		this.value = value;
	}

	public static class RangeComparator implements Comparator {
		public int compareRanges(Range r1, Range r2) {
			// With r1 = 10..20, an r2.start of 5 gives 1, 15 or 20 gives 0, and 25 gives -1.
			if (r2.start < r1.start) {
				return 1;
			} else if (r2.start >= r1.start && r2.start <= r1.end) {
				return 0;
			}
			return -1;
		}

		@Override
		public int compare(Object arg0, Object arg1) {
			return compareRanges((Range) arg0, (Range) arg1);
		}
	}
}
