/*
 * A debug screen that lists every value in the AspLogLevels preferences file and lets the user
 * edit them in memory. loadEntries calls AspLogLevels.saveLogLevels, reads the file into the
 * shared entries list and sorts it. The adapter turns each entry into a SeekBar row for Integer
 * values or a CheckBox row for Boolean values. Row widgets and the header SeekBar write straight
 * into entries, and nothing is stored until Save writes them back, copies the file to external
 * storage and reloads the levels. Restore defaults just reruns loadEntries, dropping unsaved
 * edits.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bridatix.asp.common.util.AspLogLevels;
import com.samsung.android.sdk.samsunglink.R;
import com.sec.pcw.util.DebugLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class DebugLogLevelActivity extends Activity{
	
	private ListView listView;
	private MyListAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.debug_loglevel);
		listView = (ListView) findViewById(android.R.id.list);
		adapter = new MyListAdapter(this);
		listView.setAdapter(adapter);
		TextView tv = (TextView) findViewById(R.id.itemText);
		if (tv != null)
			tv.setText("-- Log Level --");
		tv = (TextView) findViewById(R.id.levelText);
		if (tv != null)
			tv.setText("-- ALL --");
		// The header bar sets every Integer entry at once and leaves Boolean entries alone.
		// setProgress(5) runs before the listener is attached, so opening the screen does not
		// overwrite the loaded levels.
		SeekBar s = (SeekBar) findViewById(R.id.levelSeek);
		if (s != null) {
			s.setProgress(5);
			s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {}
				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public final void onProgressChanged(SeekBar seekBar,
						int progress, boolean fromUser) {
					// Same offset as the row bars: progress 0 gives Log.VERBOSE (2) and progress 5
					// gives Log.ASSERT (7).
					int value = progress + 2;
					// all
					adapter.notifyDataSetInvalidated();
					for (LogLevelEntry entry : entries) {
						if (entry.value instanceof Integer)
							entry.value = value;
					}
					adapter.notifyDataSetChanged();
				}
			});
		}
		loadEntries();
	}
	
	/**
	 * Values of any type are loaded, but getView fills widgets only for Integer and Boolean
	 * entries.
	 */
	private void loadEntries() {
		adapter.notifyDataSetInvalidated();
		entries.clear();
        AspLogLevels.saveLogLevels(this);
        SharedPreferences prefs = getSharedPreferences(
        		AspLogLevels.LOG_FILENAME, Context.MODE_PRIVATE);

        if (prefs != null) {
	        Map<String,?> all = prefs.getAll();
	        Iterator<?> iter = all.entrySet().iterator();
	        while (iter.hasNext()) {
	        	@SuppressWarnings("unchecked")
				Map.Entry<String, ?> entry = (Map.Entry<String, ?>) iter.next();
	        	String key = entry.getKey();
	        	Object value = entry.getValue();
	        	LogLevelEntry obj = new LogLevelEntry(key, value);
	        	entries.add(obj);
	        }
	        // Boolean entries sort before all others. Within each group, entries sort by display
	        // name, so a key LOGLEVEL_Net ranks as "Net".
	        Collections.sort(entries, new Comparator() {
	        	@Override
				public int compare(Object o1, Object o2) {
	        		LogLevelEntry item1 = (LogLevelEntry)o1;
	        		LogLevelEntry item2 = (LogLevelEntry)o2;
	        		if (item1.value instanceof Boolean && !(item2.value instanceof Boolean)) {
	        			return -1;
	        		} else if (item2.value instanceof Boolean && !(item1.value instanceof Boolean)) {
	        			return 1;
	        		}
					return item1.getDisplayName().compareTo(item2.getDisplayName());
				}
			});
	        adapter.notifyDataSetChanged();
        }
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Clearing first stops the two items from piling up each time the menu is prepared. Ids 1
		// and 2 match the cases in onOptionsItemSelected.
		menu.clear();
		menu.add(Menu.NONE, 1, Menu.NONE, "Save");
		menu.add(Menu.NONE, 2, Menu.NONE, "Restore defaults");
		return true;
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
        case 1: {
        	
        	SharedPreferences prefs = getSharedPreferences(
            		AspLogLevels.LOG_FILENAME, Context.MODE_PRIVATE);
        	if (prefs != null) {
        		SharedPreferences.Editor edit;
        		edit = prefs.edit();
                // Each entry is written with the putter for its type, and entries of other types
                // are skipped. commit writes synchronously, so the file is complete before it is
                // copied.
                for (int ii = 0; ii < entries.size(); ii++) {
                	LogLevelEntry entry = (LogLevelEntry)entries.get(ii);
                	if (entry.value instanceof Integer)
                		edit.putInt(entry.key, entry.getIntValue());
                	else if (entry.value instanceof Boolean)
                		edit.putBoolean(entry.key, entry.getBooleanValue());
                }
                edit.commit();

				// copy the saved preferences file to external storage
				File externalDir = Environment.getExternalStorageDirectory();

				// shared_prefs is reached as a sibling of the cache directory, and the file is
				// LOG_FILENAME plus ".xml". If the copy fails, it is only logged and the save
				// toast still shows.
				File srcDir = new File(this.getApplication().getCacheDir(), "../shared_prefs");
				File src = new File(srcDir, AspLogLevels.LOG_FILENAME + ".xml");
				try {
					FileUtils.copyFileToDirectory(src, externalDir);
				} catch (IOException e) {
					DebugLog.logDebug("mfl_DebugLogLevelActivity", "IOException: copyFileToDirectory: " + src + " to " + externalDir + ", " + e.getMessage());
				}
				AspLogLevels.loadLogLevels(this);
    		}
        	Toast.makeText(this, "Saved " + entries.size() + " items. NOTE: some settings require restarting app", Toast.LENGTH_LONG).show();
            return true;
        }
        case 2: {
        	loadEntries();
        	Toast.makeText(this, "Restored " + entries.size() + " items", Toast.LENGTH_LONG).show();
            return true;
        }
        }
        return false;
	}

	/**
	 * getItem returns the position, not the entry, and rows read entries directly.
	 */
	public class MyListAdapter extends BaseAdapter {

		protected LayoutInflater inflater;

		public MyListAdapter(Activity activity) {
			inflater = (LayoutInflater) activity.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, 
				final ViewGroup parent){
			ViewHolder viewHolder;
			// A new row is inflated only when none is recycled. Its child views are cached in a
			// ViewHolder tag, so a reused row skips the findViewById calls.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.debug_logitem, null);
				viewHolder.itemText = (TextView)convertView.findViewById(R.id.itemText);
				viewHolder.levelText = (TextView)convertView.findViewById(R.id.levelText);
				viewHolder.levelSeek = (SeekBar)convertView.findViewById(R.id.levelSeek);
				viewHolder.levelCheck = (CheckBox)convertView.findViewById(R.id.levelCheck);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			final LogLevelEntry entry = entries.get(position);
			viewHolder.itemText.setText(entry.getDisplayName());
			
        	if (entry.value instanceof Integer) {
        		viewHolder.levelCheck.setVisibility(View.GONE);
        		viewHolder.levelText.setVisibility(View.VISIBLE);
        		viewHolder.levelSeek.setVisibility(View.VISIBLE);
        		final int logLevel = entry.getIntValue();
        		final TextView levelText = viewHolder.levelText;
	            // The listener is replaced before setProgress, so a recycled bar never writes into
	            // the entry it showed before. setProgress may fire this listener with the entry's
	            // own level, which leaves the value unchanged.
	            viewHolder.levelSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	                public void onProgressChanged(SeekBar seekBar, int progress,
	                		boolean fromUser) {
	                	int value = progress + 2;
			        	String logString = "UNKNOWN";
			    		switch (value) {
	        			case Log.INFO:
	        				logString = "INFO";
	        				break;
	        			case Log.DEBUG:
	        				logString = "DEBUG";
	        				break;
	        			case Log.VERBOSE:
	        				logString = "VERBOSE";
	        				break;
	        			case Log.WARN:
	        				logString = "WARN";
	        				break;
	        			case Log.ERROR:
	        				logString = "ERROR";
	        				break;
	        			case Log.ASSERT:
	        				logString = "ASSERT";
	        				break;
	        			default:
	        				break;
		        		}
			    		logString += "(" + value + ")";
			    		levelText.setText(logString);
			    		entry.value = value;
	                }
	                public void onStartTrackingTouch(SeekBar seekBar) {}
	                public void onStopTrackingTouch(SeekBar seekBar) {}
	            });
	            // The label is also set directly, because setProgress does not call the listener
	            // when the progress is already at that value. For example, level 4 gives progress
	            // 2 and the label "INFO(4)". A level outside 2 to 7 shows "UNKNOWN(n)".
	            viewHolder.levelSeek.setProgress(logLevel - 2);
	    		String logString = "UNKNOWN";
	    		switch (logLevel) {
	    		case Log.INFO:
	    			logString = "INFO";
	    			break;
	    		case Log.DEBUG:
	    			logString = "DEBUG";
	    			break;
	    		case Log.VERBOSE:
	    			logString = "VERBOSE";
	    			break;
	    		case Log.WARN:
	    			logString = "WARN";
	    			break;
	    		case Log.ERROR:
	    			logString = "ERROR";
	    			break;
	    		case Log.ASSERT:
	    			logString = "ASSERT";
	    			break;
        		default:
        			break;
	    		}
	    		logString += "(" + logLevel + ")";
	    		viewHolder.levelText.setText(logString);
        	}
        	else if (entry.value instanceof Boolean) {
        		viewHolder.levelText.setVisibility(View.GONE);
        		viewHolder.levelSeek.setVisibility(View.GONE);
        		viewHolder.levelCheck.setVisibility(View.VISIBLE);
        		// The old listener is removed before setChecked; otherwise a recycled CheckBox
        		// would write this entry's value into the entry it showed before.
        		viewHolder.levelCheck.setOnCheckedChangeListener(null);
        		viewHolder.levelCheck.setChecked(entry.getBooleanValue());
        		viewHolder.levelCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						entry.value = isChecked;
					}
        		});
        	}
			return convertView;
		}
	}

	private static final class ViewHolder {
		public TextView itemText;
		public TextView levelText;
		public SeekBar levelSeek;
		public CheckBox levelCheck;
	}
	
	private static final class LogLevelEntry {
		public String key;
		public Object value;
		
		public LogLevelEntry(String k, Object v) {
			key = k;
			value = v;
		}
		
		/**
		 * Strips a leading "LOGLEVEL_" or, failing that, a trailing "_LogLevel.LOGLEVEL". For
		 * example, "Foo_LogLevel.LOGLEVEL" becomes "Foo", and any other key is shown unchanged.
		 */
		public final String getDisplayName() {
			String name = "";
			if (key.startsWith("LOGLEVEL_")) {
				name = key.substring("LOGLEVEL_".length());
			}
			else if (key.endsWith("_LogLevel.LOGLEVEL")) {
				name = key.substring(0, key.length() - "_LogLevel.LOGLEVEL".length());
			}
			else
				name = key;
			return name;
		}
		/**
		 * Gives -1 for a non-Integer value and false for a non-Boolean one. Callers check the type
		 * first, so these fallbacks are not shown.
		 */
		public final int getIntValue() {
			if (value instanceof Integer) {
				return (Integer)value;
			}
			return -1;
		}
		
		public final boolean getBooleanValue() {
			if (value instanceof Boolean) {
				return (Boolean)value;
			}
			return false;
		}
	}
	
	/**
	 * This single list is shared by the adapter, the row and header listeners, and the menu
	 * actions. It is initialized with the instance, before onCreate runs loadEntries.
	 */
	final private List<LogLevelEntry> entries = new ArrayList<LogLevelEntry>();
	}
