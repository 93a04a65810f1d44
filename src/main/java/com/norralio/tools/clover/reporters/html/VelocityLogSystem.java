package com.norralio.tools.clover.reporters.html;

import com.norralio.tools.clover.Logger;

import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogSystem;

public class VelocityLogSystem
    implements LogSystem
{
    private Logger logger;
    // maps Velocity's level ids onto the logger's levels
    private static int[] levelMap = new int[4];

    static {
        // Indexed by Velocity's level ids 0 to 3 (debug, info, warn, error). A level outside that
        // range throws ArrayIndexOutOfBoundsException.
        levelMap[ 0 ] = 4;
        levelMap[ 3 ] = 0;
        levelMap[ 1 ] = 3;
        levelMap[ 2 ] = 1;
    }

    public VelocityLogSystem( Logger logger )
    {
        this.logger = logger;
    }

    public void init( RuntimeServices services )
    {
    }

    public void logVelocityMessage( int level, String message )
    {
        // The "Velocity." prefix marks messages from the template engine. Velocity 1.7 also sends
        // its trace level, -1, which is logged as debug.
        logger.log( levelMap[ Math.max( level, 0 ) ], "Velocity." + message, null );
    }
}
