package com.tapjoy.cgr;

import java.util.Hashtable;

public class ResourceManager
{
    private static final Hashtable smAnimations = new Hashtable();

    /**
     * A new sprite on each call, each with its own play state, over the data loaded once per id.
     */
    public static SpriteObject getAnimation( int pResId )
    {
        Integer key = new Integer( pResId );
        int[][] animation = (int[][]) smAnimations.get( key );
        if ( animation == null )
        {
            animation = DavinciUtilities.loadAnimation( pResId );
            smAnimations.put( key, animation );
        }
        return new SpriteObject( animation, true );
    }
}
