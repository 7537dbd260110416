/*
 * Prints debug text to standard output only when the verbose system property was true at class
 * load.
 */
package com.tapjoy.cgr;

public class Debugger
{
    /**
     * Switched on by the system property com.tapjoy.cgr.verbose=true.
     */
    private static final boolean VERBOSE = "true".equals( System.getProperty( "com.tapjoy.cgr.verbose" ) );

    public static void verbose( String pText )
    {
        if ( VERBOSE )
        {
            System.out.println( pText );
        }
    }
}
