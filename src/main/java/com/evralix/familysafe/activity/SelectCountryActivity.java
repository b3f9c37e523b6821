/*
 * Shows a selectable list of countries with dialing codes, an A–Z side index and a name search,
 * and returns the chosen entry to the caller. initData pairs two parallel string-array resources
 * into maps in countrylist. It records, for each letter, the row whose code equals that letter,
 * then wires the adapter, item clicks and letter touches. Typing in the search box rebuilds
 * searchcountrylist from case-insensitive name matches and swaps it into the adapter; clearing the
 * box swaps the full list back. Picking a row finishes with result code 1 and the name and code as
 * extras.
 */
package com.evralix.familysafe.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.view.MyLetterListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectCountryActivity extends Activity{
	/**
	 * Parallel to countrycodes: index i of each array describes the same row.
	 */
	private String[] countrynames;
	private String[] countrycodes;
	
	private ListView countryLV;
	private SelectCountryAdapter adapter;
	/**
	 * Full list, built once in initData and never changed afterwards.
	 */
	private List<Map<String, String>> countrylist = new ArrayList<Map<String, String>>();
	private MyLetterListView mLetterListView;
	private Handler handler;
	private TextView overlay;
	/**
	 * Maps each letter A–Z to a row index in the full list.
	 */
	private Map<String, Integer> mAlphabetIndexer = new HashMap<String, Integer>();
	private ImageView mBackImage;
	/**
	 * Reused buffer for search matches, cleared at the start of each non-empty search.
	 */
	private List<Map<String, String>> searchcountrylist = new ArrayList<Map<String, String>>();
	private EditText mSearchCountryEditText;
	private TextView mSearchTipTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_select_country);

		// initView must run first, because initData uses countryLV and mLetterListView.
		initView();

		initData();
	}

	private void initView() {
		((TextView) findViewById(R.id.tv_titlebar_title))
				.setText(R.string.select_country_code);
		countryLV = (ListView) findViewById(R.id.countrylist);
		mLetterListView = (MyLetterListView) findViewById(R.id.myletterlistview);	
		overlay = (TextView) findViewById(R.id.tvLetter);
		mBackImage = (ImageView)findViewById(R.id.titlebar_cancel);
		mBackImage.setOnClickListener(listener);
		mSearchCountryEditText = (EditText) findViewById(R.id.et_search_keyword);
		mSearchCountryEditText.addTextChangedListener(mTextWatcher);
		mSearchTipTextView = (TextView) findViewById(R.id.tv_search_tips);
		mSearchTipTextView.setText(R.string.search_country);
	}

	private void initData() {

		// Created on the main thread, so the delayed overlay hiding runs on the UI thread.
		handler = new Handler(); 
		countrynames = getResources().getStringArray(R.array.country_name);
		countrycodes = getResources().getStringArray(
				R.array.country_telephone_number);
		Log.e("select", countrynames.length + "e");
		Log.e("select", countrycodes.length + "e");
		// Assumes countrycodes has at least as many entries as countrynames; a shorter array would
		// throw here.
		for (int i = 0; i < countrynames.length; i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("countryname", countrynames[i]);
			map.put("countrycode", countrycodes[i]);

			countrylist.add(map);

		}

		// find returns 0 for a letter with no matching row, so touching that letter scrolls to the
		// top.
		mAlphabetIndexer.put("A", find("A"));
		mAlphabetIndexer.put("B", find("B"));
		mAlphabetIndexer.put("C", find("C"));
		mAlphabetIndexer.put("D", find("D"));
		mAlphabetIndexer.put("E", find("E"));
		mAlphabetIndexer.put("F", find("F"));
		mAlphabetIndexer.put("G", find("G"));
		mAlphabetIndexer.put("H", find("H"));
		mAlphabetIndexer.put("I", find("I"));
		mAlphabetIndexer.put("J", find("J"));
		mAlphabetIndexer.put("K", find("K"));
		mAlphabetIndexer.put("L", find("L"));
		mAlphabetIndexer.put("M", find("M"));
		mAlphabetIndexer.put("N", find("N"));
		mAlphabetIndexer.put("O", find("O"));
		mAlphabetIndexer.put("P", find("P"));
		mAlphabetIndexer.put("Q", find("Q"));
		mAlphabetIndexer.put("R", find("R"));
		mAlphabetIndexer.put("S", find("S"));
		mAlphabetIndexer.put("T", find("T"));
		mAlphabetIndexer.put("U", find("U"));
		mAlphabetIndexer.put("V", find("V"));
		mAlphabetIndexer.put("W", find("W"));
		mAlphabetIndexer.put("X", find("X"));
		mAlphabetIndexer.put("Y", find("Y"));
		mAlphabetIndexer.put("Z", find("Z"));

		adapter = new SelectCountryAdapter(countrylist);
		countryLV.setAdapter(adapter);
		countryLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) { 
				Log.e("select", countrycodes[position]); 
				// The item is taken from the adapter's current list, so a click in a filtered
				// search still returns the row that was tapped.
				HashMap<String, String> map1 = (HashMap<String, String>) parent.getItemAtPosition(position);
				Intent intent = new Intent();
				intent.putExtra("countryname", map1.get("countryname"));
				intent.putExtra("countrycode", map1.get("countrycode"));
				// The caller receives result code 1 with the "countryname" and "countrycode"
				// extras.
				setResult(1, intent);
				finish();
			}
		});
		mLetterListView.setOnTouchingLetterChangedListener(new MyLetterListView.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// Every letter A–Z is in the map, so only strings outside it skip the jump.
				if (mAlphabetIndexer.get(s) != null) {

					int position = mAlphabetIndexer.get(s);
					countryLV.setSelection(position);
					overlay.setText(s);
					overlay.setVisibility(View.VISIBLE);
					OverlayThread overlayThread = new OverlayThread();
					handler.removeCallbacks(overlayThread);
					// 延迟半秒后执行，让overlay为不可见
					handler.postDelayed(overlayThread, 500);
				}

			}
		});
	}

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			
			case R.id.titlebar_cancel:
				finish();
				break;

			
			default:
				break;
			}
		}
	};

	// 设置overlay不可见
	private class OverlayThread implements Runnable {

		
		@Override
		public void run() {
			// Hides the letter bubble shown while the side index is touched.
			overlay.setVisibility(View.GONE);
		}
	}

	// 这是adapter的一些操作，需要的同学可以看看
	class SelectCountryAdapter extends BaseAdapter {

		private List<Map<String, String>> list;

		public SelectCountryAdapter(List<Map<String, String>> list) {
			// Keeps a reference to the given list, not a copy; refresh swaps which list is shown.
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;

		}
   /**
    * Replaces the displayed list and redraws, which switches between the full and filtered lists.
    */
   public void refresh(List<Map<String, String>> list){
	   this.list = list;
	   this.notifyDataSetChanged();
   }
		@SuppressWarnings("unchecked")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Map<String, String> map = (HashMap<String, String>) getItem(position);

			// Inflates a fresh row on each call and shows only the country name; the code is not
			// displayed.
			View view = LayoutInflater.from(SelectCountryActivity.this.getApplicationContext())
					.inflate(R.layout.list_item_select_country, null);
			TextView name = (TextView) view
					.findViewById(R.id.group_list_item_text);
			name.setText(map.get("countryname"));

			return view;

		}

		@SuppressWarnings("unchecked")
		@Override
		public boolean isEnabled(int position) {
			// A row whose code is "A" is disabled; a code of "86" or an empty code stays enabled.
			Map<String, String> item = null;

			item = (Map<String, String>) this.getItem(position);

			// 字母分组标题行不可点击
			if (!isInteger(item.get("countrycode")) && item.get("countrycode").length() != 0) {
				return false;
			}

			return super.isEnabled(position);

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onBackPressed() {
		// Finishes without setting a result, so the caller gets the default canceled result.
		this.finish();
	}
	
	TextWatcher mTextWatcher = new TextWatcher() {
	    
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// The hint shows only while the box is empty.
			if(TextUtils.isEmpty(s.toString())){
				mSearchTipTextView.setVisibility(View.VISIBLE);
			}else{
				mSearchTipTextView.setVisibility(View.INVISIBLE);
			}
			searchCountry();
		}
	};
	
	/**
	 * Matches against countrynames by index, so countrylist.get(i) is the same row; typing "an"
	 * keeps every name containing "an", ignoring case.
	 */
	private void searchCountry() {
		String mSearchStr = mSearchCountryEditText.getText().toString();
		if(!TextUtils.isEmpty(mSearchStr)){
			searchcountrylist.clear();
			for(int i=0;i<countrynames.length;i++){
				if(countrynames[i].toLowerCase().contains(mSearchStr.toLowerCase())){
					searchcountrylist.add(countrylist.get(i));
				}
			}
			adapter.refresh(searchcountrylist);
		}else{
			adapter.refresh(countrylist);
		}
	}
	
	/**
	 * Returns true only when parseInt succeeds; null, empty, non-numeric or out-of-int-range text
	 * gives false.
	 */
	public boolean isInteger(String str) {
		boolean myInt = false;
		try {
			Integer.parseInt(str);
			myInt = true;
		} catch (NumberFormatException e) {
		}
		return myInt;
	}
	
	/**
	 * Linear scan that returns the first index whose code exactly equals para, or 0 when none
	 * does.
	 */
	int find(String para)

	{

		for (int i = 0; i < countrycodes.length; i++) {

			if (countrycodes[i].equals(para)) {

				return i;

			}

		}

		return 0;

	}
}
