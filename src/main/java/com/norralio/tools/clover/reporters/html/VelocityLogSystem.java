package com.norralio.tools.clover.reporters.html;

import com.norralio.tools.clover.Logger;

import org.apache.tools.ant.Project;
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
        levelMap[ DEBUG_ID ] = Project.MSG_DEBUG;
        levelMap[ ERROR_ID ] = Project.MSG_ERR;
        levelMap[ INFO_ID ] = Project.MSG_VERBOSE;
        levelMap[ WARN_ID ] = Project.MSG_WARN;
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
