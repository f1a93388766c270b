package it.brinotor.digitalSearch;

/**
 * A chart category as the engine lists it: name, description, image and its position in the
 * category list (a number kept as text).
 */
public class CategoryItems {
	private String name;
	private String descr;
	private String image;
	private String seq;

	public CategoryItems(String name, String descr, String image, String seq) {
		this.name = name;
		this.descr = descr;
		this.image = image;
		this.seq = seq;
	}

	public String getName() {
		return name;
	}

	public String getSequence() {
		return seq;
	}
}
