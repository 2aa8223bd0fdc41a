/*
 * Formats each backlog record as one line: timestamp, a tab and a space, the type, a colon, the
 * text, then the platform line separator.
 */
package com.zallador.plm.sd.provision;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GenericDeploymentOperationBacklogFormat implements
        DeploymentOperationBacklogFormat
{

    /**
     * One formatter per instance, shared by comment, log and operation through timestamp().
     */
    private final SimpleDateFormat dateFormatter = new SimpleDateFormat(
            "YYYYMMddHmmss");

    @Override
    public String comment( String text )
    {
        return formatRecord( text, RECORD_TYPE_COMMENT );
    }

    @Override
    public String log( String text )
    {
        return formatRecord( text, RECORD_TYPE_LOG );
    }

    protected String formatRecord( String text, String type )
    {
        return String.format( "%s\t %s : %s%n", timestamp(), type, text );
    }

    protected String timestamp()
    {

        return String.valueOf( dateFormatter.format( new Date() ) );
    }

    @Override
    public String operation( String id, String[] prop_names, Object[] prop_vals )
    {
        // Builds id[name = value|...], where a name without a matching value gets !INV; for id
        // copy, names src and dst and the single value a, the text is copy[src = a|dst = !INV|].
        StringBuilder sb = new StringBuilder();
        sb.append( id ).append( '[' );

        // Null names yield just id[].
        if( prop_names != null )
        {

            for( int c = 0; c < prop_names.length; c++ )
            {
                sb.append( prop_names[c] ).append( " = " );
                if( c < prop_vals.length )
                    sb.append( String.valueOf( prop_vals[ c ] ) );
                else
                    sb.append( "!INV" );

                sb.append( '|' );
            }
        }

        sb.append( ']' );

        return formatRecord( sb.toString(), RECORD_TYPE_OPERATION );
    }

}
