package com.pritalix.itasubsnotifier.releaselist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * ArrayAdapter whose rows are inflated from any layout, not only from a TextView; subclasses
 * bind the row views themselves.
 */
public class LayoutAdapter<T> extends ArrayAdapter<T> {

	private int layoutResourceId;

	public LayoutAdapter(Context context, int layoutResourceId, List<T> objects) {
		super(context, layoutResourceId, objects);
		this.layoutResourceId = layoutResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView != null)
			return convertView;
		return LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
	}
}
