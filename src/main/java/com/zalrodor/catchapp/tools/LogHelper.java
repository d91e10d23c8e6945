/*
 * Builds multi-line, human-readable descriptions of app and library model objects for logging.
 * Types from this app's models are formatted here field by field, and a null argument gets a fixed
 * message naming the type. The rest are forwarded to the LogHelper classes of the common and
 * connection libraries, so callers need only this one class. Each string built here starts with a
 * newline and puts fields on their own lines. These are overloads, so the method is picked by the
 * argument's compile-time type, not its runtime class.
 */
package com.zalrodor.catchapp.tools;

import android.content.Context;
import android.net.Uri;

import com.zalrodor.catchapp.models.FileTypeCategory;
import com.zalrodor.catchapp.models.FileTypeCategoryRule;
import com.zalrodor.catchapp.models.NetworkDevice;
import com.zalrodor.catchapp.models.TaskToThrow;
import com.zalrodor.catchapp.models.events.base.Event;
import com.zalrodor.catchapp.models.filemanager.BaseListViewItem;
import com.zalrodor.common.filehelper.models.DeleteFileInfo;
import com.zalrodor.common.filehelper.models.UnknownProviderItem;
import com.zalrodor.common.filehelper.models.items.FileItem;
import com.zalrodor.common.filehelper.models.items.GalleryItem;
import com.zalrodor.common.filehelper.models.items.base.BaseItem;
import com.zalrodor.connectionlib.models.BackupTaskBaseInfo;
import com.zalrodor.connectionlib.models.BackupTaskInfo;
import com.zalrodor.connectionlib.models.ConnDeviceInfo;
import com.zalrodor.connectionlib.models.FSItem;
import com.zalrodor.connectionlib.models.FTFSCategory;
import com.zalrodor.connectionlib.models.FullPathInfo;
import com.zalrodor.connectionlib.models.SaveTo;
import com.zalrodor.connectionlib.models.SendingTask;
import com.zalrodor.connectionlib.models.TaskIdent;
import com.zalrodor.connectionlib.models.TaskProgressInfo;

import java.io.File;
import java.util.List;

public class LogHelper {

    public static String Format( NetworkDevice device ) {
        if( device == null )
            return( "LogHelper: NetworkDevice is null" );

        StringBuilder str = new StringBuilder();

        // The connection info text is appended right after the id with no label of its own, and
        // the transfer and browse auth states share one line.
        str.append( "\nid: " ).append( device.getDeviceId() )
                .append( Format( device.getConnDeviceInfo() ) )
                .append( "\nfavorite: " ).append( device.isFavorite() )
                .append( "\ntransfer: " ).append( device.getTransferAuthState() )
                .append( " browse: " ).append( device.getBrowseAuthState() )
                .append( "\ntrustGroup: " ).append( device.getTrustGroup() );

        return( str.toString() );
    }

    public static String Format( TaskToThrow ttt ) {
        if( ttt == null )
            return( "LogHelper: TaskToThrow is null" );

        StringBuilder str = new StringBuilder();

        // saveTo goes through the SaveTo overload, and totalFiles is the size of the item results
        // list rather than a stored count.
        str.append( "\ntaskId: " ).append( ttt.getTaskId() )
                .append( "\nshouldDelete: " ).append( ttt.shouldDelete() )
                .append( "\nsaveTo: " ).append( Format( ttt.getSaveTo() ) )
                .append( "\ntotalFiles: " ).append( ttt.getItemsResults().size() );

        return( str.toString() );
    }

    public static String Format( FileTypeCategory fileTypeCategory ) {
        if( fileTypeCategory == null )
            return( "LogHelper: FileTypeCategory is null" );

        StringBuilder str = new StringBuilder();

        str.append( "\ndb id: " ).append( fileTypeCategory.getId() )
                .append( "\nname: " ).append( fileTypeCategory.getName() )
                .append( "\nuri: " ).append( fileTypeCategory.getUri() );

        // Each rule gets one tab-indented line under the category fields.
        for( FileTypeCategoryRule rule : fileTypeCategory.getRules() ) {
            str.append( "\n\trule id: " )
                    .append( fileTypeCategory.getRules().indexOf( rule ) )
                    .append( ", type: " ).append( rule.getType() )
                    .append( ", value: " ).append( rule.getValue() );
        }

        return( str.toString() );
    }

    public static String Format( BaseListViewItem item ) {
        if( item == null )
            return( "LogHelper: BaseListViewItem is null" );

        StringBuilder str = new StringBuilder();

        str.append( "\nuri: " ).append( item.getUri() )
                .append( "\nname: " ).append( item.getName() );

        return( str.toString() );
    }

    public static String Format( Event event ) {
        if( event == null )
            return( "LogHelper: Event is null" );

        StringBuilder str = new StringBuilder();

        // Every field, including the error and the date string, is printed whether or not it is
        // set.
        str.append( "\nid: " ).append( event.getEventId() )
                .append( "\ntype: " ).append( event.getType() )
                .append( "\nstate: " ).append( event.getState() )
                .append( "\nconnDeviceInfo: " ).append( Format( event.getConnInfo() ) )
                .append( "\ndeviceId: " ).append( event.getDeviceId() )
                .append( "\nerror: " ).append( event.getError() )
                .append( "\ndate: " ).append( event.getDateString() );

        return( str.toString() );
    }

    public static void PrintStacktrace() {
        com.zalrodor.common.tools.LogHelper.PrintStacktrace();
    }

    /**
     * The overloads from here to PrintMediaUriInfo forward the same argument to the common
     * library's LogHelper. An item whose static type is FileItem or GalleryItem picks its specific
     * overload over the BaseItem one.
     */
    public static String Format( FileItem item ) {
        return( com.zalrodor.common.tools.LogHelper.Format( item ) );
    }

    public static String Format( File file ) {
        return( com.zalrodor.common.tools.LogHelper.Format( file ) );
    }

    public static String Format( Uri uri ) {
        return( com.zalrodor.common.tools.LogHelper.Format( uri ) );
    }

    public static String Format( BaseItem item ) {
        return( com.zalrodor.common.tools.LogHelper.Format( item ) );
    }

    public static String Format( GalleryItem item ) {
        return( com.zalrodor.common.tools.LogHelper.Format( item ) );
    }

    public static String Format( UnknownProviderItem item ) {
        return( com.zalrodor.common.tools.LogHelper.Format( item ) );
    }

    public static String Format( DeleteFileInfo info ) {
        return( com.zalrodor.common.tools.LogHelper.Format( info ) );
    }

    /**
     * Takes a raw List, so a list of any element type resolves to this overload.
     */
    public static String Format( List list ) {
        return( com.zalrodor.common.tools.LogHelper.Format( list ) );
    }

    /**
     * Unlike the Format overloads this returns nothing; the common library writes the output
     * itself using the given context.
     */
    public static void PrintMediaUriInfo( Context context, Uri uri ) {
        com.zalrodor.common.tools.LogHelper.PrintMediaUriInfo( context, uri );
    }

    /**
     * The overloads from here to the end forward the same argument to the connection library's
     * LogHelper.
     */
    public static String Format( BackupTaskInfo info ) {
        return( com.zalrodor.connectionlib.tools.LogHelper.Format( info ) );
    }

    public static String Format( BackupTaskBaseInfo info ) {
        return( com.zalrodor.connectionlib.tools.LogHelper.Format( info ) );
    }

    public static String Format( FSItem item ) {
        return( com.zalrodor.connectionlib.tools.LogHelper.Format( item ) );
    }

    public static String Format( TaskProgressInfo info ) {
        return( com.zalrodor.connectionlib.tools.LogHelper.Format( info ) );
    }

    public static String Format( ConnDeviceInfo info ) {
        return( com.zalrodor.connectionlib.tools.LogHelper.Format( info ) );
    }

    public static String Format( SaveTo to ) {
        return( com.zalrodor.connectionlib.tools.LogHelper.Format( to ) );
    }

    public static String Format( FullPathInfo info ) {
        return( com.zalrodor.connectionlib.tools.LogHelper.Format( info ) );
    }

    public static String Format( TaskIdent ident ) {
        return( com.zalrodor.connectionlib.tools.LogHelper.Format( ident ) );
    }

    public static String Format( SendingTask task ) {
        return( com.zalrodor.connectionlib.tools.LogHelper.Format( task ) );
    }

    public static String Format( FTFSCategory category ) {
        return( com.zalrodor.connectionlib.tools.LogHelper.Format( category ) );
    }

}
