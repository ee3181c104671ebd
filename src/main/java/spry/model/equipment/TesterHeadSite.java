/*
 * A key for per head and site maps: compareTo, equals and hashCode use only head and site, so
 * equal pairs match in tree and hash maps.
 */
package spry.model.equipment;

/**
 * A tester head and site; ordered by head, then site.
 */
public class TesterHeadSite implements Comparable<TesterHeadSite> {
	private int head;
	private int site;

	public TesterHeadSite(int head, int site) {
		this.head = head;
		this.site = site;
	}

	public int getHead() {
		return head;
	}

	public int getSite() {
		return site;
	}

	@Override
	public int compareTo(TesterHeadSite o) {
		return head != o.head ? Integer.compare(head, o.head) : Integer.compare(site, o.site);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TesterHeadSite && compareTo((TesterHeadSite) o) == 0;
	}

	@Override
	public int hashCode() {
		// Head 1 site 2 gives 258; head 0 site 256 and head 1 site 0 both give 256, and equals
		// tells them apart.
		return head * 256 + site;
	}
}
