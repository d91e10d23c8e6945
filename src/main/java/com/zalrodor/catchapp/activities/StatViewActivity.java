/*
 * Shows counts of transferred files by type in two lists, one for sent files and one for received
 * ones, read once from StatisticsHelper when the activity is created. Each list has its own
 * StatAdapter holding one Bundle per type, in the order image, video, music, text, other. getView
 * maps the type to a label. The toolbar's navigation button closes the activity.
 */
package com.zalrodor.catchapp.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.exceptions.CatchAppException;
import com.zalrodor.catchapp.tools.StatisticsHelper;
import com.zalrodor.common.filehelper.enums.FileType;

import java.util.ArrayList;

/**
 * Activity содержащая информацию об используемых типов файлов при передаче
 */
public class StatViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_stat);
		
		// Counts are read once and not refreshed while the screen stays open.
		StatisticsHelper statHelper = StatisticsHelper.getInstance(this);
		// The order of the add calls is the order of the rows.
		StatAdapter adapter = new StatAdapter();
		adapter.add(FileType.IMAGE, statHelper.GetSentPhotoCount());
		adapter.add(FileType.VIDEO, statHelper.GetSentVideoCount());
		adapter.add(FileType.MUSIC, statHelper.GetSentMusicCount());
		adapter.add(FileType.TEXT, statHelper.GetSentTextCount());
		adapter.add(FileType.OTHER, statHelper.GetSentOtherCount());
		
		ListView sentList = (ListView)findViewById(R.id.listSent);
		sentList.setAdapter(adapter);
		
		// A new adapter, because each ListView needs its own rows.
		adapter = new StatAdapter();
		adapter.add(FileType.IMAGE, statHelper.GetRecvPhotoCount());
		adapter.add(FileType.VIDEO, statHelper.GetRecvVideoCount());
		adapter.add(FileType.MUSIC, statHelper.GetRecvMusicCount());
		adapter.add(FileType.TEXT, statHelper.GetRecvTextCount());
		adapter.add(FileType.OTHER, statHelper.GetRecvOtherCount());
		
		ListView recvList = (ListView)findViewById(R.id.listRecv);
		recvList.setAdapter(adapter);
	}

	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Looked up in onPostCreate, after onCreate has set the layout that holds the toolbar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatViewActivity.this.finish();
            }
        });
    }

	class StatAdapter extends BaseAdapter {
		/**
		 * One Bundle per row, with the "type" and "count" keys read back in getView.
		 */
		ArrayList<Bundle> stats = new ArrayList<Bundle>();
		
		public void add(FileType type, int count) {
			Bundle stat = new Bundle();
			stat.putSerializable("type", type);
			stat.putInt("count", count);
			stats.add(stat);
		}
		
		@Override
		public int getCount() {
			return stats.size();
		}

		@Override
		public Object getItem(int arg0) {
			// Returns 0 for every position; getView reads rows from stats by position instead.
			return 0;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row view is reused, and a new one is inflated only when none is given.
			if(v == null) {
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.listview_item_stat, parent, false);
			}
			TextView type = (TextView)v.findViewById(R.id.type);
			TextView count = (TextView) v.findViewById(R.id.count);
			
			Bundle stat = stats.get(position);
			FileType fileType = (FileType)stat.getSerializable("type");
			int countValue = stat.getInt("count");
			// Five types have labels; any other FileType falls to the default branch, which prints
			// the exception's stack trace and returns null instead of a row.
			switch(fileType) {
				case IMAGE:
					type.setText(getString(R.string.type_photos));
					break;
				case VIDEO:
					type.setText(getString(R.string.type_videos));
					break;
				case MUSIC:
					type.setText(getString(R.string.type_music));
					break;
				case OTHER:
					type.setText(getString(R.string.type_other));
					break;
				case TEXT:
					type.setText(getString(R.string.type_text));
					break;
                default:
                    try {
                        throw new CatchAppException("UNEXPECTED ENUM VALUE");
                    } catch (CatchAppException e) {
                        e.printStackTrace();
                        return null;
                    }
            }
			count.setText(String.valueOf(countValue));
			
			return v;
		}

	}
}
