/*
 * Measures one list item's size off the UI thread, then on the UI thread adds it to or subtracts
 * it from a running byte total held by the handler. It then shows the selected-file count and the
 * new total in the action mode subtitle. Call Prepare before execute so the direction and action
 * mode are set; shouldAdd defaults to false, which subtracts.
 */
package com.zalrodor.catchapp.tools;

import android.content.Context;
import android.os.AsyncTask;
import android.view.ActionMode;

import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.interfaces.IRefreshableScrollingList;
import com.zalrodor.catchapp.models.filemanager.BaseListViewItem;
import com.zalrodor.common.tools.UtilsCommon;

public class FileSizeGetter extends AsyncTask<BaseListViewItem, Void, Long> {

    private Context context;
    private IRefreshableScrollingList handler;

    private int totalFilesCnt;

    private boolean shouldAdd;
    private ActionMode mode;

    public FileSizeGetter( Context context, IRefreshableScrollingList handler, int totalFilesCnt ) {
        this.context = context;
        this.handler = handler;
        this.totalFilesCnt = totalFilesCnt;
    }

    @Override
    protected Long doInBackground(BaseListViewItem... items) {
        // Only the first argument is read, so execute must be given at least one item.
        BaseListViewItem item = items[ 0 ];

        // Items with no size to count contribute 0 and leave the total unchanged.
        if( item == null || ( !item.shouldCalculateSize() ) )
            return( ( long )0 );

        FileManager fm = new FileManager( context );
        return fm.GetFileSize( item.getUri() );
    }

    @Override
    protected void onPostExecute(Long size) {
        HandleResult( size );
    }

    public void Prepare( ActionMode mode, boolean isAdded ) {
        this.mode = mode;
        shouldAdd = isAdded;
    }

    private void HandleResult( Long size ) {
        long lastTotalBytes = handler.GetTotalBytes();
        // With a total of 1000 and a size of 250, adding gives 1250 and removing gives 750.
        long totalSize = shouldAdd ? lastTotalBytes + size : lastTotalBytes - size;
        handler.SetTotalBytes( totalSize );
        if( mode != null ) {
            mode.setSubtitle( getFormattedSubtitle( totalFilesCnt, totalSize ) );
        }
    }

    private String getFormattedSubtitle( int totalFilesCnt, long totalBytes ) {
        String subtitle = context.getString( R.string.multiselect_subtitle_selected ) + ": " + String.valueOf( totalFilesCnt ) + ". ";

        // A zero or negative total omits the size part, leaving only the selected-count sentence.
        if( totalBytes > 0 ) {
            subtitle += context.getString( R.string.multiselect_subtitle_total_size ) + ": " +
                    UtilsCommon.Convertor.humanReadableByteCount( totalBytes, false );
        }

        return ( subtitle );
    }

}
