package com.tallaren.laguindia;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher screen: a header image and the list of the app's screens. Tapping an entry opens
 * that screen, or the app's store page for the store entry.
 */
public class Dashboard extends AndromoActivity {

	@Override
	protected void setContentView() {
		setContentView(R.layout.dashboard);
		final String[] classes = getResources().getStringArray(R.array.dashboard_classes);
		ListView list = findViewById(R.id.dashboard_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.dashboard_titles)));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (classes[position].equals(Market315878.class.getName())) {
					new Market315878().runIntent(Dashboard.this);
				} else {
					startActivity(new Intent().setClassName(Dashboard.this, classes[position]));
				}
			}
		});
	}
}
