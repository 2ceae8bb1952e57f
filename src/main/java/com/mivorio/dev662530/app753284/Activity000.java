/*
 * Builds the home screen as a bare ListView filled from the home_titles string array. A tap looks
 * up the class name at the same index in home_classes, so the two arrays must stay the same length
 * and in the same order. The entry Market229768 runs its runIntent instead of opening a screen,
 * and every other name is started as an activity of this package.
 */
package com.mivorio.dev662530.app753284;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the app's modules by title (R.array.home_titles) and opens the chosen one
 * (R.array.home_classes); the store link runs Market229768.runIntent.
 */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.home_titles)));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		String name = getResources().getStringArray(R.array.home_classes)[position];
		if (name.equals("Market229768"))
		{
			new Market229768().runIntent(this);
		}
		else
		{
			// The name is relative: an entry such as Audio270099 becomes the package name, a dot
			// and Audio270099. A name with no declared activity makes startActivity throw
			// ActivityNotFoundException.
			startActivity(new Intent().setClassName(this, getPackageName() + "." + name));
		}
	}
}
