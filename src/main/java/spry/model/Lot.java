package spry.model;

/**
 * The lot a lot insertion belongs to, known by its MIR lot id.
 */
public class Lot {
	private String lotid;

	public Lot(String lotid) {
		this.lotid = lotid;
	}

	public String getLotid() {
		return lotid;
	}

	/**
	 * toString returns the lot id itself, which may be null.
	 */
	public void setLotid(String lotid) {
		this.lotid = lotid;
	}

	@Override
	public String toString() {
		return lotid;
	}
}
