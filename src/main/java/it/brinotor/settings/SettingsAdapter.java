package it.brinotor.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.Vector;

/**
 * List adapter over the settings cells, which SettingsActivity inflates and wires itself. Each
 * row is its cell as it is.
 */
public class SettingsAdapter extends BaseAdapter {
	private Vector<LinearLayout> cells;

	public SettingsAdapter(Vector<LinearLayout> cells) {
		this.cells = cells;
	}

	public int getCount() {
		return cells.size();
	}

	public Object getItem(int position) {
		return cells.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	// The cells are never recycled into one another.
	@Override
	public int getItemViewType(int position) {
		return IGNORE_ITEM_VIEW_TYPE;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return cells.get(position);
	}
}
