package it.brinotor.digitalSearch;

import it.brinotor.common.NavItem;

/**
 * A search result with its distance from the map centre, for keeping the results sorted.
 */
public class CategoryArrayElement {
	private NavItem item;
	private float distance;

	public CategoryArrayElement(NavItem item, float dist) {
		this.item = item;
		this.distance = dist;
	}

	public float getDistance() {
		return distance;
	}
}
