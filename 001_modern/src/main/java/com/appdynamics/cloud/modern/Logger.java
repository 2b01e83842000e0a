/*
 * Writes timestamp-free log lines to standard output in the form prefix|LEVEL|message, where the
 * prefix comes from a field and the level is ERROR, INFO or DEBUG. Every level method builds its
 * line and passes it to log, the single output point. DEBUG lines appear only when the instance
 * was built with debug enabled. It also prints a startup notice and an optional large ASCII-art
 * banner framed by blank lines.
 */
package com.appdynamics.cloud.modern;

public class Logger {
	/**
	 * Used as the first pipe-separated field of every leveled line, e.g. error("x") prints
	 * "CloudWorkshop|ERROR|x" when the field holds its initial value.
	 */
	String clazzName = "CloudWorkshop";
	/**
	 * Gates debug output; only the two-argument constructor can set it.
	 */
	boolean debug = false;
	
	public Logger (String  clazzName, boolean debug) {
		this.debug = debug;
	}
	/**
	 * Leaves debug at false, so debug calls on an instance built this way print nothing.
	 */
	public Logger (String  clazzName) {
	}
	/**
	 * The message line goes to standard output through log, but printStackTrace writes to standard
	 * error, so the two can interleave out of order in a combined console. A null exception prints
	 * just the message.
	 */
	public void error(String msg, Exception ex) {
		log(clazzName + "|ERROR|" + msg);
		if (ex!=null) {
			ex.printStackTrace();
		}
	}
	public void error(String msg) {
		log(clazzName + "|ERROR|" + msg);
	}
	public void info(String msg) {
		log(clazzName + "|INFO|" + msg);
	}
	
	/**
	 * With debug false, the message is dropped entirely and never reaches log.
	 */
	public void debug(String msg) {
		if (debug) {
			log(clazzName + "|DEBUG|" + msg);
		}
	}
	/**
	 * Prints an empty line directly rather than through log, so redirecting log would not move
	 * these blank lines.
	 */
	public void carriageReturn() {
		System.out.println("");
	}
	/**
	 * Sole sink for all leveled output. Changing it reroutes error, info, debug and banner lines,
	 * but not stack traces or carriageReturn.
	 */
	public void log(String msg) {
		System.out.println(msg);
	}
	
	/**
	 * The two notice lines are printed without the prefix|LEVEL| format, separated by two blank
	 * lines.
	 */
	public void printStarting() {
		log(" ################################################################################" + 
				"    STARTING APPDYNAMICS CLOUD WORKSHOP UTILITIES v22.9.0   " + 
				"#########################################################################");
		carriageReturn();
		carriageReturn();
		log(" ###############################################################################" + 
				"      Tested with AppDynamics Controller build 22.9.0-1131      ######################################################################");
		
	}
	/**
	 * Passing false makes this a no-op, so callers can forward a setting without their own check.
	 * When true, the art is framed by four blank lines above and below.
	 */
	public void printBanner(boolean printBanner) {
		if (printBanner) {
			carriageReturn();
			carriageReturn();
			carriageReturn();
			carriageReturn();
			
			log( "         #############################################################################################################################################################################################################" );
			log( "                                                                                                                                                                                                                      " );
			log( "                                                                                                                                                                                                                      " );
			log( "            %%%%%%%          %%%%%%%%%%%%%%%     %%%%%%%%%%%%%%%     %%%%%%%%%%%%%%%     %%%         %%%    %%%%%      %%%          %%%%%%%          %%%           %%%    %%%        %%%%%%%%%%%        %%%%%%%%%%%   " );
			log( "           %%%   %%%         %%%          %%%    %%%          %%%    %%%          %%%     %%%       %%%     %%% %%     %%%         %%%   %%%         %%%%         %%%%    %%%      %%%                 %%%            " );
			log( "          %%%     %%%        %%%           %%%   %%%           %%%   %%%           %%%     %%%     %%%      %%%  %%    %%%        %%%     %%%        %% %%       %% %%    %%%     %%%                   %%%           " );
			log( "         %%%       %%%       %%%          %%%    %%%          %%%    %%%            %%%     %%%   %%%       %%%   %%   %%%       %%%       %%%       %%% %%     %% %%%    %%%    %%%                      %%%         " );
			log( "        %%%%%%%%%%%%%%%      %%%%%%%%%%%%%%%     %%%%%%%%%%%%%%%     %%%            %%%       %%%%%         %%%    %%  %%%      %%%%%%%%%%%%%%%      %%%   %%  %%  %%%    %%%    %%%                        %%%       " );
			log( "       %%%           %%%     %%%                 %%%                 %%%           %%%         %%%          %%%     %% %%%     %%%           %%%     %%%    %%%%   %%%    %%%     %%%                        %%%      " );
			log( "      %%%             %%%    %%%                 %%%                 %%%          %%%          %%%          %%%      %%%%%    %%%             %%%    %%%           %%%    %%%      %%%                       %%%      " );
			log( "     %%%               %%%   %%%                 %%%                 %%%%%%%%%%%%%%%           %%%          %%%       %%%%   %%%               %%%   %%%           %%%    %%%        %%%%%%%%%%%   %%%%%%%%%%%%       " );
			log( "                                                                                                                                                                                                                      " );
			log( "                                                                                                                                                                                                                      " );
			log( "  ############################################################################################################################################################################################################        " );
			carriageReturn();
			carriageReturn();
			carriageReturn();
			carriageReturn();
		}
	}
}
